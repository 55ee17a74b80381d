/*
 * Draws the train tracker's on-screen overlay on a Canvas and turns taps on it into setting
 * changes. The hosting fragment pushes data in through changeLineCoordinate, updateMovingStats and
 * changeSatellitesStatus. update() turns that data into display state and forwards coordinate
 * changes to the picket, station, speed and guide-point helpers, and draw() paints whatever
 * update() and the setters last stored. Every tap target is a Rect laid out once in the
 * constructor and reused for both drawing and gesture hit-testing. The stopwatch lives in a bound
 * TimerService: startServices must run before stopServices, and while the timer runs a main-thread
 * handler copies its elapsed time every second. Settings come in through the constructor Bundle
 * and go back out through getTrackerVariables.
 */
package ru.bellania.trainnote.tracker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.calculationhelper.Calculation;
import ru.bellania.trainnote.util.AppConfig;

/**
 * Receives gesture callbacks and line-coordinate changes from TrackerFragment, so all input
 * reaches this class through the listener methods near the end.
 */
public class GUIManager implements GestureDetector.OnGestureListener, TrackerFragment.LineCoordinateChangeListener {


    private  final VectorDrawableCompat satelliteIcon;
    private  final VectorDrawableCompat stationListIcon;
    private final VectorDrawableCompat dangerZoneListIcon;
    /**
     * Set in the constructor to the bottom of the clock text, before that box is enlarged for
     * tapping, so it stays 0 until a GUIManager has been built; guideRect uses it as its top edge.
     */
    static int TOP_LINE;
    /**
     * Computed once at class load from PicketManager constants: two X_UNIT above the top of the
     * picket strip.
     */
    static final int STATION_TOP = PicketManager.START_Y - PicketManager.PICKET_HEIGHT - 2 * Screen.X_UNIT;
    private final Context mContext;

    /**
     * Cycles HIDE, TRAIN, LOCO, HIDE in toggleLengthView; the three constants are consecutive so
     * that incrementing moves to the next state.
     */
    private int lengthState = HIDE;
    private final static int HIDE = 0;
    private final static int TRAIN = 1;
    private final static int LOCO = 2;
    private int wayNumber = 1;
    /**
     * Distance in metres from the current coordinate to the next light ahead, or -1 when no light
     * lies ahead; drawNextLightDistance shows it only when it is not negative.
     */
    private int nextLightDistance = 0;


    private  final GUICallback guiCallback;

    /**
     * Train colour is chosen from these in update and updateSatelliteStatus: ON when satellites
     * are reported, OFF otherwise.
     */
    static int TRAIN_COLOR_ON = Color.GREEN;
    static int TRAIN_COLOR_OFF = Color.GRAY;
    static int BIG_TEXT_COLOR = Color.WHITE;
    static int SMALL_TEXT_COLOR = Color.LTGRAY;
    static int PICKET_COLOR = Color.WHITE;
    private boolean pauseWatch;
    /**
     * simpleView picks the kilometre/picket form of the coordinate, and speedMeters picks a
     * two-decimal speed over a whole number; taps on those labels flip them.
     */
    private  boolean simpleView;
    private boolean speedMeters;

    private static final int MSG_UPDATE_TIME = 0;
    private final Handler mUpdateHandler;
    /**
     * Millisecond units used by getRelativeTimeString to split the elapsed stopwatch time into
     * hours, minutes and seconds.
     */
    private static final long SECOND_IN_MILLIS = 1000, MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60, HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;
    private final StationManager stationManager;
    private final PicketManager picketManager;
    private final SpeedManager speedManager;
    private final GuidePoint guidePoint;

    /**
     * Text drawn between the profile minus and plus buttons: the profile angle divided by the 0.2
     * step, truncated to an int.
     */
    private String profileMultiplier;
    private final String pls, mns;
    private String satellites,
            time, timer;
    private final String resetButtonText;
    private String wayNumberText;
    private String directionText;
    private float accuracy;
    /**
     * currentLineCoordinate is in metres and set by changeLineCoordinate; lastLineCoordinate is
     * its value at the previous update, and the two are compared so the helpers are updated only
     * when the position moved.
     */
    private int currentLineCoordinate, lastLineCoordinate;
    private final Paint textPaint, speedPaint, buttonPaint, timerPaint;
    private final Paint backPaint;
    /**
     * Each text box is sized from a sample string in the constructor and then reused both for
     * drawing and for tap hit-testing; r is scratch space for drawCenterText.
     */
    private  final Rect r, speedRect, kRect, evenTextBounds, wayNumberTextBounds, currentTimeTextBounds, lineCoordinateBounds;
    private  final Rect trainRect, mnsLenButton, plsLenButton, trainLengthRect;
    private int currentSector;
    private String trainLength, locoLength;
    private final Rect profileScaleButtonSector, mnsBounds,plsBounds;

    private final Rect guideRect;

    private final float cornerRadius;

    private String error;
    private  final EMap eMap;
    private final TrainObject trainObject;

    private final RectF timerBackground;
    /**
     * Holds the paint's line height (descent minus ascent), used as an offset when placing button
     * and label text.
     */
    private  final float centerText;
    private  final Rect timerTextBounds, resetButtonBounds;
    /**
     * elapsedTime is copied from the service by the handler loop, timeStamp is set on reset and
     * saved in the Bundle, and currentTime is the wall clock read at the last update.
     */
    private long elapsedTime, timeStamp,currentTime;

    /**
     * On connect it stores the service and calls background() on it; if a timer is already running
     * it restarts the one-second poll, so a timer started earlier keeps refreshing on screen.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            TimerService.RunServiceBinder b = (TimerService.RunServiceBinder) binder;
            timerService = b.getService();

            serviceBound = true;
            timerService.background();

            if (timerService.isTimerRunning()) {
                updateUIStartRun();
            }
        }

        // Only the flag is cleared; timerService keeps its old reference, and every use is guarded
        // by serviceBound.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Baseline y shared by the bottom bar's text and the bottom edge of its icons.
     */
    private final int marginBottom;
    private Rect satelliteRect, stationListButton, dangerZoneButton;
    private  final Rect currentSectorRect;

