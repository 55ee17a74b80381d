/*
 * Lays out a horizontal strip of pickets and keeps it aligned with the train's position. Each
 * picket stands for 100 m of line coordinate and is PICKET_WIDTH pixels wide. init fetches the
 * current sector's profile points and way objects from emap and builds the strip. update then
 * appends pickets on the right, drops those far off the left, and shifts everything so the train
 * rectangle sits at the current coordinate. Each picket's profile Y values continue from the
 * previous picket's last end Y, so pickets must be built in list order; whether coordinates rise
 * or fall to the right follows emap.isEven().
 */
package ru.bellania.trainnote.tracker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import ru.bellania.trainnote.R;

public class PicketManager {

    /**
     * Profile points of this true length or shorter never mark a picket's profile start or end in
     * setData.
     */
    private static final int MIN_LENGTH_FOR_ANGLE = 400;
    /**
     * Ordered left to right on screen; setDataToPicket relies on each picket's predecessor in this
     * order.
     */
    private final ArrayList<Picket> pickets;
    private final StationManager stationManager;
    private final EMap emap;
    private final Rect trainRect;
    /**
     * Metres of line laid out beyond the screen: leftZone sets where populatePickets starts, and
     * rightZone sets how far past MAX_X pickets keep being appended.
     */
    private final int leftZone;
    private final int rightZone;
    /**
     * Fallback profile taken once at construction, used for any picket that gets no points from
     * the current sector.
     */
    private final ArrayList<ProfilePoint> zeroSectorProfilePoints;
    private final int kmTextSize;
    private final int projectionWidth;
    /**
     * Guards update and draw; it is false while the strip is being rebuilt.
     */
    private boolean initialized;
    private ArrayList<ProfilePoint> sectorProfilePoints;
    private ArrayList<WayObject> wayObjects;
    /**
     * Scales every profile point's vertical drop in setDataToPicket; it changes only through
     * changeProfileAngle.
     */
    private float angleMultiplier = 0.2f;
    /**
     * Last horizontal correction computed by moveToCurrentPosition, exposed by getDx.
     */
    private int dx = 0;
    private float avgAngle;
    /**
     * Position passed to the last update, reused when the profile is recomputed.
     */
    private int curPos;

    static final int START_X = 0;
    /**
     * These are evaluated once when the class is initialised, so Screen.init must have run before
     * PicketManager is first used; otherwise X_UNIT is still 0 and every size here is 0.
     */
    static final int PICKET_HEIGHT = Screen.X_UNIT * 9;
    static final int PICKET_WIDTH = Screen.X_UNIT;
    /**
     * Pickets whose right edge lies farther left than this (80 picket widths off screen) are
     * dropped by isNeedToDelete.
     */
    static final int LEFT_BORDER = PicketManager.PICKET_WIDTH * 80;
    static final int START_Y = Screen.HEIGHT - (PICKET_HEIGHT + Screen.X_UNIT * 7);
    /**
     * Pixels per metre, since a picket is 100 m across; with X_UNIT 20 this is 0.2 px, so 8000 m
     * fill the 80 pickets across the screen.
     */
    static final float ONE_METER_LENGTH = PICKET_WIDTH / 100f;

    PicketManager(Context context, Rect trainRect, EMap emap, StationManager stationManager) {
        this.stationManager = stationManager;
        this.trainRect = trainRect;
        this.emap = emap;
        kmTextSize = context.getResources().getDimensionPixelSize(R.dimen.location_text_size);
        projectionWidth = context.getResources().getDimensionPixelSize(R.dimen.projection_width);
        initialized = false;
        curPos = 0;
        leftZone = 8000;
        rightZone = 8000;
        pickets = new ArrayList<>();
        zeroSectorProfilePoints = emap.getSectorProfilePoints(0);
    }

    ArrayList<Picket> getPickets() {
        return pickets;
    }

    /**
     * The sector data must be read before populatePickets, because createPicket fills every new
     * picket from it.
     */
    void init(float currentPosition) {
        initialized = false;
        sectorProfilePoints = emap.getCurrentSectorProfilePoints();
        wayObjects = emap.getCurrentSectorActiveWayObjectsMap();
        populatePickets(currentPosition);
        initialized = true;
        update((int) currentPosition);
    }

