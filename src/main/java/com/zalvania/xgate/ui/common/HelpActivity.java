package com.zalvania.xgate.ui.common;

import android.os.Bundle;

import com.zalvania.xgate.R;

/**
 * Help screen opened from the home screen's Help entry: a plain scrolling text.
 */
public class HelpActivity extends XGateActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.help_title);
        setContentView(R.layout.help);
    }
}
