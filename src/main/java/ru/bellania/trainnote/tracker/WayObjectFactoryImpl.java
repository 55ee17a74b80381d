/*
 * Returns a new object on every call. A code other than 1, 2 or 3 throws IllegalArgumentException
 * instead of returning null.
 */
package ru.bellania.trainnote.tracker;

/**
 * Создаёт объект пути по коду из тега type: 1 - станция, 2 - светофор, 3 - ограничение скорости.
 */
class WayObjectFactoryImpl {

    static final int STATION = 1;
    static final int LIGHT = 2;
    static final int SPEED_LIMIT = 3;

    WayObject createWayObject(int type) {
        switch (type) {
            case STATION:
                return new Station();
            case LIGHT:
                return new Light();
            case SPEED_LIMIT:
                return new SpeedLimit();
            default:
                throw new IllegalArgumentException("Неизвестный тип объекта: " + type);
        }
    }
}
