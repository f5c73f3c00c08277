/*
 * Loads, expands and saves a playlist one request at a time on the IntentService worker thread,
 * driven by LOAD, EXPAND, SAVE and CANCEL intents. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static helpers without holding the service. Results go out as local broadcasts. A loaded or
 * expanded playlist becomes the static current playlist, which later EXPAND and SAVE requests work
 * on. CANCEL is handled in onStartCommand on the main thread, which flags the service and stops
 * the store or expander in use.
 */
package com.garvevik.screaming;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio71600_PlaylistManager extends IntentService { private static final String ACTION_PREFIX = "com.garvevik.screaming.Audio71600.PlaylistManager."; public static String getActionPrefix() {
	// Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	// worker thread; setStatus keeps it equal to the persisted copy.
	return ACTION_PREFIX; } private static final String EXTRA_PREFIX = "com.garvevik.screaming.PlaylistManager."; private static final String PREFS_NAME = "com.garvevik.screaming.Audio71600.PlaylistManager"; private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never cleared here, so once CANCEL arrives, every LOAD or
	 * EXPAND still queued in this instance ends as cancelled.
	 */
	private LocalBroadcastManager broadcaster; public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD"; private volatile boolean cancelled; public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; private static Playlist currentPlaylist; private volatile Playlist.PlaylistStore playlistStore;
	/**
	 * Static, so it outlives the service instance; LOAD and EXPAND replace it just before
	 * broadcasting, so receivers calling getCurrentPlaylist see the new playlist.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander; static Playlist getCurrentPlaylist() {
		return currentPlaylist; } public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/**
	 * When a LOAD intent carries no max-age extra, DEFAULT_MAX_PLAYLIST_AGE_IN_MILLISECONDS
	 * applies: 60*60*24*1000 = 86,400,000 ms, one day.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; public static
	final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; public static final String
	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; public static final int DEFAULT_MAX_PLAYLIST_AGE_IN_MILLISECONDS = 60*60*24*1000; public Audio71600_PlaylistManager() { super
	("Audio71600_PlaylistManager"); } public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * createLoadIntent sets the max age to 0, which loadPlaylist treats as no age limit, so any
	 * stored playlist that reads back without error is accepted.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; static Intent createLoadIntent(
	Context context, String filename) { Intent	intent = new Intent(ACTION_LOAD, null, context, Audio71600_PlaylistManager.class); intent.putExtra(EXTRA_FILENAME,
		filename); intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); return( intent);
	} static void setCurrentPlaylist( Playlist playlist) { currentPlaylist = playlist; } static PlaylistStatus readStatus( ContextWrapper context) { PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Absent key gives UNKNOWN; valueOf relies on the stored string being an enum name, which
		// holds because only setStatus writes it, through name().
		SharedPreferences settings = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE); if( settings != null && settings.contains( "STATUS")) status = PlaylistStatus.valueOf( settings.getString(
	"STATUS", PlaylistStatus.UNKNOWN.name())); return( status);
	} static boolean isLoadingOrExpanding( ContextWrapper context) { PlaylistStatus status = readStatus( context); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
} static boolean isExpanding( ContextWrapper context) { return( readStatus( context) == PlaylistStatus.EXPANDING);
} static boolean isSavingOrExpanding( ContextWrapper context) { PlaylistStatus status = readStatus( context); return( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
} private Playlist loadPlaylist( String filename, long maxAgeInMillisecs) { Playlist playlist = null;
		// The time is taken before the load, and the age check runs only when the store finished
		// uncancelled and not FAILED. With a max age of 86,400,000 and a timestamp 90,000,000 ms
		// old, the result is STALE and null. A timestamp in the future, giving a negative age, is
		// also STALE. FileNotFoundException is caught before IOException, so a missing file
		// reports NOT_FOUND rather than ERROR_LOADING.
		playlistStore = new Playlist.PlaylistStore(); if( playlistStore != null) { try { long now = System.currentTimeMillis(); playlistStore.load( this, filename); if( !playlistStore.isCancelled() &&
				playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED) { long ageInMillisecs = now -playlistStore.timestamp; if( maxAgeInMillisecs > 0 && ( ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) { setStatus(
			PlaylistStatus.STALE);	}
				else {	playlist = new Playlist( playlistStore, this); setStatus( PlaylistStatus.FRESH); AudioService.onPlaylistLoaded( playlist); } }
			else { playlist = null; if( !playlistStore.isCancelled()) setStatus( PlaylistStatus.ERROR_LOADING); } } catch( FileNotFoundException e) { setStatus( PlaylistStatus.NOT_FOUND); } catch( IOException e) { e.printStackTrace(); setStatus( PlaylistStatus.ERROR_LOADING); }
	}	return( playlist); } private void setStatus( PlaylistStatus newStatus) { status = newStatus; putStatusPreference( "STATUS", status);
} private void broadcastPlaylistSaved( String filename) { Intent intent = new Intent(); intent.setAction( BROADCAST_PLAYLIST_SAVED); intent.addCategory( Intent.CATEGORY_DEFAULT);
	intent.putExtra( EXTRA_FILENAME, filename); broadcaster.sendBroadcast( intent);
}	private void putStatusPreference( String key, PlaylistStatus status) { SharedPreferences settings = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE); if( settings != null) {
		// commit writes synchronously, so a readStatus call made right after setStatus already
		// sees the new value.
		SharedPreferences.Editor editor = settings.edit(); if( editor != null) { editor.putString( key, status.name()); editor.commit(); } } }

	/**
	 * The broadcaster must exist before any broadcast method runs; onCreate precedes every
	 * onHandleIntent call.
	 */
	@Override public void onCreate() { super.onCreate(); broadcaster = LocalBroadcastManager.getInstance( this); }
		/**
		 * The store is marked cancelled only when not saving, so a write already under way is left
		 * to finish, while a pending or running expander is cancelled.
		 */
		@Override public void onDestroy() { if( status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.state == Playlist.PlaylistStore.StoreState.PENDING || playlistStore.state == Playlist.PlaylistStore.StoreState
	.RUNNING)) { playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED; } if( playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
	playlistExpander.cancel(); } super.onDestroy();
	} private void broadcastError( String filename, String playlistId) { Intent intent = new Intent(); intent.setAction( BROADCAST_ERROR); intent.addCategory( Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when known, so receivers must allow either extra
		// to be missing.
		intent.putExtra( EXTRA_STATUS, status.name()); if( filename != null) intent.putExtra( EXTRA_FILENAME, filename); if( playlistId != null) intent.putExtra( EXTRA_PLAYLIST_ID,
		playlistId); broadcaster.sendBroadcast( intent);
	}	private void savePlaylist( Playlist playlist, String filename) { if( playlist == null || filename == null || "".equals( filename)) {	setStatus( PlaylistStatus.ERROR_SAVING);
		// Null or empty names fail before any store is built. Otherwise the status moves SAVING to
		// SAVED, and the saved broadcast follows only a save that threw no IOException.
		broadcastError( filename, null); } else { setStatus( PlaylistStatus.SAVING); playlistStore = new Playlist.PlaylistStore( playlist); if( playlistStore != null) { try { playlistStore.save( this, filename); setStatus( PlaylistStatus.SAVED);
		broadcastPlaylistSaved( filename); } catch( IOException e) { e.printStackTrace(); setStatus( PlaylistStatus.ERROR_SAVING); broadcastError( filename, null); } } } }
	/**
	 * A null intent is ignored, and CANCEL reaching here does nothing because onStartCommand has
	 * already acted on it.
	 */
	@Override protected void onHandleIntent( Intent intent) { if( intent != null) {
			String action = intent.getAction(); if( ACTION_LOAD.equals( action)) { setStatus( PlaylistStatus.LOADING); String filename = intent.getStringExtra( EXTRA_FILENAME);
				// A missing max-age extra falls back to one day, while an explicit 0 disables the
				// staleness check.
				long maxAgeInMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_IN_MILLISECONDS); if( filename == null || "".equals( filename)) { setStatus( PlaylistStatus.ERROR_LOADING);
				// Cancellation is checked after loadPlaylist returns and outranks its result, so
				// even a loaded playlist is dropped and CANCELLED_LOADING is reported.
				broadcastError( filename, null); }	else { Playlist loadedPlaylist = loadPlaylist( filename, maxAgeInMillisecs); if( cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) { setStatus(
				PlaylistStatus.CANCELLED_LOADING); broadcastError( filename, null); }	else {	if( loadedPlaylist != null) { if( loadedPlaylist != null) { Intent newIntent = new Intent();
					// The current playlist is replaced before sendBroadcast so receivers calling
					// getCurrentPlaylist see the loaded one.
					newIntent.setAction( BROADCAST_PLAYLIST_LOADED); newIntent.addCategory( Intent.CATEGORY_DEFAULT); setCurrentPlaylist( loadedPlaylist); newIntent.putExtra( EXTRA_FILENAME, filename);
					newIntent.putExtra( EXTRA_PLAYLIST_ID, loadedPlaylist.id); broadcaster.sendBroadcast( newIntent); } } else { Intent newIntent = new Intent();
				// The status here is the one loadPlaylist left behind, STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing loaded.
				newIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED); newIntent.addCategory( Intent.CATEGORY_DEFAULT); newIntent.putExtra( EXTRA_STATUS, status.name());
				newIntent.putExtra( EXTRA_FILENAME, filename); broadcaster.sendBroadcast( newIntent); } } } }
	else if( ACTION_EXPAND.equals( action)) { setStatus( PlaylistStatus.EXPANDING); if( currentPlaylist == null) { setStatus( PlaylistStatus.ERROR_EXPANDING); broadcastError( null, null); }
		else { String playlistId = currentPlaylist.id; int expandedFilesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0); int expandedTitlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
		// Saving after expansion needs the boolean extra set and a filename other than the empty
		// string; savePlaylist itself rejects a missing name with ERROR_SAVING.
		int expandedDescrResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0); int expandedTrackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0); String saveAfterFilename =
		intent.getStringExtra( EXTRA_FILENAME); boolean saveNotLoad = ! "".equals( saveAfterFilename) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false); Playlist expandedPlaylist = null;
			// The cancelled flag is checked once before expanding; cancellation during the
			// expansion is caught afterwards through the expander's own isCancelled.
			if( cancelled) { setStatus( PlaylistStatus.CANCELLED_EXPANDING); broadcastError( null, currentPlaylist.id); }	else {	if( currentPlaylist != null) { Resources res = getResources();
			// All four resource ids must name string-array resources, since getStringArray throws
			// for an id with no such resource, including the default 0. The expander keeps the
			// current playlist's id and name.
			if( res != null) { playlistExpander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.name); if( playlistExpander != null) { String[] expandedFiles = res.getStringArray( expandedFilesResId); String[] expandedTitles =
			res.getStringArray( expandedTitlesResId); String[] expandedDescr = res.getStringArray( expandedDescrResId); String[] expandedTrackTypes = res.getStringArray( expandedTrackTypesResId);
		// the expanded playlist keeps the current playlist's attributes
		playlistExpander.title = currentPlaylist.title; playlistExpander.author = currentPlaylist.author; playlistExpander.description = currentPlaylist.description; playlistExpander.artwork = currentPlaylist.artwork; expandedPlaylist = playlistExpander.expand( expandedFiles, expandedTitles,
	expandedDescr, expandedTrackTypes).build(); } } } if( playlistExpander != null && playlistExpander.isCancelled()) { setStatus( PlaylistStatus.CANCELLED_EXPANDING); broadcastError( null, playlistId); }
			else {	if( expandedPlaylist != null) { setStatus( PlaylistStatus.EXPANDED); AudioService.onPlaylistExpanded( expandedPlaylist);
			// AudioService.onPlaylistExpanded has already been given the expanded playlist; the
			// manager's own is replaced only here.
			if( expandedPlaylist != null) { Intent newIntent = new Intent(); newIntent.setAction( BROADCAST_PLAYLIST_EXPANDED); newIntent.addCategory( Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the current one before its broadcast, and the
			// optional save runs last, so the final status becomes SAVED or ERROR_SAVING rather
			// than EXPANDED.
			setCurrentPlaylist( expandedPlaylist); newIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id); broadcaster.sendBroadcast( newIntent); } if( saveNotLoad) {
		// A null result from the expander, without cancellation, is reported as ERROR_EXPANDING
		// with the old playlist id.
		savePlaylist( expandedPlaylist, saveAfterFilename); } } else { setStatus( PlaylistStatus.ERROR_EXPANDING); broadcastError( null, playlistId); } } } } }
	else if( ACTION_SAVE.equals( action)) { setStatus( PlaylistStatus.SAVING); savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME)); }
		else if( ACTION_CANCEL.equals( action)) {	} } } public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; @Override public int
		onStartCommand( Intent intent, int flags, int startId) { if( intent != null) { String action = intent.getAction(); if( ACTION_CANCEL.equals( action)) { cancelled = true;
	// CANCEL is acted on here, on the main thread, because onHandleIntent would see it only after
	// the running request finishes. It sets the flag, stops the store and expander, and calls
	// stopSelf. Every intent is still passed to super, which queues it for onHandleIntent.
	if( playlistStore != null) { playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED; } if( playlistExpander != null) { playlistExpander.cancel(); } stopSelf(); } } return( super.onStartCommand( intent, flags, startId)); } }
//EOF
