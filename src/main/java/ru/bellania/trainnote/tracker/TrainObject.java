package ru.bellania.trainnote.tracker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.preference.PreferenceManager;

import ru.bellania.trainnote.util.AppUtils;

/**
 * Поезд над полосой пикетов: голова стоит на TRAIN_HEAD_X, длина - локомотив в метрах плюс состав
 * в условных вагонах по 14 м, в масштабе пикетов.
 */
class TrainObject {

    /**
     * Package-visible static, assigned by every constructor to 30 picket widths.
     */
    static int TRAIN_HEAD_X;
    private static final int WAGON_LENGTH = 14;

    private final Rect rectangle;
    private final Paint trainPaint;
    private final Paint locoPaint;
    private int locoLength;
    private int trainLengthVag;

    TrainObject(Context context) {
        TRAIN_HEAD_X = PicketManager.PICKET_WIDTH * 30;
        // The train sits five X units above the picket strip and is two units tall. Its right edge
        // is the head.
        int bottom = PicketManager.START_Y - Screen.X_UNIT * 5;
        rectangle = new Rect(0, bottom - Screen.X_UNIT * 2, TRAIN_HEAD_X, bottom);

        // Длины из настроек навигатора, строками: "м" локомотива и "уд" состава.
        locoLength = AppUtils.getIntFromString(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("loco_length", "51"));
        trainLengthVag = AppUtils.getIntFromString(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("train_length", "71"));

        trainPaint = new Paint();
        trainPaint.setColor(GUIManager.TRAIN_COLOR_OFF);
        locoPaint = new Paint();
        locoPaint.setColor(Color.WHITE);
        updateRectangle();
    }

    /**
     * The rectangle instance is shared with PicketManager and Picket, so it is changed in place.
     */
    private void updateRectangle() {
        // With the defaults, 51 + 71 × 14 = 1045 m. The left edge lies that many metres, in picket
        // scale, left of the head and can fall off screen.
        int length = locoLength + trainLengthVag * WAGON_LENGTH;
        rectangle.left = (int) (TRAIN_HEAD_X - length * PicketManager.ONE_METER_LENGTH);
    }

    Rect getRectangle() {
        return rectangle;
    }

    int getLocoLength() {
        return locoLength;
    }

    void setLocoLength(int locoLength) {
        this.locoLength = locoLength;
        updateRectangle();
    }

    int getTrainLengthVag() {
        return trainLengthVag;
    }

    void setTrainLengthVag(int trainLengthVag) {
        this.trainLengthVag = trainLengthVag;
        updateRectangle();
    }

    void setTrainColor(int color) {
        trainPaint.setColor(color);
    }

    /**
     * Draws the train tilted about its centre by the average gradient under it, head up on a rise.
     */
    void draw(Canvas canvas, float avgAngle) {
        canvas.save();
        // The angle is negated so a positive angle lifts the head on the right.
        canvas.rotate(-avgAngle, rectangle.exactCenterX(), rectangle.exactCenterY());
        canvas.drawRect(rectangle, trainPaint);
        // The locomotive never extends past the train's left edge.
        float locoStart = Math.max(rectangle.left, rectangle.right - locoLength * PicketManager.ONE_METER_LENGTH);
        canvas.drawRect(locoStart, rectangle.top, rectangle.right, rectangle.bottom, locoPaint);
        canvas.restore();
    }
}
