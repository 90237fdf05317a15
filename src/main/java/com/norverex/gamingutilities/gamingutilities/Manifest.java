/*
 * Holds the same C2D_MESSAGE permission name as a constant, under this library's package.
 */
package com.norverex.gamingutilities.gamingutilities;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.norverex.balloonyland.Match3.permission.C2D_MESSAGE";
    }
}
