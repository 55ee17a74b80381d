/*
 * Drives a home-screen widget that shows this month's worked hours against the norm, together with
 * today's entry from a per-month calendar table. For every widget id in an update, updateWidget
 * reads these values through the app's content provider, fills the text views, colours the worked
 * hours by how close they are to the norm, applies a translucent background and makes a tap open
 * SplashScreen. When widgets are removed, onDeleted clears their per-widget keys from the
 * widget_pref preferences.
 */
package ru.bellania.trainnote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.activityandfragment.SplashScreen;
import ru.bellania.trainnote.calculationhelper.TimeCalculation;
import ru.bellania.trainnote.database.TrainContract;

public class MyWidget extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each id is refreshed on its own, but all of them get the same current-month data.
        for (int widgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId);
        }

    }


    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int widgetID) {

        String date = "---";
        String norm = "0";
        String fact = "0";

        //getting fact and norm hours
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based: on March 15 month is 2, so the history query asks for
        // month = 2, while the calendar query asks for the row with _id = 3 and its column day15.
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        int day = c.get(Calendar.DAY_OF_MONTH);

        String[] projection = {
                "work_time",
                "norm_time",
                "fuel_total"
        };


        String selection = "month = " + month + " AND year = " + year;

        Cursor cursor = context.getContentResolver().query(TrainContract.HistoryTable.CONTENT_URI, projection, selection, null, null);
        if (cursor != null && !cursor.isClosed()) {
            try {
                // Every row overwrites the previous values, so with several rows for the month the
                // last one returned wins; with none, fact and norm stay "0".
                while (cursor.moveToNext()) {
                    fact = cursor.getString(cursor.getColumnIndex("work_time"));
                    norm = cursor.getString(cursor.getColumnIndex("norm_time"));
                }
            } finally {
                cursor.close();
            }
        }

        //getting current date
        String[] projection1 = {
                "day" + day,
        };

        String selection1 = "_id = " + (month + 1);

        Cursor cursor1 = context.getContentResolver().query(TrainContract.CurrentTime.CONTENT_URI, projection1, selection1, null, null);

        if(cursor1 != null && !cursor1.isClosed()) {
            Log.d("MyTag", "updateWidget: not null");
            // With no matching row date keeps "---" and the date text shows that placeholder.
            while (cursor1.moveToNext()) {
                date = cursor1.getString(cursor1.getColumnIndex("day" + day));
                Log.d("MyTag", "updateWidget: dat = " + date);
            }
            cursor1.close();
        }

        // получим объект виджета из RemoteViews
        RemoteViews widgetView = new RemoteViews(context.getPackageName(),
                R.layout.widget);

        ComponentName thisWidget = new ComponentName(context,
                MyWidget.class);

        widgetView.setTextViewText(R.id.widget_text_hours_fact, fact);
        widgetView.setTextViewText(R.id.widget_text_hours_norm, norm);
        widgetView.setTextViewText(R.id.widget_date_text, date);

        //set color for widget's fact hours
        String backgroundColor = "#000000";

        boolean dataOK;
        dataOK = !fact.equals("---");
        dataOK &= !norm.equals("---");

        //check max and min number save hours
        if(dataOK) {
            int green = Color.argb(255, 30, 200, 0);
            double f = TimeCalculation.convertFromStringToHours(fact);
            double n = TimeCalculation.convertFromStringToHours(norm);
            // Green means the worked hours are nonzero and within two hours either side of the
            // norm; with a norm of 160 that is 158 to 162. Red is only reached above that band,
            // e.g. 163, because values from 160 to 162 already turned green; anything below 158,
            // or zero, keeps the layout's default colour.
            boolean normHours = (f <= (n + 2));
            normHours &= (n - 2) <= f;
            normHours &= (f != 0);
            if (normHours) {
                widgetView.setTextColor(R.id.widget_text_hours_fact, green);
            } else if (f != 0 && f > n) {
                widgetView.setTextColor(R.id.widget_text_hours_fact, Color.RED);
            }
        }

        //set transparent background
        int bg = Color.parseColor(backgroundColor);
        int red = Color.red(bg);
        int blue = Color.blue(bg);
        int green = Color.green(bg);
        // Black from "#000000" is split into its channels and rebuilt with alpha 100 of 255,
        // giving a background about 39% opaque.
        widgetView.setInt(R.id.widget_layout, "setBackgroundColor", Color.argb(100, red, green, blue));
        // This call applies the views to every instance of this provider before the click intent
        // is attached; the per-id call below then sends the same views again with the intent set.
        appWidgetManager.updateAppWidget(thisWidget, widgetView);

        //open the app when the widget is clicked
        Intent intent = new Intent(context, SplashScreen.class);

        // Using the widget id as request code keeps a separate PendingIntent for each widget
        // instead of one shared by all of them.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetID, intent, 0);

        widgetView.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

        // Уведомляем менеджер, что внешний вид надо обновить
        appWidgetManager.updateAppWidget(widgetID, widgetView);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        final String WIDGET_TEXT = "widget_text_";
        final String WIDGET_COLOR = "widget_color_";

        // удаляем Preferences
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "widget_pref", Context.MODE_PRIVATE).edit();
        // Both keys for each deleted id are removed through one editor, and apply() then writes
        // the change back asynchronously.
        for (int widgetID : appWidgetIds) {
            editor.remove(WIDGET_TEXT + widgetID);
            editor.remove(WIDGET_COLOR + widgetID);
        }
        editor.apply();

    }

    @Override
    public void onDisabled(Context context) {

        super.onDisabled(context);
    }
}
