package com.garvevik.screaming;

/**
 * How tracks reach the player; the screen streams them.
 */
enum PlayerType {
	STREAM
}
