/*
 * Places a marker at the train's head and shifts it left with the track on each update until it
 * passes the train's tail, then hides it. show() must run first to place the marker, because
 * update and draw do nothing while it is hidden. draw paints a vertical line from trainBottom to
 * PicketManager.START_Y, with a dot on trainBottom.
 */
package ru.bellania.trainnote.tracker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import ru.bellania.trainnote.R;

/**
 * Метка на пути: ставится у головы поезда и уходит вместе с путём; когда хвост поезда её
 * проходит, метка снимается - поезд целиком миновал точку.
 */
class GuidePoint {

    private final int trainBottom;
    private final int trainRight;
    private final float radius;
    private final Paint paint;
    private float x;
    private boolean visible;

    GuidePoint(Context context, int trainBottom, int trainRight) {
        this.trainBottom = trainBottom;
        this.trainRight = trainRight;
        paint = new Paint();
        paint.setColor(Color.MAGENTA);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.projection_width));
        radius = Screen.X_UNIT / 2f;
    }

    void show() {
        x = trainRight;
        visible = true;
    }

    void hide() {
        visible = false;
    }

    /**
     * dx is how far the track moved since the last call, in pixels. For example, with trainRight
     * 300, trainLeft 100 and dx 50, x goes 250, 200, 150, 100 and then 50, and the marker hides at
     * 50, the first value below trainLeft.
     */
    void update(int trainLeft, int dx) {
        if (visible) {
            x -= dx;
            if (x < trainLeft) {
                hide();
            }
        }
    }

    void draw(Canvas canvas) {
        if (visible) {
            canvas.drawLine(x, trainBottom, x, PicketManager.START_Y, paint);
            canvas.drawCircle(x, trainBottom, radius, paint);
        }
    }
}
