package org.greenrobot.eventbus.android;

import org.greenrobot.eventbus.Logger;

/**
 * Test-side stand-in for the Android half of the EventBus AAR (only eventbus-java is on the class
 * path): under Robolectric EventBus sees Android and refuses register() without this class.
 * Subscribers are called on the posting thread.
 */
public class AndroidComponentsImpl extends AndroidComponents {
    public AndroidComponentsImpl() {
        super(new Logger.SystemOutLogger(), null);
    }
}
