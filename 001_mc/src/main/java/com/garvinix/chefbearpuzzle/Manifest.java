/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.garvinix.chefbearpuzzle;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.garvinix.chefbearpuzzle.permission.C2D_MESSAGE";
    }
}
