/*
 * A HandlerThread that applies its priority inside run, because setThreadPriority affects only the
 * calling thread, before the looper starts.
 */
package com.dravilix.yflinkkit.thread;

import android.os.HandlerThread;

public final class PriorityHandlerThread extends HandlerThread{
	private final int priority;

	public PriorityHandlerThread(String name, int priority) {
		super(name);
		this.priority = priority;
	}

	public void run() {
		android.os.Process.setThreadPriority(this.priority);
		super.run();
	}
}
