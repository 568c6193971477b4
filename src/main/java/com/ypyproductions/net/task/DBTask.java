package com.ypyproductions.net.task;

import android.os.AsyncTask;

/**
 * Runs a listener's background step off the main thread, with its pre and post steps on it.
 */
public class DBTask extends AsyncTask<Void, Void, Void> {
	private IDBTaskListener mDownloadListener;

	public DBTask(IDBTaskListener mDownloadListener) {
		this.mDownloadListener = mDownloadListener;
	}

	@Override
	protected void onPreExecute() {
		mDownloadListener.onPreExcute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		mDownloadListener.onDoInBackground();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		mDownloadListener.onPostExcute();
	}
}
