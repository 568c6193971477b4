/*
 * Adapts AsyncTask's three callbacks to an IDBTaskListener, so a caller writes the listener and
 * starts the task with execute. A null listener fails with a NullPointerException at the first
 * callback.
 */
package com.ypyproductions.net.task;

import android.os.AsyncTask;

/**
 * Runs a listener's background step off the main thread, with its pre and post steps on it.
 */
public class DBTask extends AsyncTask<Void, Void, Void> {
	private IDBTaskListener mTaskListener;

	public DBTask(IDBTaskListener mTaskListener) {
		this.mTaskListener = mTaskListener;
	}

	@Override
	protected void onPreExecute() {
		mTaskListener.onPreExcute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		mTaskListener.onDoInBackground();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		mTaskListener.onPostExcute();
	}
}
