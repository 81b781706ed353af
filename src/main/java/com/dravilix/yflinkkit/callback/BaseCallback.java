/*
 * Shared failure hooks: non-200 HTTP status to onFailed, thrown exceptions to onError.
 */
package com.dravilix.yflinkkit.callback;

public interface BaseCallback {
	public void onFailed(int resonseCode);
	
	public void onError(Exception e);
}
