/*
 * Stand-in for the K-9 mail client's MessageProvider (the mail-client program is not rebuilt):
 * only the content URI and authority the app sets on start.
 */
package com.melletix.k9.provider;

import android.net.Uri;

public class MessageProvider {
    public static Uri CONTENT_URI;
    public static String AUTHORITY;
}
