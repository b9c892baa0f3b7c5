/*
 * Configuration activity for the round widget that finishes at once: in the free version it shows
 * a notice and returns RESULT_CANCELED, otherwise it returns RESULT_OK carrying the widget id from
 * the launching intent.
 */
package com.garvidex.garvidex.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.utility.AppUtils;

public class ActivityWidgetRoundSettings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppUtils.isFreeVersion(this)) {
            Toast.makeText(this, getText(R.string.string_dialog_freeVersion_summary), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId(getIntent()));
        setResult(RESULT_OK, resultValue);
        finish();

    }

    /**
     * Falls back to INVALID_APPWIDGET_ID when the intent has no extras or no widget id extra.
     */
    private int getWidgetId(Intent intent) {
        int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (intent.getExtras() != null) {
            mAppWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        return mAppWidgetId;
    }
}
