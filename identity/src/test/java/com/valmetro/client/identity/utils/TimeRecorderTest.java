/*
 * Checks that TimeRecorder prints its checkpoints in the order they were recorded, followed by a
 * total. Iteration yields the implicit Start checkpoint first. After stop the last text stays
 * readable, while record and iterator throw IllegalStateException until restart clears the
 * recorder.
 */
package com.valmetro.client.identity.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TimeRecorderTest {

    @Test
    public void recordsCheckpointsInOrderWithTotal() throws Exception {
        TimeRecorder recorder = TimeRecorder.start();
        // The 5 ms sleep makes the first interval nonzero, which the check that the text does not
        // start with "load: 0 " depends on.
        Thread.sleep(5);
        recorder.record("load");
        recorder.record("render");

        String text = recorder.toString();
        assertTrue(text, text.matches("load: \\d+ ms\\. \\| render: \\d+ ms\\. \\| Total: \\d+ ms\\."));
        assertTrue(text, !text.startsWith("load: 0 "));
        List<String> names = new ArrayList<>();
        for (CheckPoint cp : recorder) {
            names.add(cp.getName());
        }
        // Start comes from TimeRecorder.start, not from record, and is iterated but not printed.
        assertEquals(List.of("Start", "load", "render"), names);
    }

    @Test
    public void stopKeepsLastTextAndRefusesUseUntilRestart() {
        TimeRecorder recorder = TimeRecorder.start();
        recorder.record("a");
        recorder.stop();
        String text = recorder.toString();
        assertTrue(text, text.startsWith("a: "));
        try {
            recorder.record("b");
            fail("record after stop");
        } catch (IllegalStateException expected) {
        }
        try {
            recorder.iterator();
            fail("iteration after stop");
        } catch (IllegalStateException expected) {
        }

        recorder.restart();
        // restart drops the earlier checkpoints, so the text stays empty until the next record.
        assertEquals("", recorder.toString());
        recorder.record("c");
        assertTrue(recorder.toString().startsWith("c: "));
    }
}
