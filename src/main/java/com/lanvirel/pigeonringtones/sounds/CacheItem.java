/*
 * AudioCacheMap reads, writes and parcels these package-private fields directly. A new item is
 * NONE with an empty path, not downloaded, at progress 0. The empty path lets getFileName work on
 * unknown uris.
 */
package com.lanvirel.pigeonringtones.sounds;

// One cached sound.
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    String filePath = "";
    boolean downloaded;
    CacheState status = CacheState.NONE;
    int progress;

    // The item of a uri that the cache does not hold.
    static CacheItem empty() {
        return new CacheItem();
    }
}
