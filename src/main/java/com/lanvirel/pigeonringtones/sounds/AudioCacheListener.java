/*
 * AudioCacheMap calls this after setStatus or setStatusWithProgress, even when the status is
 * unchanged.
 */
package com.lanvirel.pigeonringtones.sounds;

// Hears every status change of an AudioCache.
public interface AudioCacheListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
