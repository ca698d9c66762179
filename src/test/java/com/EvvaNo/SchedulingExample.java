/*
 * Runs the SDK end to end against a local dispatch server loaded from a JSON file. It points the
 * endpoint at the server, resets and initialises EvvaNo, asks for the best address and the address
 * lists, and prints what comes back. It then polls for up to 15 seconds until the server holds a
 * speed report and prints the reports. In every case it clears the endpoint and stops the server.
 */
package com.EvvaNo;

import com.Dallavan.Utils.Pair;
import com.Dallavan.common.Domain;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Start: the scheduling SDK against the stand-in dispatch server on this machine, from a first
 * launch.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulingExample {
    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(0, new File("stubs/standin/dispatch-lists.json"),
                Collections.<String>emptyList());
        try {
            Domain.API_BASE_ENDPOINT = server.getBaseUrl();
            // Reset comes before init so the run starts as a first launch.
            EvvaNo.reset();
            EvvaNo.init(RuntimeEnvironment.getApplication(), false, "game", "1001", "example-key");

            // getBestIp fills this pair in place, so it starts empty and is read after the call.
            Pair<String, String> best = new Pair<String, String>(null, null);
            int ret = EvvaNo.getInstance().getBestIp(best, "player-1");
            System.out.println("getBestIp: " + ret + " -> " + best.first + ":" + best.second);

            StringBuffer lists = new StringBuffer();
            ret = EvvaNo.getInstance().getIpList(lists);
            System.out.println("getIpList(buffer): " + ret + " -> " + lists);
            System.out.println("getIpList(): " + EvvaNo.getInstance().getIpList());

            // Up to 150 checks 100 ms apart, because reports reach the server after the calls
            // above have returned.
            for (int i = 0; i < 150 && server.getReports().isEmpty(); i++) {
                Thread.sleep(100);
            }
            System.out.println("speed reports at the server: " + server.getReports());
        } finally {
            Domain.API_BASE_ENDPOINT = null;
            server.stop();
        }
    }
}
