/*
 * Wires the flight screen's buttons to press signals and shows only the controls that fit the
 * current flight state. The constructor takes the standalone buttons, looks up the pop-up menu's
 * buttons and labels inside the menu layout, and attaches click handlers. Most handlers forward
 * the press to factory.getUi(), while countdown, debug, movement-selection and toast actions go to
 * the ButtonManagerListener instead. refreshDisplay hides every control and then reveals those for
 * the given state, and the pause and play handlers open and close the menu themselves during the
 * start-position countdown. setButtonListener must be called before any handler that uses the
 * listener runs.
 */
package com.bralelix.hpc.widgets;

import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.software.shell.fab.ActionButton;
import com.bralelix.hpc.R;
import com.bralelix.hpc.common.Flurry;
import com.bralelix.hpc.common.Profile;
import com.bralelix.hpc.link.Factory;
import com.bralelix.hpc.link.FlightStateHandlerInterface;

import java.util.HashMap;
import java.util.Map;

public class FlightButtonManager {
	
    @Inject
    Factory factory;
    private FragmentManager fragmentManager;
    @Inject
    FlightStateHandlerInterface flightStateHandler;

	/**
	 * Receives the presses handled locally rather than through the UI signals; it stays null until
	 * setButtonListener is called, and the handlers that dereference it would then throw.
	 */
	private ButtonManagerListener buttonListener;
	
	private Button debugButton;
	private Button skipButton;
	private ActionButton timesand;
	private ActionButton takeoff;
	private ActionButton landDuringTakeOff;
	private ActionButton pause;
	
	private RelativeLayout menu;
	private ActionButton play;
	private ActionButton land;
	private Button landLabel;
	private ActionButton comeToMe;
	private Button comeToMeLabel;
	private ActionButton returnToLaunch;
	private Button returnToLaunchLabel;
	private ActionButton next;
	private Button nextLabel;
	
	private View transparentLayer;

