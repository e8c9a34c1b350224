/*
 * Holds one permission-name string constant, DB, in a nested permission class.
 */
package com.android.vending.expansion.downloader;

public final class Manifest {
    public static final class permission {
        public static final String DB = "jp.com.sega.sonic4ep2litethd.triallog.permission.DB";
    }
}
