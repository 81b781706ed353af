/*
 * Covers the streamer kit's enabling and exit. The uid comes from /getuid once and is then read
 * from shared preferences. Enabling fails while the dispatcher is unreachable or when there is no
 * stream address. exit(false) only stops heartbeats, while a full exit also closes the room.
 */
package com.dravilix.yflinkkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class StreamerKitTest extends KitTestBase {

    @Test
    public void enableLinkFetchesUidOnceThenUsesSavedOne() throws Exception {
        YfStreamerKit streamer = enabledStreamer();
        String uid = app.getSharedPreferences("dravilix", 0).getString("uid", "");
        assertTrue(uid, uid.startsWith("dravilix_1.0_"));

        streamer.enableLinkRequest();
        expect("enabled true");
        assertTrue(awaitLog("1 ").contains(uid));
        awaitLog("5 ");
        // seen holds every log entry awaitLog passed, so a single getuid request shows that the
        // second enable reused the saved uid.
        assertEquals(1, seen.stream().filter(entry -> entry.startsWith("GET /getuid")).count());
    }

    @Test
    public void enableLinkFailsWithoutUidOrStreamAndWaitsForDispatcher() throws Exception {
        dispatcher.stop();
        YfStreamerKit streamer = streamer(HOST_RTMP);
        streamer.enableLinkRequest();
        expect("enabled false");

        app.getSharedPreferences("dravilix", 0).edit().putString("uid", "host").commit();
        streamer.enableLinkRequest();
        awaitFailedConnect();
        dispatcher.start();
        expect("enabled true");

        // A null stream address still sends a type 1 frame, but without srtmp, and the dispatcher
        // answers with ack 0.
        streamer(null).enableLinkRequest();
        expect("enabled false");
        // The first type 1 entry comes from the streamer that retried; the second belongs to the
        // streamer with the null address.
        awaitLog("1 ");
        assertFalse(awaitLog("1 ").contains("srtmp"));
    }

    @Test
    public void exitFalseStopsHeartbeatAndExitClosesRoom() throws Exception {
        YfStreamerKit streamer = enabledStreamer();
        // Moving Robolectric's clock past the 5 s interval brings the next heartbeat.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        awaitLog("5 ");

        streamer.exit(false);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        // No frame arrives within 2 s, even though the clock passed another interval.
        assertNull(dispatcher.log.poll(2, TimeUnit.SECONDS));

        exit(streamer);
        // A full exit sends type 6, which closes the room, so a later query finds the stream
        // unopened.
        awaitLog("6 ");
        awaitLog("closed");
        query(fan(), HOST_RTMP);
        expect("query false null");
        streamer.exit();
    }
}
