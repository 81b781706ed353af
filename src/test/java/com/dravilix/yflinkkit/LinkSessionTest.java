/*
 * Plays whole sessions between an enabled streamer and one fan through the base helpers, checking
 * each callback in order. Queries to /query show the fan's stream listed as a room member while it
 * is linked and gone after the fan stops.
 */
package com.dravilix.yflinkkit;

import com.dravilix.yflinkkit.util.MessageJson;

import org.junit.Test;

public class LinkSessionTest extends KitTestBase {

    @Test
    public void fanLinksThenStops() throws Exception {
        YfStreamerKit streamer = enabledStreamer();
        YfLinkerKit fan = acceptedFan(streamer);
        fan.notifyLinkToStreamer(FAN_RTMP);
        expect("linker connected " + FAN_RTMP);
        // The room now lists FAN_RTMP, which the dispatcher added from the fan's type 4 frame.
        query(fan, HOST_RTMP);
        expect("query true [" + FAN_RTMP + "]");
        streamer.notifyLinkSuccessfully();
        expect("link success");

        fan.stopLink();
        expect("linker quit");
        query(fan, HOST_RTMP);
        expect("query true []");
    }

    @Test
    public void streamerRejectsThenLinkerExitsThenStreamerStops() throws Exception {
        YfStreamerKit streamer = enabledStreamer();
        YfLinkerKit fan = requestingFan();
        streamer.responseLinkRequest(false);
        expect("streamer response false");

        fan.requestToLink();
        expect("linker request");
        streamer.responseLinkRequest(true);
        expect("streamer response true");
        // Hands the streamer an exit message built in the test, not one sent over the connection.
        streamer.onLinkerExit(MessageJson.buildZbExitInfo("fan", FAN_RTMP, "host", HOST_RTMP, "g", 0, 1));
        expect("linker quit");

        fan.requestToLink();
        expect("linker request");
        streamer.responseLinkRequest(true);
        expect("streamer response true");
        streamer.stopLink();
        expect("streamer quit");
    }
}
