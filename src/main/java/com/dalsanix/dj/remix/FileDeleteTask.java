/*
 * Deletes the given paths on a worker thread and reports a single success flag to the optional
 * listener on the main thread.
 */
package com.dalsanix.dj.remix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the result is true only when every path was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // An empty or missing path list gives false, so an empty request never reads as a success.
        boolean all = paths != null && paths.length > 0;
        for (int i = 0; paths != null && i < paths.length; i++) {
            // A null path counts as a failure, and the loop still tries every later path.
            if (paths[i] == null || !new File(paths[i]).delete()) {
                all = false;
            }
        }
        return all;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onDeleteResult(result);
        }
    }
}
