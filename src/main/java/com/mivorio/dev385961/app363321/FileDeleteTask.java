package com.mivorio.dev385961.app363321;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onResult(deleted);
        }
    }
}
