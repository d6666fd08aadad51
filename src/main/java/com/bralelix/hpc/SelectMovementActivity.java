/*
 * Walks the user through choosing a camera movement. The movement list, an optional description
 * and, for orientable movements, an orientation chooser are fragments that take turns in one
 * container, using the fragment back stack. A private step value records which screen is showing.
 * Callers set it before each fragment transaction and roll it back on back presses, selections and
 * new intents. The back-stack listener reads it to refresh the toolbar arrow, the title and the
 * settings item. A chosen movement is passed to the movements library, and then the code shows a
 * disclaimer dialog, preflight checks or the flight screen, depending on stored acceptance and
 * flight state.
 */
package com.bralelix.hpc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.google.inject.Inject;
import com.bralelix.hpc.common.Flurry;
import com.bralelix.hpc.link.Factory;
import com.bralelix.hpc.link.FlightStateHandlerInterface;
import com.bralelix.hpc.ui.MovementChooser;
import com.bralelix.hpc.ui.MovementDescription;
import com.bralelix.hpc.ui.OrientationChooser;
import com.bralelix.hpc.widgets.ExitHelper;

import roboguice.RoboGuice;

public class SelectMovementActivity extends HexoPlusActionBarActivity {

    static {
        // Runs once when the class is loaded, so the native library is in place before any
        // instance is created.
        System.loadLibrary("hexo-plus-controller");
        RoboGuice.setUseAnnotationDatabases(false);
    }

