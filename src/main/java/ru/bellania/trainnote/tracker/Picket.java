/*
 * Draws one picket of a scrolling track strip: its outline and kilometre marks, a filled height
 * profile built from its profile points, a gradient-change table, signals and stations, and the
 * part of the profile that lies under the train rectangle. update() must run before draw(),
 * because it fills each profile point's projection coordinates, rebuilds profilePath and places
 * the angle table, and draw() only reads these. Sector x positions are summed from rectangle.left
 * in list order, so profile points must be added in track order. incrementX and incrementY move
 * the rectangle and the stored heights between frames.
 */
package ru.bellania.trainnote.tracker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;

class Picket implements BaseObject {

    private final ArrayList<WayObject> wayObjects;
    private final ArrayList<ProfilePoint> profilePoints;
    private final Rect rectangle;
    private final Rect trainRect;
    private final int lineCoordinate;
    int direction;
    float profileAngle;
    int lengthProfile;
    private final Paint picketPaint;
    private final Paint textPaint;
    private final Paint objPaint;
    private final Paint lightNameTextPaint;
    private final Paint trainProjectionPaint;
    private final Path profilePath;
    private final Paint profilePaint;
    int startProfileKm;
    int endProfileKm;
    DecimalFormat format;
    private final boolean needTable;
    private final boolean needHalfTable;
    private String angleText;
    private final String tableText;
    private final float kmTextY;
    private final float centerText;
    private final float radius;
    private final float centerAngleText;
    private final float top;
    /**
     * Table heights come from Screen.X_UNIT: the kilometre mark is two units tall and the angle
     * table tick is one and a half units tall.
     */
    private final int tableHeight = Screen.X_UNIT * 2;
    private final int angleTableHeight = (Screen.X_UNIT * 3) / 2;
    private float angleTablePosition;
    private boolean needAngleTable;
    private float textAngleDirection;


    Picket(Rect rectangle,
           int lineCoordinate,
           Rect trainRect,
           int direction,
           int textSize,
           int strokeWidth){

        this.wayObjects = new ArrayList<>();
        this.profilePoints = new ArrayList<>();
        this.trainRect = trainRect;

        this.rectangle = rectangle;
        this.lineCoordinate = lineCoordinate;
        this.direction = direction;

        this.profilePath = new Path();

        format = new DecimalFormat("0.#");

        // A kilometre table is drawn at each multiple of 1000 and a shorter mark at each other
        // multiple of 500, so 3000 gets the table and 2500 the short mark.
        needTable = (lineCoordinate % 1000 == 0);
        needHalfTable = ((lineCoordinate % 500 == 0) & (!(lineCoordinate % 1000 == 0)));

        trainProjectionPaint = new Paint();
        trainProjectionPaint.setStrokeWidth(strokeWidth);
        trainProjectionPaint.setColor(Color.YELLOW);

        picketPaint = new Paint();
        picketPaint.setColor(GUIManager.PICKET_COLOR);
        picketPaint.setStyle(Paint.Style.STROKE);

        objPaint = new Paint();
        objPaint.setColor(Color.BLACK);
        picketPaint.setStyle(Paint.Style.STROKE);

        profilePaint = new Paint();
        profilePaint.setColor(Color.GRAY);
        profilePaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        textPaint.setColor(GUIManager.PICKET_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);

        lightNameTextPaint = new TextPaint();
        lightNameTextPaint.setColor(GUIManager.PICKET_COLOR);
        lightNameTextPaint.setTextAlign(Paint.Align.CENTER);
        lightNameTextPaint.setTextSize(textSize * 0.75f);

        angleText = "";

        // Integer division gives the whole kilometre number, so 3000 gives "3"; the text is drawn
        // only when needTable holds.
        tableText = String.valueOf(lineCoordinate / 1000);

        // centerText is the full text height (descent minus the negative ascent); radius, a third
        // of a picket width, sizes the signal lamps.
        centerText = textPaint.descent() - textPaint.ascent();
        centerAngleText = (PicketManager.PICKET_WIDTH * 5) / 2f + centerText;
        radius = PicketManager.PICKET_WIDTH / 3f;

        // The kilometre text baseline sits 3 px above the top of the table line, and the signal
        // poles reuse this height as their top.
        kmTextY = rectangle.top - (tableHeight + 3);

        top = kmTextY;
    }

    @Override
    public void update() {
        updateProjection();
        updatePath();
        updateAngleData();
    }