    /**
     * Starts leftZone + 2500 m behind the position and rounds to a picket boundary: upward for
     * even maps (a whole 100 when already on one), downward for odd maps. Example for even with
     * position 20050: 20050 - 10500 = 9550, remainder 50, first picket 9600, x = (50 - 8000) *
     * X_UNIT / 100 = -79.5 X_UNIT. Later pickets sit one width apart, stepping the coordinate by
     * +100 (even) or -100 (odd), until isNeedToAddToEnd is false.
     */
    private void populatePickets(float currentPosition) {
        pickets.clear();
        Log.d("MyTag", "инициализация карты");
        Log.d("MyTag", "текущая позиция " + currentPosition);
        int currentPositionKm;
        if (emap.isEven()) {
            currentPositionKm = (int) currentPosition - (leftZone + 2500);
        } else {
            currentPositionKm = (int) currentPosition + (leftZone + 2500);
        }
        int reste = currentPositionKm % 100;
        int centralPicketCoordinate;
        if (emap.isEven()) {
            reste = 100 - reste;
            centralPicketCoordinate = currentPositionKm + reste;
        } else {
            centralPicketCoordinate = currentPositionKm - reste;
        }
        int x = (int) ((reste - leftZone) * (Screen.X_UNIT / 100f));
        Rect rect = null;
        Picket picket = null;
        for (int i = centralPicketCoordinate; isNeedToAddToEnd(); i = emap.isEven() ? i + 100 : i - 100) {
            if (i == centralPicketCoordinate) {
                rect = new Rect(x, START_Y, x + PICKET_WIDTH, START_Y + PICKET_HEIGHT);
            } else {
                // Copies the rectangle before offsetting it, because the previous picket keeps the
                // instance it was given.
                rect = new Rect(rect);
                rect.offset(PICKET_WIDTH, 0);
            }
            // Passing the previous picket lets its last profile end Y become this picket's start
            // Y.
            picket = createPicket(rect, i, picket);
            pickets.add(picket);
        }
        initialized = true;
    }

    /**
     * Extends and trims the strip, then realigns it to newCurPos; deltaKm is only logged, and
     * nothing happens before init.
     */
    public void update(int newCurPos) {
        if (initialized) {
            int deltaKm = newCurPos - curPos;

            Picket lastPicket = pickets.get(pickets.size() - 1);
            // Each new picket sits one width right of the last and 100 m further in the map's
            // direction.
            while (isNeedToAddToEnd()) {
                int km = emap.isEven() ? lastPicket.getLineCoordinate() + 100 : lastPicket.getLineCoordinate() - 100;
                Rect prevRect = lastPicket.getRectangle();
                Rect rect = new Rect(prevRect);
                rect.offset(PICKET_WIDTH, 0);
                lastPicket = createPicket(rect, km, lastPicket);
                pickets.add(lastPicket);
            }

            while (isNeedToDelete()) {
                pickets.remove(0);
            }
            Log.d("MyTag", "сдвиг = " + deltaKm + " м");
            // Runs after appending and trimming, so the picket it searches for is looked up in the
            // final list.
            moveToCurrentPosition(newCurPos);
            curPos = newCurPos;
        } else {
            Log.d("MyTag", "update: not initialized");
        }
    }

    /**
     * True while the strip is empty or its rightmost picket ends before MAX_X plus rightZone
     * metres in pixels.
     */
    private boolean isNeedToAddToEnd() {
        Picket rightPicket = null;
        if (pickets.size() - 1 >= 0) {
            rightPicket = pickets.get(pickets.size() - 1);
        }
        return rightPicket == null || rightPicket.getRectangle().right < Screen.MAX_X + (rightZone * ONE_METER_LENGTH);
    }


