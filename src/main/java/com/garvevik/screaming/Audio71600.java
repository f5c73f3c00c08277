package com.garvevik.screaming;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that handles transport button clicks itself and serves as the adapter's listener for
 * track taps and track context menus.
 */
public class Audio71600 extends AndromoActivity implements View.OnClickListener,
		AudioTrackAdapter.OnTrackSelectedListener, AudioTrackAdapter.OnTrackContextMenuListener {

	private static boolean initialized = true;
	/**
	 * One checker shared by all instances; isParentReachable asks it about this activity with the
	 * tag "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Name of the shared-preferences file that holds the saved repeat mode. The list scroll
	 * position is kept elsewhere, in the activity's own getPreferences file.
	 */
	static final String PREFS_KEY = "com.garvevik.screaming.SoundBoardActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Local broadcast actions. The receivers registered in onStart filter on exactly these
	 * strings, so a renamed action must also change where the sending service builds it.
	 */
	static final String BROADCAST_AUDIO_ERROR = "com.garvevik.screaming.broadcast.ERROR";
	
	static final String BROADCAST_RINGTONE_SET = "com.garvevik.screaming.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_RINGTONE_ERROR = "com.garvevik.screaming.SetRingtoneService.ERROR";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.garvevik.screaming.Audio71600.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvevik.screaming.Audio71600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.garvevik.screaming.Audio71600.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvevik.screaming.Audio71600.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_ERROR = "com.garvevik.screaming.Audio71600.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Request codes 1 to 3 serve twice: as the storage permission request code, and as the key
	 * that setSoundWithPermission and onRequestPermissionsResult map to a RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
	
	/**
	 * Request code for the system write-settings screen; onActivityResult continues the pending
	 * sound action only for this code.
	 */
	private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;
	
	/**
	 * File name given to the playlist manager in every load, save and expand request, so all three
	 * work on the same file.
	 */
	static final String PLAYLIST_FILENAME = "Audio71600_playlist.json";
	static final String PLAYLIST_KEY = "Audio71600/playlist_0";

	/**
	 * Track action and index waiting on a permission dialog; -1 means nothing pending. They are
	 * set before any dialog opens and reset on decline, cancel, or once the result is handled.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionIndex = -1;
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; each pair must use the
	 * same key.
	 */
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Position of this class in the activity_000_classes array, found in onCreate, or -1 when it
	 * is not listed. Used to fetch a title for the share text fallback.
	 */
	int activityIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Reused toast, so repeated repeat-mode changes replace the shown message instead of queueing
	 * new toasts.
	 */
	private Toast statusToast = null;
	private int positionSentinelX = -536870913;
	private int positionSentinelY = -536870913;
	
	/**
	 * Set once the binding connects. serviceStartRequested stops onStart from binding a second
	 * time while a bind is still in flight; onStop clears it together with audioServiceBound.
	 */
	private AudioService audioService = null;
	private boolean audioServiceBound = false;
	private boolean serviceStartRequested = false;
	
	private Playlist playlist;
	/**
	 * True when the playlist comes from the playlist manager service rather than straight from
	 * resources. This decides whether onRestart reloads, onStop saves and the refresh menu item is
	 * shown.
	 */
	private boolean playlistExpandable = false;
	private boolean startPlaybackPending = false;
	/**
	 * True while the track info dialog (id 2) is open; saved across recreation so the dialog
	 * content can be rebuilt.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Track info shown by dialog 2. showTrackInfo fills these fields and onPrepareDialog reads
	 * them; they also survive recreation through the bundle.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched. A non-null value at save time makes onCreate treat the
	 * restored activity as still fetching.
	 */
	AudioItem pendingTrackInfoItem;
	
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile because it is written on the main thread and may be read from the info callbacks.
	 * isNewBadHtml compares a URI against it.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	private View trackInfoView;

	private TextView trackTitleView;
	private String statusText;

	/**
	 * Feature switches for the long-press menu; onCreateTrackContextMenu adds an entry only when
	 * its switch is on, and onContextItemSelected checks the same switch again.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	
	private boolean shareActionEnabled = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    
	private SeekBar seekBar;
	private TextView currentTimeView;
	private boolean loadingIndicatorVisible = false;
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a refresh spinner request made before the refresh menu item
	 * existed. needRefreshAction decides whether that item is kept in the menu at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	private final Handler handler = new Handler();
	private AudioCacheService audioCacheService = null;
	/**
	 * Display rotation captured in onCreate. onPause compares against it to tell a rotation apart
	 * from leaving the screen.
	 */
	private int initialRotation = -1;
	private boolean cacheServiceBound;
	private AudioCache pendingLoader;
	private CacheSyncTask cacheSyncTask;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	
	private AudioServiceReceiver audioServiceReceiver;
	
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed once, either
	 * when the audio service connects or when refreshPlaylistView runs with a service present.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Set when the activity is kept across a configuration change, so that onDestroy and
	 * onUserLeaveHint do not stop playback. onPause resets it.
	 */
	private boolean retainingInstance;
	private int toolbarColor;

	/**
	 * Resolves the repeat mode with the saved preference first. Because getSavedRepeatMode falls
	 * back to OFF whenever the prefs object exists, the playlist and service fallbacks are reached
	 * only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode mode = getSavedRepeatMode();
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.repeatMode;
    		} else if (audioService != null) {
    			mode = audioService.getRepeatMode();
    		} else {
    			mode = Playlist.RepeatMode.OFF;
    		}
    	}
    	return mode;
    }

	/**
	 * Supplies the shuffle mode given to built playlists and to reloaded playlists. Since mode
	 * starts as SEQUENTIAL, this returns SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.shuffleMode;
    		} else if (audioService != null) {
    			mode = audioService.getShuffleMode();
    		} else {
    			mode = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return mode;
	}

  	/**
  	 * Reads the stored name and converts it back to an enum value; with nothing stored, the
  	 * default name "OFF" gives RepeatMode.OFF.
  	 */
  	private Playlist.RepeatMode getSavedRepeatMode() {
    	SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    	Playlist.RepeatMode repeatMode = null;
    	if (prefs != null) {
  			// Enum valueOf throws IllegalArgumentException if the stored string is not a
  			// RepeatMode name, so only mode.name() values may be written under this key.
  			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, 
  					Playlist.RepeatMode.OFF.name()));
    	}
  		return repeatMode;
    }

	/**
	 * Applies a repeat mode everywhere it lives: the service, the local playlist and the
	 * preferences file. It then shows message in the shared toast only when message is non-empty;
	 * the options menu passes null, so it changes the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				// commit writes synchronously, so a getRepeatMode call right after this sees the
				// new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
    
	/**
	 * Builds the share text for a track. With a title it appends whichever of album, artist and
	 * year are non-empty in brackets, joined by ", ". For example, title "T" with album "Live" and
	 * artist "Band" gives "T (Live, Band)". Remote items get " " plus their URI. Without a title
	 * the URI alone is used. The result is always passed through the listening_to format string,
	 * even when the item is null.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", ";
							title += artist;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String path = item.uri;
				if (path != null && path.length() > 0) {
					text = item.uri;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * First step after write-settings access is confirmed. It stores the pending action before
	 * asking, because the permission result arrives later in onRequestPermissionsResult, which
	 * needs the index. If storage access is already granted it runs the action at once and clears
	 * the pending state.
	 */
	private void setSoundWithPermission(final int requestCode, final int index) {
		pendingPermissionCode = requestCode;
		pendingPermissionIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
				PackageManager.PERMISSION_GRANTED) {
	        // When the platform says a rationale should be shown, an OK/Cancel dialog comes first;
	        // only OK goes on to the system request. Cancel, back or any other button clears the
	        // pending action.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
	        		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	
	            String message = getString(R.string.file_save_permission_request);
	            
	            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
				        	pendingPermissionCode = -1;
				    		pendingPermissionIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The user accepted the explanation, so ask for the permission.
		                    ActivityCompat.requestPermissions(Audio71600.this, 
		                    		new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
		                    		pendingPermissionCode);
							break;
						default:
				        	pendingPermissionCode = -1;
				    		pendingPermissionIndex = -1;
							break;
						}
					}
	            };
	            
	            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
			    		pendingPermissionIndex = -1;
					}
				};
				
	            showConfirmDialog(message, listener, cancelListener);
	            
	        } else {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this, 
	            		new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
	            		requestCode);
	        }
		} else {
			// Permission already held: map the request code to the RingtoneManager type. An
			// unknown code does nothing but still clears the pending state.
			switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_SOUND_PERMISSION:
				startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_SOUND_PERMISSION:
				startSetRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
	    	pendingPermissionCode = -1;
			pendingPermissionIndex = -1;
		}
	}
    
    /**
     * On connection it takes the service instance from the binder's reference and reconciles
     * playlists. An empty service receives this activity's playlist. A service already holding the
     * same playlist is adopted in the other direction, so the list shows the service's copy and
     * its current track. A service holding a different non-empty playlist keeps it untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
			
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get(); 
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null 
						|| svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Every call in this activity sets the same player type value, 1, before
					// driving the service.
					audioService.playerType = 1;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = 1;
						audioService.setAutoResume(false);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							((AudioTrackAdapter) adapter).setPlaylist(svcPlaylist);
						}
					}
				}
				// A track index from the launching intent wins over startPlaybackPending, which
				// would start track 0. Both are cleared once used, so reconnecting does not
				// restart playback.
				if (autoPlayTrackIndex < 0) {
					if (startPlaybackPending) {
						playTrack(0);
						startPlaybackPending = false;
					}
				} else {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					startPlaybackPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
    };
    
	/**
	 * Points the cache service at the shared file, merges this activity's own file into it, then
	 * starts a sync. If the service already had a different non-empty file open, that file's cache
	 * is registered and saved before the switch, so its entries are not lost.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Switch the service to the shared cache file, saving the file it had open before
            String mainCacheFile = "audio_cache.dat";
            if (audioCacheService.cache != null) {
            	if (!mainCacheFile.equals(audioCacheService.currentFile)) {
            		if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
            			audioCacheService.switchCache(mainCacheFile, true);
            		} else {
            			AudioCacheService.registerCache(audioCacheService.currentFile, audioCacheService.cache);
            			audioCacheService.saveCache(audioCacheService.currentFile);
            			audioCacheService.switchCache(mainCacheFile, false);
            		}
            	}
            } else {
            	audioCacheService.switchCache(mainCacheFile, false);
            }

            // Merge this activity's own cache file into the shared one
            String activityCacheFile = "Audio71600_cache.dat";
            // The merge runs in a separate loader service started with MERGE_AND_DELETE. It is
            // skipped when the activity file is reported not found, or when it is already the open
            // file.
            if (!AudioCacheService.isNotFound(audioCacheService, activityCacheFile)
            		&& !activityCacheFile.equals(audioCacheService.currentFile)) {
            	Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
            	loaderIntent.putExtra("com.garvevik.screaming.extra.FILENAME", activityCacheFile);
            	loaderIntent.putExtra("com.garvevik.screaming.extra.MERGE_AND_DELETE", true);
            	audioCacheService.startService(loaderIntent);
            }
            // Each connection triggers a fresh sync, so cache statuses match the files on disk
            // before the user acts on the list.
            startCacheSync();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};
	
	/**
	 * Each run shows the time label if the flag was true and hides it otherwise, then flips the
	 * flag, so successive runs make the label blink.
	 */
	private PeriodicRunnable blinkRunnable = new PeriodicRunnable(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((loadingIndicatorVisible) ? 
						View.VISIBLE : View.INVISIBLE);
				loadingIndicatorVisible = !loadingIndicatorVisible;
			}
		}
	});

	/**
	 * Copies the service's playback position to the seek bar and time label. A position of -1
	 * shows "0:00". It reposts itself every 1000 ms only while the service reports playing, so the
	 * updates end on their own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null || seekBar == null) { 
				return; 
			}

			final int seekPosition = audioService.getCurrentPosition();
			String timeText = "0:00";
			if (seekPosition != -1) {
				timeText = TimeFormatter.format(seekPosition);
			}

			seekBar.setProgress(seekPosition);
			if (currentTimeView == null) {
				// The time label is looked up lazily and cached, because onStop does not clear it
				// while the views may not yet exist.
				currentTimeView = findViewById(R.id.time_current);
			}
			if (currentTimeView != null) {
				currentTimeView.setText(timeText);
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

    @Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Fixed strings that identify this screen to the base class's analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio71600_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same array is searched in onCreate to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. If access is now granted and an
	 * action is pending, it moves on to the storage permission step; otherwise the pending action
	 * is dropped. The base class still sees every result.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent returnIntent) {
		switch (requestCode) {
		case REQUEST_CHANGE_WRITE_SETTINGS:
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings) {
				if (pendingPermissionCode != -1 
						&& pendingPermissionIndex != -1) { 
					setSoundWithPermission(pendingPermissionCode, pendingPermissionIndex);
				}
			} else {
	        	pendingPermissionCode = -1;
	    		pendingPermissionIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, returnIntent);
	}
	
	@Override
	public void onBackPressed() {
    	super.onBackPressed();
	}

	/**
	 * Transport buttons. Play, pause and stop are sent as start-service intents with the service's
	 * own action names. Each does nothing until the service is connected.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
    	switch (v.getId()) {
    	case R.id.play:
    		if (audioService != null) {
    			// Play first hands the service this playlist, then starts it at the playlist's
    			// current index, or 0 without a playlist.
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 1;
				final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, 
						Audio71600.this, audioService.getClass());
				final int selection = (playlist != null) ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.garvevik.screaming.extra.TRACK_INDEX", selection);
				serviceIntent.putExtra("com.garvevik.screaming.extra.PLAYER_TYPE", 1);
				startService(serviceIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
    		}
    		break;
    	case R.id.pause:
    		if (audioService != null) {
				final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, 
						Audio71600.this, audioService.getClass());
				startService(serviceIntent);
    		}
    		break;
    	case R.id.stop:
    		if (audioService != null) {
				final Intent serviceIntent = new Intent(audioService.getStopAction(), null, 
						Audio71600.this, audioService.getClass());
				startService(serviceIntent);
    		}
    		break;
    	case R.id.prev:
    		// When the service holds this playlist, previous and next go to the service. Otherwise
    		// only the local playlist cursor moves and the list redraws, without starting
    		// playback.
    		if (isPlaylistPlaying()) {
    			final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, 
    					Audio71600.this, audioService.getClass());
    			startService(serviceIntent);
    		} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    		break;
    	case R.id.next:
    		if (isPlaylistPlaying()) {
    			final Intent serviceIntent = new Intent(audioService.getNextAction(), null, 
    					Audio71600.this, audioService.getClass());
    			startService(serviceIntent);
    		} else if (playlist != null) {
				playlist.next(Playlist.AdvanceTrigger.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    		break;
    	case R.id.indicator_shuffle:
    		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        		getString(R.string.audio_shuffle_is_on);
    		} else {
        		getString(R.string.audio_shuffle_is_off);
    		}
    		break;
    	// Repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
    	// the new mode.
    	case R.id.indicator_repeat:
    		final Playlist.RepeatMode mode = getRepeatMode();
    		switch (mode) {
    		case OFF:
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    			break;
    		case ONE_TRACK:
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    			break;
    		case ALL_TRACKS:
        		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
    			break;
    		}
    		break;
    	default:
    		break;
    	}
	}

	/**
	 * The item id carries the track index, because every menu entry is added with the index as its
	 * id, and the group id selects the action. Groups 1 to 4 match the entries added in
	 * onCreateTrackContextMenu. Every handled group returns true even when its guards let nothing
	 * happen.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// Sound actions need write-settings access first; without it the user is sent to the
		// system screen, and onActivityResult resumes the chain with the stored code and index.
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_RINGTONE_PERMISSION, index);
				} else {
					requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, index);
				} else {
					requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, index);
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_ALARM_SOUND_PERMISSION, index);
				} else {
					requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, index);
				}
			}
			break;
		// Share entry builds the text from the selected track and hands it to the system share
		// chooser. A missing playlist or item shows a toast and sends nothing.
		case 4:
			if (shareMenuEnabled) {
				String messageText = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						messageText = buildNowPlayingText(selectedItem);
						if (messageText.length() == 0) {
							String title = ActivityTitles.getTitle(Audio71600.this, activityIndex);
							messageText = getString(R.string.listening_to, title);
						}
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (messageText != null) {
					final Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
					startActivity(sendIntent);
				}
			}
			break;
		// Info entry only records the item and opens the progress dialog; the fetch itself starts
		// in onPrepareDialog for dialog id 3.
		case 6:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					pendingTrackInfoItem = trackItem;
					showDialog(3);
				}
			}
			break;
		// Download-then-play for cacheable, non-live tracks. A play intent for this track is
		// wrapped in a PendingIntent and given to the cache service to fire when the download
		// completes; a second PendingIntent that reloads the playlist file travels inside it.
		// Non-cacheable and live items are ignored silently.
		case 11:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					if (trackItem.isCacheable()) {
						final boolean isLive = trackItem.trackType.isLiveStream();
						if (!isLive) {
							// RequestCodes.next gives each PendingIntent its own request code; the
							// platform treats PendingIntents that differ only in extras as the
							// same one, which would reuse stale extras.
							final int requestCode = RequestCodes.next();
							String trackTitle = trackItem.title;
							
							final Intent serviceIntent = new Intent("com.garvevik.screaming.audio.action.PLAY", null, 
									Audio71600.this, AudioService.class);
							serviceIntent.putExtra("com.garvevik.screaming.extra.TRACK_INDEX", index);
							serviceIntent.putExtra("com.garvevik.screaming.extra.PLAYER_TYPE", 1);
							if (playlist != null) {
								serviceIntent.putExtra("com.garvevik.screaming.extra.PLAYLIST_ID", playlist.id);
							}
							serviceIntent.putExtra("com.garvevik.screaming.extra.PLAYLIST_MANAGER_PREFIX",
									Audio71600_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								serviceIntent.putExtra("com.garvevik.screaming.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Audio71600_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							PendingIntent playlistLoadIntent = PendingIntent.getService(this, 
									RequestCodes.next(), loadIntent, 0);
							serviceIntent.putExtra("com.garvevik.screaming.extra.PLAYLIST_LOAD_INTENT", 
									playlistLoadIntent);
							PendingIntent completedIntent = PendingIntent.getService(this, 
									requestCode, serviceIntent, 0);
							if (completedIntent != null) {
								String audioUri = trackItem.uri;
								
								// A bound cache service is called directly. Otherwise the same
								// request is sent as a DOWNLOAD start intent, with the completion
								// intent under the AUTOPLAY_INTENT extra.
								if (audioCacheService != null) {
									audioCacheService.download(audioUri, false, true, completedIntent);
								} else {
									Intent downloadIntent = new Intent("com.garvevik.screaming.AudioCache.action.DOWNLOAD", 
											null, getApplicationContext(), AudioCacheService.class);
		        					downloadIntent.putExtra("com.garvevik.screaming.extra.FROM_URI", audioUri);
		        					downloadIntent.putExtra("com.garvevik.screaming.extra.AUTOPLAY", true);
		        					downloadIntent.putExtra("com.garvevik.screaming.extra.AUTOPLAY_INTENT", completedIntent);
		        					startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			break;
		// Download only, with no play on completion; the same cacheable and non-live checks apply
		// as for group 11.
		case 12: {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					if (trackItem.isCacheable()) {
						final boolean isLive = trackItem.trackType.isLiveStream();
						if (!isLive) {
							Intent downloadIntent = null;
							if (audioCacheService != null) {
								audioCacheService.queueDownload(trackItem.uri);
							} else {
								downloadIntent = new Intent("com.garvevik.screaming.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
	        					downloadIntent.putExtra("com.garvevik.screaming.extra.FROM_URI", trackItem.uri);
	        					downloadIntent.putExtra("com.garvevik.screaming.extra.AUTOPLAY", false);
	        					startService(downloadIntent);
							}
						}
					}
				}
			}
			break;
		}
		// Cancels a download only while its cache status is QUEUED or DOWNLOADING. The cancel goes
		// to the downloader with the current time and the open cache file name. This group needs a
		// bound cache service.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					String fromUri = trackItem.uri;
	    			if (audioCacheService.cache != null && fromUri != null && fromUri.length() > 0) {
	    				CacheItem.CacheStatus status = audioCacheService.cache.getStatus(fromUri);
	    				if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
	    					Intent cancelIntent = new Intent("com.garvevik.screaming.FileDownloader.action.CANCEL", 
	    							null, audioCacheService.getApplicationContext(), FileDownloader.class);
	    					cancelIntent.putExtra("com.garvevik.screaming.extra.FROM_URI", fromUri);
	    					cancelIntent.putExtra("com.garvevik.screaming.extra.TIMESTAMP", System.currentTimeMillis());
	    					cancelIntent.putExtra("com.garvevik.screaming.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
	    					audioCacheService.startService(cancelIntent);
	    				}
	    			}
				}
			}
			break;
		// Both play entries start the long-pressed track through playTrack.
		case 14:
		case 15:
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the service holds this playlist and the long-pressed row is
		// the current track, so other rows cannot pause what is playing.
		case 16:
			boolean playlistPlaying = audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			if (playlistPlaying) {
				audioService.playerType = 1;
				audioService.setAutoResume(false);
				final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, 
						Audio71600.this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
		case 17:
			playlistPlaying = audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
			if (playlistPlaying) {
				audioService.playerType = 1;
				audioService.setAutoResume(false);
				final Intent serviceIntent = new Intent(audioService.getStopAction(), null, 
						Audio71600.this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
		// Restarts a track from the beginning. For the current track of the playlist the service
		// holds, the service resets its track and the stored position is zeroed. For any other
		// track only the stored cache position is zeroed, which needs the cache service. The list
		// redraws when something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean listChanged = false;
				playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if (playlistPlaying) {
					audioService.playerType = 1;
					audioService.setAutoResume(false);
					audioService.resetTrack();
	    			if (audioCacheService != null) {
	    				audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
	    			}
	    			listChanged = true;
	    		} else if (audioCacheService != null) {
	    			audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
	    			listChanged = true;
	    		}
				if (listChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached copy directly when the cache service is bound, otherwise through a
		// DELETE start intent.
		case 19:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					Intent deleteIntent = null;
					if (audioCacheService != null) {
						audioCacheService.deleteItem(trackItem.uri);
					} else {
						deleteIntent = new Intent("com.garvevik.screaming.AudioCache.action.DELETE", 
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.garvevik.screaming.extra.FROM_URI", trackItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the list and restores saved fields, then obtains the playlist. This order lets the
	 * restored dialog flags influence the load age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio71600_activity_title);
		
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Finds this class in activity_000_classes by comparing the full class name with the
        // package name plus "." plus each entry. For example, the entry "Audio71600" matches
        // "com.garvevik.screaming.Audio71600". No match leaves -1.
        if (activityIndex == -1) {
			String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
			String fullClassName = getClass().getName();
			String packageName = getPackageName() + ".";
			int indexOf = -1;
			for (int i = 0, n = activityClassNames.length; i < n; i++) {
				if (fullClassName.equals(packageName + activityClassNames[i])) {
					indexOf = i;
					break;
				}
			}
			activityIndex = indexOf;
        }

		// Becomes true when an info fetch was pending at save time; together with showingTrackInfo
		// it forces a fresh playlist load below.
		boolean getTrackInfo = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
        	
        	lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
        	pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
        	if (pendingTrackInfoItem != null) {
        		getTrackInfo = true;
        	}
        	trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
        	trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
        	trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
        	trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
        	trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
        	trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
        	trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
        	
        	statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
        	if (statusText != null) {
        		setStatusText(statusText);
        	}
        	startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
        	needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
        	playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        
        Intent startIntent = getIntent();
        if (startIntent != null) {
    		autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
        	startIntent.getBooleanExtra("fromNotification", false);
        }
        
        startPlaybackPending = false;
        
        // When the manager is idle, an expandable playlist is requested with a load. The max age
        // is 0 if the track info dialog was open or pending, and the default age otherwise. A
        // non-expandable playlist is built at once from the four resource arrays. When the manager
        // is already busy, the result arrives later through PlaylistManagerReceiver.
        if (!Audio71600_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	long maxAge = (!showingTrackInfo && !getTrackInfo) ? Audio71600_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_IN_MILLISECONDS : 0L;
	        	loadPlaylist(maxAge);
	        } else {
	        	final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	        	expander.key = PLAYLIST_KEY;
	        	expander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
	        	
	            final Resources resources = getResources();
				// The four arrays are read as parallel lists: files, titles, descriptions and
				// track types.
				expander.setTracks(
	        			resources.getStringArray(R.array.Audio71600_track_files), 
	        			resources.getStringArray(R.array.Audio71600_track_titles), 
	        			resources.getStringArray(R.array.Audio71600_track_descriptions), 
	        			resources.getStringArray(R.array.Audio71600_track_types));
	
				expander.orderType = Playlist.OrderType.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				
				playlist = expander.build();
	            
	            refreshPlaylistView();
	    	}
        } else {
        	// On a restored create the saved expandable and refresh flags are kept; only a fresh
        	// create recomputes them.
        	if (savedInstanceState == null) {
	        	playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
        	}
        	// Shows the spinner for an expansion that is already running, so the busy state stays
        	// visible after recreation.
        	if (Audio71600_PlaylistManager.isExpanding(this)) {
        		startRefreshAnimation();
        	}
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
		
		// Captures the starting rotation for the stop-on-leave check in onPause.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}
	
	/**
	 * Managed dialogs: id 2 shows the track info view and clears showingTrackInfo on OK or cancel;
	 * id 3 is the indeterminate progress shown while info is fetched.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder builder = null;

		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	 		
			builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
	        dialog = builder.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress stops the fetch task and removes the dialog, so the
					// next showDialog(3) builds a fresh one and onPrepareDialog starts a new
					// fetch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/**
	 * The share item stays only when shareActionEnabled is set. The refresh item stays only when
	 * needRefreshAction is set, and is kept in refreshMenuItem so the spinner can be attached to
	 * it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		MenuItem shareItem;
		if (shareActionEnabled) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner asked for before the menu existed is started now that the item is
			// available.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}
	
	/**
	 * Stops playback when the activity is truly finishing rather than being kept across a
	 * configuration change, and cancels any running info fetch.
	 */
	@Override
	public void onDestroy() {
		if (audioService != null && !retainingInstance) {
    		if (audioService.isPlaying()) {
    			final Intent serviceIntent = new Intent(audioService.getStopAction(), null, 
    					Audio71600.this, audioService.getClass());
    			startService(serviceIntent);
    		}
    	}
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Repeat entries apply the mode without a toast because messageText is still null. Unhandled
	 * ids fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		String messageText = null;
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		boolean handled = false;

		switch (item.getItemId()) {
		// This entry always shows the no-current-track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before the rebuild, so refreshPlaylistView can return
			// the list to the same row.
			saveScrollPosition();
			expandPlaylist();
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, messageText);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, messageText);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, messageText);
				handled = true;
			}
			break;
		// The share text comes from the service's now-playing text when it has a current track; an
		// empty text or one equal to no_track counts as empty. A remote track appends its URI.
		// Without a service track the playlist's current item is used, and as a last resort the
		// activity title.
		case R.id.share:
			if (audioService != null && audioService.hasCurrentTrack()) {
				messageText = audioService.getNowPlayingText();
				if (messageText == null || messageText.length() == 0 ||
						messageText.equals(getString(R.string.no_track))) {
					messageText = "";
				} else {
					messageText = getString(R.string.listening_to, messageText);
				}
				
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.isRemote()) {
					if (messageText.length() > 0) {
						messageText += " ";
					}
					messageText += trackItem.uri;
				}
				
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				messageText = buildNowPlayingText(playlist.getCurrentItem());
			} else {
				messageText = "";
			}
			if (messageText.length() == 0) {
				String title = ActivityTitles.getTitle(Audio71600.this, activityIndex);
				messageText = getString(R.string.listening_to, title);
			}
			
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
			startActivity(sendIntent);
			
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		case R.id.stop:
			if (audioService != null) {
				final Intent serviceIntent = new Intent(audioService.getStopAction(), null, 
						Audio71600.this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		}
		
		if (handled) {
		} else {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Stops playback when the screen is left while playing, unless the rotation differs from the
	 * one captured in onCreate. For example, created at ROTATION_0 and paused at ROTATION_90 lets
	 * playback continue through the rotation. It then saves the scroll row and clears
	 * retainingInstance.
	 */
	@Override
    public void onPause() {
    	super.onPause();
    	
    	if (audioService != null) {
    		if (audioService.isPlaying()) {
    			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    			Display display = windowManager.getDefaultDisplay();
    			if (display != null) {
    				int currentRotation = display.getRotation();
    				if (initialRotation == currentRotation) {
    					final Intent serviceIntent = new Intent(audioService.getStopAction(), null, 
    							Audio71600.this, audioService.getClass());
    					startService(serviceIntent);
    				}
    			}
    		}
    	}
    	
    	saveScrollPosition();
    	
		retainingInstance = false;
    }
	
	/**
	 * Fills the managed dialogs before each show. For id 2 each optional row (artist, album, year,
	 * the trackShoutcast block, description) has its heading, divider and text shown only when the
	 * value is non-empty and hidden with GONE otherwise. The title row falls back to
	 * track_has_no_title.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		TextView textView;
		
		switch (id) {
		case 2:
			// Nothing is filled unless the dialog is meant to be showing and its view has been
			// inflated in onCreateDialog.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			
			textView = trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackTitle != null && trackTitle.length() > 0) {
					textView.setText(trackTitle);
				} else {
					String text = getString(R.string.track_has_no_title);
					textView.setText(text);
				}
			}
			
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The saved scroll offset is applied in a posted runnable, because the
						// ScrollView has no content height to scroll within until layout has run.
						scrollView.post(new Runnable() {
							
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
					break;
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			break;
		// Id 3 starts the fetch for the pending item. Live streams use StreamInfoTask unless their
		// URI equals lastBadHtml, in which case empty info is shown at once. Other tracks use
		// AssetTrackInfoTask for bundled assets and UrlTrackInfoTask otherwise. Every success path
		// ends in showTrackInfo.
		case 3:
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						SuccessBlock successBlock = new SuccessBlock() {
							@Override
							public void onSuccess(StreamInfo gotTrackInfo) {
								showTrackInfo(item, gotTrackInfo);
							}
						};
						StreamInfoTask infoTask = new StreamInfoTask(successBlock);
						trackInfoTask = infoTask;
						infoTask.execute(new String[] { item.uri });
					} else {
						StreamInfo trackInfo = StreamInfo.empty();
						showTrackInfo(item, trackInfo);
					}
				} else {
					pendingTrackInfoItem = item;
					
					SuccessBlock successBlock = new SuccessBlock() {
						@Override
						public void onSuccess(StreamInfo gotTrackInfo) {
							showTrackInfo(item, gotTrackInfo);
						}
					};
					if (item.isAsset()) {
						AssetFileDescriptor assetFile = null;
						AssetTrackInfoTask infoTask = new AssetTrackInfoTask(successBlock);
						trackInfoTask = infoTask;
						try {
							String trackFilename = item.uri;
							// The asset path is prefixed with the playlist's audio folder when one
							// is set. For example, folder "sounds" and URI "a.mp3" open
							// "sounds/a.mp3".
							String audioFolder = playlist.audioFolder;
							if (audioFolder != null && (!"".equals(audioFolder))) {
								trackFilename = audioFolder + "/" + trackFilename;
							}
							assetFile = getAssets().openFd(trackFilename);
							infoTask.execute(new AssetFileDescriptor[] { assetFile });
						} catch (IOException e) {
					    	e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackTitle = item.title;
										trackShoutcast = "";
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						UrlTrackInfoTask infoTask = new UrlTrackInfoTask(successBlock);
						trackInfoTask = infoTask;
						infoTask.execute(new String[] { item.uri });
					}
					
				}
			} else {
				// With no pending item the progress dialog is removed in a posted runnable, so the
				// removal happens after onPrepareDialog has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Checks the repeat submenu entry that matches the current mode; any mode other than ONE_TRACK
	 * and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem = menu.findItem(R.id.repeat_mode);
		Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
		int modeMenuItemId = -1;
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				mode = getRepeatMode();
				modeMenuItemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						modeMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(modeMenuItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Finishes the storage permission step. An empty grantResults means the request was cancelled.
	 * The track comes from pendingPermissionIndex, stored before the request, and the pending pair
	 * is cleared for every request code.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION:
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
	        }
			break;
		case REQUEST_NOTIFICATION_SOUND_PERMISSION:
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
	        }
			break;
		case REQUEST_ALARM_SOUND_PERMISSION:
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
	        }
			break;
		default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionCode = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * On return to a stopped screen, an expandable playlist is refreshed from the manager's last
	 * status: EXPANDED triggers a new expansion, SAVED a load with the default age, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus expanderStatus = Audio71600_PlaylistManager.readStatus(this);
			if (expanderStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expanderStatus == PlaylistStatus.SAVED) {
				loadPlaylist(Audio71600_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_IN_MILLISECONDS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Reached during a configuration change; the flag stops onDestroy from stopping playback as
	 * the old instance goes away.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is stored only while the info dialog is shown; otherwise onCreate reads
	 * the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		
		if (pendingTrackInfoItem != null) {
			outBundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outBundle.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
		outBundle.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outBundle.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outBundle.putString(KEY_TRACK_INFO_TITLE, trackTitle);
		outBundle.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
		outBundle.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
		outBundle.putString(KEY_TRACK_INFO_YEAR, trackYear);
		outBundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
		outBundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);
		outBundle.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outBundle.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outBundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		
		outBundle.putString(KEY_STATUS_TEXT, statusText);
	}

    /**
     * Binds the playback service, via SoundboardService with the START action, and the cache
     * service, then registers the three local receivers. Each receiver is created only when its
     * field is null, so repeated starts never register twice; onStop unregisters each one and
     * clears the field.
     */
    @Override
    public void onStart() {
    	super.onStart();
    	
    	playerType = PodcastPreferences.getPlayerType(this);
    	
    	if (!audioServiceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			final Intent serviceIntent = new Intent("com.garvevik.screaming.soundboard.action.START", null, 
					Audio71600.this, SoundboardService.class);
			serviceIntent.putExtra("com.garvevik.screaming.extra.PLAYER_TYPE", 1);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.garvevik.screaming.AudioCache.action.START", null,
					Audio71600.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
        if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvevik.screaming.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvevik.screaming.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvevik.screaming.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvevik.screaming.broadcast.TRACK_CHANGED");
			intentFilter.addAction(BROADCAST_AUDIO_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// LocalBroadcastManager delivers only broadcasts sent within this process, so the
				// services must send through the same manager.
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
        }

        if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
			intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
        }

        if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
			intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, then undoes everything onStart set up. Clearing serviceStartRequested lets
     * the next onStart bind again. The cached view references are dropped and the spinner stopped.
     */
    @Override
    public void onStop() {
    	super.onStop();
    	
    	if (playlistExpandable) {
			if (!Audio71600_PlaylistManager.isSavingOrExpanding(this)) {
    			savePlaylist();
			}
		}
    	
        if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
        
    	if (audioServiceBound) {
    		unbindService(audioServiceConnection);
    		audioServiceBound = false;
			serviceStartRequested = false;
        }
    	if (cacheServiceBound) {
    		unbindService(cacheServiceConnection);
    		cacheServiceBound = false;
    	}

        if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
    	
    	trackTitleView = null;
    	seekBar = null;
    	
    	stopRefreshAnimation();
    }

	@Override
	protected void onToolbarSwatchReady(int color, int toolbarTextColor) {
		// A color of -1 leaves the previous toolbar color in place.
		if (color != -1) {
			toolbarColor = color;
		}
	}
	
	/**
	 * Called when the user leaves the screen on purpose, for example with the home key; playback
	 * stops unless the instance is being kept across a configuration change.
	 */
	@Override
    protected void onUserLeaveHint () {
    	if (audioService != null && !retainingInstance) {
    		if (audioService.isPlaying()) {
    			final Intent serviceIntent = new Intent(audioService.getStopAction(), null, 
    					Audio71600.this, audioService.getClass());
    			startService(serviceIntent);
    		}
    	}
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Taps with a negative position are ignored; RecyclerView reports NO_POSITION as -1.
     */
    @Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
    }
	
	/**
	 * Builds the long-press menu. The track index is used as every entry's item id so
	 * onContextItemSelected can recover it. The ringtone entry appears only on devices with a
	 * phone radio. An invalid index shows no entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
    	AudioItem item = playlist.getItem(index);
    	if (item != null) {
    		menu.setHeaderTitle(item.title);
    	} else {
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
    	}
    	if (ringtoneMenuEnabled && hasTelephony()) {
	    	menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
    	}
    	if (notificationMenuEnabled) {
	    	menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
    	}
    	if (alarmMenuEnabled) {
    		menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    	}
		if (shareMenuEnabled) {
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
    }

	/**
	 * Stores the text so onSaveInstanceState can keep it, and looks up the title view lazily
	 * because onStop and playTrack clear the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
			trackTitleView.setText(text);
    	}
	}
	
	/**
	 * Moves the playlist cursor first, then fetches the item through the adapter. Nothing is sent
	 * when the adapter has no item at that index or the service is not connected. Otherwise the
	 * service gets this playlist and a play intent for the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = ((AudioTrackAdapter) adapter).getItem(index);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoResume(false);
				
				final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, 
						Audio71600.this, audioService.getClass());
				serviceIntent.putExtra("com.garvevik.screaming.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				trackTitleView = null;

				// If the binding dropped while the service object was still held, the play intent
				// is reused to bind again.
				if (!audioServiceBound) {
					serviceStartRequested = true;
					bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
    /**
     * Sends a track to the ringtone service as the given sound type, after checking in order:
     * external storage mounted, playlist present, valid index with an item, not a live stream, and
     * telephony present when the type is a ringtone. Each failed check shows its own toast.
     */
    @SuppressWarnings("deprecation")
	private void startSetRingtone(final int trackIndex, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (!selectedItem.trackType.isLiveStream()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.garvevik.screaming.SetRingtoneService.AUDIO_ITEM", selectedItem);
							serviceIntent.putExtra("com.garvevik.screaming.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							serviceIntent.putExtra("com.garvevik.screaming.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String typeName = getSoundTypeName(ringtoneType);
						String messageText = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(ringtoneType);
			String messageText = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
		}
	}
    
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Reacts only while the service holds this playlist; every broadcast, errors included, is
	 * dropped otherwise. A state change resyncs the cache and redraws the list. A position change
	 * updates the seek bar and time label. An error message becomes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.garvevik.screaming.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.garvevik.screaming.extra.STATE");
				int playerType = intent.getIntExtra("com.garvevik.screaming.extra.PLAYER_TYPE", 0);
				if (audioCacheService != null) {
					startCacheSync();
				}
				RecyclerView.Adapter adapter =  recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garvevik.screaming.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) { 
					return; 
				}
				int currentPosition = intent.getIntExtra("com.garvevik.screaming.extra.SEEK_POSITION", 0);

				seekBar.setProgress(currentPosition);

				String timeText = TimeFormatter.format(currentPosition);
				if (currentTimeView == null) {
					currentTimeView = findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(timeText);
				}
			} else if ("com.garvevik.screaming.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if ("com.garvevik.screaming.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if (BROADCAST_AUDIO_ERROR.equals(action)) {
				String messageText = intent.getStringExtra("com.garvevik.screaming.extra.ERROR_MESSAGE");
				if (messageText != null) {
					setStatusText(messageText);
				}
				return;
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BROADCAST_RINGTONE_SET.equals(action)) {
				return;
			} else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
				return;
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
	 * current playlist while keeping this activity's repeat and shuffle modes. NOT_LOADED falls
	 * back to expanding from resources. An expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Whether to hand the new playlist to the service is decided before the playlist
				// field is replaced, so the comparison uses the playlist that was shown before the
				// load.
				boolean startPlaying = audioService != null 
					&& (audioService.getPlaylist() == null 
							|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Audio71600_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistView();
					// A loaded playlist is saved straight back. An expanded one is not, because
					// the expand request already asks the manager to save after expanding.
					savePlaylist();

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				return;
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
				return;
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean startPlaying = audioService != null 
					&& (audioService.getPlaylist() == null 
							|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Audio71600_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistView();

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}

				}
				stopRefreshAnimation();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
				return;
			} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
				final String status = intent.getStringExtra("com.garvevik.screaming.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name not in
					// PlaylistStatus. Only ERROR_EXPANDING is acted on.
					final PlaylistStatus playlistResult = PlaylistStatus.valueOf(status);
					switch (playlistResult) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
				return;
			}
		}
		
		private void applyLoadedPlaylist(Playlist playlist) {
			applyLoadedPlaylist(Audio71600.this, playlist);
		}

		/**
		 * Hands a freshly loaded playlist to the service while keeping the service's place in it.
		 * The activity's playlist (already the loaded one) is compared field by field with the
		 * service's; the same object counts as equal. When they differ but the service still
		 * treats the loaded one as the same playlist, the current track is located again in the
		 * loaded list. The service's resume state is then copied over.
		 */
		private void applyLoadedPlaylist(Audio71600 audio, Playlist playlist) {
			if (audio.audioService == null || playlist == null) {
				return;
			}
			
			Playlist current = audio.audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				
				boolean samePlaylist;
				if (audio.playlist != current) {
					// This test fails only for a null activity playlist, which then counts as
					// different.
					if ((audio.playlist instanceof Playlist)) {
						Playlist p = audio.playlist;
						samePlaylist = Equality.areEqual(current.title, p.title)
								&& Equality.areEqual(current.id, p.id)
								&& Equality.areEqual(current.description, p.description)
								&& Equality.areEqual(current.audioFolder, p.audioFolder)
								&& Equality.areEqual(current.shuffleMode, p.shuffleMode)
								&& Equality.areEqual(current.orderType, p.orderType)
								&& Equality.areEqual(current.repeatMode, p.repeatMode)
								&& Equality.areEqual(current.ownerClassName, p.ownerClassName)
								&& Equality.areEqual(current.items, p.items)
								&& Equality.areEqual(current.name, p.name);
					} else {
						samePlaylist = false;
					}
				} else {
					samePlaylist = true;
				}

				if (!samePlaylist) {
					// A playlist the service does not treat as the same one is not handed over at
					// all.
					if (!current.isSamePlaylist(playlist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// track. Otherwise the track is searched in the loaded items, first by equals
					// and then by URI ignoring case. For example, service index 3 naming a track
					// the loaded list holds at 5 gives 5.
					int trackIndex = current.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameTrack(
								current.getItem(trackIndex), audio.audioService.getCurrentItem())) {
						AudioItem trackItem = audio.audioService.getCurrentItem();
						trackIndex = -1;
						if (trackItem != null) {
							// Index of current track in loaded playlist
							if (playlist.items != null) {
								for (int i = 0, n = playlist.items.size(); i < n; i++) {
									AudioItem testItem = playlist.items.get(i);
									if (trackItem.equals(testItem)) {
										trackIndex = i;
										break;
									}
								}
							}
							
							if (trackIndex == -1
									&& playlist.items != null
									&& trackItem.uri != null) {
								// Index of track with same file name in loaded playlist
								for (int i = 0, n = playlist.items.size(); i < n; i++) {
									String testFileName = playlist.items.get(i).uri;
									if (trackItem.uri.equalsIgnoreCase(testFileName)) {
										trackIndex = i;
										break;
									}
								}
							}
						}
					}
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}

				playlist.resumeState = audio.audioService.getResumeState();
			}
			audio.audioService.setPlaylist(playlist);
			audio.audioService.playerType = 1;
		}
	}
	
    /**
     * Asks the manager to load the playlist file; a copy older than maxAge milliseconds is given
     * to the manager to judge. The answer arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
		final Intent serviceIntent = new Intent("com.garvevik.screaming.Audio71600.PlaylistManager.action.LOAD", 
				null, Audio71600.this, Audio71600_PlaylistManager.class);
		serviceIntent.putExtra("com.garvevik.screaming.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.garvevik.screaming.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Called from the fetch tasks' success callback. The work is posted to the main-thread handler
	 * because it touches dialogs and fields read by onPrepareDialog. The task fields are cleared
	 * first, so a later cancel of the progress dialog has nothing left to stop.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo gotTrackInfo) {
		trackInfoTask = null;
        pendingTrackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					StringBuilder buffer = null;
					String line = "";
					String lineSeparator = System.getProperty("line.separator");
					StreamInfo trackInfo = gotTrackInfo;
					// Without stream info the title is the item title alone. With info, a
					// non-empty song title is appended after two line separators, and a block of
					// status, current and unique listeners, peak, maximum and bitrate lines is
					// built.
					if (trackInfo == null || trackInfo == StreamInfo.empty()) {
						trackTitle = item.title;
						trackShoutcast = "";
					} else {
						buffer = new StringBuilder();
						if (trackInfo.getSongTitle().length() == 0) {
							line = item.title;
						} else {
							line = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						}
						trackTitle = line;
						
						// Any non-zero status reads as online.
						int readablePattern = (trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						String readableText = getString(readablePattern);
						buffer.append(readableText);
						buffer.append(lineSeparator);
						readableText = getString(R.string.metadata_current_listeners, 
								trackInfo.currentListeners, trackInfo.uniqueListeners);
						buffer.append(readableText);
						buffer.append(lineSeparator);
						readableText = getString(R.string.metadata_peak_listeners, 
								trackInfo.peakListeners);
						buffer.append(readableText);
						buffer.append(lineSeparator);
						readableText = getString(R.string.metadata_max_listeners, 
								trackInfo.maxListeners);
						buffer.append(readableText);
						buffer.append(lineSeparator);
						readableText = getString(R.string.metadata_bitrate, 
								trackInfo.bitrate);
						buffer.append(readableText);
						trackShoutcast = buffer.toString();
					}
					
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those rows. The description comes from the playlist item and the dialog
					// scroll starts at the top.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * touching outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }
    
    /**
     * True for any non-null URI other than the last one recorded as bad. While lastBadHtml is
     * null, every non-null URI passes.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Reports false whenever the cache service is unbound, so a sync in that state treats files as
     * missing.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Runs a new CacheSyncTask in place of the one before it.
     */
    private void startCacheSync() {
        // Cancelling the old task makes its loop stop at the next isCancelled check and makes its
        // onPostExecute skip the redraw, so an older result cannot overwrite a newer one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
    
    /**
     * Below API 23 write-settings access needs no runtime grant, so this is true there; from 23 on
     * the system setting decides.
     */
    private boolean canWriteSettings() {
		boolean canWriteSettings = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

	/**
	 * Explains why system settings access is needed. OK opens the system write-settings screen for
	 * this package, and its result returns through onActivityResult with
	 * REQUEST_CHANGE_WRITE_SETTINGS. Cancel, back or any other button drops the pending action.
	 */
	@SuppressWarnings("deprecation")
    private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingPermissionCode = requestCode;
		pendingPermissionIndex = index;
        
        String message = getString(R.string.write_settings_permission_request);
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
		        	pendingPermissionCode = -1;
		    		pendingPermissionIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.garvevik.screaming"));
					Audio71600.this.startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
					break;
				default:
		        	pendingPermissionCode = -1;
		    		pendingPermissionIndex = -1;
					break;
				}
			}
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
	    		pendingPermissionIndex = -1;
			}
		};
		
        showConfirmDialog(message, listener, cancelListener);
    }

	/**
	 * The intent carries only the file name, so the playlist to save is handed over through the
	 * manager's static current playlist, which is set before the service starts.
	 */
	private void savePlaylist() {
		final Intent serviceIntent = new Intent(
				"com.garvevik.screaming.Audio71600.PlaylistManager.action.SAVE", null, 
				Audio71600.this, Audio71600_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.garvevik.screaming.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio71600_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll row. Pending autoplay starts only when the service is stopped, or paused on a
	 * different playlist, so a track already in progress is not interrupted. Both autoplay
	 * requests are consumed either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, playlist));
		} else {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((AudioTrackAdapter) adapter).setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex < 0) {
				if (startPlaybackPending) {
					boolean serviceHasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist)) {
						playTrack(0);
					}
					startPlaybackPending = false;
				}
			} else {
				final boolean serviceHasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Evaluates to "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Reads the first visible row from the activity's own preferences, defaulting to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// When no row is completely visible, for example on an empty list, row 0 is stored
			// instead of NO_POSITION.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Treats the device as having telephony unless a TelephonyManager reports PHONE_TYPE_NONE; a
	 * missing manager still counts as having telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
	    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
	    if (tm != null) {
	        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {  
	        	hasTelephony = false;
	        }
	    }
	    return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other type; the callers
	 * here pass only the three types listed.
	 */
	@SuppressWarnings("static-method")
	private String getSoundTypeName(int audioType) {
		String typeDescription = "sound";
		switch (audioType) {
		case RingtoneManager.TYPE_ALARM:
			typeDescription = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeDescription = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeDescription = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + audioType);
		}
		return typeDescription;
	}
	
	/**
	 * Reconciles cache statuses with the files on disk and with playback, off the main thread,
	 * through the activity reference set by startCacheSync. For each track with a cache entry it
	 * clears the downloaded flag when the file is gone, confirms or resets DOWNLOADED entries,
	 * requeues QUEUED ones when a regular network exists, and turns stale PLAYING or STREAMING
	 * entries into STOPPED. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio71600 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean listChanged = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
	        	String externalStorageState = Environment.getExternalStorageState();
		    	boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) 
		    			|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
		    	// Queued downloads are resubmitted only on a regular network; other queued entries
		    	// are left as they are.
		    	boolean haveRegularNetwork = NetworkChecker.isRegularNetworkAvailable();
		    	
		    	if (activity.audioService != null) {

			    	AudioItem playingItem = null;
			    	
	    			// Live status is tracked only when the service holds this playlist; otherwise
	    			// playingItem is a placeholder item.
	    			boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	    			if (playingCurrentPlaylist) {
	    				playingItem = activity.audioService.getCurrentItem();
			        } else {
			        	playingItem = AudioItem.empty();
				    }

    				int trackCount = activity.playlist.size();
				    for (int i = 0; i < trackCount; i++) {
				    	
				    	if (isCancelled()) {
				    		break;
				    	}
				    	
				    	AudioItem currentItem = activity.playlist.getItem(i);
		    			if (currentItem == null) { continue; }
				    	boolean currentTrackIsPlaying = false;
				    	if (playingItem != null 
				    			&& currentItem.uri != null 
				    			&& playingItem.uri != null) {
			    			// The playing track is matched by base URI ignoring case, so two URIs
			    			// with the same base count as the same track.
			    			String currentBaseUrl = AudioItem.getBaseUri(currentItem.uri);
			    			String playingBaseUrl = AudioItem.getBaseUri(playingItem.uri);
			    			currentTrackIsPlaying = currentBaseUrl.equalsIgnoreCase(playingBaseUrl);
				    	}
				        
						if (activity.audioCacheService.hasItem(currentItem.uri)) {
		    				CacheItem cacheItem = activity.audioCacheService.getItem(currentItem.uri);
		    				if (cacheItem.available) {
		    					boolean exists = false;
		    					// With external storage unavailable, exists stays false, so
		    					// available entries are marked not downloaded and DOWNLOADED
		    					// entries reset to NONE.
		    					if (externalStorageAvailable) {
		    						exists = activity.cacheFileExists(cacheItem.filePath);
		    					}
		    					if (!exists) {
                					activity.audioCacheService.setDownloaded(currentItem.uri, false);
	    							listChanged = true;
		    					}
		    				} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
		    					boolean exists = false;
		    					if (externalStorageAvailable) {
		    						exists = activity.cacheFileExists(cacheItem.filePath);
		    					}
		    					if (exists) {
		                			activity.audioCacheService.setDownloaded(currentItem.uri, true);
		    					} else {
			    					activity.audioCacheService.setStatus(
				    						currentItem.uri, CacheItem.CacheStatus.NONE);
		    					}
    							listChanged = true;
		    				}

		    				CacheItem.CacheStatus status = cacheItem.status;
		    				if (haveRegularNetwork 
		    						&& status == CacheItem.CacheStatus.QUEUED) {
		    					if (currentItem.isCacheable()) {
									if (!currentItem.trackType.isLiveStream()) {
										activity.audioCacheService.queueDownload(currentItem.uri);
									}
								}
							} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) 
			        				&& (!playingCurrentPlaylist || !currentTrackIsPlaying)) {
			        					activity.audioCacheService.setStatus(
			        										currentItem.uri, CacheItem.CacheStatus.STOPPED);
			    						listChanged = true;
			        		}
						}
						
		    			// The playing track's status follows the service: STREAMING or PLAYING
		    			// while playing, PAUSED while paused, and unchanged when stopped.
		    			if (playingCurrentPlaylist && currentTrackIsPlaying) {
		    				if (activity.audioService.isPlaying()) {
		    					if (activity.audioService.isStreaming()) {
		    						activity.audioCacheService.setStatus(
				    						currentItem.uri, CacheItem.CacheStatus.STREAMING);
		    					} else {
		    						activity.audioCacheService.setStatus(
				    						currentItem.uri, CacheItem.CacheStatus.PLAYING);
		    					}
		    					listChanged = true;
		    				} else if (activity.audioService.isPaused()) {
	    						activity.audioCacheService.setStatus(
			    						currentItem.uri, CacheItem.CacheStatus.PAUSED);
		    					listChanged = true;
		    				}
		    			}
				    }
		    	} else {
				    // Without the audio service only the file checks run, since there is no
				    // playback state to reconcile.
				    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
				    	
				    	if (isCancelled()) {
				    		break;
				    	}
				    	
				    	AudioItem currentItem = activity.playlist.getItem(i);
		    			if (currentItem == null) {
		    				continue;
		    			}
						if (activity.audioCacheService.hasItem(currentItem.uri)) {
		    				CacheItem cacheItem = activity.audioCacheService.getItem(currentItem.uri);
		    				if (cacheItem.available) {
		    					boolean exists = false;
		    					if (externalStorageAvailable) {
		    						exists = activity.cacheFileExists(cacheItem.filePath);
		    					}
		    					if (!exists) {
                					activity.audioCacheService.setDownloaded(currentItem.uri, false);
		    						listChanged = true;
		    					}
		    				} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
		    					boolean exists = false;
		    					if (externalStorageAvailable) {
		    						exists = activity.cacheFileExists(cacheItem.filePath);
		    					}
		    					if (exists) {
		                			activity.audioCacheService.setDownloaded(currentItem.uri, true);
		    					} else {
			    					activity.audioCacheService.setStatus(
				    						currentItem.uri, CacheItem.CacheStatus.NONE);
		    					}
	    						listChanged = true;
		    				}
		    			}
				    }
				}
		    } else if (activity.playlist != null) {
				if (activity.audioCacheService != null) {
					
				}
			}
			
			return listChanged;
		}

		@Override
		protected final void onCancelled() {
			
		}

		/**
		 * Redraws the list only for a run that finished uncancelled and changed at least one
		 * status.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean listChanged = (Boolean) result;
			if (!isCancelled()) {
				if (listChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the playlist from resources through the manager. A skeleton with key, order, repeat
	 * and shuffle modes and owner class is set as the manager's current playlist, and the intent
	 * passes the four resource array ids for the manager to read. SAVE_AFTER_EXPANDING asks for
	 * the result to be saved. The outcome arrives as an EXPANDED or ERROR broadcast, and the
	 * spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.garvevik.screaming.Audio71600.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio71600_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = PLAYLIST_KEY;
		expander.orderType = Playlist.OrderType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio71600_PlaylistManager.setCurrentPlaylist(expander.build());
		
		serviceIntent.putExtra("com.garvevik.screaming.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio71600_track_files);
		serviceIntent.putExtra("com.garvevik.screaming.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio71600_track_titles);
		serviceIntent.putExtra("com.garvevik.screaming.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio71600_track_descriptions);
		serviceIntent.putExtra("com.garvevik.screaming.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio71600_track_types);
		serviceIntent.putExtra("com.garvevik.screaming.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.garvevik.screaming.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);
		
		startRefreshAnimation();
	}

	/**
	 * Replaces the refresh item with a progress view. Before the menu exists the request is only
	 * recorded, and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the flag also cancels a spinner that was recorded but not yet started.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}
}
