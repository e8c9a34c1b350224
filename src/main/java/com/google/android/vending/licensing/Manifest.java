/*
 * Holds one permission-name string constant, DB, in a nested permission class.
 */
package com.google.android.vending.licensing;

public final class Manifest {
    public static final class permission {
        public static final String DB = "jp.com.sega.sonic4ep2litethd.triallog.permission.DB";
    }
}
