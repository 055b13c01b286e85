/*
 * Only paths[0] is deleted, so execute needs at least one path. The background result of
 * File.delete, true or false, reaches onDeleteResult through onPostExecute. Any further paths are
 * ignored, and the callback given at construction must not be null.
 */
package com.lanvirel.pigeonringtones.sounds;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file in the background and hands the result to its callback on the main thread.
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
