/*
 * Configuration activity for the simple widget. The user taps one of five images, and the matching
 * icon and caption are saved under the widget id in the widgetGarvidex preferences that
 * WidgetProvider reads. They are then drawn at once through WidgetProvider.updateWidgetView and
 * confirmed with RESULT_OK. The widget id is read from the launching intent each time it is
 * needed.
 */
package com.garvidex.garvidex.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.free.R;

public class WidgetSettings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_settings);
        // The result starts as cancelled, so leaving the screen without a choice cancels placement
        // of the widget.
        setResult(RESULT_CANCELED);

        findViewById(R.id.image_5).setOnClickListener(clickListener);
        findViewById(R.id.image_15).setOnClickListener(clickListener);
        findViewById(R.id.image_30).setOnClickListener(clickListener);
        findViewById(R.id.image_infinite).setOnClickListener(clickListener);
        findViewById(R.id.image_stop_service).setOnClickListener(clickListener);
    }

    /**
     * Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
     */
    private int getWidgetId(Intent intent) {
        int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (intent.getExtras() != null) {
            mAppWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        return mAppWidgetId;
    }

    private final View.OnClickListener clickListener = this::onImageSelected;

    private void onImageSelected(View v) {
        String widgetText = null;
        int drawableId = 0;
        // Only the five images above get this listener, so one case always matches. Each case sets
        // the caption, for example "+15 " followed by the range string, and the icon.
        switch (v.getId()) {
            case (R.id.image_5):
                widgetText = "+5 " + getString(R.string.string_range_sms);
                drawableId = R.mipmap.ic_5;
                break;
            case (R.id.image_15):
                widgetText = "+15 " + getString(R.string.string_range_sms);
                drawableId = R.mipmap.ic_15;
                break;
            case (R.id.image_30):
                widgetText = "+30 " + getString(R.string.string_range_sms);
                drawableId = R.mipmap.ic_30;
                break;
            case (R.id.image_infinite):
                widgetText = getString(R.string.string_shortcut_long_infinito);
                drawableId = R.mipmap.ic_infinite;
                break;
            case (R.id.image_stop_service):
                widgetText = getString(R.string.string_shortcut_stop_service_long);
                drawableId = R.mipmap.ic_stop_service;
                break;
        }

        // Both entries are saved before the views are pushed, so a later WidgetProvider update
        // redraws the same icon and caption.
        getSharedPreferences("widgetGarvidex", MODE_PRIVATE).edit().putInt("widget/" + String.valueOf(getWidgetId(getIntent())), drawableId).apply();
        getSharedPreferences("widgetGarvidex", MODE_PRIVATE).edit().putString("widgetTime/" + String.valueOf(getWidgetId(getIntent())), widgetText).apply();
        RemoteViews views = new RemoteViews(getBaseContext().getPackageName(), R.layout.widget_layout);
        views.setImageViewResource(R.id.widget_image, drawableId);
        views.setTextViewText(R.id.widget_text, widgetText);

        WidgetProvider.updateWidgetView(getBaseContext(), views, getWidgetId(getIntent()));

        // Returning RESULT_OK with the widget id completes the configuration.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId(getIntent()));
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
