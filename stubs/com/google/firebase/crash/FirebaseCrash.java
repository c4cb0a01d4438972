// Stand-in for Firebase crash reporting, which no registry here serves. It records nothing.
package com.google.firebase.crash;

public class FirebaseCrash {
    public static void setCrashCollectionEnabled(boolean enabled) {
    }
}
