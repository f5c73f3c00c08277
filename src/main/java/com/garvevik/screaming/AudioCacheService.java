/*
 * Runs an Android service that keeps an AudioCacheMap of audio items keyed by source URL, starts
 * downloads through FileDownloader and saves or loads the map through AudioCacheSaver and
 * AudioCacheLoader, hearing their results as local broadcasts in four inner receivers registered
 * in onCreate. Each job started by download raises activeDownloads and adds its URL to
 * pendingUrls; the downloader and updater receivers lower both, and at zero they save a changed
 * map and leave the foreground. savingFile and loadingFile mark the save or load in flight so
 * repeats are skipped, and a static registry hands maps to those services by file name.
 */
package com.garvevik.screaming;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind through ServiceBinder and call the public methods, or start the service with
 * AudioCache action intents handled in onStartCommand; both routes act on the same cache field.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Maps cache file names to live maps across all instances of the service; it stays null until
     * registerCache first runs, so every reader checks for null, and other classes fetch a map by
     * name through getCache.
     */
    static private Map<String,AudioCacheMap> caches;
    /**
     * Passed as the size argument to every AudioCacheMap built here: at field set-up, in onCreate
     * and in switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * Receivers, status changes and results all use this process-local broadcaster, so it is set
     * in onCreate before any receiver is registered.
     */
    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts download jobs whose foreground notification is up: raised once per job in
     * startForegroundNotification and lowered by a finished, cancelled or failed result; the
     * receivers clamp it at zero, so an extra result cannot drive it negative.
     */
    private int activeDownloads;

    /**
     * URLs with a job in flight, consulted by isDownloading to drop repeat requests; it is created
     * on first add and set back to null as soon as its last URL is removed, so a null set means
     * nothing is pending.
     */
    private Set<String> pendingUrls;

    /**
     * The two stamps are compared by isChangedSinceSave: lastChangeTime moves on every status
     * change and after a load or merge, lastSaveTime only when AudioCacheSaver reports SAVED for
     * the name in savingFile.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Name of the cache file being saved, or empty when no save is in flight; startSaving refuses
     * a second save of the same name, and the saver receiver ignores results for any other name
     * before clearing it.
     */
    private String savingFile;
    /**
     * Same role for loads: startLoading skips the name while it is set, and the loader receiver
     * clears it on the result for that name.
     */
    private String loadingFile;
    /**
     * Cache file the live map belongs to; empty means none. It fills in for a missing FILENAME in
     * SAVE_CACHE and LOAD_CACHE, and is sent with each download so results can be matched to this
     * map.
     */
    String currentFile = "";
    /**
     * A file to load once the current save finishes; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and startLoading clears it when that file is loaded directly.
     */
    private String nextFile = "";

    /**
     * Optional extra receiver of status changes, called after the STATUS_CHANGE broadcast; when
     * null it is skipped.
     */
    private AudioCacheListener listener;
    /**
     * Turns the map's delete results into a DELETED broadcast or an ERROR broadcast naming the
     * path. It is declared before cache so it is already assigned when the field initialiser below
     * passes it in.
     */
    private AudioCacheMap.EntryListener cacheEntryListener = new AudioCacheMap.EntryListener() {
        @Override
        public void onDeleteResult(String sourceUrl, String path, boolean returnValue) {
            if (returnValue){
                AudioCacheService.this.broadcastDeleted(sourceUrl, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(sourceUrl, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }

    };

    /**
     * Java runs field initialisers in order, so cacheStatusListener is still null here; onCreate
     * and switchCache attach it afterwards.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheEntryListener);
    /**
     * Stamps lastChangeTime so that isChangedSinceSave turns true and the next saveCurrentCache
     * writes the map, then broadcasts STATUS_CHANGE with the status name and item id, and finally
     * calls listener if one is set.
     */
    private AudioCacheListener cacheStatusListener = new AudioCacheListener(){
        @Override
        public void onStatusChanged(String cacheId, CacheItem.CacheStatus status){
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.garvevik.screaming.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.garvevik.screaming.extra.STATUS", status.name());
            i.putExtra("com.garvevik.screaming.extra.FILE", cacheId);
            AudioCacheService.this.broadcaster.sendBroadcast(i);
            if (AudioCacheService.this.listener != null){
                AudioCacheService.this.listener.onStatusChanged(cacheId, status);
            }
        }

    };


    /**
     * Every call adds one to activeDownloads, while startForeground reuses the single
     * audio_download_notification id, so several jobs share one notification that PROGRESS results
     * later replace through notify.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }



    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; the channel id audio_cache must match the
        // one in getNotificationBuilder, and low importance with lights, vibration and badge off
        // keeps download notices quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initialiser normally supplies a map, but a null map or AudioCacheMap.emptyMap
        // is replaced with a fresh one before the status listener is attached.
        if (this.cache == null || this.cache == AudioCacheMap.emptyMap) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.cacheEntryListener);
        }
        this.cache.statusListener = this.cacheStatusListener;

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters and nulls them, so a later onCreate registers them again. Each filter lists
        // exactly the result actions its receiver's onReceive handles.
        if (downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.garvevik.screaming.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.garvevik.screaming.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.garvevik.screaming.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.garvevik.screaming.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.garvevik.screaming.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.broadcaster.registerReceiver(downloaderReceiver, broadcastFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.garvevik.screaming.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.garvevik.screaming.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.garvevik.screaming.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.broadcaster.registerReceiver(saverReceiver, broadcastFilter);
                // Clearing savingFile here lets the first save of any name pass startSaving's
                // duplicate check.
                this.savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.garvevik.screaming.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.garvevik.screaming.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.garvevik.screaming.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.garvevik.screaming.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                this.broadcaster.registerReceiver(loaderReceiver, broadcastFilter);
                this.loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.garvevik.screaming.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.garvevik.screaming.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.garvevik.screaming.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                this.broadcaster.registerReceiver(updaterReceiver, broadcastFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so results arriving after this no longer touch the service.
        // saveCurrentCache then starts a save only if the map changed, and startSaving registers
        // the map by name before the listeners are detached, so the static registry keeps it
        // reachable after this.cache becomes null.
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveCurrentCache();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.entryListener = null;
        }

        // With cache null, the public getters return their empty defaults and the setters do
        // nothing.
        this.cache =  null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM take no action beyond having the service started. START_NOT_STICKY
        // means Android does not restart the service after killing it.
        String action = intent.getAction();

        if (action.equals("com.garvevik.screaming.AudioCache.action.START")) {
        } else if (action.equals("com.garvevik.screaming.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.garvevik.screaming.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if both are empty, saveCache
            // receives an empty name and does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0){
                fileName = currentFile;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves unconditionally; with
            // it set, the save runs only when a change is newer than the last completed save.
            if (!intent.getBooleanExtra("com.garvevik.screaming.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()){
                this.saveCache(fileName);
            }
        } else if (action.equals("com.garvevik.screaming.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.garvevik.screaming.extra.FILENAME");
            // Same fallback as for saving; an empty result makes startLoading do nothing.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0){
                fileName = currentFile;
            }
            this.startLoading(fileName);
        } else if (action.equals("com.garvevik.screaming.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.garvevik.screaming.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.garvevik.screaming.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garvevik.screaming.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garvevik.screaming.extra.AUTOPLAY", false);
            // AUTOPLAY_INTENT is optional; download forwards it to the job only when present.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.screaming.extra.AUTOPLAY_INTENT");
            this.download(fromUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.garvevik.screaming.AudioCache.action.DELETE")) {
            // DELETE carries the item key in FROM_URI, the same extra DOWNLOAD uses for the source
            // URL.
            String fileName = intent.getStringExtra("com.garvevik.screaming.extra.FROM_URI");
            this.deleteItem(fileName);
        }

        return START_NOT_STICKY;
    }

    private boolean isChangedSinceSave(){
        // Strictly greater: a change stamped at 5000 with a save at 5000 counts as saved, while a
        // change at 5001 counts as unsaved. Both stamps start at zero, so nothing is unsaved
        // before the first change.
        return (lastChangeTime > lastSaveTime);
    }

    final void saveCache(String fileName){
        this.startSaving(fileName, this.cache);
    }

    /**
     * This and the next two setters forward to the map and do nothing once onDestroy has nulled
     * it.
     */
    public void setPlaybackPosition(String id, int progress){
        if (this.cache != null) {
            this.cache.setProgress(id, progress);
        }
    }

    public void setItemStatusWithProgress(String id, int progress, CacheItem.CacheStatus status){
        if (this.cache != null) {
            this.cache.setProgressAndStatus(id, progress, status);
        }
    }

    public void setStatus(String id, CacheItem.CacheStatus status){
        if (this.cache != null) {
            this.cache.setStatus(id, status);
        }
    }

    /**
     * Returns true when the URL is already pending, when it is cached with its file still on disk,
     * or when a new FileDownloader job starts; it returns false for a null or empty URL, a null
     * map, or no network. overwrite only decides whether the on-disk check is skipped.
     */
    public final boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
        if (this.isDownloading(fromUrl)){
            return true;
        }

        if (this.cache != null){
            if (fromUrl != null && fromUrl.length() > 0){
                // A cached URL whose file still exists is not fetched again: its status becomes
                // READY and ALREADY_IN_CACHE is sent, without touching activeDownloads or
                // pendingUrls. If the recorded file is gone, control falls through to a fresh
                // download.
                if (!overwrite && this.cache.isCached(fromUrl)){
                    String toPath = this.cache.getFilePath(fromUrl);
                    if (new File(toPath).exists()){
                        this.cache.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                        this.broadcastAlreadyInCache(fromUrl, toPath);
                        return true;
                    }
                }
                // Without a connection nothing is queued and the method ends by returning false.
                if (NetworkChecker.isAvailable()) {
                    // The foreground notification and its count come only with a job for
                    // FileDownloader, whose result lowers the count again.
                    Notification notification = this.getNotificationBuilder()
                            .setContentText("")
                            .build();
                    this.startForegroundNotification(notification);
                    // QUEUED is set before the job exists, and because it passes through the
                    // status listener it also stamps lastChangeTime and broadcasts STATUS_CHANGE.
                    this.cache.setStatus(fromUrl, CacheItem.CacheStatus.QUEUED);
                    // The cache directory is created if missing, and a fresh file name is stored
                    // for the URL before getFilePath is read, so TO_PATH names the new file rather
                    // than any earlier one.
                    new File(this.cache.getDirectory()).mkdirs();
                    String cacheFile = this.cache.newFileName(fromUrl);
                    this.cache.setFileName(fromUrl, cacheFile);
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.garvevik.screaming.extra.FROM_URI", fromUrl);
                    i.putExtra("com.garvevik.screaming.extra.TO_PATH", this.cache.getFilePath(fromUrl));
                    i.putExtra("com.garvevik.screaming.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.garvevik.screaming.extra.AUTOPLAY", autoplay);
                    // The job is tagged with currentFile; if the service has switched to another
                    // cache file by the time the result arrives, FileDownloaderReceiver treats it
                    // as foreign and hands it to AudioCacheUpdater.
                    i.putExtra("com.garvevik.screaming.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                    i.putExtra("com.garvevik.screaming.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        i.putExtra("com.garvevik.screaming.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    i.putExtra("com.garvevik.screaming.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    i.putStringArrayListExtra("com.garvevik.screaming.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    this.startService(i);
                    // The URL is marked pending after the job is sent, so isDownloading makes
                    // repeat calls return true at once until a result removes it.
                    this.addPendingUrl(fromUrl);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Empty string when the service has no map.
     */
    public String getCacheDirectory() {
        if (this.cache != null){
            return this.cache.getDirectory();
        }
        return "";
    }

    /**
     * AudioCacheSaver is started with only the file name, so the map is first registered under
     * that name in the static registry. A null map or a name equal to savingFile is skipped, so a
     * file already being saved is not saved again until the saver receiver clears savingFile.
     * ContextCompat.startForegroundService uses startForegroundService from Android O on and
     * startService before.
     */
    final private void startSaving(String fileName, AudioCacheMap cache){
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !fileName.equals(this.savingFile)) {
                // Schedule saving the audio cache
                Intent i = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(fileName, cache);
                i.putExtra("com.garvevik.screaming.extra.FILENAME", fileName);
                this.savingFile = fileName;
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * A load of the name already in loadingFile is skipped. Starting one clears nextFile when it
     * names the same file, so the saver receiver will not load it a second time.
     */
    final void startLoading(String fileName){
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.loadingFile)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.garvevik.screaming.extra.FILENAME", fileName);
                this.loadingFile = fileName;
                this.startService(i);
                if (fileName.equals(this.nextFile)) {
                    this.nextFile = "";
                }
            }
        }
    }

    /**
     * Without a registered map for the name, an empty one is created, registered and filled by a
     * load; otherwise the registered map gets this service's listeners and, when stealItems is set
     * and it differs from the current map, takes in the current map's items through mergeFrom. For
     * example, moving from a.cache to a loaded b.cache with stealItems merges a's map into b's.
     * currentFile is updated last in both branches.
     */
    final void switchCache(String newCacheFile, boolean stealItems){
        AudioCacheMap newCache = AudioCacheService.getCache(newCacheFile);
        if (newCache == null){
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.cacheEntryListener);
            this.cache.statusListener = this.cacheStatusListener;
            AudioCacheService.registerCache(newCacheFile, this.cache);
            this.startLoading(newCacheFile);
        } else {
            newCache.entryListener = this.cacheEntryListener;
            newCache.statusListener = this.cacheStatusListener;

            if (stealItems && this.cache != null && newCache != this.cache) {
                newCache.mergeFrom(this.cache);
            }
            this.cache = newCache;
        }
        this.currentFile = newCacheFile;
    }

    /**
     * A plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public boolean queueDownload(String fromUrl) {
        return this.download(fromUrl, false, false, null);
    }

    public void setDownloaded(String key, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true whenever the key is cached in a live map and the network is up, even when the
     * path is empty or the file is already gone; the file delete itself runs later through
     * FileDeleteTask. Otherwise returns false and changes nothing.
     */
    public boolean deleteItem(final String key) {
        if (this.cache != null){
            if (key != null && key.length() > 0) {
                if (NetworkChecker.isAvailable()) {
                    if (this.cache.isCached(key)) {
                        final String path = this.cache.getFilePath(key);
                        if (path != null && path.length() > 0) {
                            File pathFile = new File(path);
                            // An existing file is deleted by the task and the item is reset in the
                            // callback; a missing file resets the item at once to not downloaded
                            // and READY.
                            if (pathFile.exists()) {
                                FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean returnValue) {
                                        // On success the item is reset and DELETED is broadcast
                                        // with the key and path; on failure an ERROR broadcast
                                        // carries a message naming the path.
                                        if (returnValue) {
                                            // A destroyed service has no cache left to reset.
                                            if (AudioCacheService.this.cache != null) {
                                                AudioCacheService.this.cache.setDownloaded(key, false);
                                                AudioCacheService.this.cache.setStatus(key, CacheItem.CacheStatus.READY);
                                            }
                                            AudioCacheService.this.broadcastDeleted(key, path);
                                        } else {
                                            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                };
                                FileDeleteTask task = new FileDeleteTask(callback);
                                String[] deleteFiles = {path};
                                task.execute(deleteFiles);
                            } else {
                                this.cache.setDownloaded(key, false);
                                this.cache.setStatus(key, CacheItem.CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * After onDestroy this returns CacheItem.empty() instead of null.
     */
    public CacheItem getItem(String key) {
        if (this.cache != null){
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String key){
        if (this.cache != null){
            return this.cache.hasItem(key);
        }
        return false;
    }

    public boolean isItemCached(String key){
        if (this.cache != null){
            return this.cache.isCached(key);
        }
        return false;
    }

    public String getCachedFilePath(String key){
        if (this.cache != null){
            return this.cache.getFilePath(key);
        }
        return "";
    }

    public String getItemFileName(String key){
        if (this.cache != null){
            return this.cache.getFileName(key);
        }
        return "";
    }

    /**
     * Null-safe on both the set and the URL, so it returns false before any URL has been queued.
     */
    final boolean isDownloading(String url){
        return (this.pendingUrls != null && url != null && this.pendingUrls.contains(url));
    }

    /**
     * One builder is created lazily and reused, so each build carries whatever content text and
     * progress were last set: download resets the text to empty, PROGRESS sets the file name and
     * bar. Only-alert-once and ongoing keep the updates silent and keep the user from swiping the
     * notification away.
     */
    final private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null){
            String channelId = "audio_cache";
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Takes the text after the last '/', or after the last backslash if there is no '/'. For
     * example, /music/cache/a1.mp3 gives a1.mp3, dir\b.ogg gives b.ogg, c.mp3 is returned whole, a
     * trailing slash gives an empty string, and null gives an empty string.
     */
    final private static String getItemFileNameFromPath(String path) {
        if (path == null){
            return "";
        }

        int slashPos = path.lastIndexOf('/');
        if (slashPos < 0) {
            slashPos = path.lastIndexOf('\\');
        }

        if (slashPos >= 0){
            return path.substring(slashPos + 1);
        }

        return path;
    }

    /**
     * Creates the set on first use, matching the null reset in the receivers; adding a URL already
     * present has no effect.
     */
    final private void addPendingUrl(String url){
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<String>();
        }
        this.pendingUrls.add(url);
    }


    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName){
        if (fileName != null && fileName.length() > 0 && AudioCacheService.caches != null){
            return AudioCacheService.caches.get(fileName);
        }
        return null;
    }

    /**
     * A null map removes the entry instead, which also keeps null out of the ConcurrentHashMap,
     * since that map rejects null values. Null or empty names are ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap cache){
        if (fileName != null && fileName.length() > 0){
            if (AudioCacheService.caches == null){
                AudioCacheService.caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (AudioCacheService.caches != null){
                if (cache != null){
                    AudioCacheService.caches.put(fileName, cache);
                } else {
                    AudioCacheService.caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Records a persistent flag, notfound_ plus the file name, in the private AudioCacheService
     * preferences; apply writes it asynchronously. Nothing in this class removes the flag, and
     * isNotFound reads it back.
     */
    private final static void markNotFound(Context context, String fileName){
        if (fileName != null && fileName.length() > 0){
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    String flag = "notfound_" + fileName;
                    editor.putBoolean(flag, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * fileName must be non-null, since its length is read first; an empty name returns false
     * without touching preferences.
     */
    static boolean isNotFound(Context context, String fileName){
        boolean returnValue = false;
        if (fileName.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                returnValue = settings.getBoolean("notfound_" + fileName, false);
            }
        }
        return returnValue;
    }


    /**
     * The broadcast helpers below share one shape: an AudioCache action with the default category,
     * plus the affected file or URL as extras.
     */
    final void broadcastLoaded(String cacheId) {
        Intent i = new Intent();
        i.setAction("com.garvevik.screaming.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.screaming.extra.FILENAME", cacheId);
        this.broadcaster.sendBroadcast(i);
    }

    final void broadcastCancelled(String cacheId) {
        Intent i = new Intent();
        i.setAction("com.garvevik.screaming.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.screaming.extra.FILENAME", cacheId);
        this.broadcaster.sendBroadcast(i);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but carries no message and names no item.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.garvevik.screaming.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.screaming.extra.FILE", "");
        this.broadcaster.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUrl, String toFile) {
        Intent i = new Intent();
        i.setAction("com.garvevik.screaming.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.screaming.extra.FROM_URI", fromUrl);
        i.putExtra("com.garvevik.screaming.extra.TO_PATH", toFile);
        this.broadcaster.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUrl, String toFile) {
        Intent i = new Intent();
        i.setAction("com.garvevik.screaming.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.screaming.extra.FROM_URI", fromUrl);
        i.putExtra("com.garvevik.screaming.extra.TO_PATH", toFile);
        this.broadcaster.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String cacheKey, String message) {
        Intent i = new Intent();
        i.setAction("com.garvevik.screaming.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.screaming.extra.ERROR_MESSAGE", message);
        i.putExtra("com.garvevik.screaming.extra.FILE", cacheKey);
        this.broadcaster.sendBroadcast(i);
    }

    /**
     * Handles FileDownloader results. A result concerns this service when its AUDIO_CACHE_FILENAME
     * equals currentFile or its URL is an item of the current map, and only then is state changed;
     * in addition, a finished download tagged with another file is forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileNameExtra = intent.getStringExtra("com.garvevik.screaming.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never matches, so untagged results act only when their URL is already
            // in the map.
            boolean isCurrentCache = (fileNameExtra != null && fileNameExtra.equals(AudioCacheService.this.currentFile));

            if ("com.garvevik.screaming.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String fromUrl = intent.getStringExtra("com.garvevik.screaming.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // The URL is added to pendingUrls even if download already added it, which
                    // changes nothing for a set.
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUrl)) {
                        String toPath = intent.getStringExtra("com.garvevik.screaming.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADING);
                        AudioCacheService.this.addPendingUrl(fromUrl);
                        Intent i = new Intent();
                        i.setAction("com.garvevik.screaming.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.garvevik.screaming.extra.FROM_URI", fromUrl);
                        i.putExtra("com.garvevik.screaming.extra.TO_PATH", toPath);
                        AudioCacheService.this.broadcaster.sendBroadcast(i);
                    }
                }
            }
            if ("com.garvevik.screaming.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String fromUrl = intent.getStringExtra("com.garvevik.screaming.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String toPath = null;
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUrl)) {
                        toPath = intent.getStringExtra("com.garvevik.screaming.extra.TO_PATH");
                        AudioCacheService.this.cache.setDownloaded(fromUrl, true);
                        AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADED);
                        boolean decrementActiveDownloads = false;

                        boolean autoplay = intent.getBooleanExtra("com.garvevik.screaming.extra.AUTOPLAY", false);
                        // The PendingIntent is fired once the item is marked DOWNLOADED and only
                        // when AUTOPLAY is set and one came with the result.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.screaming.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cancelled) {
                                    // The autoplay target is gone; nothing to start.
                                }
                            }
                        }

                        // The decrement is decided before the URL leaves pendingUrls, since
                        // isDownloading would be false afterwards.
                        if (isCurrentCache || AudioCacheService.this.isDownloading(fromUrl)) {
                            decrementActiveDownloads = true;
                        }
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUrl);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUrl, toPath);

                        if (decrementActiveDownloads) {
                            AudioCacheService.this.activeDownloads--;
                            // The count is clamped at zero; at zero a changed map is saved under
                            // currentFile and stopForeground(true) removes the notification.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Update the audio cache
                    if (!isCurrentCache) {
                        // A result tagged with another cache file is forwarded to
                        // AudioCacheUpdater with all original extras plus file, key and path,
                        // provided all three are non-empty, so untagged results stop here; the
                        // updater's answer reaches AudioCacheUpdaterReceiver. This can run in
                        // addition to the block above when the URL is also in the current map.
                        toPath = intent.getStringExtra("com.garvevik.screaming.extra.TO_PATH");
                        if (fileNameExtra != null && !fileNameExtra.isEmpty() && fromUrl != null && !fromUrl.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent("com.garvevik.screaming.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null){
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.garvevik.screaming.extra.AUDIO_CACHE_FILENAME", fileNameExtra);
                            i.putExtra("com.garvevik.screaming.extra.KEY", fromUrl);
                            i.putExtra("com.garvevik.screaming.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            // Progress only redraws the shared notification by id, with the file name taken from
            // TO_PATH and the byte counts cast to int for setProgress; the map itself is not
            // touched.
            if ("com.garvevik.screaming.FileDownloader.broadcast.PROGRESS".equals(action)){
                String fromUrl = intent.getStringExtra("com.garvevik.screaming.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUrl)) {
                        long bytesWritten = intent.getLongExtra("com.garvevik.screaming.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.garvevik.screaming.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.garvevik.screaming.extra.TO_PATH");
                        String fileName = "";
                        if (path != null) {
                            fileName = AudioCacheService.getItemFileNameFromPath(path);
                        }
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) bytesWritten, false)
                                .build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // A cancel marks the item CANCELLED; pendingUrls and the count change only if the
            // result is tagged with currentFile or its URL is still pending, unlike DOWNLOADED,
            // which removes the URL whenever it handles the result.
            if ("com.garvevik.screaming.FileDownloader.broadcast.CANCELLED".equals(action)){
                String fromUrl = intent.getStringExtra("com.garvevik.screaming.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUrl)) {
                        AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.CacheStatus.CANCELLED);
                        boolean decrementActiveDownloads = (isCurrentCache || AudioCacheService.this.isDownloading(fromUrl));

                        if (decrementActiveDownloads) {
                            if (AudioCacheService.this.pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(fromUrl);
                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

            // An error marks the item ERROR, broadcasts the message if one came, then does the
            // same pending and count bookkeeping as a cancel.
            if ("com.garvevik.screaming.FileDownloader.broadcast.ERROR".equals(action)){
                String fromUrl = intent.getStringExtra("com.garvevik.screaming.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUrl)) {
                        AudioCacheService.this.cache.setStatus(fromUrl, CacheItem.CacheStatus.ERROR);
                        String errorExtra = intent.getStringExtra("com.garvevik.screaming.extra.ERROR_MESSAGE");
                        if (errorExtra != null && errorExtra.length() > 0) {
                            // Without a message, broadcastError sends an empty FILE.
                            AudioCacheService.this.broadcastErrorMessage(fromUrl, errorExtra);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        boolean decrementActiveDownloads = (isCurrentCache || AudioCacheService.this.isDownloading(fromUrl));

                        if (decrementActiveDownloads) {
                            if (AudioCacheService.this.pendingUrls != null) {
                                AudioCacheService.this.pendingUrls.remove(fromUrl);
                                if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                    AudioCacheService.this.pendingUrls = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    private void broadcastAlreadyInCache(String fromUrl, String toFile) {
        Intent i = new Intent();
        i.setAction("com.garvevik.screaming.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garvevik.screaming.extra.FROM_URI", fromUrl);
        i.putExtra("com.garvevik.screaming.extra.TO_PATH", toFile);
        this.broadcaster.sendBroadcast(i);
    }

    /**
     * Does nothing unless the map changed since the last completed save; with an empty currentFile
     * startSaving ignores the call, and a save already running for currentFile is not repeated.
     */
    private final void saveCurrentCache() {
        if (this.isChangedSinceSave()){
            System.currentTimeMillis();
            this.startSaving(this.currentFile, this.cache);
        }
    }

    /**
     * Handles AudioCacheSaver results only for the name in savingFile, so a result for any other
     * name is ignored. Every handled result clears savingFile and then starts the nextFile load if
     * one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvevik.screaming.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.screaming.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)){
                    // Only a completed save moves lastSaveTime: after a change stamped 5000 and
                    // SAVED at 6000, isChangedSinceSave is false until the next status change;
                    // CANCELLED and ERROR leave it, so the map stays marked as changed.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.garvevik.screaming.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.garvevik.screaming.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcaster.sendBroadcast(i);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0){
                        AudioCacheService.this.startLoading(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("com.garvevik.screaming.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.screaming.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)){
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0){
                        AudioCacheService.this.startLoading(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("com.garvevik.screaming.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.screaming.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)){
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0){
                        AudioCacheService.this.startLoading(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader results. A LOADED result takes one of three paths: the current file
     * is adopted through switchCache, a MERGE_AND_DELETE file is folded into the current map and
     * its file removed, or another file that was being loaded is only announced.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvevik.screaming.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.screaming.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.screaming.extra.MERGE_AND_DELETE", false);
                    boolean switchCache = !mergeAndDelete;

                    // switchCache runs while loadingFile still names this file, so if it finds no
                    // registered map its own startLoading call is skipped as a duplicate;
                    // loadingFile is cleared only afterwards. stealItems true carries items
                    // already in the current map into the loaded one.
                    if (switchCache && fileName.equals(AudioCacheService.this.currentFile)){
                        AudioCacheService.this.switchCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.nextFile)) {
                            AudioCacheService.this.nextFile = "";
                        }

                        // Stamping a change makes the next saveCurrentCache write the merged map.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFile = "";
                    } else if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then drop its file
                        boolean merged = false;
                        // The merge is skipped for the current file itself or when no map is
                        // registered under the name, and then nothing is broadcast.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFile)) {
                            AudioCacheMap toCache = AudioCacheService.getCache(fileName);
                            if (toCache != null) {
                                if (toCache != null){
                                    toCache.entryListener = AudioCacheService.this.cacheEntryListener;
                                    toCache.statusListener = AudioCacheService.this.cacheStatusListener;
                                    // The current map's items are merged into the loaded map,
                                    // which then becomes current and is registered under
                                    // currentFile. For example, with current a.cache and loaded
                                    // b.cache, b's map ends up holding both and is registered as
                                    // a.cache, while the b.cache entry is removed below and its
                                    // file deleted.
                                    if (toCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        toCache.mergeFrom(AudioCacheService.this.cache);
                                    }

                                    AudioCacheService.this.cache = toCache;
                                    AudioCacheService.registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
                                }

                                // The loaded name is resolved in the app's private files directory
                                // with getFileStreamPath, and an existing file is handed to
                                // FileDeleteTask, whose AudioCacheDeleteCallback reports nothing.
                                File toFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String toPath = toFile.getAbsolutePath();
                                if (toFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new AudioCacheDeleteCallback(AudioCacheService.this, toPath));
                                    String[] deleteFiles = {toPath};
                                    task.execute(deleteFiles);
                                }

                                // The flag lets isNotFound report the merged file as gone from now
                                // on.
                                AudioCacheService.this.markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0 && AudioCacheService.caches != null){
                                    AudioCacheService.caches.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.loadingFile)) {
                        // Another file's map stays registered under its name, for switchCache.
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.garvevik.screaming.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled load is announced only for the name in loadingFile, which is then
                // cleared.
                String fileName = intent.getStringExtra("com.garvevik.screaming.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)){
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.garvevik.screaming.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge request a missing file is only flagged as not found; for a normal
                // load of loadingFile it becomes a generic ERROR broadcast. A loader ERROR during
                // a merge is ignored entirely.
                String fileName = intent.getStringExtra("com.garvevik.screaming.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.screaming.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete){
                    AudioCacheService.this.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.garvevik.screaming.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.screaming.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.screaming.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded at the DOWNLOADED step, keyed by
     * the KEY extra. SAVED replays autoplay and broadcasts DOWNLOADED; all three actions lower
     * pendingUrls and activeDownloads only while the URL is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvevik.screaming.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.garvevik.screaming.extra.KEY");
                if (sourceUrl != null && sourceUrl.length() > 0) {
                    String toPath = intent.getStringExtra("com.garvevik.screaming.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.garvevik.screaming.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.screaming.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cancelled) {
                                // The autoplay target is gone; nothing to start.
                            }
                        }
                    }

                    // Only a still-pending URL lowers the count, so a job already settled by
                    // FileDownloaderReceiver is not counted down twice.
                    boolean decrementActiveDownloads = AudioCacheService.this.isDownloading(sourceUrl);

                    if (decrementActiveDownloads) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(sourceUrl);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(sourceUrl, toPath);

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is still broadcast for a URL that is no longer pending, so
                        // listeners hear of the finished download either way.
                        AudioCacheService.this.broadcastDownloaded(sourceUrl, toPath);
                    }
                }
            } else if ("com.garvevik.screaming.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error from the updater send no broadcast; they only do the pending
                // and count bookkeeping.
                String sourceUrl = intent.getStringExtra("com.garvevik.screaming.extra.KEY");
                if (sourceUrl != null && sourceUrl.length() > 0) {
                    boolean decrementActiveDownloads = AudioCacheService.this.isDownloading(sourceUrl);

                    if (decrementActiveDownloads) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(sourceUrl);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.garvevik.screaming.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String sourceUrl = intent.getStringExtra("com.garvevik.screaming.extra.KEY");
                if (sourceUrl != null && sourceUrl.length() > 0) {
                    boolean decrementActiveDownloads = AudioCacheService.this.isDownloading(sourceUrl);

                    if (decrementActiveDownloads) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(sourceUrl);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }

    }

}
