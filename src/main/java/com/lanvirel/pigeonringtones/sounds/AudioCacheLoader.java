/*
 * Each intent is handled in turn on the IntentService worker thread. The bytes in the file are
 * turned back into a Parcel and read through AudioCacheMap.CREATOR. Any IO or parse failure leaves
 * the map null, which becomes ERROR. The reply always echoes FILENAME so a receiver can match it
 * to its request.
 */
package com.lanvirel.pigeonringtones.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.IOException;

// Reads the app's private file FILENAME, written by AudioCacheSaver, back into an AudioCacheMap
// and broadcasts it as AUDIO_CACHE with LOADED; else ERROR or, when the service was stopped
// first, CANCELLED.
public class AudioCacheLoader extends IntentService {

    /**
     * onDestroy sets this on the main thread and the worker reads it, hence volatile. A stop does
     * not interrupt the read; it only changes the reported action.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String cache_filename = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME");
        AudioCacheMap map = null;
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(cache_filename)) {
            byte[] bytes = in.readAllBytes();
            // unmarshall leaves the data position at the end, so setDataPosition(0) must come
            // before CREATOR reads, or it would see no data.
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            map = AudioCacheMap.CREATOR.createFromParcel(parcel);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        Intent res = new Intent();
        // A cancel outranks the outcome: after a good read the action is CANCELLED, yet the map is
        // still attached.
        res.setAction("com.lanvirel.pigeonringtones.sounds.AudioCacheLoader.broadcast."
                + (cancelled ? "CANCELLED" : (map != null) ? "LOADED" : "ERROR"));
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME", cache_filename);
        res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.AUDIO_CACHE", map);
        sendBroadcast(res);
    }
}
