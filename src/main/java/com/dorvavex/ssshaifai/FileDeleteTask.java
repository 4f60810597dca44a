package com.dorvavex.ssshaifai;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the paths given to execute, and tells its listener whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onResult(boolean status);
    }

    private final Listener listener;

    FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= rather than &&, so every path is tried even after a failure. A file that does not
            // exist counts as a failure, and no paths at all gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread.
        listener.onResult(deleted);
    }
}
