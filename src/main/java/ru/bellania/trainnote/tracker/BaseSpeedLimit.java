package ru.bellania.trainnote.tracker;

/**
 * Ограничение скорости (постоянное или временное), как его видят SpeedManager и SpeedLimitDrawer.
 */
interface BaseSpeedLimit {

    /**
     * This is true while the limit lies within the drawn part of the track.
     */
    boolean inView();

    boolean isPlayed();

    void setPlayed(boolean played);

    int getSpeed();

    /**
     * The speed and the way number are settable, so a limit can be changed in place.
     */
    void setSpeed(int speed);

    int getWayNumber();

    void setWayNumber(int wayNumber);

    int getLineCoordinate();

    int getLength();
}
