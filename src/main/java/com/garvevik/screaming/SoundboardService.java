package com.garvevik.screaming;

/**
 * The player the soundboard screen binds; its actions carry the soundboard prefix.
 */
public class SoundboardService extends AudioService {

	@Override
	String getActionPrefix() {
		return "com.garvevik.screaming.soundboard.action.";
	}
}
