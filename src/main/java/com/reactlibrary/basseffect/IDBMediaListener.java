/*
 * Two callbacks: one signals that media finished, the other that it failed.
 */
package com.reactlibrary.basseffect;

public interface IDBMediaListener {
	void onMediaCompletion();
	void onMediaError();
}
