package com.garvevik.screaming;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetTrackInfoTask(SuccessBlock successBlock) {
		super(successBlock);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... assetFiles) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(assetFiles[0].getFileDescriptor(), assetFiles[0].getStartOffset(),
					assetFiles[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return StreamInfo.empty();
		} finally {
			try {
				retriever.release();
				assetFiles[0].close();
			} catch (IOException e) {
				// The tags were read; a descriptor that won't close changes nothing.
			}
		}
	}
}
