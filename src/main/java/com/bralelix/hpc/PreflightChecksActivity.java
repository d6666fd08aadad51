/*
 * Runs the preflight-check screen: a fragment container that starts on the global status fragment,
 * with communication, hardware and position detail fragments pushed on the back stack. Check
 * results arrive through PFCListener, which is registered in onResume, removed in onPause and
 * stored in lastChecks. The go button is visible only while the global status is shown (empty back
 * stack) and lastChecks reports ready to fly, and it is re-evaluated on each result and each back
 * stack change. Go opens FlightActivity with the selected camera movement and finishes. Back from
 * the global status returns to SelectMovementActivity.
 */
package com.bralelix.hpc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.inject.Inject;
import com.software.shell.fab.ActionButton;
import com.bralelix.hpc.common.Flurry;
import com.bralelix.hpc.common.Profile;
import com.bralelix.hpc.link.Factory;
import com.bralelix.hpc.link.FlightStateHandlerInterface;
import com.bralelix.hpc.link.MainHandler;
import com.bralelix.hpc.link.PreflightChecks;
import com.bralelix.hpc.link.PreflightChecksHandlerInterface;
import com.bralelix.hpc.link.UiReceiver;
import com.bralelix.hpc.ui.PfcCommunicationFragment;
import com.bralelix.hpc.ui.PfcGlobalStatusFragment;
import com.bralelix.hpc.ui.PfcHardwareFragment;
import com.bralelix.hpc.ui.PfcPositionFragment;

import roboguice.RoboGuice;

public class PreflightChecksActivity extends HexoPlusActionBarActivity {
    @Inject
    private Factory factory;
    @Inject
    private MainHandler mainhandler;

    @Inject
    private PreflightChecksHandlerInterface preflightChecksHandlerInterface;
    private ActionButton goButton;
    private PFCListener pfcListener;


    static {
        System.loadLibrary("hexo-plus-controller");
        RoboGuice.setUseAnnotationDatabases(false);
    }


    private FragmentManager manager;


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any listener can fire, so lastChecks is never null when
        // updateGoButtonVisibility reads it, for example on a back stack change before the first
        // result.
        lastChecks = new PreflightChecks.Ko();

        setContentView(R.layout.activity_preflight_checks);

        Toolbar toolbar = (Toolbar) findViewById(R.id.pfc_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // The toolbar arrow goes through onBackPressed, so it follows the same global-status or
        // pop-fragment rule as the hardware back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(false);
        }

        manager = getSupportFragmentManager();
        OnBackStackChanged onBackStackChanged = new OnBackStackChanged();
        manager.addOnBackStackChangedListener(onBackStackChanged);
        FragmentTransaction transaction = manager.beginTransaction();
        // The first fragment is added without addToBackStack, so a back stack count of 0 is what
        // globalStateDisplayed uses to mean "global status shown".
        transaction.add(R.id.pfc_container, PfcGlobalStatusFragment.newInstance());
        transaction.commit();

        goButton = (ActionButton) findViewById(R.id.pfc_go);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFlightActivity();
            }
        });


       //Bouton de skip pour simuler les PFCs
        if(Profile.isDev() ) {
            // Only in the dev profile is the skip button wired and made visible.
            Button skipButton = (Button) findViewById(R.id.pfc_skip_button);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The skip press is passed to the UI object only in GETTING_READY_TO_FLY; in
                    // any state FlightActivity is still opened 150 ms later by a Handler posting
                    // to the thread that created it.
                    if (factory.getFlightStateHandler().getState() == FlightStateHandlerInterface.State.GETTING_READY_TO_FLY)
                        factory.getUi().setSkipButtonIsPressed();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            openFlightActivity();
                        }
                    };
                    new Handler().postDelayed(runnable, 150);
                }
            });
            skipButton.setVisibility(View.VISIBLE);
        }

        pfcListener = new PFCListener();
        //onCreate flurry
        Flurry.onPageView();
    }

    public void displayCommunicationDetails() {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.pfc_container, PfcCommunicationFragment.newInstance());
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Pushing the detail screen makes the back stack count 1, which hides the go button
        // through OnBackStackChanged and lets back return to the global status.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void displayHardwareDetails() {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.pfc_container, PfcHardwareFragment.newInstance());
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void displayPositionDetails() {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.pfc_container, PfcPositionFragment.newInstance());
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void updateGoButtonVisibility() {
        // Example: with one detail fragment open the count is 1, so the button is invisible even
        // if the checks report ready to fly.
        goButton.setVisibility(globalStateDisplayed() && lastChecks.isReadyToFly() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Registration is paired with removal in onPause, so results reach lastChecks only while
        // the activity is resumed.
        preflightChecksHandlerInterface.addAndSendPreflightChecksListener(pfcListener);

        Toast.makeText(this, R.string.pfc_toast_warning_propellers, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPause () {
        super.onPause();
        preflightChecksHandlerInterface.removePreflightChecksListener(pfcListener);
    }

    private PreflightChecks lastChecks;

    private class PFCListener implements UiReceiver.PreflightChecksListener {
        public void onPreflightChecksResults (PreflightChecks checks) {
            lastChecks = checks;
            updateGoButtonVisibility();
        }
    }

    private class OnBackStackChanged implements FragmentManager.OnBackStackChangedListener {

        @Override
        public void onBackStackChanged () {
            updateGoButtonVisibility();
        }
    }

    @Override
    public void onBackPressed () {

        // On the global status, back leaves for the movement selection screen; with a detail open,
        // the superclass pops the back stack instead.
        if (globalStateDisplayed())
            displaySelectionMovementActivity();
        else {
            super.onBackPressed();
        }

    }

    private boolean globalStateDisplayed () {
        return manager.getBackStackEntryCount() == 0;
    }

    public void openFlightActivity () {
        Intent intentFlightActivity = new Intent(this, FlightActivity.class);

        // FlightActivity receives the "New Movement Selected" flag and the selected camera
        // movement; finish removes this screen from the task.
        intentFlightActivity.putExtra("New Movement Selected", true);
        intentFlightActivity.putExtra("Movement", factory.getMovementsLibrary().getSelectedCameraMovement());

        startActivity(intentFlightActivity);

        finish();
    }

    private void displaySelectionMovementActivity () {
        //On revient vers select movement
        final Intent intentSelectMovementActivity = new Intent(this, SelectMovementActivity.class);
        intentSelectMovementActivity.putExtra("Before Flight", true);
        // With CLEAR_TOP, if SelectMovementActivity is already in the task, the activities above
        // it are closed and that one is brought forward instead of a new copy being stacked.
        intentSelectMovementActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentSelectMovementActivity);

        //On ferme cette activité
        this.finish();
    }
}