    private void updateAngleData() {
        // Runs only when a profile change starts or ends on this picket, that is, when either
        // kilometre value is non-zero.
        if (((startProfileKm != 0) | (endProfileKm != 0))){
            // A change on a round hundred (km % 100 == 0) puts the table at the left edge, any
            // other puts it half a picket along the direction; e.g. startProfileKm 1200 gives the
            // left edge, 1250 gives left + direction * PICKET_WIDTH / 2. A non-zero start value
            // takes priority over the end value.
            int km = startProfileKm % 100;
            int km2 = endProfileKm % 100;
            needAngleTable = true;
            if (startProfileKm != 0) {
                if (km == 0){
                    angleTablePosition = rectangle.left;
                } else {
                    angleTablePosition = rectangle.left + direction * PicketManager.PICKET_WIDTH / 2f;
                }
            } else {
                if (km2 == 0){
                    angleTablePosition = rectangle.left;
                } else {
                    angleTablePosition = rectangle.left + direction * PicketManager.PICKET_WIDTH / 2f;
                }
            }
            if (direction > 0){
                if (startProfileKm != 0) {
                    // DecimalFormat "0.#" keeps at most one decimal, so 3.0 shows as "3" and 1.26
                    // as "1.3".
                    angleText = format.format(profileAngle);
                    textAngleDirection = rectangle.left + centerAngleText - centerText;
                } else {
                    textAngleDirection = rectangle.left - (centerAngleText - centerText);
                }
            } else {
                if (endProfileKm != 0) {
                    angleText = format.format(profileAngle);
                    textAngleDirection = rectangle.left + centerAngleText - centerText;
                } else {
                    textAngleDirection = rectangle.left - (centerAngleText - centerText);
                }
            }
            // The x used by drawAngle ends up as the left edge plus centerAngleText minus
            // centerText, which is two and a half picket widths.
            textAngleDirection = rectangle.left + centerAngleText - centerText;

        }
    }

    /**
     * Walks the sectors left to right, keeping startX/endX as each sector's screen span, and
     * stores in each sector's projection coordinates the segment that lies under the horizontal
     * overlap of the train and this picket.
     */
    private void updateProjection() {

        // picketLeftX and picketRightX bound the overlap of the picket and train rectangles;
        // picketLeftX moves forward as overlapping sectors are consumed.
        float picketLeftX = Math.max(rectangle.left, trainRect.left);
        float picketRightX = Math.min(rectangle.right, trainRect.right);

        float startX = rectangle.left;
        float endX;

        for (int i = 0, size = profilePoints.size(); i < size; i++) {
            final ProfilePoint profilePoint = profilePoints.get(i);

            ProfilePoint.ProjectionCoordinates coords =
                    profilePoint.getProjectionCoordinates();

            // The sector width is its length scaled by ONE_METER_LENGTH and added to the running
            // start x.
            endX = startX + profilePoint.getSectorLength() * PicketManager.ONE_METER_LENGTH;

            // This test does not depend on the sector; when the train does not overlap the picket,
            // every sector's projection is reset and startX still advances at the end of the loop.
            boolean condition = ((trainRect.left < rectangle.right
                & trainRect.right > rectangle.left));

            if (!condition){
                coords.reset();
            } else if (picketLeftX > endX | picketRightX < startX){
                coords.reset();
                startX = endX;
                continue;
            } else {

                // The projection starts at the current overlap start and ends at the sector end or
                // the train's right edge, whichever comes first.
                coords.tpStartX = picketLeftX;
                coords.tpEndX = Math.min(endX, picketRightX);


                // Start from the sector's own heights; each end cut by a train edge inside this
                // sector is replaced by an interpolated height.
                coords.tpStartY = coords.picketStartY;
                coords.tpEndY = coords.picketEndY;
                if (startX < trainRect.left) {
                    coords.tpStartY = getInterceptionPoints(
                            startX,
                            coords.picketStartY,
                            endX,
                            coords.picketEndY,
                            trainRect.left
                    );
                }
                if (endX > trainRect.right) {
                    coords.tpEndY = getInterceptionPoints(
                            startX,
                            coords.picketStartY,
                            endX,
                            coords.picketEndY,
                            trainRect.right
                    );
                }
                // the next sector's projection starts where this one ended
                picketLeftX = endX;
            }

            startX = endX;
        }
    }

