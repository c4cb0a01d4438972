// Stand-in for Crashlytics, which no registry here serves. It records nothing.
package com.crashlytics.android;

public class Crashlytics {
}
