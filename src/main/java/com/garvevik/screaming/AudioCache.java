package com.garvevik.screaming;

/**
 * Marks a holder of the audio cache that the screen binds to.
 */
interface AudioCache {
}
