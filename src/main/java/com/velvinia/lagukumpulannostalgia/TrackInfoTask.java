package com.velvinia.lagukumpulannostalgia;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups the screens keep in one field and cancel with
 * cancel(true). Each lookup reports from onPostExecute, which AsyncTask skips once the task is
 * cancelled, so no callback follows cancel().
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
