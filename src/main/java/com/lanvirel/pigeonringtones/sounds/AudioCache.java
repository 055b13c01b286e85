/*
 * Every setter takes a uri, and in AudioCacheMap it adds an item for a uri not yet held. Getters
 * fall back to an empty item and never add one. Only setStatus and setStatusWithProgress reach the
 * AudioCacheListener.
 */
package com.lanvirel.pigeonringtones.sounds;

// A cache of sound files, keyed by the uri each was downloaded from.
public interface AudioCache {
    CacheItem getItem(String uri);
    String getCacheDirPath();
    void setListener(AudioCacheListener l);
    void setProgress(String uri, int percent);
    void setStatusWithProgress(String uri, int percent, CacheItem.CacheState status);
    void setStatus(String uri, CacheItem.CacheState status);
    void setFilePath(String uri, String path);
    void setDownloaded(String uri, boolean downloaded);
    boolean contains(String uri);
    boolean isCached(String uri);
    CacheItem.CacheState getStatus(String uri);
    String getFilePath(String uri);
    String getFileName(String uri);
    /**
     * Only picks a free path in the cache folder and does not record it; setFilePath stores the
     * choice.
     */
    String createFilePath(String uri);
}
