/*
 * The steps DBTask forwards: the first and last on the main thread, the middle off it.
 */
package com.ypyproductions.net.task;

public interface IDBTaskListener {

	void onPreExcute();

	void onDoInBackground();

	void onPostExcute();
}