    private Toolbar toolbar;
    private Menu menu;
    private FragmentManager manager; 
    private ExitHelper exitHelper;
    @Inject private Factory factory;
    @Inject FlightStateHandlerInterface flightStateHandler;
    /**
     * Mirrors the fragment on screen. The is* helpers read this value instead of asking the
     * fragment manager, so every push and pop must update it to match.
     */
    private SelectMovementStep currentStep = SelectMovementStep.LIST_OF_MOVEMENTS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create the view
        setContentView(R.layout.activity_select_movement);
        // Deal with the toolbar
        toolbar = (Toolbar) findViewById(R.id.cameraMove_toolbar);
        setSupportActionBar(toolbar);
        // The toolbar arrow goes through onBackPressed, so it gets the same step rollback and
        // close prompt as the hardware back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                onBackPressed();
			}
		});
        // Setup fragment manager
        manager = getSupportFragmentManager();
        // A recreated activity gets its fragments and step back from the saved state.
        if (savedInstanceState == null) {
            // Runs only on first creation. After recreation the restored list fragment is already
            // there, and adding another would stack a second chooser.
            FragmentTransaction transaction = manager.beginTransaction();
            // Instantiate and show the first fragment
            transaction.add(R.id.select_movement_container, MovementChooser.newInstance());
            transaction.commit();
        } else {
            currentStep = (SelectMovementStep) savedInstanceState.getSerializable("currentStep");
        }
        // Fires after each push or pop. Callers change currentStep before committing or popping,
        // so the toolbar already sees the new step here.
        manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateNavigationIcon();
                updateToolbarTitle();
                updateSettingsIcon();
                Flurry.onPageView();
            }
        });
        // Picks the text from the "Before Flight" extra. An intent without that extra counts as
        // coming from the flight screen.
        factory.updateNotificationSubText(getResources().
                getString(isFromFlightScreen() ? R.string.notification_choose_new_movement : R.string.notification_choose_movement));
        Flurry.onPageView();
        exitHelper = new ExitHelper(this, factory);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back on recreation.
        outState.putSerializable("currentStep", currentStep);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateNavigationIcon();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // Kept for updateSettingsIcon. It stays null until the menu is created, which is why
        // updateSettingsIcon checks it first.
        menu = m;
        getMenuInflater().inflate(R.menu.select_movement, menu);
        updateSettingsIcon();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the preferences item is handled here; every other item goes to the superclass.
        boolean toRet = false;
        if (item.getItemId() == R.id.action_preferences) {
            displayPreferences();           
            toRet = true;
        } else {
            toRet = super.onOptionsItemSelected(item); 
        }
        return toRet;
    }

    private void updateNavigationIcon() {
        // No back arrow on the movement list unless coming from the flight screen
        if (isFromFlightScreen() || !isListOfMovements())
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        else
            toolbar.setNavigationIcon(null);
    }

    private void updateToolbarTitle() {
        // All four step values match one of the three branches below, so title is always replaced
        // by a real string resource before the lookup.
        int title = 0;
        if (isListOfMovements())
            title = R.string.SelectMovementActivity_label;
        else if (isOrientation())
            title = R.string.SelectMovementOrientationActivity_label;
        else if (isDescription())
            title = R.string.SelectMovementDescription_label;
        toolbar.setTitle(getResources().getString(title));
    }

    private void updateSettingsIcon() {
        if (menu != null) {
            MenuItem settingsMenuItem = menu.findItem(R.id.action_preferences);
            // For example, in LANDED_AND_READY on the description step the item is hidden, because
            // the step is not the list.
            settingsMenuItem.setVisible(droneIsOnTheGround() && isListOfMovements());
        }
    }

    /**
     * This entry point acts only while the list is showing, and a tap that arrives during any
     * other step is ignored. Orientable movements open the chooser first; all others are selected
     * at once.
     */
    public void onMovementSelected(String name) {
        if (isListOfMovements()) {
            if (factory.getMovementsLibrary().isOrientable(name))
                displayOrientationChooserFor(name);
            else 
                selectMovement(name);
        }
    }

    /**
     * Same routing as the list version, but it acts only while the description step is current.
     */
    public void onMovementSelectedFromDescription(String name) {
        if (isDescription()) {
            if (factory.getMovementsLibrary().isOrientable(name))
                displayOrientationChooserFor(name);
            else 
                selectMovement(name);
        }
    }

    /**
     * Reached from the orientation chooser. Boxing to Double lets null mean "no orientation" in
     * the shared selectMovement path.
     */
    public void onMovementSelected(String name, double orientation) {
        selectMovement(name, Double.valueOf(orientation));
    }

    private void selectMovement(String name) {
        selectMovement(name, null);
    }

    private void selectMovement(String name, Double orientation) {
        // Back to the list before leaving, so a later return to this activity starts on the list
        // step.
        currentStep = SelectMovementStep.LIST_OF_MOVEMENTS;
        // A null name with the inclusive flag pops every back-stack entry, leaving only the list
        // fragment added in onCreate.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        L.i("Selection of <" + name + ">" + (orientation == null ? "" : " with orientation set to <" + orientation + ">"));
        if (orientation != null)
            factory.getMovementsLibrary().selectNewCameraMovementWithOrientation(name, orientation);
        else
            factory.getMovementsLibrary().selectNewCameraMovement(name);
        // addNonNull leaves the orientation attribute out for movements selected without one.
        Flurry.event("Camera_Movement_Selected").add("Movement", name).addNonNull("Orientation", orientation).log();
        showNextActivity(name);
    }

    public void onMovementDescription(String name) {
        if (isListOfMovements())
            displayDescriptionFor(name);
    }

    private void displayOrientationChooserFor(String name) {
        FragmentTransaction transaction = manager.beginTransaction();
        // The step still holds the previous screen while this expression is evaluated, so the
        // chooser remembers whether it came from the list or the description. onBackPressed uses
        // that to decide where to return.
        currentStep = isListOfMovements() ? SelectMovementStep.ORIENTATION_SELECTOR_FROM_LIST : SelectMovementStep.ORIENTATION_SELECTOR_FROM_DESC;
        transaction.replace(R.id.select_movement_container, OrientationChooser.newInstance(name));
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Putting the replace on the back stack lets a back press restore the previous fragment.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void displayDescriptionFor(String name) {
        currentStep = SelectMovementStep.DESCRIPTION;
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.select_movement_container, MovementDescription.newInstance(
                name, Boolean.valueOf(factory.getMovementsLibrary().isOrientable(name))));
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void displayPreferences() {
        Intent pref = new Intent(this, SettingsActivity.class);
        startActivity(pref);
    }

    private boolean disclaimerAccepted() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
        // Defaults to false when the key has never been written, so the disclaimer is shown until
        // it is accepted.
        return settings.getBoolean(getResources().getString(R.string.disclaimer_key), false);
    }

    private boolean droneIsOnTheGround() {
        // Only these two states count as on the ground; any other state is treated as airborne.
        return flightStateHandler.getState() == FlightStateHandlerInterface.State.GETTING_READY_TO_FLY 
                || flightStateHandler.getState() == FlightStateHandlerInterface.State.LANDED_AND_READY;
    }

    /**
     * The disclaimer check comes before the flight-state check. After selection, the user goes to
     * preflight checks on the ground and to the flight screen otherwise.
     */
    private void showNextActivity(String name) {
        if (!disclaimerAccepted())
            showDisclaimerBeforeOpenFlightActivity(name);
        else if (droneIsOnTheGround())
            openPfcActivity();
        else
            openFlightActivity();
    }

    private void showDisclaimerBeforeOpenFlightActivity(String name) {
        final View checkboxView = View.inflate(this, R.layout.dialog_checkbox, null);
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(getResources().getString(R.string.disclaimer_before_flight_title))
        .setMessage(getResources().getString(R.string.disclaimer_before_flight_message))
        .setView(checkboxView)
        .setPositiveButton(getResources().getString(R.string.disclaimer_before_flight_ok_button),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CheckBox check = (CheckBox) checkboxView.findViewById(R.id.dialog_check_box);
                check.setMovementMethod(LinkMovementMethod.getInstance());
                // Only a ticked box stores acceptance and opens the preflight checks. An unticked
                // box only logs the refusal, and the dialog closes with the movement still
                // selected in the library.
                if (check.isChecked()) {
                    Flurry.event("GCU_Accepted").add("When", "After_Movement_Selection").log();
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(getResources().getString(R.string.disclaimer_key), true);
                    editor.apply();
                    openPfcActivity();
                }
                else
                    Flurry.event("GCU_Not_Accepted").add("When", "After_Movement_Selection").log();
            }
        })
        .setNegativeButton(getResources().getString(R.string.disclaimer_before_flight_negative_button),
                null)
        .show();
        // Set on the shown dialog so links in the checkbox text respond to taps before the
        // positive button is pressed.
        CheckBox check = (CheckBox) checkboxView.findViewById(R.id.dialog_check_box);
        check.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void openPfcActivity() {
        Intent intent = new Intent(this, PreflightChecksActivity.class);
        // CLEAR_TOP brings an existing instance forward and removes the activities above it in the
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void openFlightActivity() {
        Intent intent = new Intent(this, FlightActivity.class);
        // Tells the flight screen that it was reached through a new movement selection.
        intent.putExtra("New Movement Selected", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private boolean hasBackStackEntry() {
        FragmentManager manager = getSupportFragmentManager();
        return manager.getBackStackEntryCount() > 0;
    }

    private boolean isBeforeFlight() {
        Bundle extras = getIntent().getExtras();
        // Missing extras or a missing key both give false.
        return extras != null && extras.getBoolean("Before Flight");
    }

    private boolean isFromFlightScreen() {
        return !isBeforeFlight();
    }

    private boolean isListOfMovements() {
        return currentStep == SelectMovementStep.LIST_OF_MOVEMENTS;
    }

    private boolean isDescription() {
        return currentStep == SelectMovementStep.DESCRIPTION;
    }

    private boolean isOrientation() {
        return currentStep == SelectMovementStep.ORIENTATION_SELECTOR_FROM_DESC 
                || currentStep == SelectMovementStep.ORIENTATION_SELECTOR_FROM_LIST;
    }

    private boolean isOrientationFromList() {
        return currentStep == SelectMovementStep.ORIENTATION_SELECTOR_FROM_LIST;
    }

    private boolean isOrientationFromDesc() {
        return currentStep == SelectMovementStep.ORIENTATION_SELECTOR_FROM_DESC;
    }

    private void askToCloseApp() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Closing HexoPlusController")
            .setMessage("Are you sure to close the application?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitHelper.exitApplication();
                    }
                }
            )
            .setNegativeButton("No", null)
            .show();
    }

    @Override
    public void onBackPressed() {
        // With nothing stacked and the drone on the ground, back asks to close the app. Otherwise
        // the step is rolled back to match the fragment that super.onBackPressed pops. For
        // example, list → description → orientation goes back to DESCRIPTION, then to
        // LIST_OF_MOVEMENTS.
        if (!hasBackStackEntry() && droneIsOnTheGround())
            askToCloseApp();
        else {
            if (isDescription())
                currentStep = SelectMovementStep.LIST_OF_MOVEMENTS;
            else if (isOrientationFromList())
                currentStep = SelectMovementStep.LIST_OF_MOVEMENTS;
            else if (isOrientationFromDesc())
                currentStep = SelectMovementStep.DESCRIPTION;
            else {
                // Reached on the list step, either with entries still stacked or with an empty
                // stack while airborne. The flight screen is started, and the step is reset for a
                // later return.
                Intent intent = new Intent(this, FlightActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                currentStep = SelectMovementStep.LIST_OF_MOVEMENTS;
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Replacing the intent makes isBeforeFlight read the new extras. Resetting the step and
        // clearing the stack make a reused instance start on the list.
        setIntent(newIntent);
        currentStep = SelectMovementStep.LIST_OF_MOVEMENTS;
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The two orientation values differ only in the screen that a back press returns to.
     */
    private enum SelectMovementStep {
        LIST_OF_MOVEMENTS, DESCRIPTION, ORIENTATION_SELECTOR_FROM_LIST, ORIENTATION_SELECTOR_FROM_DESC
    }

}
