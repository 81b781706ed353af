/*
 * Checks the fan kit's query results, its handling of a missing uid and a dispatcher that is down,
 * and that exit stops its callbacks.
 */
package com.dravilix.yflinkkit;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class LinkerKitTest extends KitTestBase {

    @Test
    public void queryReportsUnopenedStreamAndFailure() throws Exception {
        YfLinkerKit fan = fan();
        query(fan, "rtmp://live.example/nobody");
        expect("query false null");
        query(fan, "");
        expect("query failed 400");
    }

    @Test
    public void requestToLinkReportsUidFailureThenWaitsForDispatcher() throws Exception {
        // With the dispatcher down no uid can be fetched, so the request fails with error -1.
        dispatcher.stop();
        YfLinkerKit fan = fan();
        fan.requestToLink();
        expect("error -1");

        // A uid saved in the fan's own storage lets the next request go straight to connecting.
        app.createDeviceProtectedStorageContext().getSharedPreferences("dravilix", 0).edit()
                .putString("uid", "fan").commit();
        fan.requestToLink();
        awaitFailedConnect();
        dispatcher.start();
        // A type 3 frame at the restarted dispatcher shows the kit kept trying.
        awaitLog("3 ");
    }

    @Test
    public void exitReleasesConnectionAndThreads() throws Exception {
        YfLinkerKit fan = acceptedFan(enabledStreamer());
        exit(fan);
        awaitLog("closed");
        query(fan, HOST_RTMP);
        // After exit, no query result arrives within a second.
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }
}
