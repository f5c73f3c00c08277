package com.garvevik.screaming;

/**
 * Receives the info a TrackInfoTask found, on the main thread.
 */
interface SuccessBlock {
	void onSuccess(StreamInfo trackInfo);
}
