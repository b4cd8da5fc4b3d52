/*
 * Stand-in for the K-9 mail client's K9 application class (the mail-client program the app hands
 * the user to is not rebuilt): the Application base the app extends, keeping the running
 * application in the static app.
 */
package com.melletix.k9;

import android.app.Application;

public class K9 extends Application {
    public static Application app;
}
