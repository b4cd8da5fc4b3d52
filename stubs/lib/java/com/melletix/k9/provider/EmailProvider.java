/*
 * Stand-in for the K-9 mail client's EmailProvider (the mail-client program is not rebuilt): the
 * content URI and authority the app sets on start, and updateUriMatcher(), which makes the URI
 * matcher answer for the authority set last.
 */
package com.melletix.k9.provider;

import android.content.UriMatcher;
import android.net.Uri;

public class EmailProvider {
    public static Uri CONTENT_URI;
    public static String AUTHORITY;
    private static UriMatcher uriMatcher;

    public static void updateUriMatcher() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "*", 1);
    }
}
