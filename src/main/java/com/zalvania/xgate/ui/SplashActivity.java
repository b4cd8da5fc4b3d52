/*
 * Shows a full-screen splash image for about two seconds and then closes itself, returning to
 * whichever activity started it; a background task does the waiting so the UI thread stays free.
 */
package com.zalvania.xgate.ui;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.zalvania.xgate.R;
import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.ui.common.XGateActivity;

public class SplashActivity extends XGateActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Title removal has to be requested before any content is set on the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        if (XGateApplication.APP_TYPE == XGateApplication.XGateAppType.IRIDIUM) {
            ImageView view = (ImageView) findViewById(R.id.homebackgroundview);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // Only the IRIDIUM type changes the scale type and, in landscape, the image; other
            // types keep the layout's defaults.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                view.setImageResource(R.drawable.splash_landscape);
            }
        }

        new TimerTask().execute();
    }

    class TimerTask extends AsyncTask<Void, String, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // An interrupted sleep only prints the trace; onPostExecute still runs and the
                // splash still closes.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finish();
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }
    }
}
