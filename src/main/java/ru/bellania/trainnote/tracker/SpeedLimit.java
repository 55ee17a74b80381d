/*
 * A way object with a speed, a way number and a played flag that occupies length metres from its x
 * position. setX keeps the end x in step, and LimitRect holds the rectangle drawn for it, with a
 * label position centred on its visible part.
 */
package ru.bellania.trainnote.tracker;

import ru.bellania.trainnote.util.AppUtils;

class SpeedLimit extends WayObject implements BaseSpeedLimit {

    protected LimitRect rect;
    protected int wayNumber;
    protected boolean played = false;
    protected int speed;
    private float endX;

    public SpeedLimit() {

    }

    @Override
    public boolean inView() {
        // True when any part of the span from x to x + length metres in pixels overlaps 0 to
        // Screen.WIDTH.
        return this.getX() + this.getLength() * PicketManager.ONE_METER_LENGTH > 0 & this.getX() < Screen.WIDTH;
    }

    @Override
    public boolean isPlayed() {
        return played;
    }

    @Override
    public int getSpeed() {
        return speed;
    }

    @Override
    public int getWayNumber() {
        return wayNumber;
    }

    @Override
    public void setPlayed(boolean played) {
        this.played = played;
    }

    @Override
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    void setSpeed(String speed) {
        setSpeed(AppUtils.getIntFromString(speed));
    }

    @Override
    public void setX(float x) {
        super.setX(x);
        // Moving x does not change an existing rect; only createRect and LimitRect.move update it.
        endX = x + length * PicketManager.ONE_METER_LENGTH;
    }

    @Override
    public void setWayNumber(int wayNumber) {
        this.wayNumber = wayNumber;
    }

    public void createRect(float x, int y, int rectHeight) {
        setX(x);
        // The edges are truncated to int.
        rect = new LimitRect((int) this.x, y, (int) endX, y + rectHeight);
    }

    public LimitRect getRect() {
        return rect;
    }


    static class LimitRect {

        float nameLabelBottomCoordinate;
        float nameLabelCoordinate;
        int right;
        int top;
        int bottom;
        int left;

        LimitRect(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            setLabelXCoordinate();
        }

        void setHeight(int height) {
            this.bottom = this.top + height;
        }

        /**
         * Centres the label between the left edge, raised to MARGIN, and the right edge, capped at
         * WIDTH. Example: left -50, right 300, MARGIN 20, WIDTH 1080 gives 20 + 280 / 2 = 160.
         */
        void setLabelXCoordinate() {
            int x = Math.max(left, Screen.MARGIN);
            nameLabelCoordinate = x + (Math.min(right, Screen.WIDTH) - x) / 2f;
        }

        public void setNameLabelBottomCoordinate(float nameLabelBottomCoordinate) {
            this.nameLabelBottomCoordinate = nameLabelBottomCoordinate;
        }

        /**
         * Subtracts dx from both edges, so a positive dx moves the rectangle left, then recentres
         * the label.
         */
        void move(int dx) {
            left -= dx;
            right -= dx;
            setLabelXCoordinate();
        }

        int getHeight() {
            return bottom - top;
        }
    }
}
