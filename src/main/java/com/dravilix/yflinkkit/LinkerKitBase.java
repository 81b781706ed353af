/*
 * Base for the two kits: it owns one cached thread pool that subclasses also use for their own
 * work, and fetches a link UID over HTTP on that pool. Subclasses supply release, stopLink and
 * exit.
 */
package com.dravilix.yflinkkit;

import com.dravilix.yflinkkit.util.HttpUtil;
import com.dravilix.yflinkkit.callback.BaseCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class LinkerKitBase {
    final ExecutorService mExecutor = Executors.newCachedThreadPool();
    final int REQUEST_LINK_UID = 0;

    /**
     * The prefix is appended without URL encoding. Once the pool is shut down, execute throws
     * RejectedExecutionException.
     */
    void getLinkUID(String uidPrefix, BaseCallback callback) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://dispatch.example:8300").append("/getuid?").append("uid_pre=").append(uidPrefix);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                HttpUtil.get(REQUEST_LINK_UID, sb.toString(), callback, null, null);
            }
        });
    }

    abstract void release();

    public abstract void stopLink();

    public abstract void exit();
}
