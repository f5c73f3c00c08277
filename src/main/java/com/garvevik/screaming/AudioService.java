package com.garvevik.screaming;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets under the playlist's audio folder, and
 * URLs. Clients send it the play, pause, stop, previous and next actions, and it broadcasts its
 * state, position, track, now-playing text and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	static final String EXTRA_PREFIX = "com.garvevik.screaming.extra.";
	static final String BROADCAST_PREFIX = "com.garvevik.screaming.broadcast.";

	enum State {
		STOPPED,
		PREPARING,
		PLAYING,
		PAUSED
	}

	/**
	 * The playlist last given to any player or loaded by a playlist manager, and the player that
	 * waits for a playlist to play a track of it.
	 */
	private static Playlist knownPlaylist;
	private static AudioService waitingService;
	private static volatile AudioItem playingItem;

	int playerType;
	private Playlist playlist;
	private MediaPlayer player;
	private int playerIndex = -1;
	private State state = State.STOPPED;
	private boolean streaming;
	private boolean autoResume;
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager broadcaster;
	private final PeriodicRunnable positionUpdater = new PeriodicRunnable(new Runnable() {
		@Override
		public void run() {
			broadcastPosition();
		}
	});

	String getActionPrefix() {
		return "com.garvevik.screaming.audio.action.";
	}

	String getPlayAction() {
		return getActionPrefix() + "PLAY";
	}

	String getPauseAction() {
		return getActionPrefix() + "PAUSE";
	}

	String getStopAction() {
		return getActionPrefix() + "STOP";
	}

	String getPreviousAction() {
		return getActionPrefix() + "PREVIOUS";
	}

	String getNextAction() {
		return getActionPrefix() + "NEXT";
	}

	static void onPlaylistLoaded(Playlist loadedPlaylist) {
		onPlaylistReady(loadedPlaylist);
	}

	static void onPlaylistExpanded(Playlist expandedPlaylist) {
		onPlaylistReady(expandedPlaylist);
	}

	/**
	 * Called on the playlist manager's thread: the waiting player takes the playlist on the main
	 * thread if it is the one it waits for and holds the track it was asked to play.
	 */
	private static void onPlaylistReady(final Playlist readyPlaylist) {
		knownPlaylist = readyPlaylist;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = waitingService;
				if (service != null && readyPlaylist.id != null
						&& readyPlaylist.id.equals(service.pendingPlaylistId)
						&& readyPlaylist.isValidIndex(service.pendingTrackIndex)) {
					waitingService = null;
					service.setPlaylist(readyPlaylist);
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	static boolean isPlayingItem(AudioItem item) {
		return AudioItem.isSameTrack(item, playingItem);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		stop();
		if (waitingService == this) {
			waitingService = null;
		}
		super.onDestroy();
	}

	/**
	 * A play intent naming a playlist this player does not hold waits for it: the playlist last
	 * known is taken at once, or else the intent's PLAYLIST_LOAD_INTENT asks for it to be loaded.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				if (knownPlaylist != null && playlistId.equals(knownPlaylist.id)) {
					setPlaylist(knownPlaylist);
				} else {
					pendingPlaylistId = playlistId;
					pendingTrackIndex = index;
					waitingService = this;
					PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
					try {
						if (loadIntent != null) {
							loadIntent.send();
						}
					} catch (PendingIntent.CanceledException e) {
						waitingService = null;
					}
					return START_NOT_STICKY;
				}
			}
			play(index);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				play(playlist.previous());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				play(playlist.next(Playlist.AdvanceTrigger.MANUAL));
			}
		}
		return START_NOT_STICKY;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			knownPlaylist = playlist;
		}
	}

	/**
	 * With auto-resume on, a track starts from the playlist's resume position.
	 */
	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	boolean isPlaying() {
		return state == State.PLAYING || state == State.PREPARING;
	}

	boolean isPaused() {
		return state == State.PAUSED;
	}

	boolean isStopped() {
		return state == State.STOPPED;
	}

	boolean isStreaming() {
		return streaming && isPlaying();
	}

	AudioItem getCurrentItem() {
		return (playlist != null) ? playlist.getCurrentItem() : null;
	}

	boolean hasCurrentTrack() {
		return getCurrentItem() != null;
	}

	String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return (item != null && item.title != null && item.title.length() > 0)
				? item.title : getString(R.string.no_track);
	}

	/**
	 * Position in milliseconds, or -1 while nothing is loaded.
	 */
	int getCurrentPosition() {
		return (player != null && (state == State.PLAYING || state == State.PAUSED))
				? player.getCurrentPosition() : -1;
	}

	int getResumeState() {
		return Math.max(getCurrentPosition(), 0);
	}

	void resetTrack() {
		if (player != null && (state == State.PLAYING || state == State.PAUSED)) {
			player.seekTo(0);
			broadcastPosition();
		}
	}

	/**
	 * Resumes the paused track when index names the track the player holds, or else starts the
	 * track at index from its beginning. A remote track plays from its downloaded copy when the
	 * shared cache that the screen opens has one.
	 */
	void play(int index) {
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		if (state == State.PAUSED && index == playerIndex) {
			player.start();
			setState(State.PLAYING);
			return;
		}
		releasePlayer();
		playlist.setCurrentIndex(index);
		playerIndex = index;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			String cachedPath = (cache != null && cache.isCached(item.uri)) ? cache.getFilePath(item.uri) : "";
			streaming = item.isRemote() && !new File(cachedPath).exists();
			if (streaming) {
				player.setDataSource(item.uri);
			} else if (item.isRemote()) {
				player.setDataSource(cachedPath);
			} else {
				String path = item.uri;
				if (playlist.audioFolder != null && playlist.audioFolder.length() > 0) {
					path = playlist.audioFolder + "/" + path;
				}
				AssetFileDescriptor assetFile = getAssets().openFd(path);
				player.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(),
						assetFile.getLength());
				assetFile.close();
			}
			setState(State.PREPARING);
			broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
			broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED"));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(State.STOPPED);
			broadcastError(getString(R.string.error_playing_track, item.title));
		}
	}

	void pause() {
		if (state == State.PLAYING) {
			player.pause();
			setState(State.PAUSED);
		}
	}

	void stop() {
		releasePlayer();
		if (state != State.STOPPED) {
			setState(State.STOPPED);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (autoResume && playlist.resumeState > 0) {
			mediaPlayer.seekTo(playlist.resumeState);
		}
		mediaPlayer.start();
		setState(State.PLAYING);
	}

	/**
	 * At a track's end the playlist's repeat mode picks the next track, or none.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		int nextIndex = (playlist != null) ? playlist.next(Playlist.AdvanceTrigger.COMPLETION) : -1;
		if (nextIndex >= 0) {
			play(nextIndex);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		AudioItem item = getCurrentItem();
		stop();
		broadcastError(getString(R.string.error_playing_track, (item != null) ? item.title : ""));
		return true;
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		positionUpdater.stop();
	}

	private void setState(State newState) {
		state = newState;
		playingItem = (state == State.PLAYING) ? getCurrentItem() : null;
		if (state == State.PLAYING) {
			positionUpdater.start();
		} else {
			positionUpdater.stop();
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void broadcastPosition() {
		Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", Math.max(getCurrentPosition(), 0));
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}
}
