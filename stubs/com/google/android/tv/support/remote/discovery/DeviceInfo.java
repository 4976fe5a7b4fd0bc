/*
 * Part of the replacement for the TV remote library, which no registry serves (see Device). A TV
 * is its URI, tcp://host:port, with its name as the URI's fragment (tcp://host:port#Living%20Room),
 * so the name survives the URI being stored as text and parsed back.
 */
package com.google.android.tv.support.remote.discovery;

import android.net.Uri;

public final class DeviceInfo {
    private final Uri uri;

    private DeviceInfo(Uri uri) {
        this.uri = uri;
    }

    public static DeviceInfo fromUri(Uri uri) {
        return new DeviceInfo(uri);
    }

    public Uri getUri() {
        return uri;
    }

    /** The URI's fragment, or its host when it has none. */
    public String getName() {
        String name = uri.getFragment();
        return name == null || name.isEmpty() ? uri.getHost() : name;
    }
}
