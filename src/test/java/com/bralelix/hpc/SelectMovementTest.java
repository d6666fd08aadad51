/*
 * Robolectric tests for SelectMovementActivity, whose toolbar title names the current step. The
 * steps are the 12-tile movement list, a movement's description and the orientation chooser, and a
 * completed selection opens PreflightChecksActivity. open() stores the disclaimer flag before
 * launching and, when it is false, ends the disclaimer so the list is reached anyway. Helpers find
 * a tile by its adapter item and tap it or its info button. The tests also cover the space-needed
 * dialog, the preference that hides it, the back steps, recreation, the disclaimer prompt and the
 * settings menu.
 */
package com.bralelix.hpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bralelix.hpc.link.Factory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Movement selection and settings: the list, the description, the orientation chooser and what a
 * selection opens.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SelectMovementTest {
    /**
     * Movement names exactly as the adapter items hold them, em dash included; Slide in has an
     * orientation step and Follow has none.
     */
    static final String SLIDE_IN = "Slide in \u2014 Towards me";
    static final String FOLLOW = "Follow \u2014 Close";
    private SharedPreferences preferences;
    private SelectMovementActivity activity;

    @Before
    public void setUp() throws Exception {
        // Tests write keys here before open(), so the screen reads them when it starts.
        preferences = PreferenceManager.getDefaultSharedPreferences(Harness.phone());
    }

    @After
    public void tearDown() {
        Harness.shutDown();
    }

    private void open(boolean disclaimerAccepted) {
        // commit() writes synchronously, so the flag is stored before the launch reads it.
        preferences.edit().putBoolean("disclaimer_key", disclaimerAccepted).commit();
        Activity front = Harness.launch();
        // Without acceptance the launcher shows the disclaimer, and endDisclaimer(null) leaves it
        // without ticking anything.
        if (!disclaimerAccepted) {
            ((DisclaimerActivity) front).endDisclaimer(null);
        }
        activity = (SelectMovementActivity) Harness.follow();
    }

    /** The tile of a movement, as the list shows it, and its position. */
    private int position(String movement) {
        // Scans the adapter for the item equal to the name; a missing tile fails with its name
        // instead of returning -1.
        GridView grid = (GridView) activity.findViewById(R.id.movement_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i).equals(movement)) {
                return i;
            }
        }
        throw new AssertionError("No tile " + movement);
    }

    /**
     * Clicks a freshly built tile view at the movement's position with id 0, then idles so the
     * step change takes effect.
     */
    private void tap(String movement) {
        GridView grid = (GridView) activity.findViewById(R.id.movement_grid);
        int i = position(movement);
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
        Harness.idle(0);
    }

    /**
     * Clicks the info button on a freshly built tile, which opens that movement's description.
     */
    private void info(String movement) {
        GridView grid = (GridView) activity.findViewById(R.id.movement_grid);
        grid.getAdapter().getView(position(movement), null, grid).findViewById(R.id.movement_tile_info).performClick();
        Harness.idle(0);
    }

    /**
     * The title names the step: Choose a movement, Movement, or Choose an orientation.
     */
    private String title() {
        return ((Toolbar) activity.findViewById(R.id.cameraMove_toolbar)).getTitle().toString();
    }

    /**
     * Sends a single ACTION_DOWN at view coordinates, with no move or up event.
     */
    private void touchSelector(float x, float y) {
        View selector = activity.findViewById(R.id.orientation_selector);
        long now = SystemClock.uptimeMillis();
        selector.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        Harness.idle(0);
    }

    /**
     * Returns null when no fragment has the tag, which tests use to check that a dialog was not
     * shown.
     */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void anOrientedMovementIsSelectedWithItsDirectionAndOpensThePreflightChecks() {
        open(true);
        assertEquals("Choose a movement", title());
        GridView grid = (GridView) activity.findViewById(R.id.movement_grid);
        // First tile: Follow from far away.
        assertEquals(12, grid.getAdapter().getCount());
        View tile = grid.getAdapter().getView(0, null, grid);
        assertEquals("Follow \u2014 From far away", ((TextView) tile.findViewById(R.id.movement_tile_name)).getText().toString());

        tap(SLIDE_IN);
        assertEquals("Choose an orientation", title());
        // Choosing R shows the OK button and the field-of-view cone turned 90 degrees, and the
        // space-needed dialog appears.
        activity.findViewById(R.id.orientation_R).performClick();
        Harness.idle(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_movement_orientation_ok).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fov_view).getVisibility());
        assertEquals(90f, activity.findViewById(R.id.fov_view).getRotation(), 0.01);
        DialogFragment space = dialog("warning space needed");
        assertNotNull(space);
        space.dismiss();

        activity.findViewById(R.id.select_movement_orientation_ok).performClick();
        Activity next = Harness.follow();
        assertEquals(PreflightChecksActivity.class, next.getClass());
        // The choice is kept in the movements library of the injected Factory.
        assertEquals(SLIDE_IN, Harness.inject(Factory.class).getMovementsLibrary().getSelectedCameraMovement());
    }

    @Test
    public void theSpaceNeededDialogShowsOnceAndItsCheckboxTurnsItOff() {
        open(true);
        tap(SLIDE_IN);
        activity.findViewById(R.id.orientation_F).performClick();
        Harness.idle(0);
        DialogFragment space = dialog("warning space needed");
        // The checkbox is the last child of the dialog layout; ticking it and dismissing stores
        // show_space_needed_dialog_key as false.
        ViewGroup layout = (ViewGroup) space.getDialog().findViewById(R.id.dialog_layout);
        ((CheckBox) layout.getChildAt(layout.getChildCount() - 1)).setChecked(true);
        space.dismiss();
        Harness.idle(0);
        assertFalse(preferences.getBoolean("show_space_needed_dialog_key", true));

        activity.findViewById(R.id.orientation_B).performClick();
        Harness.idle(0);
        // With the key false, a second pick shows no dialog.
        assertNull(dialog("warning space needed"));
    }

    @Test
    public void aTouchOnTheSelectorPicksTheNearestOfEightDirections() {
        // The dialog is turned off first so it does not cover the selector.
        preferences.edit().putBoolean("show_space_needed_dialog_key", false).commit();
        open(true);
        tap(SLIDE_IN);
        View selector = activity.findViewById(R.id.orientation_selector);
        // Touches are placed 100 px from the selector's centre.
        float cx = selector.getWidth() / 2f, cy = selector.getHeight() / 2f, r = 100;
        // Angles run clockwise from up. Right of the centre gives 90, R. Up-left gives 315, FL.
        // (−5, −100) gives about 357, nearest 0, F. (+30, +86) gives about 161, nearer 180, B,
        // than 135.
        float[][] touches = {{cx + r, cy}, {cx - r, cy - r}, {cx - 5, cy - r}, {cx + 30, cy + 86}};
        int[] buttons = {R.id.orientation_R, R.id.orientation_FL, R.id.orientation_F, R.id.orientation_B};
        float[] angles = {90, 315, 0, 180};
        for (int i = 0; i < touches.length; i++) {
            touchSelector(touches[i][0], touches[i][1]);
            assertTrue(((ToggleButton) activity.findViewById(buttons[i])).isChecked());
            assertEquals(angles[i], activity.findViewById(R.id.fov_view).getRotation(), 0.01);
        }
        activity.findViewById(R.id.orientation_L).performClick();
        // After L is clicked, a touch at (cx, 1) is expected to leave L checked, so that touch
        // picks no direction.
        touchSelector(cx, 1);
        assertTrue(((ToggleButton) activity.findViewById(R.id.orientation_L)).isChecked());
    }

    @Test
    public void backWalksTheStepsBackAndAsksToCloseTheAppOnTheList() {
        open(true);
        // Opening a movement's info shows the description step, whose action leads on to the
        // orientation step.
        info(SLIDE_IN);
        assertEquals("Movement", title());
        activity.findViewById(R.id.movement_description_action).performClick();
        Harness.idle(0);
        assertEquals("Choose an orientation", title());

        // Each back press goes one step back: orientation, then description, then the list, which
        // has no navigation icon.
        activity.onBackPressed();
        Harness.idle(0);
        assertEquals("Movement", title());
        activity.onBackPressed();
        Harness.idle(0);
        assertEquals("Choose a movement", title());
        assertNull(((Toolbar) activity.findViewById(R.id.cameraMove_toolbar)).getNavigationIcon());
        // Back on the list asks to close the app instead of leaving it.
        activity.onBackPressed();
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Closing HexoPlusController", shadowOf(close).getTitle().toString());
    }

    @Test
    public void aMovementWithoutOrientationSelectedFromItsDescription() {
        open(true);
        info(FOLLOW);
        // The description shows the tile name and the _follow___close text; its action selects
        // Follow directly.
        assertEquals(FOLLOW, ((TextView) activity.findViewById(R.id.movement_description_name)).getText().toString());
        assertEquals(activity.getString(R.string._follow___close),
                ((TextView) activity.findViewById(R.id.movement_description_content)).getText().toString());
        activity.findViewById(R.id.movement_description_action).performClick();

        assertEquals(PreflightChecksActivity.class, Harness.follow().getClass());
        assertEquals(FOLLOW, Harness.inject(Factory.class).getMovementsLibrary().getSelectedCameraMovement());
        // The list waits behind the checks.
        Harness.idle(0);
        // The list is expected to be back at its first step, waiting behind the checks.
        assertEquals("Choose a movement", title());
        assertNotNull(activity.findViewById(R.id.movement_grid));
    }

    @Test
    public void aRecreatedScreenKeepsItsStepAndItsDialog() {
        open(true);
        tap(SLIDE_IN);
        activity.findViewById(R.id.orientation_F).performClick();
        Harness.idle(0);
        // After recreation the orientation step stays, so no grid exists, and the fragment manager
        // restores the dialog.
        activity = (SelectMovementActivity) Harness.recreate(activity);
        Harness.idle(0);
        assertNull(activity.findViewById(R.id.movement_grid));
        DialogFragment space = dialog("warning space needed");
        assertEquals(activity.getString(R.string.dialog_warning_space_needed_title),
                ((TextView) space.getDialog().findViewById(R.id.dialog_title)).getText().toString());
        space.dismiss();

        // Back from the restored step returns to the list and starts no other screen.
        activity.onBackPressed();
        Harness.idle(0);
        assertEquals("Choose a movement", title());
        assertNull(shadowOf(Harness.app).getNextStartedActivity());
    }

    @Test
    public void withoutTheDisclaimerASelectionAsksForItAndOkUntickedStays() {
        open(false);
        tap(FOLLOW);
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Before you fly", shadowOf(disclaimer).getTitle().toString());
        // OK with the box unticked keeps the list in front and selects nothing.
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity, Harness.follow());

        tap(FOLLOW);
        disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) disclaimer.findViewById(R.id.dialog_check_box)).setChecked(true);
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(PreflightChecksActivity.class, Harness.follow().getClass());
        assertTrue(preferences.getBoolean("disclaimer_key", false));
    }

    @Test
    public void settingsAreOfferedOnTheListOnTheGroundAndHoldWhatTheAppReads() {
        open(true);
        MenuItem settings = ((Toolbar) activity.findViewById(R.id.cameraMove_toolbar)).getMenu().findItem(R.id.action_preferences);
        // Settings shows only on the movement list, not on the description step.
        assertTrue(settings.isVisible());
        info(FOLLOW);
        assertFalse(settings.isVisible());
        activity.onBackPressed();
        Harness.idle(0);
        assertTrue(settings.isVisible());

        activity.onOptionsItemSelected(settings);
        SettingsActivity screen = (SettingsActivity) Harness.follow();
        // The settings screen holds both preferences the app reads: barometer_key and
        // show_space_needed_dialog_key.
        assertNotNull(screen.findPreference("barometer_key"));
        assertNotNull(screen.findPreference("show_space_needed_dialog_key"));
    }
}