    /**
     * Finds the picket boundary just ahead of newCurPos in the direction of travel. Even maps go
     * up (12345 to 12400, 12300 to 12400), and odd maps go down (12345 to 12300, 12300 to 12200).
     */
    private void moveToCurrentPosition(int newCurPos) {
        int reste = newCurPos % 100;
        Log.d("MyTag", "остаток пикетный " + reste);
        int nextNearesPicket;
        nextNearesPicket = newCurPos - reste;
        if (reste > 0) {
            if (emap.isEven()) {
                nextNearesPicket = nextNearesPicket + 100;
            }
        } else {
            if (!emap.isEven()) {
                nextNearesPicket = nextNearesPicket - 100;
            } else {
                nextNearesPicket = nextNearesPicket + 100;
            }
        }
        Log.d("MyTag", "текущая координата " + newCurPos);
        Log.d("MyTag", "следующая ближайшая координата " + nextNearesPicket);
        Picket nextPicket = null;
        for (Picket picket : pickets) {
            if (picket.getLineCoordinate() == nextNearesPicket) {
                nextPicket = picket;
                break;
            }
        }
        if (nextPicket != null) {
            Log.d("MyTag", "следующий пикет " + nextPicket.getRectangle().left + " km " + nextPicket.getLineCoordinate());
            // Horizontal gap between the on-screen point of newCurPos (the boundary's left edge
            // less the remaining metres in pixels) and the train's right edge. Example: left 500,
            // 55 m at 0.2 px/m = 11 px, train right 400, giving dx = 89.
            dx = nextPicket.getRectangle().left - (int) (Math.abs(nextNearesPicket - newCurPos) * ONE_METER_LENGTH) - trainRect.right;
            ArrayList<ProfilePoint> profilePoints = nextPicket.getProfilePoints();
            int startPicketY = 0;
            if (profilePoints != null && profilePoints.size() > 0) {
                startPicketY = (int) profilePoints.get(0).getProjectionCoordinates().picketStartY;
            }
            // Vertical shift that brings the picket's first profile start Y to the picket's
            // vertical middle; with no profile points startPicketY stays 0.
            int dy = nextPicket.getRectangle().top + PICKET_HEIGHT / 2 - startPicketY;
            Log.d("MyTag", "сдвиг по x " + dx);
            Log.d("MyTag", "сдвиг по y " + dy);

            updatePickets(dx, dy);
        } else {
            // With no matching picket the strip is rebuilt around newCurPos, and update runs
            // again, which repeats this search.
            Log.d("MyTag", "update: следующий пикет не найден!");
            initialized = false;
            populatePickets(newCurPos);
            initialized = true;
            update(newCurPos);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Only a different value triggers the full profile rebuild.
     */
    void changeProfileAngle(float angle) {
        if (angleMultiplier != angle) {
            angleMultiplier = angle;
            updateProfile();
        }
    }

    /**
     * Recomputes every picket in list order so each starts at its predecessor's last end Y, then
     * realigns at curPos.
     */
    private void updateProfile() {
        Picket prevPicket = null;
        for (int i = 0; i < pickets.size(); i++) {
            Picket picket = pickets.get(i);
            setDataToPicket(picket, prevPicket);
            prevPicket = picket;
        }
        update(curPos);
    }

    /**
     * Refills a picket's profile points, Y projections and way objects. A picket covers
     * coordinates from leftBorderCoordinate up to 100 m more; for odd maps that border is its own
     * coordinate minus 100.
     */
    private void setDataToPicket(Picket picket, Picket prevPicket) {
        ProfilePoint previousProfilePoint = null;
        picket.getProfilePoints().clear();
        ProfilePoint lastProfilePoint = null;
        if (prevPicket != null) {
            ArrayList<ProfilePoint> prevPicketProfilePoints = prevPicket.getProfilePoints();
            int profileSize = prevPicketProfilePoints.size();
            if (profileSize > 0) {
                lastProfilePoint = prevPicketProfilePoints.get(profileSize - 1);
            }
        }
        float nextLowerPoint = Screen.HEIGHT;
        int direction = emap.getDirectionMultiplier();
        int leftBorderCoordinate = picket.getLineCoordinate();
        if (!emap.isEven()) {
            leftBorderCoordinate -= 100;
        }
        picket.direction = direction;

        // setData adds only points whose start falls in this picket, and previousProfilePoint lets
        // it see where the angle changes.
        if (sectorProfilePoints != null) {
            for (int j = 0; j < sectorProfilePoints.size(); j++) {
                ProfilePoint profilePoint = this.sectorProfilePoints.get(j);
                setData(picket, profilePoint, previousProfilePoint);
                previousProfilePoint = profilePoint;
            }
        }

        ArrayList<ProfilePoint> picketProfilePoints = picket.getProfilePoints();
        // Uses the zero sector when the current sector gave nothing; previousProfilePoint carries
        // over from the loop above.
        if (picketProfilePoints.size() == 0 & zeroSectorProfilePoints != null) {
            for (int i = 0; i < zeroSectorProfilePoints.size(); i++) {
                ProfilePoint zeroProfilePoint = zeroSectorProfilePoints.get(i);
                setData(picket, zeroProfilePoint, previousProfilePoint);
                previousProfilePoint = zeroProfilePoint;
            }
            picketProfilePoints = picket.getProfilePoints();
        }

        // Odd maps move the first point to the end, which changes the order the Y chain below
        // walks the points in.
        if (!emap.isEven() & picketProfilePoints.size() > 1) {
            ProfilePoint firstPoint = picketProfilePoints.get(0);
            picketProfilePoints.add(firstPoint);
            picketProfilePoints.remove(0);
        }

        // The first point starts at the previous picket's last end Y (Screen.HEIGHT if there is
        // none), and each later point starts where the last one ended. The drop is angleMultiplier
        // times sectorLength/100 times direction times the angle's sign times 1/cos(atan|angle|),
        // which equals sqrt(1 + angle²). Example: multiplier 0.2, length 500, angle 4, direction 1
        // gives end Y = start Y - 4.123. Angle 0 leaves Y unchanged.
        int profileSize = picketProfilePoints.size();
        for (int i = 0; i < profileSize; i++) {
            ProfilePoint profilePoint = picketProfilePoints.get(i);
            float profilePointLength = profilePoint.getSectorLength() / 100f;
            float pointLength = angleMultiplier * (profilePointLength);
            float angle = profilePoint.getAngle();
            float sign = Math.signum(angle);
            float nextUpperPoint;
            if (i == 0) {
                if (lastProfilePoint != null) {
                    nextUpperPoint = lastProfilePoint.getProjectionCoordinates().picketEndY;
                } else {
                    nextUpperPoint = nextLowerPoint;
                }
            } else {
                nextUpperPoint = nextLowerPoint;
            }
            double projectionPointLength = angle != 0 ? ((direction / Math.cos(Math.atan(Math.abs(angle)))) * sign) : 0;
            nextLowerPoint = (float) (nextUpperPoint - (projectionPointLength * pointLength));
            // Written into the profile point's own projection object, so rebuilding the picket
            // overwrites them.
            profilePoint.getProjectionCoordinates().picketStartY = nextUpperPoint;
            profilePoint.getProjectionCoordinates().picketEndY = nextLowerPoint;
        }

        // Only Light and Station objects inside the picket's half-open 100 m range are attached.
        if (wayObjects != null) {
            for (int i = 0; i < wayObjects.size(); i++) {
                WayObject wayObject = wayObjects.get(i);
                if (wayObject instanceof Light | wayObject instanceof Station) {
                    int wayObjectCoordinate = wayObject.getLineCoordinate();
                    boolean less = wayObjectCoordinate < leftBorderCoordinate + 100;
                    boolean more = wayObjectCoordinate >= leftBorderCoordinate;
                    if (more & less) {
                        picket.addWayObject(wayObject);
                    }
                }
            }
        }

    }

    /**
     * Rounds the point's start and end (start + trueLength) down to picket boundaries: start 12340
     * with length 560 gives 12300 and 12900. The point is added when its start boundary equals the
     * picket's left border. A point longer than MIN_LENGTH_FOR_ANGLE whose angle differs from the
     * previous point marks a profile start on the picket equal to its start boundary and a profile
     * end on the picket equal to its end boundary. For even maps the angle is stored at the start;
     * for odd maps its negation is stored at the end.
     */
    private void setData(Picket picket, ProfilePoint profilePoint, ProfilePoint previousProfilePoint) {
        int leftBorderCoordinate = picket.getLineCoordinate();
        if (!emap.isEven()) {
            leftBorderCoordinate -= 100;
        }

        float angle = profilePoint.getAngle();

        int profilePointStartKm = profilePoint.getStartKm();
        int trueLength = profilePoint.getTrueLength();
        int profilePointFinalKm = profilePointStartKm + trueLength;
        int reste = profilePointFinalKm % 100;
        int profilePointFinalPicketKm = profilePointFinalKm - reste;
        reste = profilePointStartKm % 100;
        int profilePointStartPicket = profilePointStartKm - reste;

        if (leftBorderCoordinate == profilePointStartPicket) {
            picket.addProfilePoint(profilePoint);
        }

        if (picket.getLineCoordinate() == profilePointStartPicket
                && (previousProfilePoint == null || previousProfilePoint.getAngle() != angle) && trueLength > MIN_LENGTH_FOR_ANGLE) {
            picket.startProfileKm = profilePointStartKm;
            picket.lengthProfile = trueLength;
            if (emap.isEven()) {
                picket.profileAngle = angle;
            }
        }

        if (picket.getLineCoordinate() == profilePointFinalPicketKm
                && (previousProfilePoint == null || previousProfilePoint.getAngle() != angle) && trueLength > MIN_LENGTH_FOR_ANGLE) {
            picket.endProfileKm = profilePointFinalKm;
            picket.lengthProfile = trueLength;
            if (!emap.isEven()) {
                picket.profileAngle = -angle;
            }
        }
    }

    /**
     * True when the leftmost picket's right edge is more than LEFT_BORDER pixels left of the
     * screen.
     */
    private boolean isNeedToDelete() {
        Picket leftPicket = pickets.get(0);
        return leftPicket != null && leftPicket.getRectangle().right < -LEFT_BORDER;
    }

    /**
     * controlType is 1 for even maps and -1 for odd ones.
     */
    private Picket createPicket(Rect rect, int km, Picket previousPicket) {
        int controlType = emap.isEven() ? 1 : -1;
        Picket picket = new Picket(rect, km, trainRect, controlType, kmTextSize, projectionWidth);
        setDataToPicket(picket, previousPicket);
        return picket;
    }

    int getDx() {
        return dx;
    }

    public void draw(Canvas canvas) {
        if (initialized) {
            for (Picket picket : pickets) {
                picket.draw(canvas);
            }
        }
    }

    /**
     * Refreshes every picket and avgAngle without moving anything.
     */
    void updatePickets() {
        updatePickets(0, 0);
    }

    /**
     * Shifts each picket by dx and dy and repositions its way objects when dx is nonzero. It then
     * recomputes avgAngle as the length-weighted angle of valid projections on the pickets the
     * train rectangle overlaps. Example: spans of 30 px at angle 2 and 10 px at -4 give (60 - 40)
     * / 40 = 0.5, times the direction multiplier.
     */
    private void updatePickets(int dx, int dy) {
        float length = 0;
        float sum = 0;
        try {
            for (Picket picket : pickets) {
                if (dx != 0) {
                    picket.incrementX(dx);
                    incrementPicketWayObjectX(picket);
                }
                if (dy != 0) {
                    picket.incrementY(dy);
                }
                picket.update();
                if (trainRect.left < picket.getRectangle().right & trainRect.right > picket.getRectangle().left) {     //если поезд пересекается с пикетом
                    ArrayList<ProfilePoint> profilePoints = picket.getProfilePoints();
                    int profileSize = profilePoints.size();
                    for (int i = 0; i < profileSize; i++) {
                        ProfilePoint profilePoint = profilePoints.get(i);
                        ProfilePoint.ProjectionCoordinates projection = profilePoint.getProjectionCoordinates();
                        if (projection.isValid()) {
                            float part = Math.abs(projection.tpEndX - projection.tpStartX);
                            length += part;
                            sum += (part * profilePoint.getAngle());
                        }
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
        // With no overlapping valid projection, the previous avgAngle is kept.
        if (length != 0) {
            float middleAngle = sum / length;
            avgAngle = middleAngle * emap.getDirectionMultiplier();
        }
    }

    /**
     * Places each object at the picket's left edge plus its distance in metres from the picket's
     * coordinate, converted to pixels.
     */
    private void incrementPicketWayObjectX(Picket picket) {
        ArrayList<WayObject> wayObjects = picket.getWayObjects();
        for (int wayObjectsIndex = wayObjects.size() - 1; wayObjectsIndex >= 0; wayObjectsIndex--) {
            WayObject wayObject = wayObjects.get(wayObjectsIndex);
            int wayObjectCoordinate = wayObject.getLineCoordinate();
            int deltaLine = Math.abs(wayObjectCoordinate - picket.getLineCoordinate());
            wayObject.setX(picket.getRectangle().left + deltaLine * ONE_METER_LENGTH);
            if (wayObject instanceof Light) {
                checkAndSetDepartureTime(wayObject);
            }
        }
    }

    /**
     * Calls stationManager.setDepartureTime only when several conditions all hold: the name has at
     * least two characters, starts with Н or Ч, and has neither Д nor М second, and the train head
     * lies strictly within 300 m (in pixels) right of the object.
     */
    private void checkAndSetDepartureTime(WayObject object) {
        String name = object.getName();
        int length = name.length();
        if (length > 1) {
            boolean check = true;
            String firstLetter = name.substring(0, 1);
            String secondLetter = name.substring(1, 2);
            boolean secondNotD = !secondLetter.equals("Д");
            boolean secondNotM = !secondLetter.equals("М");
            boolean firstIsNOrCh = firstLetter.equals("Н") | firstLetter.equals("Ч");
            check &= (secondNotD & secondNotM & firstIsNOrCh);
            check &= TrainObject.TRAIN_HEAD_X > object.getX() & TrainObject.TRAIN_HEAD_X < object.getX() + ONE_METER_LENGTH * 300;
            if (check) {
                if (stationManager.isStationInit()) {
                    stationManager.setDepartureTime();
                }
            }
        }
    }

    /**
     * Returns the profile multiplier set by changeProfileAngle, not avgAngle.
     */
    float getAngle() {
        return angleMultiplier;
    }

    float getAvgAngle() {
        return avgAngle;
    }
}
