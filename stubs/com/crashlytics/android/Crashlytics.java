/*
 * Stand-in for the Crashlytics kit that Fabric.with is given. There is no crash service behind it.
 */
package com.crashlytics.android;

public class Crashlytics {
}
