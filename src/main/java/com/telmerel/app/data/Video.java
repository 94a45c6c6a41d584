package com.telmerel.app.data;

/**
 * A recorded video.
 */
public class Video {
}
