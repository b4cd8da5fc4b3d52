package com.zalvania.xgate.ui.common;

import android.app.Activity;

/**
 * Base class of the app's screens.
 */
public class XGateActivity extends Activity {
}
