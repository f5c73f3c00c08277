package com.garvevik.screaming;

import android.content.res.AssetFileDescriptor;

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
		final AssetFileDescriptor assetFile = assetFiles[0];
		StreamInfo info = readTags(retriever -> retriever.setDataSource(assetFile.getFileDescriptor(),
				assetFile.getStartOffset(), assetFile.getLength()));
		try {
			assetFile.close();
		} catch (IOException e) {
			// The tags were read; a descriptor that won't close changes nothing.
		}
		return info;
	}
}
