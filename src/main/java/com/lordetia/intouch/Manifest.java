/*
 * Declares the name of the app's C2D_MESSAGE permission as a constant.
 */
package com.lordetia.intouch;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lordetia.intouch.permission.C2D_MESSAGE";
    }
}
