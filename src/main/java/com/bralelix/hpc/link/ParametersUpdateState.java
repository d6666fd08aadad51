package com.bralelix.hpc.link;

/**
 * State of the parameters update (linked to NDK state)
 */
public enum ParametersUpdateState {
    IDLE(0),
    START_SENDING(1),
    SENDING(2),
    VERIFYING(3),
    SUCCESS(4),
    FAILURE(5);

    private int index;

    ParametersUpdateState(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Relies on declaration order matching each index. An x outside 0..5 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ParametersUpdateState fromInteger(int x) {
        return values()[x];
    }
}
