/*
 * Checks that ProcessBuilderUtil reads a child's output and a large error stream together without
 * waiting out its timeout.
 */
package com.calvodex.eum.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProcessBuilderUtilTest {

    /** A command that fills its error pipe before it writes its output still gives both. */
    @Test
    void outputAndLongErrorTextAreBothRead() throws Exception {
        // 200000 x characters go to standard error before done is written, more than a Linux pipe
        // buffer holds, so the child blocks unless standard error is read while it runs.
        ProcessBuilderUtil pb = new ProcessBuilderUtil("/bin/sh", List.of("-c", "head -c 200000 /dev/zero | tr '\\0' x >&2; echo done"), null, 30);
        pb.setReadIOStream(true);
        pb.setStickToGivenTimeout(true);
        long start = System.currentTimeMillis();
        assertTrue(pb.runProcess());
        assertTrue(System.currentTimeMillis() - start < 20000, "the run waited for its timeout");
        assertEquals("done\n", pb.getOutputBuff().toString());
        assertEquals(200000, pb.getErrorBuff().length());
    }
}
