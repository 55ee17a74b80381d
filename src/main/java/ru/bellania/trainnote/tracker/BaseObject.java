package ru.bellania.trainnote.tracker;

import android.graphics.Canvas;

/**
 * Объект, который пересчитывается и рисуется каждый кадр.
 */
interface BaseObject {

    /**
     * This recomputes the object's state for the coming frame.
     */
    void update();

    void draw(Canvas canvas);
}
