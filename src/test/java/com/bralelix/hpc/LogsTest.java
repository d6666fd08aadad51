/*
 * Robolectric tests for the app's logger L, its log sharing and zipping, the CPU-load record, the
 * Watchdog and the analytics events. They also check that closing the app stops the service and
 * the controller. Each test starts from a phone that has finished onboarding and shuts the Harness
 * down afterwards. Files are planted in and read from the HexoPlus folder on the simulated SD
 * card. Analytics are observed as log lines tagged FlurryAgent, which flurry() gathers from
 * ShadowLog.
 */
package com.bralelix.hpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import com.bralelix.hpc.link.Factory;
import com.bralelix.hpc.scheduler.Watchable;
import com.bralelix.hpc.tasks.Watchdog;
import com.bralelix.hpc.widgets.CustomDialogFragment.DialogType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Logs, CPU load, analytics and exit.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LogsTest {
    /**
     * The HexoPlus folder under Harness.SDCARD, where tests plant log files and read cpu_load.csv.
     */
    private File folder;

    @Before
    public void setUp() throws Exception {
        Harness.phoneAfterOnboarding();
        folder = new File(Harness.SDCARD, "HexoPlus");
    }

    @After
    public void tearDown() {
        Harness.shutDown();
    }

    /**
     * Returns every message logged under the FlurryAgent tag so far, in order, so a search matches
     * any event sent during the test, including those sent during setUp.
     */
    private static List<String> flurry() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Writes the content as UTF-8 and returns the file so tests can compare its path and delete
     * it.
     */
    private static File file(File folder, String name, String content, long modified) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        // The time is set only after the stream is closed, because the write would otherwise
        // replace it; the tests rely on these times to decide which log is newest.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void logLinesGoToTheAndroidLogAndErrorsToAnalytics() throws Exception {
        L.w("battery check");
        L.e("link lost");

        // No other log files are planted here, so the first path returned is taken as the file
        // these lines were written to.
        String log = new String(Files.readAllBytes(new File(L.retrieveLastLogs().get(0)).toPath()), "UTF-8");
        assertTrue(log.contains(";LogsTest.logLinesGoToTheAndroidLogAndErrorsToAnalytics;battery check\n"));
        // The error line must read S, then a millisecond timestamp, then Class.method, then the
        // message, all separated by semicolons.
        assertTrue(log.matches("(?s).*\nS;\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3};LogsTest\\.logLinesGoToTheAndroidLogAndErrorsToAnalytics;link lost\n.*"));
        // An error is also sent to analytics as onError, the full class name, a colon, the method
        // and the message.
        assertTrue(flurry().contains("onError com.bralelix.hpc.LogsTest:logLinesGoToTheAndroidLogAndErrorsToAnalytics link lost"));
    }

    @Test
    public void theNewestLogOfEachKindIsSharedFromADialog() throws Exception {
        // Times are relative to now: oldNative is 60 s old, while newNative and flight are both 30
        // s old.
        long now = System.currentTimeMillis();
        File oldNative = file(folder, "2020-01-01_native.log", "old", now - 60000);
        File newNative = file(folder, "2020-01-02_native.log", "new", now - 30000);
        File flight = file(folder, "2020-01-02_flight.log", "flight", now - 30000);
        L.i("one more line");
        // Only the newest file of each kind is kept, so oldNative is dropped: newest native,
        // newest flight, then the android log just written, making 3.
        ArrayList<String> last = L.retrieveLastLogs();
        assertEquals(3, last.size());
        assertEquals(newNative.getPath(), last.get(0));
        assertEquals(flight.getPath(), last.get(1));
        assertTrue(last.get(2).endsWith("_android.log"));

        // Reaches the flight screen the way a user does, by pressing Go once the preflight checks
        // show it.
        PreflightChecksActivity checks = DroneLinkTest.preflightChecks();
        Harness.waitUntil("Go", () -> checks.findViewById(R.id.pfc_go).getVisibility() == View.VISIBLE);
        checks.findViewById(R.id.pfc_go).performClick();
        FlightActivity flightScreen = (FlightActivity) Harness.follow();
        flightScreen.getDialogManager().requestDialog(DialogType.AFTER_KILL, false, flightScreen.getSupportFragmentManager());
        // Lets the fragment transaction commit so that findFragmentByTag can find the dialog.
        Harness.idle(0);
        DialogFragment afterKill = (DialogFragment) flightScreen.getSupportFragmentManager().findFragmentByTag("after kill");
        ViewGroup layout = (ViewGroup) afterKill.getDialog().findViewById(R.id.dialog_layout);
        // The share button comes before the exit button.
        layout.getChildAt(layout.getChildCount() - 2).performClick();
        // The share must be one ACTION_SEND_MULTIPLE intent carrying file URIs, starting with the
        // newest native log.
        Intent share = shadowOf(Harness.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("file://" + newNative.getPath()), streams.get(0));
        assertEquals(3, streams.size());
        // These deletes run only if every assertion above passed.
        oldNative.delete();
        newNative.delete();
        flight.delete();
    }

    @Test
    public void aStorageWithoutTheLogFolderSharesNoLog() {
        // This storage has no HexoPlus folder, and the test expects an empty list rather than an
        // exception.
        File storage = new File(Harness.SDCARD, "empty");
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        assertTrue(L.retrieveLastLogs().isEmpty());
    }

    @Test
    public void allLogsAreZippedIntoTheOnlyArchive() throws Exception {
        // An older zip is planted in archives to check that it gets replaced.
        File archives = new File(folder, "archives");
        archives.mkdirs();
        File old = file(archives, "logs_hexoplus_old.zip", "old", System.currentTimeMillis());
        File flight = file(folder, "2020-01-02_flight.log", "flight", System.currentTimeMillis());
        file(folder, "notes.txt", "not a log", System.currentTimeMillis());

        String zip = L.retrieveAllLogs();

        assertFalse(old.exists());
        // After the call, archives holds the new zip and nothing else.
        assertArrayEquals(new String[] {new File(zip).getName()}, archives.list());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.add(entry.getName());
            }
        }
        // Entry names are paths starting with /HexoPlus/; the .txt file must be left out.
        assertTrue(entries.contains("/HexoPlus/2020-01-02_flight.log"));
        assertFalse(entries.contains("/HexoPlus/notes.txt"));
        // Every entry must be a .log file outside archives, so old archives are not zipped again.
        for (String entry : entries) {
            assertTrue(entry, entry.endsWith(".log") && !entry.contains("archives"));
        }
        flight.delete();
        new File(folder, "notes.txt").delete();
    }

    @Test
    public void theSchedulerStoresItsCpuLoadWhenTheControllerStops() throws Exception {
        Harness.launch();
        // Gives the scheduler half a second of running before the controller is stopped.
        Thread.sleep(500);
        // Taken just before stopSensors, so a row stamped at or after this time must have been
        // written by that stop.
        long before = System.currentTimeMillis();
        Harness.inject(Factory.class).stopSensors();

        List<String> lines = Files.readAllLines(new File(folder, "cpu_load.csv").toPath());
        // Fields of the last row are separated by ';': field 0 is a time in ms, field 2 must be at
        // least field 1, and field 3 must be false.
        String[] last = lines.get(lines.size() - 1).split(";");
        assertTrue(Long.parseLong(last[0]) >= before);
        assertTrue(Long.parseLong(last[2]) >= Long.parseLong(last[1]));
        assertEquals("false", last[3]);
    }

    /** A task whose latest completed run took durations[run] ms, the one before it 5 ms, and whose run in progress began 110 ms ago. */
    private static Watchable task(boolean finished, long[] durations, int[] run) {
        // The arrays are read on every call, so the test can change what later runs report by
        // changing run[0] or durations after the Watchdog is built.
        return new Watchable() {
            public boolean isFinished() {
                return finished;
            }

            public long getCurrentExecutionDurationInMs() {
                return durations[run[0]];
            }

            public long getLastExecutionDurationInMs() {
                return 5;
            }

            public long getTimeSinceStartInMs() {
                return 110;
            }
        };
    }

    @Test
    public void theWatchdogAveragesTheRunsAndFlagsAMissedDeadline() {
        // The current durations are averaged with integer division: (10 + 41 + 7) / 3 = 58 / 3 =
        // 19, and the longest is 41.
        long[] durations = {10, 41, 7};
        int[] run = {0};
        Watchdog watchdog = new Watchdog(task(true, durations, run));
        // run[0] doubles as the loop counter, so each run() reads the next duration.
        for (run[0] = 0; run[0] < 3; run[0]++) {
            watchdog.run();
        }
        assertEquals(19, watchdog.getAverageRunInMs());
        assertEquals(41, watchdog.getLongestRunInMs());
        // A longest run of 41 ms does not miss the deadline, while 150 ms below does.
        assertFalse(watchdog.deadlineMissed());

        durations[0] = 150;
        run[0] = 0;
        watchdog.run();
        assertTrue(watchdog.deadlineMissed());
        // The miss is also sent to analytics as a Watchdog_Fail event carrying Longest_Run=150.
        assertTrue(flurry().stream().anyMatch(m -> m.startsWith("logEvent Watchdog_Fail") && m.contains("Longest_Run=150")));

        // A run still going after 110 ms has missed its deadline too.
        watchdog = new Watchdog(task(false, durations, run));
        // For an unfinished task, the longest run is taken from the 110 ms since its start.
        watchdog.run();
        assertEquals(110, watchdog.getLongestRunInMs());
        assertTrue(watchdog.deadlineMissed());
    }

    @Test
    public void theAppStartAndTheScreensEventsReachAnalytics() {
        // App_Start was sent during setUp, carrying the battery level, whether another app is
        // installed, and a timestamp.
        assertTrue(flurry().stream().anyMatch(m -> m.startsWith("logEvent App_Start")
                && m.contains("Battery_Level=0.8") && m.contains("10_App_Installed=false") && m.contains("Timestamp=")));
        SelectMovementActivity selection = (SelectMovementActivity) Harness.launch();
        // Follow has no orientation step, so its selection event must not name one.
        selection.onMovementSelected(SelectMovementTest.FOLLOW);
        assertTrue(flurry().stream().anyMatch(m -> m.startsWith("logEvent Camera_Movement_Selected")
                && m.contains("Movement=" + SelectMovementTest.FOLLOW) && !m.contains("Orientation")));
    }

    @Test
    public void closingTheAppStopsTheServiceAndTheController() throws Exception {
        SelectMovementActivity selection = (SelectMovementActivity) Harness.launch();
        File cpuLoad = new File(folder, "cpu_load.csv");
        // The CSV may not exist yet, in which case the count starts at 0.
        int stored = cpuLoad.exists() ? Files.readAllLines(cpuLoad.toPath()).size() : 0;
        // Back on the movement list asks whether to close the app; the positive button confirms
        // it.
        selection.onBackPressed();
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        close.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle(0);

        assertTrue(shadowOf(Harness.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertTrue(shadowOf(Harness.service(HexoPlusService.class)).isStoppedBySelf());
        // Exactly one new CPU-load row shows the controller was stopped once on exit.
        assertEquals(stored + 1, Files.readAllLines(cpuLoad.toPath()).size());
    }
}
