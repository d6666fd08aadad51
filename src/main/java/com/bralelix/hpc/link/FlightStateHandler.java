/*
 * Keeps the latest flight state, the state before it, the emergency state and the failsafe landing
 * cause, and tells registered listeners when the state or the emergency state changes. Messages
 * are handled on this Handler's thread. fromInteger turns each arg1 into an enum by its position,
 * so an index outside the enum throws. The getters return what the last messages set, starting
 * from GETTING_READY_TO_FLY and OK.
 */
package com.bralelix.hpc.link;

import android.os.Handler;
import android.os.Message;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives the flight state messages UiReceiver sends (what 1 = state, 2 = emergency state,
 * 3 = failsafe landing cause, each in arg1) and tells the listeners.
 */
@Singleton
public class FlightStateHandler extends Handler implements FlightStateHandlerInterface {
    private final List<UiReceiver.FlightStateListener> listeners = new LinkedList<>();
    /**
     * Both states start at GETTING_READY_TO_FLY, so getPreviousState has a value before the first
     * message.
     */
    private State state = State.GETTING_READY_TO_FLY;
    private State previousState = State.GETTING_READY_TO_FLY;
    private EmergencyState emergencyState = EmergencyState.OK;
    private EmergencyState failsafeLandingCause = EmergencyState.OK;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // A copy, so a listener may add or remove listeners from its callback.
        List<UiReceiver.FlightStateListener> current = new ArrayList<>(listeners);
        switch (msg.what) {
            case 1:
                // The old state is saved before the new one is stored. Example: in
                // PLAYING_MOVEMENT, a what 1 message with arg1 12 makes previousState
                // PLAYING_MOVEMENT and state LANDING. A later emergency then passes
                // PLAYING_MOVEMENT to the listeners, not LANDING.
                previousState = state;
                state = State.fromInteger(msg.arg1);
                for (UiReceiver.FlightStateListener listener : current) {
                    listener.onStateChanged(state);
                }
                break;
            case 2:
                emergencyState = EmergencyState.fromInteger(msg.arg1);
                for (UiReceiver.FlightStateListener listener : current) {
                    listener.onEmergencyStateChanged(emergencyState, previousState);
                }
                break;
            case 3:
                // The cause is only stored and no listener is called; callers read it through
                // getFailsafeLandingCause.
                failsafeLandingCause = EmergencyState.fromInteger(msg.arg1);
                break;
            default:
                break;
        }
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public State getPreviousState() {
        return previousState;
    }

    @Override
    public EmergencyState getEmergencyState() {
        return emergencyState;
    }

    @Override
    public EmergencyState getFailsafeLandingCause() {
        return failsafeLandingCause;
    }

    @Override
    public void addFlightStateListener(UiReceiver.FlightStateListener listener) {
        // A listener added twice is called twice per message, and remove takes out only its first
        // entry.
        listeners.add(listener);
    }

    @Override
    public void removeFlightStateListener(UiReceiver.FlightStateListener listener) {
        listeners.remove(listener);
    }
}
