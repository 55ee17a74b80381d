/*
 * Draws speed limits on the track canvas as rectangles that hang from a fixed top line, with
 * vertical guide lines down to the picket baseline. A lower speed gives a taller rectangle.
 * setSpeedRectCoordinates places a limit's rectangle once, relative to the train head.
 * updateLimitPosition then shifts it by each frame's horizontal delta and recomputes its height
 * and label baseline. drawSpeedLimit paints it only while the limit is in view.
 */
package ru.bellania.trainnote.tracker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.util.AppUtils;

class SpeedLimitDrawer {

    /**
     * Shared by rectangles, guide lines and stripes; drawSpeedLimit resets its colour and style on
     * each call, and every primitive drawn after that uses those settings.
     */
    private final Paint speedLimitRectPaint;
    private final TextPaint speedTextPaint;
    private final TextPaint tempSpeedTextPaint;
    private final int maxSpeed;
    private final float speedHigh;
    private final float topLine;
    private final float speedTextHeight;
    private final EMap eMap = MainTrackerActivity.getEMap();

    public SpeedLimitDrawer(Context context) {
        int locationTextSize = context.getResources().getDimensionPixelSize(R.dimen.location_text_size);
        int strokeWidth = (int) AppUtils.getPxFromDp(context, 1);

        // Read once here, so rectangle heights keep using the map's maximum speed from
        // construction time.
        maxSpeed = eMap.getMaxSpeed();
        speedLimitRectPaint = new Paint();
        speedLimitRectPaint.setColor(Color.BLACK);
        speedLimitRectPaint.setTextSize(locationTextSize);
        speedLimitRectPaint.setStrokeWidth(strokeWidth);
        float speedRectHeight = speedLimitRectPaint.descent() - speedLimitRectPaint.ascent();
        // Pixels per km/h: the room between the top line and the picket baseline, less two X units
        // and one text line, divided by the maximum speed.
        speedHigh = (PicketManager.START_Y - Screen.X_UNIT * 2 - speedRectHeight - GUIManager.TOP_LINE) / maxSpeed;
        topLine = GUIManager.TOP_LINE + 10;

        speedTextPaint = new TextPaint();
        speedTextPaint.setColor(GUIManager.PICKET_COLOR);
        speedTextPaint.setTextSize(locationTextSize);
        speedTextPaint.setTextAlign(Paint.Align.LEFT);
        // Lets the name label drop at least one text line below the top line, even when a
        // rectangle is shorter than the text.
        speedTextHeight = speedTextPaint.descent() - speedTextPaint.ascent();

        tempSpeedTextPaint = new TextPaint();
        tempSpeedTextPaint.setTextSize(locationTextSize);
        tempSpeedTextPaint.setColor(Color.CYAN);
        tempSpeedTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void updateLimitPosition(SpeedLimit speedLimit, int deltaX) {
        speedLimit.setX(speedLimit.getX() - deltaX);
        int rectHeight = getRectHeight(speedLimit);
        SpeedLimit.LimitRect limitRect = speedLimit.getRect();
        limitRect.move(deltaX);
        limitRect.setHeight(rectHeight);
        // The label baseline sits 5 px above whichever is lower, the rectangle bottom or one text
        // line below topLine.
        float maxHeight = Math.max(limitRect.getHeight(), speedTextHeight);
        float bottom = topLine + maxHeight - 5;
        limitRect.setNameLabelBottomCoordinate(bottom);
    }

    /**
     * For a regular limit the right guide line is skipped when blBefore has the same speed.
     */
    public void drawSpeedLimit(Canvas canvas, SpeedLimit speedLimit, BaseSpeedLimit blBefore) {
        if (speedLimit.inView()) {
            TextPaint speedTextPaint = this.speedTextPaint;
            SpeedLimit.LimitRect limitRect = speedLimit.getRect();
            speedLimitRectPaint.setStyle(Paint.Style.FILL);
            // Temporary limits ignore blBefore, always get both guide lines and use the centred
            // text paint.
            if (speedLimit instanceof TempSpeedLimit) {
                speedLimitRectPaint.setColor(Color.parseColor("#50ffff00"));

                // For a limit on another way, the rectangle is striped inside and then drawn as an
                // outline only, because the style switches to STROKE before drawRect.
                if (eMap.getWayNumber() != speedLimit.getWayNumber()) {
                    drawShadedLimitRectBackground(canvas, limitRect);
                    speedLimitRectPaint.setStyle(Paint.Style.STROKE);
                }
                drawSpeedLimitGuideLine(canvas, limitRect.right, limitRect.bottom);
                speedTextPaint = tempSpeedTextPaint;
                drawSpeedLimitGuideLine(canvas, limitRect.left, limitRect.bottom);
            } else {
                speedLimitRectPaint.setColor(Color.parseColor("#546e7a"));
                speedLimitRectPaint.setStyle(Paint.Style.FILL);
                if (blBefore == null || blBefore.getSpeed() != speedLimit.getSpeed())
                    drawSpeedLimitGuideLine(canvas, limitRect.right, limitRect.bottom);
            }
            canvas.drawRect(limitRect.left, limitRect.top, limitRect.right, limitRect.bottom, speedLimitRectPaint);
            canvas.drawText(speedLimit.getName(), limitRect.nameLabelCoordinate, limitRect.nameLabelBottomCoordinate, speedTextPaint);
        }
    }

    private void drawSpeedLimitGuideLine(Canvas canvas, int startX, int startY) {
        canvas.drawLine(startX, startY, startX, PicketManager.START_Y, speedLimitRectPaint);
    }

    private void drawShadedLimitRectBackground(Canvas canvas, SpeedLimit.LimitRect limitRect) {
        canvas.save();
        canvas.clipRect(limitRect.left, limitRect.top, limitRect.right, limitRect.bottom);
        // Rotating about the origin turns the horizontal lines below into diagonal stripes; the
        // clip keeps them inside the rectangle.
        canvas.rotate(-45);
        int leftX = -Screen.WIDTH / 2;
        // The range is widened by half the screen size on each side so the rotated lines still
        // cover the clipped area.
        for (int y = leftX; y < Screen.HEIGHT + Screen.WIDTH / 2; y += 15) {
            canvas.drawLine(-Screen.HEIGHT / 2.0F, y, Screen.WIDTH + Screen.HEIGHT / 2.0F, y, speedLimitRectPaint);
        }
        // Undoes both the clip and the rotation, so later drawing is unaffected.
        canvas.restore();
    }

    public void setSpeedRectCoordinates(float deltaX, SpeedLimit speedLimit) {
        // deltaX is negative for a limit ahead on an even way and positive on an odd one, so
        // either way a limit ahead lands to the right of the train head.
        float x = eMap.isEven() ? TrainObject.TRAIN_HEAD_X - deltaX : TrainObject.TRAIN_HEAD_X + deltaX;
        int rectHeight = getRectHeight(speedLimit);
        speedLimit.createRect(x, (int) topLine, rectHeight);
    }

    private int getRectHeight(SpeedLimit speedLimit) {
        // Example: maxSpeed 120 and speed 60 give 70 * speedHigh; a limit at maxSpeed is still 10
        // units tall.
        return (int) ((maxSpeed + 10 - speedLimit.getSpeed()) * speedHigh);
    }
}
