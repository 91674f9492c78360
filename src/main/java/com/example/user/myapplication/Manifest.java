/*
 * Holds one permission name string as a constant, reachable as Manifest.permission.C2D_MESSAGE.
 */
package com.example.user.myapplication;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.user.myapplication.permission.C2D_MESSAGE";
    }
}
