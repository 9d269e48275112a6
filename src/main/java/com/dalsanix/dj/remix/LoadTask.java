package com.dalsanix.dj.remix;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks, so that a screen can hold and cancel whichever runs.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
