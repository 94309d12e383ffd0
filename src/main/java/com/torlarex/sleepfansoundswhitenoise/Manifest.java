package com.torlarex.sleepfansoundswhitenoise;

/**
 * Permission name constants.
 */
public final class Manifest {
    /**
     * Permission name constants.
     */
    public static final class permission {
        /**
         * The C2D message permission.
         */
        public static final String C2D_MESSAGE = "com.torlarex.sleepfansoundswhitenoise.permission.C2D_MESSAGE";
    }
}
