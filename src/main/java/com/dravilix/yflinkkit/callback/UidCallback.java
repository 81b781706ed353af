/*
 * Delivers the uid field of a successful JSON response; failures use inherited hooks.
 */
package com.dravilix.yflinkkit.callback;

public interface UidCallback extends BaseCallback{

	public void onSuccess(String uid);
	
}
