/*
 * Drives the update screen through Robolectric and reaches it from the dialog that the movement
 * selection screen shows once a drone is connected. Each test then checks the screen's texts, its
 * button visibilities and the popups that end an upload. Before opening the screen, each test sets
 * the drone's reported firmware or parameters version, and that value decides which dialog opens
 * and which buttons show. Uploads finish asynchronously, so their results are awaited with
 * Harness.waitUntil on a condition instead of being asserted straight after a click.
 */
package com.bralelix.hpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.bralelix.hpc.link.UiReceiver;
import com.bralelix.hpc.link.UpdateFirmware;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The update screen: firmware and parameters uploads to the drone stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UpdateTest {
    /**
     * Set by openFrom, or directly in the not-connected test; the text and visibility helpers read
     * views from it, so it must be set before they are called.
     */
    private UpdateActivity update;

    @Before
    public void setUp() throws Exception {
        // Puts the app in its post-onboarding state, so that Harness.launch returns the movement
        // selection screen that openFrom casts to.
        Harness.phoneAfterOnboarding();
    }

    @After
    public void tearDown() {
        // Undoes what the harness set up, so that each test starts from a fresh app.
        Harness.shutDown();
    }

    /** Launches with the drone linked and takes the dialog's way to the update screen. */
    private void openFrom(String dialogTag) throws Exception {
        // The drone is connected only after launch, so the selection screen is already up to react
        // to it; the tag says which dialog the test expects, update_drone for old firmware or
        // finalise_drone_update for old parameters.
        SelectMovementActivity selection = (SelectMovementActivity) Harness.launch();
        Harness.connectDrone();
        // The dialog appears asynchronously, so the fragment is polled by tag until it exists.
        Harness.waitUntil(dialogTag, () -> selection.getSupportFragmentManager().findFragmentByTag(dialogTag) != null);
        DialogFragment dialog = (DialogFragment) selection.getSupportFragmentManager().findFragmentByTag(dialogTag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the update screen; follow returns that next activity.
        update = (UpdateActivity) Harness.follow();
    }

    private String text(int id) {
        // Throws ClassCastException if the id does not name a TextView.
        return ((TextView) update.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return update.findViewById(id).getVisibility();
    }

    private void waitForPopup(String title) throws InterruptedException {
        // Matches the title and not just any dialog, because the latest dialog may still be an
        // earlier one, such as the firmware chooser.
        Harness.waitUntil(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void theDefaultFirmwareIsUploadedToAnOutdatedDrone() throws Exception {
        // Minor 3 against the bundled 4.4 makes the drone outdated, so the screen shows 4.3 and
        // offers 4.4.
        Harness.drone.firmwareMinor = 3;
        openFrom("update_drone");
        assertEquals("4.3", text(R.id.firmware_version));
        assertEquals("Update available: 4.4", text(R.id.firmware_update_info));
        assertEquals(View.VISIBLE, visibility(R.id.firmware_update_button));

        update.findViewById(R.id.firmware_update_button).performClick();
        // Runs the click's queued work, so that the upload is under way before Back is pressed.
        Harness.idle(0);
        // During an upload, Back is refused with a toast and the screen stays open, which
        // isFinishing being false confirms.
        update.onBackPressed();
        assertEquals("Please wait for upload to complete", ShadowToast.getTextOfLatestToast());
        assertTrue(!update.isFinishing());
        waitForPopup("Upload Finished");
        assertEquals("Firmware uploaded", text(R.id.firmware_update_info));
        // The drone's version changes only once the upload has ended, so it is polled instead of
        // asserted.
        Harness.waitUntil("the drone on 4.4", () -> Harness.drone.firmwareMinor == 4);
    }

    @Test
    public void aDroneThatStopsAnsweringFailsTheUpload() throws Exception {
        Harness.drone.firmwareMinor = 3;
        openFrom("update_drone");
        // Stopping the drone leaves the upload without answers, so it must end with the failure
        // popup.
        Harness.drone.stop();
        update.findViewById(R.id.firmware_update_button).performClick();
        waitForPopup("Upload Failed !");
        assertEquals("Upload failed", text(R.id.firmware_update_info));
    }

    @Test
    public void aCustomFirmwareOf100KbIsChosenAndUploadedWithinSeconds() throws Exception {
        // A file in HexoPlus/firmware on external storage makes the custom button appear. Its
        // first line is the header that should set the drone to 4.6 after the upload.
        File folder = new File(Environment.getExternalStorageDirectory(), "HexoPlus/firmware");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "custom_4_6.bin"))) {
            out.write("HEXOFW 4 6\ncustom build\n".getBytes("US-ASCII"));
            // 100 * 1024 = 102400 zero bytes follow the header and give the upload its size.
            out.write(new byte[100 * 1024]);
        }
        Harness.drone.firmwareMinor = 3;
        openFrom("update_drone");
        assertEquals("Custom versions available", text(R.id.firmware_update_info));
        assertEquals(View.VISIBLE, visibility(R.id.custom_update_button));

        update.findViewById(R.id.custom_update_button).performClick();
        // The chooser lists custom files before the bundled default, so item 0 is the custom
        // image.
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("custom_4_6.bin", chooser.getItems()[0].toString());
        assertEquals("Default : 4.4", chooser.getItems()[1].toString());
        long start = System.currentTimeMillis();
        chooser.clickOnItem(0);
        // The file is deleted right after it is chosen, so the upload must already hold the data
        // it needs; this also leaves external storage as it was for later tests.
        new File(folder, "custom_4_6.bin").delete();
        folder.delete();
        waitForPopup("Upload Finished");
        // The 30 s bound on a 100 KiB image is what this test checks: a slow chunked upload would
        // exceed it.
        assertTrue(System.currentTimeMillis() - start < 30000);
        Harness.waitUntil("the drone on 4.6", () -> Harness.drone.firmwareMinor == 6);
    }

    @Test
    public void finalisingSendsTheParametersAndTheDroneIsThenUpToDate() throws Exception {
        // Version 6, one below the 7 the parameters upload sets, opens the finalise dialog instead
        // of the firmware one.
        Harness.drone.parametersVersion = 6;
        openFrom("finalise_drone_update");
        assertEquals("Finalise the update of the drone parameters", text(R.id.firmware_update_info));
        assertEquals(View.VISIBLE, visibility(R.id.parameters_update_button));

        update.findViewById(R.id.parameters_update_button).performClick();
        Harness.waitUntil("the drone up to date", () -> "The drone is up to date".equals(text(R.id.firmware_update_info)));
        // After the upload the drone reports 7, and the button hides because nothing is left to
        // do.
        assertEquals(7, Harness.drone.parametersVersion);
        assertEquals(View.INVISIBLE, visibility(R.id.parameters_update_button));
    }

    @Test
    public void withoutTheDroneTheScreenSaysSoAndOffersNothing() {
        Harness.launch();
        // There is no connectDrone here: the screen is started directly, so it sees no link.
        Harness.start(new Intent(Harness.app, UpdateActivity.class));
        update = (UpdateActivity) Harness.front();
        assertEquals("The drone is not connected", text(R.id.firmware_version_label));
        for (int id : new int[] {R.id.firmware_update_button, R.id.parameters_update_button, R.id.google_play_button, R.id.custom_update_button}) {
            assertEquals(View.INVISIBLE, visibility(id));
        }
    }

    @Test
    public void eachUploadStepShowsItsTextAndProgress() throws Exception {
        Harness.drone.firmwareMinor = 3;
        openFrom("update_drone");
        // Calls the notification receiver directly, without the drone, to feed each state with a
        // chosen progress; for example, i = 2 sends SEND_DATA at 50.
        UiReceiver controller = Harness.inject(UiReceiver.class);
        String[] texts = {"Restarting the drone", "Erasing the drone memory", "Uploading the firmware", "Verifying the firmware"};
        UpdateFirmware.State[] states = {UpdateFirmware.State.WAIT_FOR_FIRST_SYNC, UpdateFirmware.State.ERASE,
                UpdateFirmware.State.SEND_DATA, UpdateFirmware.State.CHECK_CRC};
        for (int i = 0; i < states.length; i++) {
            controller.firmwareUpdateNotification(states[i].getIndex(), 25 * i);
            Harness.idle(0);
            assertEquals(texts[i], text(R.id.firmware_update_info));
            // The multiplication happens before the concatenation, so i = 3 gives "75%".
            assertEquals(25 * i + "%", text(R.id.firmware_progress));
            // The update button stays hidden at every step of the upload.
            assertEquals(View.INVISIBLE, visibility(R.id.firmware_update_button));
        }
    }

    @Test
    public void anOutdatedAppOffersTheStore() throws Exception {
        Harness.drone.firmwareMinor = 3;
        openFrom("update_drone");
        // At 4.5 the drone is ahead of the app's bundled 4.4, so the app is now the outdated side
        // and the screen offers the store.
        Harness.drone.firmwareMinor = 5;
        Harness.waitUntil("the store button", () -> visibility(R.id.google_play_button) == View.VISIBLE);
        assertEquals("Update the app from the store", text(R.id.firmware_update_info));
        // Empties the queue of activities started so far, so that the next one read is the store
        // intent.
        while (shadowOf(Harness.app).getNextStartedActivity() != null) {
            // Drops what the screens asked for so far.
        }
        update.findViewById(R.id.google_play_button).performClick();
        Intent store = shadowOf(Harness.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.bralelix.hpc", store.getDataString());
    }
}
