/*
 * Builds a queryable snapshot of preflight check results from a flat string array sent by native
 * code. The array is read in order: a "[name]" line opens a group and is followed by its status
 * string. Each check line is followed by three strings (status, debug details, details), and
 * "[/name]" closes the group and stores it. A group named "checks" sets the overall status instead
 * of creating a group. A status string counts as true only when it equals "true"; anything else is
 * false.
 */
package com.bralelix.hpc.link;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreflightChecks {
    Map<String, CheckGroup> checkGroups = new HashMap<String, CheckGroup>();
    boolean status;

    /**
     * Leaves checkGroups empty and status false, so every isReadyToFly overload returns false; Ko
     * relies on this.
     */
    protected PreflightChecks() {
        status = false;
    }

    public PreflightChecks(String[] results) {
        parse(results);
    }

    private void parse(String[] results) {
        int i = 0, l = results.length;
        String lastGroupName = null;
        CheckGroup lastGroup = null;
        // The starter pattern excludes a leading slash, so "[/name]" lines match only ender.
        Pattern starter = Pattern.compile("^\\[([^/].*)\\]$");
        Pattern ender = Pattern.compile("^\\[/(.*)\\]$");

        while (i < l) {
            String data = results[i++];

            Matcher startMatcher = starter.matcher(data);
            Matcher endMatcher = ender.matcher(data);

            if (startMatcher.find()) {
                lastGroupName = startMatcher.group(1);
                boolean groupStatus = results[i++].equals("true");

                if (lastGroupName.equals("checks")) {
                    status = groupStatus;
                } else {
                    lastGroup = new CheckGroup(groupStatus);
                }
            } else if (endMatcher.find()) {
                String groupName = endMatcher.group(1);
                // A closing tag that does not name the group currently open is skipped, so that
                // group is never stored.
                if (groupName.equals(lastGroupName)) {
                    checkGroups.put(lastGroupName, lastGroup);
                }
            } else {
                String checkName = data;
                boolean checkStatus = results[i++].equals("true");
                String checkDebugDetails = results[i++];
                String checkDetails = results[i++];
                lastGroup.checks.put(checkName, new Check(checkStatus, checkDetails, checkDebugDetails));
            }
        }
    }

    public boolean isReadyToFly() {
        return status;
    }

    public boolean isReadyToFly(String checkGroupName) {
        return checkGroups.containsKey(checkGroupName) ? checkGroups.get(checkGroupName).status : false;
    }

    public boolean isReadyToFly(String checkGroupName, String checkName) {
        boolean r = false;
        if (checkGroups.containsKey(checkGroupName)) {
            CheckGroup cg = checkGroups.get(checkGroupName);
            r = cg.checks.containsKey(checkName) ? cg.checks.get(checkName).status : false;
        }
        return r;
    }

    /**
     * Returns the empty string when either the group or the check is missing.
     */
    public String details(String checkGroupName, String checkName) {
        if (checkGroups.containsKey(checkGroupName)) {
            CheckGroup cg = checkGroups.get(checkGroupName);
            if (cg.checks.containsKey(checkName)) {
                return cg.checks.get(checkName).details;
            }
        }
        return "";
    }

    class CheckGroup {
        public boolean status;
        public Map<String, Check> checks = new HashMap<String, Check>();

        CheckGroup(boolean status) {
            this.status = status;
        }
    }

    class Check {
        public boolean status;
        public String details;
        public String debugDetails;

        Check(boolean status, String details, String debugDetails) {
            this.status = status;
            this.details = details;
            this.debugDetails = debugDetails;
        }
    }

    public static class Ko extends PreflightChecks {
    }
}
