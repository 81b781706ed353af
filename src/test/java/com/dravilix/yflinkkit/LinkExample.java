/*
 * Drives both kits through a whole session in one test and checks nothing but timing: after each
 * kit call, awaitCallback only requires that some callback arrive within 10 s, so the printed
 * lines are the output to read.
 */
package com.dravilix.yflinkkit;

import android.content.Context;

import com.dravilix.yflinkkit.bean.LinkerMember;
import com.dravilix.yflinkkit.callback.QueryLinkCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dispatcher.Dispatcher;

/**
 * One link session against the stand-in dispatcher, printing each callback as it comes: the
 * streamer enables linking, a fan on a second phone queries the stream and asks to link, the
 * streamer accepts, the fan sends its stream, the streamer confirms, stops the link and both exit.
 * Run it with: mvn -B test -Dtest=LinkExample
 */
@RunWith(RobolectricTestRunner.class)
public class LinkExample {
    /**
     * Every printed callback is also queued here so that awaitCallback can pace the steps.
     */
    private final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();

    private void print(String callback) {
        System.out.println(callback);
        callbacks.add(callback);
    }

    private void awaitCallback() throws InterruptedException {
        // Each call takes one callback off the queue, so the script counts on each step producing
        // one callback before the next step runs.
        if (callbacks.poll(10, TimeUnit.SECONDS) == null) {
            throw new AssertionError("no callback came");
        }
    }

    @Test
    public void run() throws Exception {
        // Heartbeat interval of 5 s handed to the streamer.
        Dispatcher dispatcher = new Dispatcher(5);
        dispatcher.start();
        Context app = RuntimeEnvironment.getApplication();
        String hostRtmp = "rtmp://live.example/host";

        YfStreamerKit streamer = new YfStreamerKit(hostRtmp, app);
        streamer.setStreamerCallBack(new YfStreamerKit.StreamerCallBack() {
            public void onLinkerRequest() {
                print("streamer: onLinkerRequest");
            }

            public void onLinkerQuit() {
                print("streamer: onLinkerQuit");
            }

            public void onLinkerConnected(String fansRtmp) {
                print("streamer: onLinkerConnected " + fansRtmp);
            }

            public void onEnableLinkResult(boolean success) {
                print("streamer: onEnableLinkResult " + success);
            }
        });
        // A device-protected storage context keeps the fan's saved uid apart from the streamer's,
        // as on a second phone.
        YfLinkerKit fan = new YfLinkerKit(app.createDeviceProtectedStorageContext());
        fan.setLinkerCallBack(new YfLinkerKit.LinkerCallBack() {
            public void onStreamerResponse(boolean success) {
                print("fan: onStreamerResponse " + success);
            }

            public void onStreamerQuit() {
                print("fan: onStreamerQuit");
            }

            public void onError(int code, String msg) {
                print("fan: onError " + code + " " + msg);
            }

            public void onStreamLinkSuccess() {
                print("fan: onStreamLinkSuccess");
            }
        });

        // Linking must be enabled before the fan's query can find an open room.
        streamer.enableLinkRequest();
        awaitCallback();
        fan.getStreamInfo(hostRtmp, new QueryLinkCallback() {
            public void onSuccess(boolean isOpen, List<LinkerMember> members) {
                // Members are printed as a count, or as null when the answer carries none.
                print("fan: onSuccess isOpen=" + isOpen + " members=" + (members == null ? null : members.size()));
            }

            public void onFailed(int code) {
                print("fan: onFailed " + code);
            }

            public void onError(Exception e) {
                print("fan: onError " + e);
            }
        });
        awaitCallback();
        fan.requestToLink();
        awaitCallback();
        streamer.responseLinkRequest(true);
        awaitCallback();
        // The fan announces the stream it is sending, and the streamer is then told of the linked
        // stream.
        fan.notifyLinkToStreamer("rtmp://live.example/fan");
        awaitCallback();
        streamer.notifyLinkSuccessfully();
        awaitCallback();
        // The streamer ends the link, and the fan learns the streamer quit.
        streamer.stopLink();
        awaitCallback();

        // Both kits exit before the dispatcher stops.
        streamer.exit();
        fan.exit();
        dispatcher.stop();
    }
}
