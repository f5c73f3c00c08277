package com.garvevik.screaming;

/**
 * Callback for removing a merged cache file; the deletion result is not used.
 */
final class AudioCacheDeleteCallback implements FileDeleteTask.DeleteCallback {
    final String path;
    final AudioCacheService service;

    AudioCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onComplete(boolean returnValue) {
        // Nothing to report once the merged cache file is removed.
    }
}