    /**
     * Builds a closed polygon: it moves to the first sector's start height, draws a line to each
     * sector's end height, and closes along the bottom edge, so the area under the profile can be
     * filled. With no profile points the path stays empty.
     */
    private void updatePath() {
        profilePath.reset();

        float startX = rectangle.left;
        float endX;
        final int size = profilePoints.size();

        for (int i = 0; i < size; i++) {
            final ProfilePoint profilePoint = profilePoints.get(i);
            final ProfilePoint.ProjectionCoordinates coords =
                    profilePoint.getProjectionCoordinates();

            endX = startX + profilePoint.getSectorLength()
                    * PicketManager.ONE_METER_LENGTH;
            // Only the drawn x is clamped to the right edge; startX for the next sector keeps the
            // unclamped end.
            float x = Math.min(endX, rectangle.right);
            // Logs sector details for sectors shorter than 100 whose length is not exactly 50.
            if ((profilePoint.getSectorLength() > 50 | profilePoint.getSectorLength() < 50) &
                    (profilePoint.getSectorLength() < 100)){
                Log.d("debug", "updatePath: km is  " + profilePoint.getStartKm());
                Log.d("debug", "updatePath: sector length =  " + profilePoint.getSectorLength());
                Log.d("debug", "updatePath: start x = " + startX);
                Log.d("debug", "updatePath: end x = " + x);
                Log.d("debug", "updatePath: rigth x = " + rectangle.right);
                Log.d("debug", "updatePath: size is " + size + ", i is " + i);
            }

            // Heights outside the rectangle are clamped to its top or bottom, so a start height
            // above rectangle.top is drawn at rectangle.top.
            float fixedStartY = coords.picketStartY;
            float fixedEndY = coords.picketEndY;
            if (coords.picketStartY < rectangle.top){
                fixedStartY = rectangle.top;
            } else if (coords.picketStartY > rectangle.bottom) {
                fixedStartY = rectangle.bottom;
            }
            if (coords.picketEndY < rectangle.top){
                fixedEndY = rectangle.top;
            } else if (coords.picketEndY > rectangle.bottom){
                fixedEndY = rectangle.bottom;
            }

            // Only the first sector contributes its start height; each later sector starts where
            // the previous line ended.
            if (i == 0){
                profilePath.moveTo(startX, fixedStartY);
            }

            profilePath.lineTo(x, fixedEndY);

            // After the last sector the path goes down to the bottom-right corner, across to the
            // bottom-left and closes.
            if (i == (size - 1)){
                profilePath.lineTo(rectangle.right, rectangle.bottom);
                profilePath.lineTo(rectangle.left, rectangle.bottom);
                profilePath.close();
            }

           startX = endX;
        }
    }


    @Override
    public void draw(Canvas canvas) {

        // The outline, profile and angle table are skipped when the picket lies off screen (left
        // edge at or beyond one picket width left of 0, or right edge past the screen width plus
        // five picket widths); way objects and the train projection are drawn in every case.
        if ((rectangle.left > -PicketManager.PICKET_WIDTH)
                & (rectangle.right < Screen.WIDTH + 5*PicketManager.PICKET_WIDTH)) {

            drawPickets(canvas);
            drawProfile(canvas);
            drawAngle(canvas);
        }

        drawWayObjects(canvas);
        drawTrainProjection(canvas);
    }

    private void drawWayObjects(Canvas canvas) {
        if (wayObjects.size() > 0) {

            // Objects are drawn from last to first; objects that are neither Light nor Station are
            // not drawn.
            for (int i = wayObjects.size() - 1; i >= 0; i--) {

                WayObject wayObject = wayObjects.get(i);

                if (wayObject instanceof Light) {
                    drawLight(canvas, wayObject);
                    continue;
                }

                if (wayObject instanceof Station) {
                    drawStation(canvas, wayObject);
                }
            }
        }
    }

    /**
     * Draws a pole from the picket top up to the shared top height, three lamps stacked upward
     * with centres at top - r, top - 3r and top - 5r so that adjacent circles touch, and the name
     * above them at top - 7r.
     */
    private void drawLight(Canvas canvas, WayObject wayObject) {

        float x = wayObject.getX();
        String name = wayObject.getName();
        // draw pole
        objPaint.setColor(Color.parseColor("#819ca9"));
        canvas.drawLine(x, rectangle.top, x, top, objPaint);


        // draw red light
        objPaint.setColor(Color.RED);
        objPaint.setAlpha(75);
        canvas.drawCircle(x, top - radius, radius, objPaint);

        // draw green light
        objPaint.setColor(Color.GREEN);
        objPaint.setAlpha(75);
        canvas.drawCircle(x, top - 3*radius, radius, objPaint);

        // draw yellow light
        objPaint.setColor(Color.YELLOW);
        objPaint.setAlpha(100);
        canvas.drawCircle(x, top - 5*radius, radius, objPaint);

        // draw name light
        canvas.drawText(name, x, top - 7*radius, lightNameTextPaint);

    }

    /**
     * A station is a red line from its x along its length scaled by ONE_METER_LENGTH, drawn at the
     * picket's top edge.
     */
    private void drawStation(Canvas canvas, WayObject wayObject) {
        float startX = wayObject.getX();
        int length = wayObject.getLength();

        objPaint.setColor(Color.RED);
        canvas.drawLine( startX,
                rectangle.top - 1,
                startX + (length * PicketManager.ONE_METER_LENGTH),
                rectangle.top,
                objPaint);
    }

