/*
 * Gives each test a freshly started Dispatcher and kits whose callbacks become short strings in
 * one shared queue, so a test can check callbacks in the order they arrive through expect. Kits
 * made by streamer or fan are tracked, so stopAll exits any the test left running before it stops
 * the dispatcher. The exit helper takes a kit off that list, so it is not exited a second time.
 * awaitLog reads the dispatcher's own log up to a matching entry and keeps everything it passes in
 * seen, for later checks and for the failure message. enabledStreamer, requestingFan and
 * acceptedFan build a session one step at a time, and each step waits for the callback it
 * produces.
 */
package com.dravilix.yflinkkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.SystemClock;

import com.dravilix.yflinkkit.bean.LinkerMember;
import com.dravilix.yflinkkit.callback.QueryLinkCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dispatcher.Dispatcher;

/** Runs the stand-in dispatcher around each test and records what the kits call back, in order. */
@RunWith(RobolectricTestRunner.class)
public abstract class KitTestBase {
    static final String HOST_RTMP = "rtmp://live.example/host";
    static final String FAN_RTMP = "rtmp://live.example/fan";

    final Context app = RuntimeEnvironment.getApplication();
    /**
     * The 5 is the heartbeat interval, in seconds, that the dispatcher hands to streamers.
     */
    final Dispatcher dispatcher = new Dispatcher(5);
    /**
     * Filled from the kits' callback threads and drained by expect; each entry is the callback
     * name plus its argument, such as "enabled true".
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** Every entry of the dispatcher's log that awaitLog has passed. */
    final List<String> seen = new ArrayList<>();
    /**
     * Kits that stopAll still has to exit after the test.
     */
    private final List<LinkerKitBase> running = new ArrayList<>();

    @Before
    public void startDispatcher() throws IOException {
        dispatcher.start();
    }

    @After
    public void stopAll() throws Exception {
        // Kits exit first, while the dispatcher is still up; dispatcher.stop then closes every
        // socket that is left.
        for (LinkerKitBase kit : running) {
            kit.exit();
        }
        dispatcher.stop();
    }

    YfStreamerKit streamer(String rtmp) {
        YfStreamerKit kit = new YfStreamerKit(rtmp, app);
        kit.setStreamerCallBack(new YfStreamerKit.StreamerCallBack() {
            public void onLinkerRequest() {
                events.add("linker request");
            }

            public void onLinkerQuit() {
                events.add("linker quit");
            }

            public void onLinkerConnected(String fansRtmp) {
                events.add("linker connected " + fansRtmp);
            }

            public void onEnableLinkResult(boolean success) {
                events.add("enabled " + success);
            }
        });
        running.add(kit);
        return kit;
    }

    /** A fan's kit with storage of its own, as on a second phone. */
    YfLinkerKit fan() {
        YfLinkerKit kit = new YfLinkerKit(app.createDeviceProtectedStorageContext());
        kit.setLinkerCallBack(new YfLinkerKit.LinkerCallBack() {
            public void onStreamerResponse(boolean success) {
                events.add("streamer response " + success);
            }

            public void onStreamerQuit() {
                events.add("streamer quit");
            }

            public void onError(int code, String msg) {
                events.add("error " + code);
            }

            public void onStreamLinkSuccess() {
                events.add("link success");
            }
        });
        running.add(kit);
        return kit;
    }

    void query(YfLinkerKit fan, String rtmp) {
        fan.getStreamInfo(rtmp, new QueryLinkCallback() {
            public void onSuccess(boolean isOpen, List<LinkerMember> members) {
                // A null member list stays null, so an unopened stream reads "query false null",
                // while an open room with no members reads "query true []".
                List<String> rtmps = null;
                if (members != null) {
                    rtmps = new ArrayList<>();
                    for (LinkerMember member : members) {
                        rtmps.add(member.getRtmp());
                    }
                }
                events.add("query " + isOpen + " " + rtmps);
            }

            public void onFailed(int code) {
                events.add("query failed " + code);
            }

            public void onError(Exception e) {
                events.add("query error");
            }
        });
    }

    /** Exits a kit that the test itself ends. */
    void exit(LinkerKitBase kit) {
        running.remove(kit);
        kit.exit();
    }

    void expect(String event) throws InterruptedException {
        // poll waits up to 10 s and gives null when nothing comes, so a missing callback fails as
        // expected-versus-null rather than hanging.
        assertEquals(event, events.poll(10, TimeUnit.SECONDS));
    }

    /** Waits for the dispatcher's next log entry that starts with prefix and returns it. */
    String awaitLog(String prefix) throws InterruptedException {
        // One 10 s budget covers the whole search, not each poll.
        long deadline = System.currentTimeMillis() + 10000;
        String entry;
        // The wait shrinks on each pass; once the deadline has passed, poll returns null at once
        // and the loop ends.
        while ((entry = dispatcher.log.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            seen.add(entry);
            if (entry.startsWith(prefix)) {
                return entry;
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("the dispatcher saw no " + prefix + " after " + seen);
        return null;
    }

    /** Waits until a kit has failed to connect: a failed attempt sleeps 1 s on Robolectric's clock. */
    void awaitFailedConnect() throws InterruptedException {
        long start = SystemClock.uptimeMillis();
        long deadline = System.currentTimeMillis() + 10000;
        // Stops when Robolectric's uptime clock is 1000 ms past the start, or when 10 s of wall
        // time have passed, whichever comes first.
        while (SystemClock.uptimeMillis() < start + 1000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(1);
        }
    }

    /** A streamer that has enabled linking, with its heartbeat running. */
    YfStreamerKit enabledStreamer() throws InterruptedException {
        YfStreamerKit streamer = streamer(HOST_RTMP);
        streamer.enableLinkRequest();
        expect("enabled true");
        // The trailing space makes the prefix match only frames of type 5, not type 15 or a GET
        // line.
        awaitLog("5 ");
        return streamer;
    }

    /** A fan that has found the enabled streamer's room and asked to link. */
    YfLinkerKit requestingFan() throws InterruptedException {
        YfLinkerKit fan = fan();
        query(fan, HOST_RTMP);
        // The room is open but has no members yet.
        expect("query true []");
        fan.requestToLink();
        expect("linker request");
        return fan;
    }

    /**
     * A fan whose request the streamer accepted; returns only after the fan has received the
     * positive response.
     */
    YfLinkerKit acceptedFan(YfStreamerKit streamer) throws InterruptedException {
        YfLinkerKit fan = requestingFan();
        streamer.responseLinkRequest(true);
        expect("streamer response true");
        return fan;
    }
}
