package ru.bellania.trainnote.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.bellania.trainnote.R;

/**
 * Holds the limits ahead for the current sector, keeps their rects scrolled with the train, draws
 * them and sounds one alert per temp limit.
 */
class SpeedManager {
    private EMap eMap;
    private List<BaseSpeedLimit> currentSectorSpeedLimits;
    private List<BaseSpeedLimit> tempSpeedLimits;
    private final SoundPool soundPool;
    private int alertNotifyId;
    private boolean isSpeedInit;
    private int alertBefore;
    private SpeedLimitDrawer speedLimitDrawer;

    SpeedManager(EMap eMap, Context context) {
        isSpeedInit = false;
        this.eMap = eMap;

        currentSectorSpeedLimits = new ArrayList<>();
        tempSpeedLimits = new ArrayList<>();

        speedLimitDrawer = new SpeedLimitDrawer(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Distance ahead, in the same units as currentCoordinate, at which a temp limit alert
        // sounds; the stored string must parse as an integer or construction throws.
        alertBefore = Integer.parseInt(sp.getString("alert_before", "800"));

        this.soundPool = createBuildDependentSoundPool();

        // The sound loads asynchronously; a play() issued before loading ends may make no sound.
        this.alertNotifyId = soundPool.load(context, R.raw.danger, 1);
    }

    /**
     * @return The sound pool that depends on a version of Android:
     * below 21 the SoundPool constructor is used,
     * from 21 on the SoundPool builder is used.
     */

    private SoundPool createBuildDependentSoundPool() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        } else {
            return new SoundPool.Builder().build();
        }
    }

    /**
     * Refills currentSectorSpeedLimits and sets the rect coordinates of every active limit;
     *
     * @param currentCoordinate The current coordinate to set X according to it;
     */
    private void refillSpeedLimitsList(int currentCoordinate) {
        currentSectorSpeedLimits.clear();
        List<SpeedLimit> speedLimits = eMap.getCurrentSectorActiveSpeedLimits();
        if (speedLimits != null) {
            for (SpeedLimit sl : speedLimits) {
                // Every limit gets rect coordinates, but only those still to come are kept for
                // updating and drawing.
                if (limitIsToCome(sl, currentCoordinate)) {
                    currentSectorSpeedLimits.add(sl);
                }
                float delta = getDeltaXFromCoordinate(currentCoordinate, sl);
                speedLimitDrawer.setSpeedRectCoordinates(delta, sl);
            }
            prepareSpeedLimitList(currentSectorSpeedLimits);
        }
    }

    /**
     * Refills tempSpeedLimits and sets the rect coordinates of the added limits;
     *
     * @param currentCoordinate The current coordinate to set X according to it;
     */

    private void refillTempSpeedLimitList(int currentCoordinate) {
        tempSpeedLimits.clear();
        for (TempSpeedLimit tsl : eMap.getTempSpeedLimits()) {
            int sector = tsl.getSector();
            // Re-init resets the played flag, so an alert can sound again after init is called.
            tsl.setPlayed(false);
            if (sector == eMap.getCurrentSector()) {
                if (limitIsToCome(tsl, currentCoordinate)) {
                    float delta = getDeltaXFromCoordinate(currentCoordinate, tsl);
                    speedLimitDrawer.setSpeedRectCoordinates(delta, tsl);
                    changeNameForDifferentWay(tsl);
                    tempSpeedLimits.add(tsl);
                }
            }
        }
        prepareSpeedLimitList(tempSpeedLimits);
    }


    private float getDeltaXFromCoordinate(int currentCoordinate, SpeedLimit speedLimit) {
        int lineCoordinate = getSpeedLimitRightLineCoordinate(speedLimit);
        // Converts the distance from the current position to the limit line into pixels.
        return ((currentCoordinate - lineCoordinate) * PicketManager.ONE_METER_LENGTH);
    }

    /**
     * If the limit is on another way, adds that way number to its name.
     */

    private void changeNameForDifferentWay(TempSpeedLimit tsl) {
        if (eMap.getWayNumber() != tsl.getWayNumber()) {
            String differentWayName = String.valueOf(tsl.getSpeed()) + " - " + String.valueOf(tsl.getWayNumber()) + " пт";
            tsl.setName(differentWayName);
        }
    }

    /**
     * @return True if the limit is still ahead of the given coordinate
     */

    private boolean limitIsToCome(BaseSpeedLimit speedLimit, int currentCoordinate) {
        int limitLength = speedLimit.getLength();
        int lineCoordinate = getSpeedLimitRightLineCoordinate(speedLimit);
        // Besides limits still ahead, keeps those whose far end lies within 2500 behind the
        // current coordinate, so a limit just passed stays visible.
        return eMap.isEven()
                ? (lineCoordinate > currentCoordinate) | (lineCoordinate + limitLength > currentCoordinate - 2500)
                : (lineCoordinate < currentCoordinate) | (lineCoordinate - limitLength < currentCoordinate + 2500);
    }

    /**
     * Sorts the list according to the eMap.isEven() when it has more than one item;
     */

    private void prepareSpeedLimitList(List<BaseSpeedLimit> list) {
        // Sorting relies only on the first and last items, so the list must already be ordered one
        // way or the other; this only flips it.
        if (list.size() > 1) {
            sortLimitListByEMapEven(list);
        }
    }

    /**
     * Sorts speedLimitList according to the EMap.isEven()
     */

    private void sortLimitListByEMapEven(List<BaseSpeedLimit> list) {
        int lastIndex = list.size() - 1;
        int firstCoordinate = list.get(0).getLineCoordinate();
        int lastCoordinate = list.get(lastIndex).getLineCoordinate();
        if (eMap.isEven()) {
            if (lastCoordinate < firstCoordinate) {
                Collections.reverse(list);
            }
        } else {
            if (lastCoordinate > firstCoordinate) {
                Collections.reverse(list);
            }
        }
    }

    /**
     * @return The limit's right line coordinate;
     */
    private int getSpeedLimitRightLineCoordinate(BaseSpeedLimit speedLimit) {
        // On an odd route a temp limit is met at its other end, so its line plus length is the
        // first edge reached.
        boolean isTempSpeedLimitAndEvenStatusIsFalse = (speedLimit instanceof TempSpeedLimit) & !eMap.isEven();

        return isTempSpeedLimitAndEvenStatusIsFalse
                ? speedLimit.getLineCoordinate() + speedLimit.getLength()
                : speedLimit.getLineCoordinate();
    }

    void update(int currentCoordinate, int deltaX) {
        if (isSpeedInit) {

            // These casts assume both lists hold only SpeedLimit, and the temp list only
            // TempSpeedLimit, as the refill methods ensure.
            for (BaseSpeedLimit sl : currentSectorSpeedLimits) {
                speedLimitDrawer.updateLimitPosition((SpeedLimit) sl, deltaX);
            }

            for (BaseSpeedLimit tsl : tempSpeedLimits) {
                speedLimitDrawer.updateLimitPosition((SpeedLimit) tsl, deltaX);
                playWarningSoundIfNeed((TempSpeedLimit) tsl, currentCoordinate);
            }
        }
    }

    /**
     * Plays the sound with current parameters if we haven't passed the point yet
     *
     * @param tsl        The speed limit, that must be checked;
     * @param currentCoordinate The current coordinate to compare with the speed limit's line coordinate;
     */
    private void playWarningSoundIfNeed(TempSpeedLimit tsl, int currentCoordinate) {
        int coordinate = getSpeedLimitRightLineCoordinate(tsl);
        // Near means within alertBefore before the line and not yet past it; the direction of
        // approach depends on isEven.
        boolean isNear = eMap.isEven()
                ? (currentCoordinate >= coordinate - alertBefore) & (currentCoordinate < coordinate)
                : (currentCoordinate <= coordinate + alertBefore) & (currentCoordinate > coordinate);
        if (isNear & !tsl.isPlayed()) {
            soundPool.play(alertNotifyId, 1, 1, 1, 0, 1);
            tsl.setPlayed(true);
        }
    }

    void draw(Canvas canvas) {
        if (isSpeedInit) {
            drawDefaultSpeedLimit(canvas);
            drawTempSpeedLimit(canvas);
        }
    }

    private void drawTempSpeedLimit(Canvas canvas) {
        BaseSpeedLimit pastLimit = null;
        for (int i = 0; i < tempSpeedLimits.size(); i++) {
            TempSpeedLimit limit = (TempSpeedLimit) tempSpeedLimits.get(i);
            // Passing the previous limit lets a regular limit skip the guide line it would share
            // with an equal-speed neighbour; temp limits always draw both lines.
            speedLimitDrawer.drawSpeedLimit(canvas, limit, pastLimit);
            pastLimit = limit;
        }
    }

    private void drawDefaultSpeedLimit(Canvas canvas) {
        SpeedLimit pastLimit = null;
        for (int i = 0; i < currentSectorSpeedLimits.size(); i++) {
            SpeedLimit limit = (SpeedLimit) currentSectorSpeedLimits.get(i);
            speedLimitDrawer.drawSpeedLimit(canvas, limit, pastLimit);
            pastLimit = limit;
        }
    }

    void init(int currentCoordinate) {
        // Clearing the flag first stops update and draw from using the lists while they are
        // rebuilt.
        isSpeedInit = false;
        refillSpeedLimitsList(currentCoordinate);
        refillTempSpeedLimitList(currentCoordinate);
        isSpeedInit = true;
        // A zero shift applies heights and label positions and may sound an alert at once if the
        // train is already near a limit.
        update(currentCoordinate, 0);
    }

    /**
     * Release SoundPool
     */

    public void destroy() {
        if (soundPool != null) {
            soundPool.release();
        }
    }
}
