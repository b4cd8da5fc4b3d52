package com.zalvania.xgate.weather;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalvania.xgate.ui.weather.*;
import com.zalvania.xgate.util.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzRenderTmpTest extends WxTest {
    @Test
    public void render() throws Exception {
        prefs.edit().putBoolean("first_run", false).putBoolean("get_current_location", false)
            .putString("last_update_time_utc", new org.joda.time.DateTime().withZone(org.joda.time.DateTimeZone.UTC).toString()).commit();
        WeatherDatabase db = new WeatherDatabase(app);
        db.mBeginTransaction();
        db.insertLocationsTransac(new LocationsRec("Lima", -12.02189, -77.11432, 1, 1, 1000));
        db.insertLocationsTransac(new LocationsRec("Reykjavik", 63.985, -22.60556, 1, 1, 2000));
        db.mCommitTransaction();
        String out = standin.mailserver.Forecaster.forecast("{\"Update\":1,\"Days\":3,\"Hourly\":3,\"STATIONS\":[{\"NAME\":\"Reykjavik\",\"LATITUDE\":63.985,\"LONGITUDE\":-22.6},{\"NAME\":\"Lima\",\"LATITUDE\":-12,\"LONGITUDE\":-77.1}],\"Parameters\":[\"TMP\",\"PTMP\",\"PRMSL\",\"WNDSPD\",\"WNDDIR\"]}");
        FileWriter w = new FileWriter(Config.WEATHER_INBOUND_DIR + "output.JSON"); w.write(out); w.close();
        shot(open(TopLevelWeatherActivity.class, null), "/tmp/wx/top.png");
        shot(open(SetLocationActivity_ddm.class, null), "/tmp/wx/ddm.png");
        shot(open(LocationsActivity.class, null), "/tmp/wx/locs.png");
        shot(open(WeatherSettingsActivity.class, null), "/tmp/wx/settings.png");
        shot(open(WeatherDisclaimerActivity.class, null), "/tmp/wx/disc.png");
    }
    static void shot(Activity a, String f) throws Exception {
        View decor = a.getWindow().getDecorView();
        int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
