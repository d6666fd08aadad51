/*
 * Checks that PreflightChecks parses a flat string array of groups and checks into an overall
 * status, per-group statuses, per-check statuses and details. It also checks that
 * BarometerFilterAverage reports the mean of each full block of five readings and keeps that mean
 * until the next block is complete.
 */
package com.bralelix.hpc.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The preflight results format the controller sends, and the barometer's block average.
 */
public class PreflightChecksTest {

    @Test
    public void groupsChecksAndTheOverallStatusAreParsed() {
        // The array is read in order: "[checks]" and the overall flag, then each "[group]" with
        // its flag, then each check as name, flag, debug text and details, with "[/group]" closing
        // the group.
        PreflightChecks checks = new PreflightChecks(new String[] {
                "[checks]", "false",
                "[hardware]", "false",
                "drone_battery_check", "false", "debug 25", "25%",
                "phone_battery_check", "true", "debug 80", "80%",
                "[/hardware]",
                "[position]", "true",
                "drone_gps_precision", "true", "", "NA",
                "[/position]"});

        assertFalse(checks.isReadyToFly());
        assertFalse(checks.isReadyToFly("hardware"));
        assertTrue(checks.isReadyToFly("position"));
        // A group missing from the input counts as not ready.
        assertFalse(checks.isReadyToFly("communication"));
        assertFalse(checks.isReadyToFly("hardware", "drone_battery_check"));
        assertTrue(checks.isReadyToFly("hardware", "phone_battery_check"));
        assertEquals("25%", checks.details("hardware", "drone_battery_check"));
        // An unknown check gives an empty string, not null.
        assertEquals("", checks.details("hardware", "missing"));
        // Ko is a result that reports not ready.
        assertFalse(new PreflightChecks.Ko().isReadyToFly());
    }

    @Test
    public void aGroupClosedUnderAnotherNameIsNotKept() {
        // The hardware group is closed by "[/position]", so its checks are dropped while the
        // overall flag still counts.
        PreflightChecks checks = new PreflightChecks(new String[] {
                "[checks]", "true", "[hardware]", "true", "drone_status_check", "true", "", "ok", "[/position]"});

        assertTrue(checks.isReadyToFly());
        assertFalse(checks.isReadyToFly("hardware", "drone_status_check"));
    }

    @Test
    public void theBarometerFilterAveragesBlocksOfFive() {
        BarometerFilterAverage filter = new BarometerFilterAverage();
        for (float value : new float[] {1000, 1001, 1002, 1003}) {
            filter.setInput(value);
        }
        // Four readings do not fill a block, so no value is ready yet.
        assertFalse(filter.isReady());
        filter.setInput(1004f);
        assertTrue(filter.isReady());
        // (1000 + 1001 + 1002 + 1003 + 1004) / 5 = 1002.
        assertEquals(1002f, filter.getFilteredValue(), 0.001);

        for (float value : new float[] {990, 990, 990, 990}) {
            filter.setInput(value);
        }
        // Until the second block of five is full, the previous mean stays, so four readings of 990
        // leave it at 1002.
        assertEquals(1002f, filter.getFilteredValue(), 0.001);
        filter.setInput(995f);
        // (4 × 990 + 995) / 5 = 4955 / 5 = 991.
        assertEquals(991f, filter.getFilteredValue(), 0.001);
    }
}
