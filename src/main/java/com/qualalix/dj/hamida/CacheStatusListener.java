package com.qualalix.dj.hamida;

/**
 * Marks a listener of the audio cache; it has no callbacks.
 */
public interface CacheStatusListener {
}