    /**
     * Draws a tick below the picket, puts the angle text at its foot, and adds a half-picket stub:
     * toward direction for a start value, and the opposite way for an end value.
     */
    private void drawAngle(Canvas canvas) {
        if (needAngleTable) {
            canvas.drawLine(angleTablePosition,
                    rectangle.bottom,
                    angleTablePosition,
                    rectangle.bottom + angleTableHeight,
                    picketPaint);
            canvas.drawText(angleText, textAngleDirection, rectangle.bottom + angleTableHeight, textPaint);
            if (startProfileKm != 0) {
                canvas.drawLine(angleTablePosition, rectangle.bottom + angleTableHeight,
                        angleTablePosition + direction * PicketManager.PICKET_WIDTH / 2f,
                        rectangle.bottom + angleTableHeight, picketPaint);
            }
            if (endProfileKm != 0) {
                canvas.drawLine(angleTablePosition, rectangle.bottom + angleTableHeight,
                        angleTablePosition - direction * PicketManager.PICKET_WIDTH / 2f,
                        rectangle.bottom + angleTableHeight, picketPaint);
            }
        }
    }

    private void drawTrainProjection(Canvas canvas) {
        for (final ProfilePoint pp : profilePoints){
            final ProfilePoint.ProjectionCoordinates coords = pp.getProjectionCoordinates();
            // Segments whose start height is at or above the picket top are not drawn.
            if (coords.isValid() && coords.tpStartY > rectangle.top) {
                canvas.drawLine(coords.tpStartX,
                        coords.tpStartY,
                        coords.tpEndX,
                        coords.tpEndY,
                        trainProjectionPaint);
            }
        }
    }

    private void drawProfile(Canvas canvas) {
        canvas.drawPath(profilePath, profilePaint);
    }

    private void drawPickets(Canvas canvas) {
        // каждые 10 прикетов - таблица (для указания км)
        // TODO: начертить под кружками поворотов таблицу углов поворота с указанием радиуса
        canvas.drawRect(rectangle, picketPaint);
        // The short half-kilometre mark is tableHeight / 1.5, which is two thirds of the full
        // kilometre table.
        if (needTable) {
            canvas.drawLine(rectangle.left, rectangle.top,
                    rectangle.left, rectangle.top - tableHeight, picketPaint);
            canvas.drawText(tableText, rectangle.left, kmTextY, textPaint);
        } else if (needHalfTable) {
            canvas.drawLine(rectangle.left, rectangle.top,
                    rectangle.left, rectangle.top - (tableHeight / 1.5f), picketPaint);
        }
    }

    /**
     * Returns the y at x on the line through (p1x, p1y) and (p2x, p2y); UpY appears in both the
     * numerator and the denominator and cancels, so (0,100),(10,200) at x = 5 gives 150. Returns 0
     * when the sector has zero width or when the train and picket bottoms are level.
     */
    private float getInterceptionPoints(float p1x,
                                        float p1y,
                                        float p2x,
                                        float p2y,
                                        float x) {
        float UpY = trainRect.bottom - rectangle.bottom;
        float sideX = p2x - p1x;
        float sideY = p1y - p2y;
        float mainSide = sideX * UpY;

        return (mainSide != 0) ?
                ((sideY * ((x * rectangle.bottom) - (x * trainRect.bottom))
                        - (UpY * ((p1x * p2y) - (p1y * p2x))))
                        / mainSide) :
                0;
    }

    /**
     * A positive step moves the picket left, scrolling the strip toward the start of the screen.
     */
    void incrementX(int step) {
        rectangle.offset(-step, 0);
    }

    /**
     * Shifts every stored profile height by delta so the profile follows a vertical scroll; the
     * next update() rebuilds the path and projection from the shifted values.
     */
    void incrementY(float delta) {
        for (ProfilePoint pp : profilePoints){
            ProfilePoint.ProjectionCoordinates coords = pp.getProjectionCoordinates();
            // Integer.MAX_VALUE marks a coordinate that is not set
            if (coords.picketStartY != Integer.MAX_VALUE) {
                coords.picketStartY += delta;
            }
            if (coords.picketEndY != Integer.MAX_VALUE) {
                coords.picketEndY += delta;
            }
        }
    }

    /**
     * Returns the same Rect the picket draws with, so changes made by the caller move the picket.
     */
    Rect getRectangle() {
        return rectangle;
    }

    int getLineCoordinate() {
        return lineCoordinate;
    }

    /**
     * Returns the live list; points added through it take part in the next update().
     */
    ArrayList<ProfilePoint> getProfilePoints() {
        return profilePoints;
    }

    void addWayObject(WayObject wayObject) {
        wayObjects.add(wayObject);
    }

    public ArrayList<WayObject> getWayObjects() {
        return wayObjects;
    }

    /**
     * Points are laid out in insertion order from the left edge, so they must be added in track
     * order.
     */
    void addProfilePoint(ProfilePoint profilePoint) {
        profilePoints.add(profilePoint);
    }
}
