package com.GalviTia.Jim;

/**
 * How the episode screen plays a downloadable episode. The names are the values stored under
 * DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
