/*
 * Writes one info log line per check group, listing each check as
 * [name|status|debugDetails|details]; the order follows HashMap iteration, so it is not fixed.
 */
package com.bralelix.hpc.link;

import com.bralelix.hpc.L;

import java.util.Map;

public class PreflightChecksLogger implements UiReceiver.PreflightChecksListener {
    @Override
    public void onPreflightChecksResults(PreflightChecks checks) {
        for (Map.Entry<String, PreflightChecks.CheckGroup> entry : checks.checkGroups.entrySet()) {
            String text = "RTFC : " + entry.getKey() + " : ";
            for (Map.Entry<String, PreflightChecks.Check> checkEntry : entry.getValue().checks.entrySet()) {
                // Reads the package-private maps directly, which works because this class sits in
                // the same package.
                text += "[" + checkEntry.getKey() + "|" + checkEntry.getValue().status + "|" + checkEntry.getValue().debugDetails + "|" + checkEntry.getValue().details + "] ";
            }
            L.i(text);
        }
    }
}
