/*
 * Holds display sizes in static fields filled by init. init must run before anything reads them,
 * including PicketManager's static constants.
 */
package ru.bellania.trainnote.tracker;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

public class Screen {

    public static int HEIGHT;
    public static int MAX_X;
    public static int MAX_Y;
    public static int MARGIN;
    public static int WIDTH;
    public static int X_UNIT;
    private static final int PICKET_AMOUNT_ON_SCREEN = 80;

    public static void init(Display display, int margin) {
        Point pointSize = new Point();
        display.getSize(pointSize);
        MAX_X = pointSize.x;
        MAX_Y = pointSize.y;
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        WIDTH = metrics.widthPixels;
        HEIGHT = metrics.heightPixels;
        // Integer division: a 1080 px width gives 13, so 80 units cover 1040 px.
        X_UNIT = metrics.widthPixels / PICKET_AMOUNT_ON_SCREEN;
        MARGIN = margin;
    }
}
