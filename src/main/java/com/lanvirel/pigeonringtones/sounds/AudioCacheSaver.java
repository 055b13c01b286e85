/*
 * The map arrives as a parcelable intent extra. writeToParcel flattens it again, and the
 * marshalled bytes replace the file in the app's private storage. result stays ERROR until the
 * write has returned, so any failure on the way reports ERROR, including a missing AUDIO_CACHE
 * extra, which throws on the null map. The reply carries FILENAME but never the map.
 */
package com.lanvirel.pigeonringtones.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

// Writes the AudioCacheMap of AUDIO_CACHE, in its parcelled form, to the app's private file
// FILENAME, then broadcasts SAVED, ERROR or, when the service was stopped first, CANCELLED.
public class AudioCacheSaver extends IntentService {

    /**
     * Set by onDestroy on the main thread and read by the worker after the write; it does not stop
     * the write itself.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        AudioCacheMap map = intent.getParcelableExtra("com.lanvirel.pigeonringtones.sounds.extra.AUDIO_CACHE");
        String result = "ERROR";
        Parcel parcel = Parcel.obtain();
        // MODE_PRIVATE replaces any earlier contents of the file once it is opened.
        try (FileOutputStream out = openFileOutput(cache_filename, Context.MODE_PRIVATE)) {
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
            // Set only after the bytes were handed to the stream; a failure in the write skips
            // this line.
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        Intent res = new Intent();
        // CANCELLED is reported even when the write succeeded, because only the flag is consulted.
        res.setAction("com.lanvirel.pigeonringtones.sounds.AudioCacheSaver.broadcast." + (cancelled ? "CANCELLED" : result));
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME", cache_filename);
        sendBroadcast(res);
    }
}
