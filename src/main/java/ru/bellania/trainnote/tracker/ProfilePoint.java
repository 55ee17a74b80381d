/*
 * Holds one profile segment of the line: its start coordinate, lengths and angle. It also carries
 * mutable screen coordinates that PicketManager fills while laying out pickets. The string setters
 * parse their input through AppUtils.
 */
package ru.bellania.trainnote.tracker;

import ru.bellania.trainnote.util.AppUtils;

class ProfilePoint {
    private int startKm;
    private int sectorLength;
    private int trueLength;
    private float angle;
    private ProjectionCoordinates projectionCoordinates = new ProjectionCoordinates();

    ProfilePoint() {  }

    ProfilePoint(int startKm, float angle, int sectorLength, int trueLength) {
        this();
        this.startKm = startKm;
        this.angle = angle;
        this.sectorLength = sectorLength;
        this.trueLength = trueLength;
    }

    ProjectionCoordinates getProjectionCoordinates() {
        return projectionCoordinates;
    }

    int getStartKm() {
        return startKm;
    }

    void setStartKm(String startKm) {
        this.startKm = AppUtils.getIntFromString(startKm);
    }

    /**
     * Falls back to trueLength when no sector length was set, that is, when it is 0.
     */
    int getSectorLength() {
        if (sectorLength == 0)
            return trueLength;
        else
            return sectorLength;
    }

    int getTrueLength() {
        return trueLength;
    }

    void setTrueLength(String trueLength) {
        this.trueLength = AppUtils.getIntFromString(trueLength);
    }

    float getAngle() {
        return angle;
    }

    void setAngle(String angle) {
        this.angle = AppUtils.getFloatFromString(angle);
    }

    /**
     * The tp fields count as unset at 0: isValid fails if any of them is 0, and reset clears only
     * them, leaving the picket Y values.
     */
    class ProjectionCoordinates {
        float tpStartX;
        float tpEndX;
        float tpStartY;
        float tpEndY;
        /**
         * Stay at Integer.MAX_VALUE until setDataToPicket writes them.
         */
        float picketStartY = Integer.MAX_VALUE;
        float picketEndY = Integer.MAX_VALUE;

        ProjectionCoordinates() {

        }

        void reset() {
            tpStartX = 0;
            tpEndX = 0;
            tpStartY = 0;
            tpEndY = 0;
        }

        boolean isValid() {
            return !(tpStartX == 0 | tpStartY == 0 | tpEndX == 0 | tpEndY == 0);
        }
    }
}