    private boolean serviceBound;
    private TimerService timerService;

    /**
     * Statements run in an order the layout depends on: trainObject must exist before the rects
     * built from its rectangle, the Bundle restore must precede toggleDirection and wayNumberText,
     * and text boxes are enlarged for tapping only after icons have been aligned to their original
     * edges.
     */
    GUIManager(Context mContext, EMap eMap,
               GUICallback guiCallback, Bundle bundle) {

        this.mContext = mContext;
        this.guiCallback = guiCallback;
        this.cornerRadius = mContext.getResources().getDimensionPixelSize(R.dimen.corner_radius);
        marginBottom = Screen.HEIGHT - Screen.MARGIN;
        int bigTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.kilometer_text_size);
        int smallTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.button_size);
        int locationTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.location_text_size);



        mUpdateHandler = new UIUpdateHandler(this);

        satelliteIcon = VectorDrawableCompat.create(mContext.getResources(), R.drawable.satellite, null);
        stationListIcon = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_list__24dp, null);
        dangerZoneListIcon = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_lmit3, null);


        this.eMap = eMap;

        // calendar and timeFormat are static, so every new GUIManager replaces the time zone and
        // formatter used by all instances.
        TimeZone tzone = AppConfig.getCapitalTimeZone(mContext);
        calendar = Calendar.getInstance(tzone);
        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        timeFormat.setTimeZone(tzone);

        trainObject = new TrainObject(mContext);
        int stationListState=0;
        // A null Bundle means a fresh start; the defaults 1, 51 and 71 apply only when a key is
        // missing, and stat_list_state falls back to 0.
        if(bundle!= null){
            setWayNumber(bundle.getInt("way_number", 1));
            int locoLength = bundle.getInt("loco_length", 51);
            int trainLength = bundle.getInt("train_length", 71);
            trainObject.setLocoLength(locoLength);
            trainObject.setTrainLengthVag(trainLength);
            eMap.setEven(bundle.getBoolean("direction", true));
            stationListState = bundle.getInt("stat_list_state");
        }


        pauseWatch = false;
        simpleView = true;
        speedMeters = false;
        profileMultiplier = "1";
        pls = "+"; mns = "-";
        satellites = "0";
        time = "Время";
        timer = "0";
        resetButtonText = "Сброс";
        // Built after the restore, so the label matches the way number that setWayNumber may
        // already have set.
        wayNumberText = "П " + wayNumber;
        accuracy = 0.0F;
        currentLineCoordinate = 0;
        lastLineCoordinate = 0;




        textPaint = new Paint();
        speedPaint = new Paint();
        buttonPaint = new Paint();
        backPaint = new Paint();
        timerPaint = new Paint();
        backPaint.setColor(Color.BLACK);
        backPaint.setAntiAlias(true);
        // Alpha 150 of 255 makes the timer's backdrop semi-transparent.
        backPaint.setAlpha(150);

        buttonPaint.setTextSize(bigTextSize);
        buttonPaint.setColor(BIG_TEXT_COLOR);
        // STROKE makes drawRect with this paint outline the buttons instead of filling them.
        buttonPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextSize(locationTextSize);
        textPaint.setColor(SMALL_TEXT_COLOR);
        speedPaint.setTextSize(bigTextSize);
        speedPaint.setColor(BIG_TEXT_COLOR);

        timerPaint.setTextSize(bigTextSize);
        timerPaint.setColor(BIG_TEXT_COLOR);
        timerPaint.setTextAlign(Paint.Align.CENTER);

        r = new Rect();
        speedRect = new Rect();
        kRect = new Rect();
        evenTextBounds = new Rect();
        wayNumberTextBounds = new Rect();
        currentTimeTextBounds = new Rect();
        lineCoordinateBounds = new Rect();



        // Extends the train's rectangle upward by one smallTextSize, so taps just above the train
        // also open the length editor.
        trainRect = new Rect(trainObject.getRectangle().left, trainObject.getRectangle().top - smallTextSize, trainObject.getRectangle().right,
                trainObject.getRectangle().bottom);
        // The minus button is a smallTextSize square sitting above and to the left of trainRect's
        // top-left corner; the plus copy is shifted until its left edge reaches trainRect.right,
        // and trainLengthRect spans the gap between them.
        mnsLenButton = new Rect(trainRect.left - smallTextSize, trainRect.top - smallTextSize,
                trainRect.left, trainRect.top);
        plsLenButton = new Rect(mnsLenButton);
        plsLenButton.offset(trainRect.right - plsLenButton.left, 0);
        trainLengthRect = new Rect(mnsLenButton.right , mnsLenButton.top, plsLenButton.left, mnsLenButton.bottom);
        trainLength = String.valueOf(trainObject.getTrainLengthVag());
        locoLength = String.valueOf(trainObject.getLocoLength());
        // A strip as wide as the train rectangle covering the picket row.
        profileScaleButtonSector = new Rect(trainRect.left, PicketManager.START_Y,trainRect.right, PicketManager.START_Y + PicketManager.PICKET_HEIGHT);

        // Sample strings fix box sizes before any real text exists; the clock box width comes from
        // this sample's measured advance.
        float assumedWidth = speedPaint.measureText("22:22:22");
        float lineHeight = speedPaint.descent() - speedPaint.ascent();
        this.centerText = lineHeight;
        speedPaint.getTextBounds("22:22:22", 0, 8, currentTimeTextBounds);

        speedPaint.getTextBounds("2222 км 10 пк", 0, 13, lineCoordinateBounds);
        speedPaint.getTextBounds("V 222.22", 0, 8, speedRect);
        // getTextBounds returns bounds relative to the baseline, with top negative, so offsetTo
        // places the box with its top at lineHeight.
        lineCoordinateBounds.offsetTo(Screen.MARGIN, (int) lineHeight);


        // Square buttons of side smallTextSize at the screen bottom; plus is shifted two widths
        // right, leaving one width between them for the multiplier. With side 40, minus spans x
        // 40..80 and plus 120..160 before the margin offset, and the multiplier is centred at x
        // 100.
        mnsBounds = new Rect(smallTextSize, Screen.HEIGHT - 2 - smallTextSize, 2 * smallTextSize, Screen.HEIGHT - 2);
        mnsBounds.offset(Screen.MARGIN,0);
        plsBounds = new Rect(mnsBounds);
        plsBounds.offset(2*(mnsBounds.right - mnsBounds.left),0);

        // Right-aligns the clock box: its left edge is the screen width minus the sample width
        // minus the margin.
        currentTimeTextBounds.offsetTo((int) (Screen.WIDTH - assumedWidth - Screen.MARGIN), (int) lineHeight);
        // Read before the inset near the end of the constructor, so it is the text's bottom, not
        // the enlarged tap box's.
        TOP_LINE = currentTimeTextBounds.bottom;

        timerTextBounds = new Rect(currentTimeTextBounds);
        // The timer box sits one text height below the clock box, and the reset box one height
        // below that; inset(0, -h) then grows the reset box by h on both top and bottom, making it
        // three heights tall.
        timerTextBounds.offsetTo((int) (Screen.WIDTH - assumedWidth - Screen.MARGIN), currentTimeTextBounds.bottom + timerTextBounds.height());
        resetButtonBounds = new Rect(timerTextBounds);
        resetButtonBounds.offsetTo(timerTextBounds.left, timerTextBounds.bottom + resetButtonBounds.height());
        resetButtonBounds.inset(0, -resetButtonBounds.height());



        // Only sets directionText from eMap, which the Bundle restore may have changed.
        toggleDirection();

        // The header row is laid out right to left: direction left of the clock, way number left
        // of direction, the K label left of the way number, each one margin apart.
        speedPaint.getTextBounds("НЕЧЕТ", 0, 5, evenTextBounds);
        evenTextBounds.offsetTo(currentTimeTextBounds.left - Screen.MARGIN - evenTextBounds.width(),
                (int) lineHeight);

        speedPaint.getTextBounds("ППП", 0, 3, wayNumberTextBounds);
        wayNumberTextBounds.offsetTo(evenTextBounds.left - Screen.MARGIN - wayNumberTextBounds.width(),
                (int) lineHeight);

        speedPaint.getTextBounds("ППП", 0, 3, kRect);
        kRect.offsetTo(wayNumberTextBounds.left - Screen.MARGIN - kRect.width(),
                (int) lineHeight);


        // VectorDrawableCompat.create can return null, so each icon's rect is built only when its
        // drawable loaded.
        if (satelliteIcon != null) {
            // Places the satellite icon just right of the coordinate text, with its bottom level
            // with the text's bottom.
            satelliteRect = new Rect(lineCoordinateBounds.right + Screen.MARGIN,
                    lineCoordinateBounds.bottom - satelliteIcon.getIntrinsicHeight(),
                    lineCoordinateBounds.right + Screen.MARGIN + satelliteIcon.getIntrinsicWidth(),
                    lineCoordinateBounds.bottom);
            satelliteIcon.setBounds(satelliteRect);
        }

        if (stationListIcon != null) {
            // Station list button at the bottom-left corner, danger zone button at the
            // bottom-right, both resting on marginBottom.
            stationListButton = new Rect(Screen.MARGIN, marginBottom - stationListIcon.getIntrinsicHeight(),
                    Screen.MARGIN + stationListIcon.getIntrinsicWidth(), marginBottom);
            stationListIcon.setBounds(stationListButton);
        }

        if(dangerZoneListIcon != null){
            dangerZoneButton = new Rect(Screen.WIDTH - dangerZoneListIcon.getIntrinsicWidth()-Screen.MARGIN, marginBottom - dangerZoneListIcon.getIntrinsicHeight(),
                    Screen.WIDTH - Screen.MARGIN, marginBottom);
            dangerZoneListIcon.setBounds(dangerZoneButton);
        }

        // The sector label is placed left of the danger zone button with the size of the speed
        // sample; the speed label goes left of it by the width of "V 222" plus a margin.
        currentSectorRect = new Rect(speedRect);
        currentSectorRect.offsetTo(dangerZoneButton.left - Screen.MARGIN - currentSectorRect.width(), dangerZoneButton.bottom - currentSectorRect.height());
        int speedLabelWidth = (int) speedPaint.measureText("V 222");
        speedRect.offsetTo(currentSectorRect.left - speedLabelWidth - Screen.MARGIN,
                dangerZoneButton.bottom - speedRect.height());


        // The helpers are built from the train rectangle, the shared eMap and speedPaint, and the
        // saved station list state is applied straight after.
        guidePoint = new GuidePoint(mContext, trainObject.getRectangle().bottom, trainObject.getRectangle().right);
        stationManager = new StationManager(mContext, eMap, speedPaint);
        stationManager.setStationListState(stationListState);


        picketManager = new PicketManager(mContext, trainObject.getRectangle(), eMap, stationManager);
        speedManager = new SpeedManager(eMap, mContext);

        // Grows each header box by its own height above and below, to three times the text height,
        // for easier tapping; draw() offsets the baseline back to the original text bottom.
        lineCoordinateBounds.inset(0, -lineCoordinateBounds.height());
        currentTimeTextBounds.inset(0, -currentTimeTextBounds.height());
        evenTextBounds.inset(0, -evenTextBounds.height());
        wayNumberTextBounds.inset(0, -wayNumberTextBounds.height());
        kRect.inset(0, -kRect.height());

        // After the inset the clock box is three text heights tall, so a third of it is one text
        // height of padding.
        float timerPadding = currentTimeTextBounds.height() / 3.0F;

        // Backdrop covering both the timer text and the enlarged reset button, ending at the reset
        // box's bottom.
        timerBackground = new RectF(timerTextBounds.left - timerPadding, timerTextBounds.top - timerPadding, timerTextBounds.right + Screen.MARGIN, resetButtonBounds.bottom);
        guideRect = new Rect();
        int stationX = stationManager.getDefaultNextStationX();
        // Area from the train head to the default next station, between the top text line and the
        // picket strip; taps here show the guide point and long presses hide it.
        guideRect.set(TrainObject.TRAIN_HEAD_X, TOP_LINE, stationX, PicketManager.START_Y);

    }


    /**
     * Starts the self-repeating handler loop; updateUIStopRun removes the pending message, which
     * ends the loop.
     */
    private void updateUIStartRun() {
        mUpdateHandler.sendEmptyMessage(MSG_UPDATE_TIME);
    }

    private void updateUIStopRun() {
        mUpdateHandler.removeMessages(MSG_UPDATE_TIME);
    }


    /**
     * Only copies the elapsed time; updateTimer formats it during update().
     */
    private void updateUITimer() {
        if (serviceBound) {
           elapsedTime = timerService.elapsedTime();
        }
    }

    /**
     * Set on each location fix through updateMovingStats, and set again by initGui; draw() uses it
     * to decide whether track content is drawn.
     */
    void startTrack(){
        onTrack = true;
    }
    private boolean onTrack;
    /**
     * Runs the clock and timer text first, then track state; lastLineCoordinate is saved last, so
     * the next call sees a change only when changeLineCoordinate stored a new value in between.
     */
    public void update() {

        updateCurrentTime();
        updateTimer();


        if (isOnTrack()) {
            updateSatelliteStatus();

            boolean coordinateUpdated = currentLineCoordinate != lastLineCoordinate;

            if (coordinateUpdated) {
                updateOtherObjectsState();
            }

        } else {
            trainObject.setTrainColor(TRAIN_COLOR_OFF);
        }



        lastLineCoordinate = currentLineCoordinate;
    }

    /**
     * Unlike the onTrack flag, this requires initialised, non-empty pickets, so the train stays
     * grey until track data exists.
     */
    private boolean isOnTrack() {
        return (picketManager.isInitialized() && picketManager.getPickets().size() != 0);
    }

    private void updateCurrentTime() {
        currentTime = System.currentTimeMillis();
        time = getTimeWithSec(currentTime);
    }

    /**
     * While the timer is stopped, the last formatted string is kept and the overlay is hidden by
     * drawTimerOverlay.
     */
    private void updateTimer() {
        if (serviceBound && timerService.isTimerRunning()) {
            timer = getRelativeTimeString(elapsedTime);
        }
    }

    /**
     * picketManager updates first because the guide point, stations and speed limits all read its
     * getDx() for the same frame.
     */
    private void updateOtherObjectsState() {
        picketManager.update(currentLineCoordinate);
        guidePoint.update(trainObject.getRectangle().left, picketManager.getDx());
        stationManager.update(currentLineCoordinate, picketManager.getDx());
        speedManager.update(currentLineCoordinate, picketManager.getDx());
        // When no light lies ahead, getNextLightCoordinate returns -1 and no distance is shown.
        int nextLightCoordinate = getNextLightCoordinate();
        // With a light at 1500 m and the train at 1230 m the distance is 270; abs gives a positive
        // value whichever way the coordinates run.
        nextLightDistance = nextLightCoordinate < 0 ? -1 : Math.abs(nextLightCoordinate - currentLineCoordinate);

    }

    /**
     * Picks the light with the smallest screen x right of the train. closestX == 0 marks "none
     * found yet", so a light drawn at exactly x = 0 never counts, though it would be left of the
     * train anyway. Returns -1 when no light lies ahead.
     */
    private int getNextLightCoordinate() {
        List<Picket> pickets = picketManager.getPickets();
        float closestX = 0;
        int lightCoordinate = -1;
        int picketsCount = pickets.size();
        for(int i = 0; i < picketsCount; i++){
            Picket picket = pickets.get(i);
            List<WayObject> wayObjects = picket.getWayObjects();
            if(wayObjects.size() > 0){
                for(WayObject wayObject: wayObjects){
                    if(wayObject instanceof Light){
                        float x = wayObject.getX();
                        if(x > trainRect.right && (closestX == 0 || x < closestX)){
                            closestX =  x;
                            lightCoordinate = wayObject.getLineCoordinate();
                        }
                    }
                }
            }
        }
        return lightCoordinate;


    }

    /**
     * Compares the string stored by setSatellites, so "0" from changeSatellitesStatus marks no
     * fix: grey train and red icon.
     */
    private void updateSatelliteStatus() {
        if (satellites.equals("0")) {
            trainObject.setTrainColor(TRAIN_COLOR_OFF);
            satelliteIcon.setTint(Color.RED);
        } else {
            satelliteIcon.setTint(Color.WHITE);
            trainObject.setTrainColor(TRAIN_COLOR_ON);
        }
    }



    /**
     * Header items are drawn always, track content only after tracking has started, and the timer
     * overlay last so it sits on top.
     */
    public void draw(Canvas canvas) {

        satelliteIcon.draw(canvas);
        // After the inset each header box is three text heights tall, so bottom minus a third of
        // the height lands on the original text bottom: a box from 20 to 50 becomes 10 to 60, and
        // 60 - 50/3 gives 43.3 against the original bottom of 50.
        canvas.drawText(" K 1 ", kRect.left, kRect.bottom - kRect.height() / 3f, speedPaint);
        canvas.drawText(directionText, evenTextBounds.left, evenTextBounds.bottom - evenTextBounds.height() / 3f, speedPaint);
        canvas.drawText(wayNumberText, wayNumberTextBounds.left, wayNumberTextBounds.bottom - wayNumberTextBounds.height() / 3f, speedPaint);
        canvas.drawText(time, currentTimeTextBounds.left, currentTimeTextBounds.bottom - currentTimeTextBounds.height() / 3f, speedPaint);


        if (onTrack) {
            canvas.drawText(getCurrentLineCoordinate(),
                    lineCoordinateBounds.left, lineCoordinateBounds.bottom - lineCoordinateBounds.height() / 3f, speedPaint);

            guidePoint.draw(canvas);
            drawBottomBar(canvas);
            drawOtherObjects(canvas);
            drawTrainLocoLengthOverlay(canvas);
        }
        drawTimerOverlay(canvas);

    }


    /**
     * Bottom row: station list button, profile scale controls, next light distance, speed and
     * sector or an error message, and the danger zone icon.
     */
    private void drawBottomBar(Canvas canvas) {



        if(stationListIcon!= null) {
            stationListIcon.draw(canvas);
            canvas.drawRect(stationListButton, buttonPaint);
        }

        // The minus sign starts at the button's horizontal midpoint, and the multiplier at the
        // midpoint of the gap between the two buttons.
        canvas.drawText(mns, mnsBounds.left + (mnsBounds.right - mnsBounds.left) / 2f, marginBottom, speedPaint);
        canvas.drawText(pls, plsBounds.left + centerText / 2.0F, marginBottom, speedPaint);
        canvas.drawText(profileMultiplier, mnsBounds.right + (plsBounds.left - mnsBounds.right) / 2f, marginBottom, speedPaint);
        drawNextLightDistance(canvas);

        // A non-null error replaces speed and sector with centred text; setError(null) brings them
        // back.
        if (error == null) {
            canvas.drawText("V " + speedString, speedRect.left, speedRect.bottom, textPaint);
            canvas.drawText("Уч " + currentSector, currentSectorRect.left, currentSectorRect.bottom, textPaint);
        } else {
            drawCenterText(canvas, textPaint, error);
        }

        if(dangerZoneListIcon!= null){
            dangerZoneListIcon.draw(canvas);
        }

    }

    private void drawNextLightDistance(Canvas canvas){
        if (nextLightDistance >= 0) {
            canvas.drawText(nextLightDistance+ " м", plsBounds.right + Screen.MARGIN, marginBottom, textPaint);
        }
    }

    private void drawSatelliteStatus(Canvas canvas){
        canvas.drawText("Спут. " + satellites + "   Точн. " + (int) accuracy,
                plsBounds.right + Screen.MARGIN, marginBottom, textPaint);
    }

    /**
     * Drawing order sets layering: speed limits under pickets, the train over those, stations on
     * top.
     */
    private void drawOtherObjects(Canvas canvas) {
        speedManager.draw(canvas);
        this.picketManager.draw(canvas);
        this.trainObject.draw(canvas, getAvgAngle());
        this.stationManager.draw(canvas);
    }

    /**
     * Both states share one layout and differ only in the title and the value shown; HIDE draws
     * nothing.
     */
    private void drawTrainLocoLengthOverlay(Canvas canvas) {
        if (lengthState == TRAIN){
                canvas.drawText("Поезд", trainLengthRect.left, trainLengthRect.top - centerText / 2f, speedPaint);
                canvas.drawText(mns, mnsLenButton.left + (mnsLenButton.right - mnsLenButton.left) / 2f,
                        mnsLenButton.bottom - centerText / 2f, speedPaint);
                canvas.drawText(pls, plsLenButton.left + centerText / 2.0F, plsLenButton.bottom - centerText / 2f, speedPaint);
                canvas.drawText(trainLength, trainLengthRect.left + (trainLengthRect.right - trainLengthRect.left) / 2f,
                        trainLengthRect.bottom - centerText / 2f, speedPaint);


                canvas.drawRect(mnsLenButton, buttonPaint);
                canvas.drawRect(plsLenButton, buttonPaint);
        } else if (lengthState == LOCO){
            canvas.drawText("Локомотив", trainLengthRect.left, trainLengthRect.top - centerText/2f, speedPaint);
            canvas.drawText(mns, mnsLenButton.left + (mnsLenButton.right - mnsLenButton.left) / 2f,
                    mnsLenButton.bottom - centerText/2f, speedPaint);
            canvas.drawText(pls, plsLenButton.left + centerText / 2.0F, plsLenButton.bottom - centerText/2f, speedPaint);
            canvas.drawText(locoLength, trainLengthRect.left + (trainLengthRect.right - trainLengthRect.left) / 2f,
                    trainLengthRect.bottom - centerText/2f, speedPaint);


            canvas.drawRect(mnsLenButton, buttonPaint);
            canvas.drawRect(plsLenButton, buttonPaint);
        }
    }

    /**
     * Drawn only while the bound service reports a running timer, so a stopped timer leaves no
     * overlay.
     */
    private void drawTimerOverlay(Canvas canvas) {
        if (serviceBound && timerService.isTimerRunning()) {
            canvas.drawRoundRect(timerBackground, cornerRadius, cornerRadius, backPaint);
            canvas.drawText(timer, timerTextBounds.left + timerTextBounds.width() / 2f, timerTextBounds.bottom, timerPaint);
            canvas.drawText(resetButtonText, resetButtonBounds.left + resetButtonBounds.width() / 2f,
                    resetButtonBounds.bottom - resetButtonBounds.height() / 3f, timerPaint);
        }
    }

    /**
     * currentLineCoordinate is in metres; one picket is 100 m and one kilometre is 10 pickets.
     * Simple view counts from 1, so 12345 m gives "13 км 4 пк". The other view gives kilometre and
     * metres within it, zero padded, so 12345 m gives "12.345" and 12045 m gives "12.045".
     */
    private String getCurrentLineCoordinate() {
        int picket = currentLineCoordinate / 100;
        int picketFraction = picket % 10;
        String coordinate = "";
        int kilometer = picket / 10;
        if (simpleView) {
            kilometer++;
            picketFraction++;
            coordinate = kilometer + " км " + picketFraction + " пк";

        } else {
            int metres = (picket % 10) * 100 + currentLineCoordinate - picket * 100;
            int kilometerfraction = currentLineCoordinate / 1000;
            coordinate = kilometerfraction + "." + String.format(Locale.US, "%03d", metres);
        }
        return coordinate;
    }

    /**
     * Static, shared by every instance and replaced by each constructor; getTimeWithSec uses them.
     */
    private static Calendar calendar;
    private static SimpleDateFormat timeFormat;

    /**
     * onTrack is false while the helpers re-initialise at the current coordinate, the guide point
     * is hidden and the sector is re-read from eMap, then tracking resumes.
     */
    void initGui() {
        onTrack = false;
        guidePoint.hide();
        currentSector = eMap.getCurrentSector();
        picketManager.init(currentLineCoordinate);
        stationManager.init(currentLineCoordinate);
        speedManager.init(currentLineCoordinate);
        onTrack = true;
    }


    private String speedString;
    /**
     * Location speed is in metres per second; times 3.6 gives km/h. For 12.345 m/s that is 44.442,
     * shown as 44.44 with speedMeters set and 44 otherwise.
     */
    void setSpeed(float speed) {
        if (speedMeters) {
            speedString = String.valueOf(Calculation.round(speed * 3.6f, 2));
        } else {
            speedString = String.valueOf((int) Calculation.round(speed * 3.6f, 0));
        }

    }


    public void setError(String error) {
        this.error = error;
    }

    /**
     * r is reused: first for the canvas clip size, then for the text bounds, whose left and bottom
     * offsets correct the position so the text's visible box is centred. Setting LEFT alignment
     * changes the caller's paint as well.
     */
    private void drawCenterText(Canvas canvas, Paint paint, String text) {
        if (text != null) {
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.getClipBounds(r);
            int cHeight = r.height();
            int cWidth = r.width();
            paint.getTextBounds(text, 0, text.length(), r);
            float x = cWidth / 2f - r.width() / 2f - r.left;
            float y = cHeight / 2f + r.height() / 2f - r.bottom;
            canvas.drawText(text, x, y, paint);
        }

    }


    void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Uses the static calendar and formatter, so the time zone is the one set by the most recent
     * constructor.
     */
    private static String getTimeWithSec(long l) {
        calendar.setTimeInMillis(l);
        return timeFormat.format(calendar.getTime());
    }

    void setSatellites(String satellites) {

        this.satellites = satellites;
    }

    /**
     * Hours are not padded or wrapped. For 3,725,000 ms: seconds 3725, minutes 62, hours 1, giving
     * "1:02:05".
     */
    static String getRelativeTimeString(long l) {
        long seconds = l / SECOND_IN_MILLIS;
        long minutes = l / MINUTE_IN_MILLIS;
        long hours = l / HOUR_IN_MILLIS;

        return hours + ":" + getTunedTime(minutes - hours * 60) + ":" + getTunedTime(seconds - minutes * 60);
    }

    /**
     * Adds a leading zero below 10, so 5 gives "05" and 12 stays "12".
     */
    private static String getTunedTime(long l) {
        if (l < 10) {
            return "0" + l;
        } else {
            return String.valueOf(l);
        }
    }


    private void toggleSpeedView() {
        speedMeters = !speedMeters;
    }

    private void toggleDirection() {
        directionText = eMap.isEven() ? "ЧЕТ": "НЕЧЕТ";
    }

    /**
     * Flips between 1 and 2, updates the label and eMap, then notifies the callback with the new
     * value already in place.
     */
    private void toggleWayNumber() {

        setWayNumber(wayNumber == 1 ? 2 : 1);
        guiCallback.toggleWayNumber();
    }

    private void setWayNumber(int wayNumber){
        this.wayNumber = wayNumber;
        wayNumberText = "П " + this.wayNumber;
        eMap.setWayNumber(this.wayNumber);
    }

    /**
     * Does nothing before the service connects; otherwise starts or stops the service timer and
     * the matching UI poll together.
     */
    private void toggleStopWatch() {
        if (serviceBound) {
            if (!timerService.isTimerRunning()) {
                timerService.startTimer();
                updateUIStartRun();
            } else {
                timerService.stopTimer();
                updateUIStopRun();
            }
        }
    }

    /**
     * Resets both local state and the service; timeStamp marks the reset time and goes into the
     * saved Bundle.
     */
    private void resetTimer() {
        elapsedTime = 0;
        timeStamp = System.currentTimeMillis();
        pauseWatch = false;
        if (serviceBound) timerService.resetTimer();
    }
    private void timerTogglePause() {
        pauseWatch = !pauseWatch;
    }

    private void toggleCoordinateView() {
        simpleView = !simpleView;
    }
    /**
     * Steps the profile angle by 0.2 only while it is below 1, so it can end just above 1; the
     * multiplier shown is the new angle divided by 0.2, e.g. 0.4 gives 2.
     */
    private void increaseAngle() {

        float angle = picketManager.getAngle();
        if (angle < 1) {
            float newAngle = angle + 0.2f;
            picketManager.changeProfileAngle(newAngle);
            int multiplier = (int) (newAngle / 0.2f);
            profileMultiplier = String.valueOf(multiplier);
            picketManager.updatePickets();
        }
    }

    /**
     * Steps down only while the angle is above 0.3, so from 0.4 it goes to 0.2 and then stops.
     */
    private void decreaseAngle() {
        float angle = picketManager.getAngle();
        if (angle > 0.3f) {
            float newAngle = angle - 0.2f;
            picketManager.changeProfileAngle(newAngle);
            int multiplier = (int) (newAngle / 0.2f);
            profileMultiplier = String.valueOf(multiplier);
            picketManager.updatePickets();
        }
    }

    /**
     * No upper bound is applied; the pickets are recalculated so the drawn train length follows
     * the new value.
     */
    private void increaseLocoLength(int lengthLoco) {
        int length = trainObject.getLocoLength();

        int newLength = length + lengthLoco;

        trainObject.setLocoLength(newLength);
        locoLength = String.valueOf(newLength);
        picketManager.updatePickets();
    }

    /**
     * Skips when already at 0 and clamps at 0, so 5 minus 10 gives 0.
     */
    private void decreaseLocoLength(int lengthLoco) {
        if (trainObject.getLocoLength() > 0) {
            int length = trainObject.getLocoLength();
            int newLength = length - lengthLoco;
            newLength = Math.max(newLength, 0);
            trainObject.setLocoLength(newLength);
            locoLength = String.valueOf(newLength);
            picketManager.updatePickets();
        }
    }

    private void decreaseTrainLength(int lengthWagon) {

        if (trainObject.getTrainLengthVag() > 0) {
            int length = trainObject.getTrainLengthVag();
            int newLength = length - lengthWagon;
            newLength = Math.max(newLength, 0);
            trainObject.setTrainLengthVag(newLength);
            trainLength = String.valueOf(newLength);
            picketManager.updatePickets();
        }
    }

    private void increaseTrainLength(int lengthWagon) {
        int length = trainObject.getTrainLengthVag();
        int newLength = length + lengthWagon;
        trainObject.setTrainLengthVag(newLength);
        trainLength = String.valueOf(newLength);
        picketManager.updatePickets();
    }

    /**
     * Advances HIDE to TRAIN to LOCO and wraps back to HIDE.
     */
    private void toggleLengthView() {
        lengthState++;
        if (lengthState > LOCO) {
            lengthState = HIDE;
        }
    }

    /**
     * Runs on the main looper and holds GUIManager only weakly, so pending messages do not keep it
     * reachable; each update message re-posts itself after UPDATE_RATE_MS until removeMessages
     * clears it.
     */
    static
    class UIUpdateHandler extends Handler {


        private final static int UPDATE_RATE_MS = 1000;
        private final WeakReference<GUIManager> guiManagerWeakReference;

        UIUpdateHandler(GUIManager guiManager) {
            super(Looper.getMainLooper());
            this.guiManagerWeakReference = new WeakReference<>(guiManager);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == MSG_UPDATE_TIME) {
                guiManagerWeakReference.get().updateUITimer();
                sendEmptyMessageDelayed(MSG_UPDATE_TIME, UPDATE_RATE_MS);
            }
        }
    }

    public long getTime(){
        return currentTime;
    }



    private float getAvgAngle(){
        return picketManager.getAvgAngle();
    }

    /**
     * Ends the UI poll; a running timer puts the service in the foreground so it keeps counting,
     * while an idle one stops the service.
     */
    void stopServices(){
        updateUIStopRun();
        if (serviceBound) {
            if (timerService.isTimerRunning()) {
                timerService.foreground();
            } else {
                Intent timerIntent = new Intent(mContext, TimerService.class);
                mContext.stopService(timerIntent);
            }
            serviceBound = false;
        }
        // startServices has bound the connection whether or not it has connected yet.
        mContext.unbindService(mConnection);
    }

    /**
     * bindService uses flags 0, without BIND_AUTO_CREATE, so the preceding startService is what
     * creates the service.
     */
    void startServices(){
        Intent intent = new Intent(mContext, TimerService.class);
        mContext.startService(intent); //Starting the service
        mContext.bindService(intent, mConnection, 0); //Binding

    }

    /**
     * loco_length, train_length, way_number, direction and stat_list_state use the same keys the
     * constructor reads back.
     */
    public Bundle getTrackerVariables() {
        Bundle bundle = new Bundle();
        bundle.putInt("loco_length", trainObject.getLocoLength());
        bundle.putInt("train_length", trainObject.getTrainLengthVag());
        bundle.putInt("way_number", wayNumber);
        bundle.putBoolean("direction", eMap.isEven());
        bundle.putLong("timer", timeStamp);
        bundle.putFloat("angle" , picketManager.getAngle());
        bundle.putInt("stat_list_state" , stationManager.getStationListState());
        return bundle;
    }

    /**
     * Passed straight to the station manager.
     */
    public void setData(Bundle resultData) {
        stationManager.setStationIdleData(resultData);
    }



    /**
     * Always returns true, reporting the down event as handled.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    /**
     * Top row controls are exclusive, checked first to last. The checks after that run on every
     * tap, so a tap can fall into more than one of them; for example, a tap on the train that
     * opens the length editor can also hit its minus or plus button.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        // Coordinates are truncated to whole pixels for Rect.contains.
        int motionX = (int) motionEvent.getX();
        int motionY = (int) motionEvent.getY();


        if (evenTextBounds != null && evenTextBounds.contains(motionX, motionY)) {

            eMap.setEven(!eMap.isEven());
            toggleDirection();
            guiCallback.toggleDirection();

        } else if (wayNumberTextBounds != null && wayNumberTextBounds.contains(motionX, motionY)) {

            toggleWayNumber();

        } else if (kRect != null && kRect.contains(motionX, motionY)) {

            guiCallback.toggleDirection();

        } else if (currentTimeTextBounds != null && currentTimeTextBounds.contains(motionX, motionY)) {

            toggleStopWatch();

        } else if (resetButtonBounds != null && resetButtonBounds.contains(motionX, motionY)
                && serviceBound && timerService.isTimerRunning()) {
            // Only the reset button of the shown timer overlay resets it.
            resetTimer();
        } else {

            // The guide point appears only when the length editor is hidden and the station
            // manager is not editing a time.
            if(lengthState == HIDE && !stationManager.isEditTime()) {

                if (guideRect != null && guideRect.contains(motionX, motionY)) {

                    guidePoint.show();

                }


            }
        }
        if(timerTextBounds != null && timerTextBounds.contains(motionX, motionY)){
            timerTogglePause();
        }
        if(lineCoordinateBounds != null && lineCoordinateBounds.contains(motionX, motionY)){
            toggleCoordinateView();
        }

        // Minus and plus are exclusive because their boxes do not overlap; each step also
        // recalculates the pickets.
        if(mnsBounds != null && mnsBounds.contains(motionX, motionY)){
            decreaseAngle();
        } else if(plsBounds != null && plsBounds.contains(motionX, motionY)){
            increaseAngle();
        }

        if(profileScaleButtonSector != null && onTrack){
            profileScaleButtonSector.contains(motionX, motionY);
        }
        // Station taps are forwarded only while the length editor is hidden.
        if(lengthState == HIDE) {

            stationManager.singleTap(motionX, motionY);

        }

        if(!stationManager.isEditTime()) {
            if (trainRect != null && trainRect.contains(motionX, motionY) && onTrack) {

                toggleLengthView();
            }
        }

        // A single tap changes the length by 1; onLongPress uses steps of 10.
        if(mnsLenButton != null && lengthState != HIDE && mnsLenButton.contains(motionX, motionY)){

            if(lengthState == TRAIN) {

                decreaseTrainLength(1);
            }
            else if(lengthState == LOCO) {

                decreaseLocoLength(1);
            }

        }

        if(plsLenButton != null && lengthState != HIDE && plsLenButton.contains(motionX, motionY)){

            if(lengthState == TRAIN){

                increaseTrainLength(1);
            }
            else if(lengthState == LOCO) {

                increaseLocoLength(1);
            }

        }

        if(speedRect != null && speedRect.contains(motionX, motionY)){

                toggleSpeedView();
        }

        if(stationListButton != null && stationListButton.contains(motionX, motionY)){

            stationManager.toggleView();
        }

        // Opens the speed limit editor for the current way number only.
        if(dangerZoneButton != null && dangerZoneButton.contains(motionX, motionY)){
            Bundle bundle = new Bundle();
            bundle.putInt("way_number", wayNumber);
            guiCallback.launchTempSpeedLimitEditor(bundle);

        }



        return true;
    }

    /**
     * Only vertical distance is passed on, and the event is always reported as handled.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {


           stationManager.scroll(e1, e2, distanceY);

        return true;
    }

    /**
     * Mirrors onSingleTapUp for some controls: hides the guide point, changes lengths by 10, and
     * opens the station editor.
     */
    @Override
    public void onLongPress(MotionEvent motionEvent) {
        int motionX = (int) motionEvent.getX();
        int motionY = (int) motionEvent.getY();

        if(lengthState == HIDE && !stationManager.isEditTime()) {

            if (guideRect != null && guideRect.contains(motionX, motionY)) {

                guidePoint.hide();

            }


        }
        if(mnsLenButton != null && lengthState != HIDE && mnsLenButton.contains(motionX, motionY)){

            if(lengthState == TRAIN) {

                decreaseTrainLength(10);
            }
            else if(lengthState == LOCO) {

                decreaseLocoLength(10);
            }

        }

        if(plsLenButton != null && lengthState != HIDE && plsLenButton.contains(motionX, motionY)){
            if(lengthState == TRAIN){

                increaseTrainLength(10);
            }
            else if(lengthState == LOCO) {

                increaseLocoLength(10);
            }

        }

        // The editor gets the current idle station list, an empty deleted list and the haul id.
        if (stationListButton!= null && stationListButton.contains(motionX, motionY) && lengthState == HIDE) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("idle_station_list", stationManager.getStationIdleList());
            bundle.putParcelableArrayList("deleted_idle_station_list", new ArrayList<>());
            bundle.putLong("uchastok", stationManager.getHaulId());
            guiCallback.launchStationEditor(bundle);
        }
    }



    /**
     * Returns false, leaving flings unhandled here.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Log.d("MyTag", "onFling");
        return false;
    }

    /**
     * Releases only the speed manager's resources.
     */
    public void destroy() {
        speedManager.destroy();
    }



    /**
     * Only stores the value; update() compares it with the previous one and pushes it to the
     * helpers.
     */
    @Override
    public void changeLineCoordinate(int newLineCoordinate) {
        currentLineCoordinate = newLineCoordinate;
    }

    /**
     * Called by the fragment to rebuild the display state at the current coordinate.
     */
    @Override
    public void init() {
        initGui();
    }

    /**
     * Each fix marks tracking as started and refreshes speed and accuracy; the satellite count
     * arrives separately.
     */
    public void updateMovingStats(Location location) {
        startTrack();
        setSpeed(location.getSpeed());
        setAccuracy(location.getAccuracy());
    }

    /**
     * With no satellites, accuracy and speed are zeroed so old values are not shown as current.
     */
    public void changeSatellitesStatus(int satellites) {
        setSatellites(String.valueOf(satellites));
        if(satellites == 0) {
            setAccuracy(0);
            setSpeed(0);
        }
    }

    private void playDangerSound() {

    }

    private void drawEmptyCarriageIcon(Canvas canvas) {

    }
}
