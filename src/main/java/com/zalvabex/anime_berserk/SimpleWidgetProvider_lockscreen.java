/*
 * Widget provider whose update callback does nothing, so update requests change no placed widget.
 */
package com.zalvabex.anime_berserk;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class SimpleWidgetProvider_lockscreen extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
    int[] appWidgetIds) {
}
}
