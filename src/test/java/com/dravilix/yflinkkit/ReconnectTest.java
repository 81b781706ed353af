/*
 * Checks that a streamer dropped by the dispatcher reconnects, resumes heartbeats and then sends
 * its reply frame with ack 2.
 */
package com.dravilix.yflinkkit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReconnectTest extends KitTestBase {

    @Test
    public void streamerReconnectsAfterDispatcherDropsIt() throws Exception {
        YfStreamerKit streamer = enabledStreamer();
        dispatcher.stop();
        dispatcher.log.clear();
        dispatcher.start();
        awaitLog("5 ");
        streamer.responseLinkRequest(false);
        assertTrue(awaitLog("3 ").contains("\"ack\":2"));
    }
}
