/*
 * The callback is fixed at construction. execute must be given the path as its first argument, and
 * any further arguments are ignored.
 */
package com.obneren.toyor.aljanah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports back on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // File.delete returns false when nothing exists at the path or when the path names a
        // directory that has contents.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
