/*
 * Collects the messages logged under the NativeGameLib tag, and lets a test wait up to about five
 * seconds (200 checks 25 ms apart) for one message, because calls made on the render thread arrive
 * late; on timeout it fails with everything logged so far.
 */
package com.taltatia.mortar;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What the engine stand-in was told, read from its log; render-thread calls are waited for. */
final class EngineLog {
    static List<String> told() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeGameLib")) {
            messages.add(item.msg);
        }
        return messages;
    }

    static void await(String message) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (told().contains(message)) {
                return;
            }
            Thread.sleep(25);
        }
        fail("engine was not told \"" + message + "\"; it was told " + told());
    }
}
