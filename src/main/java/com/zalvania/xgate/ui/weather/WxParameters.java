/*
 * Merges parameter descriptions from a TopLevelWeatherActivity.Update into the weather settings
 * table. Each code not yet present is inserted at the next index after the current maximum and
 * announced with a toast, while existing codes are updated in place.
 */
package com.zalvania.xgate.ui.weather;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zalvania.xgate.XGateApplication;

public class WxParameters {

    public static void insertNewParametersIntoDatabase(TopLevelWeatherActivity.Update mUpdate) {

        Context context = XGateApplication.getAppContext();
        WeatherDatabase myDatabase = new WeatherDatabase(context);

        int count = 0;

        for(int i = 0; i < mUpdate.paramDesc.size(); i++) {

            // whether the parameter code is already in the DB
            boolean tempInactCode = myDatabase.getWx_settingsParameterCode(mUpdate.paramDesc.get(i).parameter);

            if (!tempInactCode) {
                // The maximum is read again before each insert, so new codes get consecutive
                // indexes, e.g. a maximum of 7 gives 8, then 9.
                count = myDatabase.getWx_settingsMaxIndex();
                myDatabase.insertWx_settingsParameter(mUpdate.paramDesc.get(i), count+1);
                Log.d("@@@", "Inserted weather parameter " + mUpdate.paramDesc.get(i).parameter);
                Toast.makeText(XGateApplication.getAppContext(), "Inserted weather parameter " + mUpdate.paramDesc.get(i).parameter + " - " + mUpdate.paramDesc.get(i).label, Toast.LENGTH_SHORT).show();
            }

            else {
                myDatabase.updateWx_settingsParameter(mUpdate.paramDesc.get(i));
                Log.d("@@@", "Updated weather parameter " + mUpdate.paramDesc.get(i).parameter);
            }

        }

    }

}
