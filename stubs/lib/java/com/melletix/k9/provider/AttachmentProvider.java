/*
 * Stand-in for the K-9 mail client's AttachmentProvider (the mail-client program is not rebuilt):
 * only the content URI the app sets on start.
 */
package com.melletix.k9.provider;

import android.net.Uri;

public class AttachmentProvider {
    public static Uri CONTENT_URI;
}