	public FlightButtonManager(Factory factory, FragmentManager fragmentManager, FlightStateHandlerInterface flightStateHandler, Button skipButton, Button debugButton, ActionButton timesand, ActionButton takeoff, ActionButton landDuringTakeOff, ActionButton pause, RelativeLayout menu, View transparentLayer) {
		this.factory = factory;
		this.fragmentManager = fragmentManager;
		this.flightStateHandler = flightStateHandler;
		this.skipButton = skipButton;
		this.debugButton = debugButton;
		this.timesand = timesand;
		this.takeoff = takeoff;
		this.landDuringTakeOff = landDuringTakeOff;
		this.pause = pause;
		
		this.menu = menu;
		// Menu controls are found by id inside the given menu layout, so that layout must contain
		// every one of these views or the listener setup below fails on a null view.
		this.play = (ActionButton) menu.findViewById(R.id.flight_play_button);
		this.land = (ActionButton) menu.findViewById(R.id.flight_land_button);
		this.landLabel = (Button) menu.findViewById(R.id.flight_land_button_label);
		this.comeToMe = (ActionButton) menu.findViewById(R.id.flight_ctm_button);
		this.comeToMeLabel = (Button) menu.findViewById(R.id.flight_ctm_button_label);
		this.returnToLaunch = (ActionButton) menu.findViewById(R.id.flight_rtl_button);
		this.returnToLaunchLabel = (Button) menu.findViewById(R.id.flight_rtl_button_label);
		this.next = (ActionButton) menu.findViewById(R.id.flight_next_button);
		this.nextLabel = (Button) menu.findViewById(R.id.flight_next_button_label);
		
		this.transparentLayer = transparentLayer;
		
		// Return-to-launch starts removed from the layout with GONE, and no code in this class
		// makes it visible again.
		this.returnToLaunch.setVisibility(View.GONE);
		this.returnToLaunchLabel.setVisibility(View.GONE);
		
		takeoff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				factory.getUi().setTakeoffButtonIsPressed();
			}
		});
		
		landDuringTakeOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				factory.getUi().setLandButtonIsPressed();
			}
        });
		
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				factory.getUi().setSkipButtonIsPressed();
			}
        });
		
		debugButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				buttonListener.onDebugPressed();
			}
        });
		
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				factory.getUi().setStartButtonIsPressed();
			}
        });
        
        // The flight state is read at click time, not when the listener is created. In
        // IN_START_POSITION the pause is handled locally: the countdown is paused through the
        // listener and the menu replaces the pause button, with no pause press sent to the UI.
        // Every other state sends the pause press.
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (final View view) {
                String flightPhase = null;
                Map<String, String> eventParameters = new HashMap<String, String>();
                switch (flightStateHandler.getState()) {
                    case IN_START_POSITION:
                    	
                    	buttonListener.onCountdownPause();
                    	
                    	pause.setVisibility(View.INVISIBLE);
                    	showMenu();
                    	
                        flightPhase = "Start_Position";
                        break;
                    case PLAYING_MOVEMENT:
                        flightPhase = "Playing_Movement";
                        factory.getUi().setPauseButtonIsPressed();
                        break;
                    case LANDING:
                        flightPhase = "Landing";
                        factory.getUi().setPauseButtonIsPressed();
                        break;
                    case GOING_TO_START_POSITION:
                        flightPhase = "Going_To_Start_Position";
                        factory.getUi().setPauseButtonIsPressed();
                        break;
                    default:
                    	factory.getUi().setPauseButtonIsPressed();
                        break;
                }
                // Logged after the switch for every state; for states without their own case,
                // flightPhase is still null when passed to addNonNull.
                Flurry.event("Pause").addNonNull("Flight_Phase", flightPhase).log();
            }
        });
        
        // One listener instance is shared by the icon and its text label, so tapping either one
        // sends the same land press.
        View.OnClickListener landListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				factory.getUi().setLandButtonIsPressed();
			}
		};
		land.setOnClickListener(landListener);
		landLabel.setOnClickListener(landListener);
		
        View.OnClickListener ctmListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				factory.getUi().setComeToMeButtonIsPressed();
			}
		};
        comeToMe.setOnClickListener(ctmListener);
        comeToMeLabel.setOnClickListener(ctmListener);
        
        // A movement selection is requested on every tap; only in COME_TO_ME_PAUSED is a stop
        // press also sent to the UI.
        View.OnClickListener nextListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonListener.onSelectMovementRequest();
				if (flightStateHandler.getState() == FlightStateHandlerInterface.State.COME_TO_ME_PAUSED) {
					factory.getUi().setStopButtonIsPressed();
				}
			}
		};
		next.setOnClickListener(nextListener);
		nextLabel.setOnClickListener(nextListener);
		
        // FOR RETURN TO LAUNCH
        View.OnClickListener rtlListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonListener.onToastRequest("Not Implemented Yet");
			}
		};
        returnToLaunch.setOnClickListener(rtlListener);
        returnToLaunchLabel.setOnClickListener(rtlListener);
		
		// A view keeps a single click listener, so this handler replaces the play listener set
		// earlier and is the one that runs. It mirrors the pause handler: in IN_START_POSITION it
		// resumes the countdown, brings the pause button back and hides the menu; in any other
		// state it sends the start press.
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(flightStateHandler.getState()) {
				case IN_START_POSITION:
					buttonListener.onCountdownResume();
					
					pause.setVisibility(View.VISIBLE);
					hideMenu();
					break;
				default:
					factory.getUi().setStartButtonIsPressed();
					break;
				}
			}
		});
	}
	
	/**
	 * Also makes come-to-me visible again, undoing the GONE that refreshDisplay sets for
	 * COME_TO_ME_PAUSED.
	 */
	private void showMenu() {
		this.menu.setVisibility(View.VISIBLE);
		this.transparentLayer.setVisibility(View.VISIBLE);
		this.comeToMe.setVisibility(View.VISIBLE);
		this.comeToMeLabel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Uses INVISIBLE, so the menu and overlay keep their layout space, and leaves the come-to-me
	 * controls as they are.
	 */
	private void hideMenu() {
		this.menu.setVisibility(View.INVISIBLE);
		this.transparentLayer.setVisibility(View.INVISIBLE);
	}
	
	public void setButtonListener(ButtonManagerListener buttonListener) {
		this.buttonListener = buttonListener;
	}
	
	/**
	 * Resets first, then reveals: each control is hidden before the switch, so a state that is not
	 * listed leaves only skip and debug possibly showing. For example, PAUSED ends with the menu,
	 * overlay and come-to-me visible and the pause button hidden.
	 */
	public void refreshDisplay(FlightStateHandlerInterface.State flightState) {
		Log.d("ButtonManager", "buttons are refreshed");
		landDuringTakeOff.setVisibility(View.INVISIBLE);
		// Skip and debug depend only on the profile: hidden in production, visible otherwise,
		// whatever the flight state.
		skipButton.setVisibility(Profile.isProd() ? View.INVISIBLE : View.VISIBLE);
		debugButton.setVisibility(Profile.isProd() ? View.INVISIBLE : View.VISIBLE);
		pause.setVisibility(View.INVISIBLE);
		hideMenu();
		takeoff.setVisibility(View.INVISIBLE);
		timesand.setVisibility(View.INVISIBLE);
		switch (flightState) {
		case IN_START_POSITION:
			pause.setVisibility(View.VISIBLE);
			break;
		case PLAYING_MOVEMENT:
			pause.setVisibility(View.VISIBLE);
			break;
		case GOING_TO_START_POSITION:
			pause.setVisibility(View.VISIBLE);
			break;
		case GETTING_READY_TO_FLY:
			timesand.setVisibility(View.VISIBLE);
			break;
		case LANDED_AND_READY:
			takeoff.setVisibility(View.VISIBLE);
			break;
		case TAKING_OFF:
			landDuringTakeOff.setVisibility(View.VISIBLE);
			break;
		case PAUSED:
			showMenu();
			break;
		case STOPPED:
			showMenu();
			break;
		case COME_TO_ME:
			pause.setVisibility(View.VISIBLE);
			break;
		// showMenu makes come-to-me visible, so the GONE calls must come after it to keep that
		// option out of the menu in this state.
		case COME_TO_ME_PAUSED:
			showMenu();
			comeToMe.setVisibility(View.GONE);
			comeToMeLabel.setVisibility(View.GONE);

			break;
		case MAGNETO_CALIBRATION:
			landDuringTakeOff.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Callbacks for presses that the owner of this manager handles instead of the UI press
	 * signals.
	 */
	public interface ButtonManagerListener {
		void onCountdownPause();
		void onCountdownResume();
		void onToastRequest(CharSequence toast);
		void onSelectMovementRequest();
		void onDebugPressed();
	}


}
