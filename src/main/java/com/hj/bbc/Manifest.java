/*
 * Holds the name of the app's custom JPush message permission.
 */
package com.hj.bbc;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.hj.bbc.permission.JPUSH_MESSAGE";
    }
}
