/*
 * A temporary speed limit between start and end kilometre/picket pairs, tagged with a sector. It
 * turns those pairs into line coordinates, builds readable names, and can swap its ends to match
 * the travel direction.
 */
package ru.bellania.trainnote.tracker;

import ru.bellania.trainnote.util.AppUtils;

class TempSpeedLimit extends SpeedLimit {

    private int startKm;
    private int startPk;
    private int endKm;
    private int endPk;
    private int sector;
    private boolean starred = false;

    public TempSpeedLimit() {
    }

    public int getEndKm() {
        return endKm;
    }

    public int getEndLineCoordinate() {
        // Kilometres and pickets count from 1; for example, km 5 pk 3 gives 4000 + 200 = 4200.
        return (endKm - 1) * 1000 + (endPk - 1) * 100;
    }

    public int getEndPk() {
        return endPk;
    }

    @Override
    public String getReadableName() {
        return startKm + " км " + startPk + "пк - " + endKm + " км " + endPk + "пк";
    }

    @Override
    public String getReadableSpeed() {
        return speed + " км/ч";
    }

    public int getSector() {
        return sector;
    }

    public int getStartKm() {
        return startKm;
    }

    public int getStartLineCoordinate() {
        return (startKm - 1) * 1000 + (startPk - 1) * 100;
    }

    public int getStartPk() {
        return startPk;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setEndKm(int endKm) {
        this.endKm = endKm;
    }

    public void setEndPk(int endPk) {
        this.endPk = endPk;
    }

    public void setSector(String sectorNumber) {
        setSector(AppUtils.getIntFromString(sectorNumber));
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setSector(int sector) {
        this.sector = sector;
    }

    public void setStartKm(int startKm) {
        this.startKm = startKm;
    }

    public void setStartPk(int startPk) {
        this.startPk = startPk;
    }

    /**
     * Swaps start and end when their order doesn't match the direction
     */
    public void correctDirection(boolean isEvenWay) {
        // Originals are copied first, so the swap below reads the values from before any
        // assignment.
        int startK = startKm;
        int endK = endKm;
        int startP = startPk;
        int endP = endPk;
        int startLineCoord = getStartLineCoordinate();
        int endLineCoord = getEndLineCoordinate();

        // After the swap, an even way has start ≤ end and an odd way start ≥ end. For example, an
        // even way with start 4200 and end 3000 gets swapped.
        if ((!isEvenWay & endLineCoord > startLineCoord) | endLineCoord < startLineCoord & isEvenWay) {
            startKm = endK;
            startPk = endP;
            endKm = startK;
            endPk = startP;
        }
    }
}
