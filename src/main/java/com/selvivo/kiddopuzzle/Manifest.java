/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.selvivo.kiddopuzzle;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.selvivo.kiddopuzzle.permission.C2D_MESSAGE";
    }
}
