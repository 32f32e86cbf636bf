/*
 * Starts AppWidgetService once for each widget id in an update, with the extras initType "start"
 * and appWidgetId, so an update naming three widgets makes three separate start requests.
 */
package jp.rendalio.meclockwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The widget provider: starts AppWidgetService for each widget that the home screen updates.
 */
public class AppWidgetExample extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int appWidgetId : appWidgetIds) {
			Intent intent = new Intent(context, AppWidgetService.class);
			intent.putExtra("initType", "start");
			intent.putExtra("appWidgetId", appWidgetId);
			context.startService(intent);
		}
	}
}
