package com.bralelix.hpc.link;

/**
 * Flight state as the native controller reports it, so screens can read it and listen to it
 * without the concrete handler.
 */
public interface FlightStateHandlerInterface {
    /**
     * The declaration order must match the index numbers the native controller sends, because
     * fromInteger picks by position in values().
     */
    enum State {
        GETTING_READY_TO_FLY(0),
        LANDED_AND_READY(1),
        TAKING_OFF(2),
        MAGNETO_CALIBRATION(3),
        TEMPO_BEFORE_GO_TO_START(4),
        GOING_TO_START_POSITION(5),
        IN_START_POSITION(6),
        PLAYING_MOVEMENT(7),
        PAUSED(8),
        STOPPED(9),
        COME_TO_ME(10),
        COME_TO_ME_PAUSED(11),
        LANDING(12),
        LANDED(13),
        RC(14);

        private int index;

        State(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public static State fromInteger(int x) {
            return values()[x];
        }
    }

    /**
     * Same rule as State: declaration order matches the native indexes.
     */
    enum EmergencyState {
        OK(0),
        DRONE_KILLED(1),
        DRONE_BATTERY(2),
        DRONE_GPS(3),
        DRONE_ATTITUDE(4),
        GCS(5),
        GCS_LONG(6),
        GEOFENCE(7),
        PHONE_GPS(8),
        PHONE_BATTERY(9),
        DRONE_COMPASS(10),
        DRONE_BAROMETER(11),
        CLEARED_PENDING_ACTION(12),
        CLEARED_PENDING_ACK(13);

        private int index;

        EmergencyState(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public static EmergencyState fromInteger(int x) {
            return values()[x];
        }
    }

    State getState();

    State getPreviousState();

    EmergencyState getEmergencyState();

    EmergencyState getFailsafeLandingCause();

    void addFlightStateListener(UiReceiver.FlightStateListener listener);

    void removeFlightStateListener(UiReceiver.FlightStateListener listener);
}
