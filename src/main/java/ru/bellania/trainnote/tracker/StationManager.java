/*
 * Tracks the stations of the current sector as the train moves. It slides the current and next
 * station labels across the screen and keeps a per-train log of arrival and departure times,
 * written to SQLite only when the "station_rec" preference is on and a train row was found. init
 * builds the ordered station list and places both labels, and update and draw do nothing until it
 * has run. Each update moves the labels one step, and once the next station reaches the train head
 * it becomes current, gets an arrival time and is saved. singleTap drives a small time-editing
 * panel through timeEditState, while toggleView and scroll control which form of the log draw
 * shows.
 */
package ru.bellania.trainnote.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.calculationhelper.TimeCalculation;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.delegatemodel.StationIdleItem;
import ru.bellania.trainnote.util.AppConfig;

public class StationManager {

    /**
     * List display states, cycled by toggleView in the order HIDE, SHOW_LAST, SHOW and back to
     * HIDE.
     */
    private static final int SHOW = 2;
    private static final int SHOW_LAST = 1;
    private static final int HIDE = 0;

    /**
     * Steps of the time-editing panel held in timeEditState, where 0 means the panel is closed.
     */
    private static final int ARRIVAL = 1;
    private static final int DEPARTURE = 2;

    private final EMap emap;
    private final Paint stationPaint;
    private final Rect currentStationRect;
    private final Rect nextStationRect;
    private final float centerText;
    private final float stationButtonTextHeight;
    private final Rect timeEditTextBounds;

    private final int marginTopLeft;
    private final int stationMarginTop;
    private final int bottomLine;
    private final RectF frame;

    private final Rect plusTimeButton;
    private final Rect minusTimeButton;
    private final Rect nextButtonRect;
    private final float cornerRadius;


    /**
     * Station list of the active sector, reordered by prepareStationList so that the list index
     * follows the direction of travel.
     */
    private final List<Station> currentSectorStations;
    private final Paint textPaint;
    private final Paint buttonPaint;


    private final Rect background;
    private final Calendar calendar;
    private final Paint backPaint;
    private final Paint stationButtonPaint;
    private final Paint centerButtonPaint;

    private final Rect stationNameRect;
    private final Rect timeArrivDepartRect;

    private Rect rightArrowRect;
    private Rect downArrowRect;
    private Rect leftArrowRect;
    private Rect rightDownRect;
    private final boolean isNeedSave;
    private final TimeZone timeZone;

    private boolean isStationInit;
    private Station currentStation;
    private Station nextStation;

    /**
     * Log of recorded stations, with the newest entry last; createStation numbers each entry one
     * above the previous entry's order.
     */
    private ArrayList<StationIdleItem> stationIdleItems;
    /**
     * Label x positions in screen pixels, derived from track distance, so they can lie far off
     * screen; the drawn rects are clamped separately in update.
     */
    private int currentStationX;
    private int nextStationX;
    /**
     * Right-aligned x at which the next-station label stays pinned until the real station comes
     * closer than that.
     */
    private int nextStationDefaultX;

    /**
     * Baseline y of the list header row; negative values mean the list is scrolled up past the
     * top.
     */
    private float stationListVerticalPosition;
    private VectorDrawableCompat leftArrowIcon;
    private VectorDrawableCompat rightArrowIcon;
    private VectorDrawableCompat downArrowIcon;
    private VectorDrawableCompat rightDownArrowIcon;
    private VectorDrawableCompat recordIcon;
    private SQLiteDatabase sqLiteDatabase;
    /**
     * 0 closed, ARRIVAL or DEPARTURE while editing; changeTimeEditState advances it.
     */
    private int timeEditState = 0;
    /**
     * While the panel is open this refers to an entry inside stationIdleItems, so the plus, minus
     * and toggle buttons change the log entry directly.
     */
    private StationIdleItem tempStation = new StationIdleItem();
    private int stationListState = 0;
    /**
     * Stays 0 when initDb finds no train row, and both save methods skip the database while it is
     * 0.
     */
    private long trainId = 0;
    /**
     * Set when the first query returns no cursor; it suppresses the record icon in draw.
     */
    private boolean showWarning;
    private long haulId;

    /**
     * Fixes all layout geometry once from resources and Screen sizes, so the rects stay valid only
     * for the screen size in effect when the manager is created.
     */
    StationManager(Context context, EMap emap, Paint stationPaint) {
        this.emap = emap;
        this.stationPaint = stationPaint;
        this.calendar = Calendar.getInstance();
        final int buttonSize = context.getResources().getDimensionPixelSize(R.dimen.button_size);
        this.cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.corner_radius);
        this.marginTopLeft = context.getResources().getDimensionPixelSize(R.dimen.margin) / 2;
        this.bottomLine = PicketManager.START_Y + PicketManager.PICKET_HEIGHT;
        isNeedSave = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("station_rec", false);
        timeZone = AppConfig.getCapitalTimeZone(context);
        currentSectorStations = new ArrayList<>();
        stationIdleItems = new ArrayList<>();
        showWarning = false;

        // Runs before resetStationListVerticalPosition below, so the list height already counts
        // the entries loaded from the database.
        if (isNeedSave) {
            initDb(context);
        }

        currentStationRect = new Rect();
        timeEditTextBounds = new Rect();


        int textSize = context.getResources().getDimensionPixelSize(R.dimen.kilometer_text_size);
        buttonPaint = new Paint();
        buttonPaint.setTextSize(textSize);
        buttonPaint.setColor(Color.parseColor("#757575"));


        Paint centerPaintText = new Paint();
        centerPaintText.setColor(GUIManager.BIG_TEXT_COLOR);
        centerPaintText.setStyle(Paint.Style.STROKE);
        // Height of one button text line, later used to centre the "-" and "+" glyphs vertically
        // inside their squares.
        centerText = buttonPaint.descent() - buttonPaint.ascent();

        int locationTextSize = context.getResources().getDimensionPixelSize(R.dimen.location_text_size);
        textPaint = new Paint();
        textPaint.setTextSize(locationTextSize);
        textPaint.setColor(GUIManager.SMALL_TEXT_COLOR);

        //кнопка отправлен прибыл
        stationButtonPaint = new Paint();
        stationButtonPaint.setTextSize(textSize);
        stationButtonPaint.setColor(GUIManager.BIG_TEXT_COLOR);
        stationButtonPaint.setTextAlign(Paint.Align.CENTER);
        stationButtonTextHeight = stationButtonPaint.descent() - stationButtonPaint.ascent();
        //обводка кнопок
        centerButtonPaint = new Paint();
        centerButtonPaint.setColor(GUIManager.BIG_TEXT_COLOR);
        centerButtonPaint.setStyle(Paint.Style.STROKE);
        centerButtonPaint.setTextAlign(Paint.Align.CENTER);

        backPaint = new Paint();
        backPaint.setColor(Color.BLACK);
        backPaint.setAntiAlias(true);
        backPaint.setAlpha(150);

        // The list backdrop is as wide as a sample full row of text and reaches from the top of
        // the screen down to bottomLine; scroll also uses it as the touch area.
        background = new Rect();
        textPaint.getTextBounds("ШШШШШШШШ - приб: 22:22 отпр: 22:22 Ход", 0, "ШШШШШШШШ - приб: 22:22 отпр: 22:22 Ход".length(), background);
        background.offsetTo(0, 0);
        // Must be assigned before resetStationListVerticalPosition runs, because the list height
        // is computed from it.
        stationMarginTop = marginTopLeft;
        background.bottom = bottomLine;
        resetStationListVerticalPosition();


        timeArrivDepartRect = new Rect();
        textPaint.getTextBounds("22:22_", 0, 6, timeArrivDepartRect);
        stationNameRect = new Rect();
        textPaint.getTextBounds("ШШШШШШШШ", 0, "ШШШШШШШШ".length(), stationNameRect);


        buttonPaint.getTextBounds("Отправление", 0, "Отправление".length(), timeEditTextBounds);

        // Gives currentStationRect its text height before initIcons runs, since every arrow rect
        // is sized from that height.
        stationPaint.getTextBounds("ШШШШШШШШ", 0, "ШШШШШШШШ".length(), currentStationRect);

        initIcons(context);
        // Copied before the offset below so that the next-station rect takes only the size, not
        // the position.
        nextStationRect = new Rect(currentStationRect);
        currentStationRect.offsetTo(TrainObject.TRAIN_HEAD_X, GUIManager.STATION_TOP);

        // A square one button wide, just left of the screen centre. For example, with a 1080x1920
        // screen and buttonSize 100 it spans x 340..440 and y 860..960.
        minusTimeButton = new Rect(Screen.WIDTH / 2 - buttonSize * 2,
                (Screen.HEIGHT - buttonSize * 4) / 2 + buttonSize,
                Screen.WIDTH / 2 - buttonSize,
                (Screen.HEIGHT - buttonSize * 4) / 2 + buttonSize * 2);

        plusTimeButton = new Rect(minusTimeButton);
        // The title and time text sits right of the minus button and is centred on its height; the
        // plus button then starts where the text ends, so the panel width follows the width of the
        // longest title.
        timeEditTextBounds.offsetTo(minusTimeButton.right, (int) (minusTimeButton.top + (minusTimeButton.height() -
                timeEditTextBounds.height()) / 2f));
        plusTimeButton.offsetTo(timeEditTextBounds.right, minusTimeButton.top);

        // The wide button under the text spans between the two squares and is one button tall,
        // from y 960 to 1060 in the example above.
        nextButtonRect = new Rect(minusTimeButton.right, minusTimeButton.bottom, plusTimeButton.left, plusTimeButton.bottom + buttonSize);
        // The dark panel frame adds one button size of margin around all three buttons.
        frame = new RectF(minusTimeButton.left - buttonSize,
                minusTimeButton.top - buttonSize,
                plusTimeButton.right + buttonSize,
                nextButtonRect.bottom + buttonSize);

        nextStationDefaultX = Screen.WIDTH - stationMarginTop - currentStationRect.width();
        nextStationRect.offsetTo(nextStationDefaultX, GUIManager.STATION_TOP);
        isStationInit = false;
    }

    /**
     * Loads the newest common_table row by yavka_time_stamp. From its train_list rows, ordered by
     * line, the loops keep the last row's _id and uchastok. Then it loads that train's
     * idle_stations rows in station_order. When a query returns no rows, trainId or the loaded
     * list stays empty.
     */
    private void initDb(Context context) {
        sqLiteDatabase = DBHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("select _id from common_table order by yavka_time_stamp DESC limit 1;", null);
        long yavkaId = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                yavkaId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            cursor.close();

            if (yavkaId != 0) {
                cursor = sqLiteDatabase.rawQuery("select _id, uchastok from train_list where common_id = " + yavkaId + " order by line;", null);
                haulId = 0;
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        trainId = cursor.getLong(cursor.getColumnIndex("_id"));
                        haulId = cursor.getLong(cursor.getColumnIndex("uchastok"));
                    }
                    cursor.close();
                }
                if (trainId != 0) {
                    cursor = sqLiteDatabase.rawQuery("select *  from idle_stations where train_id = " + trainId + " order by station_order;", null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            StationIdleItem item = StationIdleItem.createFromCursor(cursor);
                            stationIdleItems.add(item);
                        }
                        cursor.close();
                    }
                }
            }
        } else {
            showWarning = true;
        }
    }

    /**
     * Builds the arrow icons with a rect as tall as the station text and as wide as the icon,
     * placed above y 0; update moves them beside the labels on every step.
     */
    private void initIcons(Context context) {
        final int iconMargin = marginTopLeft;
        final int iconSize = context.getResources().getDimensionPixelSize(R.dimen.mini_icon_size);
        // The save icon sits at the top-left corner, and draw shows it only while the list is
        // hidden.
        Rect recordIconRect = new Rect(iconMargin, 0, iconMargin + iconSize, iconSize);
        recordIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_save_24dp, null);
        if (recordIcon != null) {
            recordIcon.setBounds(recordIconRect);
        }


        leftArrowIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_chevron_left_24dp, null);
        rightArrowIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_chevron_right_24dp, null);
        downArrowIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_expand_more_24dp, null);
        rightDownArrowIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_expand_more_24dp, null);
        VectorDrawableCompat icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_last_page_24dp, null);

        leftArrowRect = new Rect();
        rightArrowRect = new Rect();
        downArrowRect = new Rect();
        rightDownRect = new Rect();
        Rect iconRect = new Rect();


        if (leftArrowIcon != null) {
            leftArrowRect.set(0, -currentStationRect.height(), leftArrowIcon.getIntrinsicWidth(), 0);

        }
        if (rightArrowIcon != null) {
            rightArrowRect.set(0, -currentStationRect.height(), rightArrowIcon.getIntrinsicWidth(), 0);

        }
        if (downArrowIcon != null) {
            downArrowRect.set(0, -currentStationRect.height(), downArrowIcon.getIntrinsicWidth(), 0);
        }
        if (rightDownArrowIcon != null) {
            rightDownRect.set(0, -currentStationRect.height(), rightDownArrowIcon.getIntrinsicWidth(), 0);
        }

        if (icon != null) {
            iconRect.set(0, -currentStationRect.height(), icon.getIntrinsicWidth(), 0);
        }




    }


    /**
     * Call init first, because nothing moves while isStationInit is false. stepInPixels is how far
     * the track moved since the last call, and init passes 0 to lay out the labels without moving
     * them.
     */
    void update(int currentPosition, int stepInPixels) {
        if (isStationInit) {
            if (nextStation != null) {
                // getTextBounds resets the rect origin to the text baseline, so the offsetTo
                // further down is needed on every call.
                stationPaint.getTextBounds(nextStation.getName(), 0, nextStation.getName().length(), nextStationRect);

                // When the next station's real position passes the train head it becomes current:
                // its arrival is recorded and saved, a new next station is chosen, and its
                // position is computed from the track distance.
                if (nextStationX < TrainObject.TRAIN_HEAD_X) {
                    currentStation = nextStation;
                    currentStationRect.set(nextStationRect);
                    StationIdleItem idleItem = setArrivalTime();
                    saveStationToDataBase(idleItem);
                    currentStationX = nextStationX;
                    nextStation = getNextStation();
                    setNextStationPosition(currentPosition);
                }
            }
            //сдвигаем на шаг.

            currentStationX = currentStationX - stepInPixels;
            nextStationX = nextStationX - stepInPixels;


            // The next label never goes right of its pinned default x. For example, with a default
            // of 900 and a real x of 2000 it is drawn at 900, and once the real x reaches 850 it
            // moves with the track.
            int nextX = Math.min(nextStationX, nextStationDefaultX);
            //сдвигаем
            int currentX = Math.max(currentStationX, marginTopLeft);
            nextStationRect.offsetTo(nextX, GUIManager.STATION_TOP);
            if (rightArrowIcon != null) {
                // Both right-side arrows share one spot at the end of the next label; draw shows
                // only one of them.
                rightArrowRect.offsetTo(nextStationRect.right, nextStationRect.bottom - rightArrowRect.height());
                rightArrowIcon.setBounds(rightArrowRect);
            }
            if (rightDownArrowIcon != null) {
                rightDownRect.offsetTo(nextStationRect.right, nextStationRect.bottom - rightDownRect.height());
                rightDownArrowIcon.setBounds(rightDownRect);
            }


            currentStationRect.offsetTo(currentX, GUIManager.STATION_TOP);
            if (leftArrowIcon != null) {
                leftArrowRect.offsetTo(currentStationRect.left - leftArrowRect.width(), currentStationRect.bottom - leftArrowRect.height());
                leftArrowIcon.setBounds(leftArrowRect);
            }
            if (downArrowIcon != null) {
                downArrowRect.offsetTo(currentStationRect.left - downArrowRect.width(), currentStationRect.bottom - downArrowRect.height());
                downArrowIcon.setBounds(downArrowRect);
            }

        }
    }

    /**
     * Stamps the current minute as departure, squeezes short stops with correctStationTime, then
     * saves. Nothing happens when getStation finds no entry that can take a departure.
     */
    void setDepartureTime() {
        long departure = System.currentTimeMillis();
        departure = clearTime(departure);
        StationIdleItem idleItem = getStation();
        if (idleItem != null) {
            idleItem.setTimeDeparture(departure);
            correctStationTime(idleItem);
            saveStationToDataBase(idleItem);
        }

    }

    /**
     * Returns the newest log entry if it belongs to the current station and has no departure yet.
     * It returns null if that entry has already departed. When the newest entry belongs to another
     * station, or the log is empty, it appends a fresh entry for the current station, or returns
     * null if there is no current station.
     */
    private StationIdleItem getStation() {
        StationIdleItem stationIdleItem;
        if (stationIdleItems.size() > 0) {
            stationIdleItem = stationIdleItems.get(stationIdleItems.size() - 1);

            if (currentStation != null && stationIdleItem.getLineCoordinate() == currentStation.getLineCoordinate()) {
                if (stationIdleItem.getTimeDeparture() == 0) {
                    return stationIdleItem;
                }
                return null;
            }
        }
        if (currentStation != null) {
            stationIdleItem = createStation(currentStation);
            stationIdleItems.add(stationIdleItem);
            return stationIdleItem;
        }
        return null;
    }

    /**
     * Корректировка времени: если между прибытием и отправлением меньше 5 минут,
     * то прибытие и отправление ставятся на середину интервала (с точностью до минуты)
     *
     * @param stationIdleItem станция
     */
    private void correctStationTime(StationIdleItem stationIdleItem) {
        // Example: arrival 10:00 and departure 10:04 give an interval of 240000 ms, which is 4
        // whole minutes, half of that is 2, so both times become 10:02. The change applies only
        // when both times are set.
        long arrivalTime = stationIdleItem.getTimeArrival();
        long departureTime = stationIdleItem.getTimeDeparture();
        boolean isContinue = ((arrivalTime != 0) & (departureTime != 0));
        if (isContinue) {
            long interval = Math.abs(arrivalTime - departureTime);
            if (interval < 300000) {
                long correct = departureTime - ((interval / TimeCalculation.MINUTE_IN_MILLIS) / 2)*TimeCalculation.MINUTE_IN_MILLIS;
                correct = clearTime(correct);
                stationIdleItem.setTimeArrival(correct);
                stationIdleItem.setTimeDeparture(correct);

            }
        }
    }


    private StationIdleItem setArrivalTime() {
        return setArrivalTime(System.currentTimeMillis());
    }

    /**
     * Reuses the newest entry when it belongs to the current station and keeps any arrival it
     * already has. Otherwise it appends a new entry, so a station gets a new entry only when it
     * differs from the last one logged.
     */
    private StationIdleItem setArrivalTime(long timeStamp) {
        timeStamp = clearTime(timeStamp);
        StationIdleItem stationIdleItem;
        if (stationIdleItems.size() > 0) {
            stationIdleItem = stationIdleItems.get(stationIdleItems.size() - 1);
            if (stationIdleItem.getLineCoordinate() == currentStation.getLineCoordinate()) {
                if (stationIdleItem.getTimeArrival() == 0) {
                    stationIdleItem.setTimeArrival(timeStamp);
                }
            } else {
                stationIdleItem = createStation(currentStation);
                stationIdleItem.setTimeArrival(timeStamp);
                stationIdleItems.add(stationIdleItem);
            }
        } else {
            stationIdleItem = createStation(currentStation);
            stationIdleItem.setTimeArrival(timeStamp);
            stationIdleItems.add(stationIdleItem);
        }
        return stationIdleItem;
    }


    /**
     * The order continues from the last entry, for example 4 after an entry with order 3, and 0
     * for an empty log; it is stored as station_order.
     */
    private StationIdleItem createStation(Station station) {
        StationIdleItem item = new StationIdleItem();
        item.setLineCoordinate(station.getLineCoordinate());
        item.setStationName(station.getName());
        int order = 0;
        if (stationIdleItems.size() > 0) {
            order = stationIdleItems.get(stationIdleItems.size() - 1).getOrder() + 1;
        }
        item.setOrder(order);
        item.setTrainId((int) trainId);
        return item;
    }

    /**
     * With an _id present, CONFLICT_REPLACE overwrites that row. Storing the returned row id back
     * on the item makes every later save of the same entry replace its row rather than add one.
     */
    private void saveStationToDataBase(StationIdleItem idleItem) {
        boolean isContinue = (isNeedSave & (trainId != 0));
        if (isContinue) {
            ContentValues cv = new ContentValues();
            cv.put("train_id", idleItem.getTrainId());
            cv.put("station_name", idleItem.getStationName());

            cv.put("time_arrival", idleItem.getTimeArrival());
            cv.put("time_departure", idleItem.getTimeDeparture());
            cv.put("station_order", idleItem.getOrder());
            cv.put("station_id", idleItem.getLineCoordinate());

            if (idleItem.getId() != 0) {
                cv.put("_id", idleItem.getId());
            }
            long id = sqLiteDatabase.insertWithOnConflict("idle_stations",
                    null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            idleItem.setId((int) id);
        }
    }

    /**
     * Cuts seconds and milliseconds using the shared calendar, for example 10:17:45.300 becomes
     * 10:17:00.000, so times compare and subtract in whole minutes.
     */
    private long clearTime(long time) {
        calendar.setTimeInMillis(time);
        calendar.clear(Calendar.MILLISECOND);
        calendar.clear(Calendar.SECOND);
        return calendar.getTimeInMillis();
    }


    public void draw(Canvas canvas) {
        if (isStationInit) {
            if (nextStation != null) {

                canvas.drawText(nextStation.getName(), nextStationRect.left, nextStationRect.bottom, buttonPaint);
                // The real next station lies beyond the pinned label, so the plain right arrow is
                // shown; once the label moves with the track, the other right-side icon is used.
                if (nextStationX > nextStationRect.right) {
                    if (rightArrowIcon != null) {
                        rightArrowIcon.draw(canvas);
                    }
                } else {
                    if (rightDownArrowIcon != null) {
                        rightDownArrowIcon.draw(canvas);
                    }
                }

            }

            if (currentStation != null) {
                // Compares the end of the current station, its start x plus its length converted
                // to pixels, with the right edge of the label. A station already left behind gets
                // the left arrow, and one still under the label gets the down arrow.
                if ((currentStationX + (currentStation.getLength() * PicketManager.ONE_METER_LENGTH)) < currentStationRect.right) {
                    if (leftArrowIcon != null) {
                        leftArrowIcon.draw(canvas);
                    }
                } else {
                    if (downArrowIcon != null) {
                        downArrowIcon.draw(canvas);
                    }
                }

                // The open editing panel shows the title for the current step, the edited time or
                // "-:-" when it is 0, the minus and plus squares, and the wide button below.
                if (timeEditState != 0) {
                    long timeStamp;
                    String editText;
                    if (timeEditState == ARRIVAL) {
                        timeStamp = tempStation.getTimeArrival();
                        editText = "Прибытие";
                    } else {
                        timeStamp = tempStation.getTimeDeparture();
                        editText = "Отправление";
                    }
                    String time = "-:-";
                    if (timeStamp != 0) {
                        time = TimeCalculation.getTime(timeStamp, timeZone);
                    }
                    canvas.drawRoundRect(frame, cornerRadius, cornerRadius, backPaint);
                    canvas.drawRect(minusTimeButton, centerButtonPaint);
                    canvas.drawRect(plusTimeButton, centerButtonPaint);
                    canvas.drawRect(nextButtonRect, centerButtonPaint);
                    canvas.drawText(editText, timeEditTextBounds.left + timeEditTextBounds.width() / 2f, minusTimeButton.top,
                            stationButtonPaint);
                    canvas.drawText("ДАЛЕЕ", nextButtonRect.left + nextButtonRect.width() / 2f, nextButtonRect.bottom - stationButtonTextHeight / 2f, stationButtonPaint);

                    canvas.drawText("-", minusTimeButton.left + (minusTimeButton.right - minusTimeButton.left) / 2f,
                            minusTimeButton.bottom - centerText / 2, stationButtonPaint);

                    canvas.drawText("+", plusTimeButton.left + (plusTimeButton.right - plusTimeButton.left) / 2f,
                            plusTimeButton.bottom - centerText / 2, stationButtonPaint);

                    canvas.drawText(time, timeEditTextBounds.left + (timeEditTextBounds.right -
                                    timeEditTextBounds.left) / 2f,
                            timeEditTextBounds.bottom,
                            stationButtonPaint);

                    canvas.drawText(currentStation.getName(), currentStationRect.left, currentStationRect.bottom, stationButtonPaint);
                } else {
                    canvas.drawText(currentStation.getName(), currentStationRect.left, currentStationRect.bottom, buttonPaint);
                }
            } else {
                // Without a current station the editing panel is closed, so a stale edit state
                // cannot survive into a later draw.
                timeEditState = 0;
            }

            switch (stationListState) {
                case SHOW_LAST:
                    drawLastStation(canvas);
                    break;
                case SHOW:
                    drawStationList(canvas);
                    break;
                case HIDE:
                    break;
            }
        }
        // The record icon is drawn even before init, but only when saving is enabled, the first
        // query returned a cursor and the list is hidden.
        if ((!showWarning & (stationListState == HIDE) & isNeedSave) && recordIcon != null) {
            recordIcon.draw(canvas);
        }
    }

    /**
     * Draws one line for the newest entry. Equal arrival and departure use the single-time format,
     * and if the previous entry has a departure the line ends with the running minutes; for
     * example, a departure at 10:00 and an arrival at 10:17 append 17.
     */
    private void drawLastStation(Canvas canvas) {
        String text = "Пусто";
        if (stationIdleItems.size() != 0) {
            StationIdleItem item = stationIdleItems.get(stationIdleItems.size() - 1);

            long time = item.getTimeArrival();
            String arrivalText = "-:-";
            if (time != 0) {
                arrivalText = TimeCalculation.getTime(item.getTimeArrival(), timeZone);
            }
            String departureText = "-:-";
            if (item.getTimeDeparture() != 0) {
                departureText = TimeCalculation.getTime(item.getTimeDeparture(), timeZone);
            }
            String name = item.getStationName();
            if (item.getTimeArrival() == item.getTimeDeparture()) {
                text = name + " - прослед: " + arrivalText;
            } else {
                text = name + " - приб: " + arrivalText + " отпр: " + departureText;
            }
            String runningTimeText = "";
            if (stationIdleItems.size() > 1) {
                StationIdleItem prevItem = stationIdleItems.get(stationIdleItems.size() - 2);
                long exitTime = prevItem.getTimeDeparture();
                if ((exitTime > 0) & (item.getTimeArrival() > 0)) {
                    runningTimeText = " ход: " + (item.getTimeArrival() - exitTime) / TimeCalculation.MINUTE_IN_MILLIS;
                }
            }
            text = text + runningTimeText;

        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, marginTopLeft, stationMarginTop, textPaint);
    }

    /**
     * Draws a table whose header shares its row with the first entry's baseline step. Columns sit
     * at fixed offsets from the name width: arrival at +0, stop minutes at +1 column, departure at
     * +2 columns and running minutes at +3 columns. The header has no label for the stop-minutes
     * column.
     */
    private void drawStationList(Canvas canvas) {
        StationIdleItem item;
        float currentTextY = stationListVerticalPosition;
        if (stationIdleItems.size() == 0) {
            canvas.drawText("Пусто", marginTopLeft, currentTextY, textPaint);
        } else {
            canvas.drawRect(background, backPaint);
            long departureTime;
            for (int i = 0; i < stationIdleItems.size(); i++) {
                item = stationIdleItems.get(i);
                long arrivalTime = item.getTimeArrival();
                departureTime = item.getTimeDeparture();
                long prevDepTime = 0;
                int timeColWidth = timeArrivDepartRect.width();
                String print = item.getStationName();

                textPaint.setTextAlign(Paint.Align.LEFT);
                if (i == 0) {
                    canvas.drawText("Станция", marginTopLeft, currentTextY, textPaint);
                    canvas.drawText("Приб", marginTopLeft + stationNameRect.width(), currentTextY, textPaint);
                    canvas.drawText("Отпр", marginTopLeft + stationNameRect.width() + timeColWidth * 2, currentTextY, textPaint);
                    canvas.drawText("Ход", marginTopLeft + stationNameRect.width() + timeColWidth * 3, currentTextY, textPaint);
                    currentTextY += stationMarginTop;
                } else {
                    // Rows below bottomLine are skipped; rows scrolled above the top are still
                    // drawn at negative y.
                    if (currentTextY > bottomLine) {
                        return;
                    }
                    prevDepTime = stationIdleItems.get(i - 1).getTimeDeparture();
                }
                canvas.drawText(print, marginTopLeft, currentTextY, textPaint);


                if (item.getTimeArrival() == 0) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText("-:-", marginTopLeft + stationNameRect.width() + timeColWidth / 2f, currentTextY, textPaint);

                } else {
                    print = TimeCalculation.getTime(item.getTimeArrival(), timeZone);
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(print, marginTopLeft + stationNameRect.width(), currentTextY, textPaint);
                }

                // Stop length in minutes, shown only when both times are set and departure is
                // later; for example 10:02 to 10:09 shows 7.
                long diff = departureTime - arrivalTime;
                print = "-";
                if ((diff > 0) & (arrivalTime > 0) & (departureTime > 0)) {
                    print = String.valueOf(diff / TimeCalculation.MINUTE_IN_MILLIS);
                }
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(print, marginTopLeft + stationNameRect.width() + timeColWidth + timeColWidth / 2f, currentTextY, textPaint);


                if (item.getTimeDeparture() == 0) {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText("-:-", marginTopLeft + stationNameRect.width() + timeColWidth * 2 + timeColWidth / 2f, currentTextY, textPaint);

                } else {
                    print = TimeCalculation.getTime(item.getTimeDeparture(), timeZone);
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(print, marginTopLeft + stationNameRect.width() + timeColWidth * 2, currentTextY, textPaint);
                }
                // Running time from the previous entry's departure to this arrival, left blank for
                // the first row or when either time is missing.
                boolean hasPrevDeparture = prevDepTime > 0;
                boolean hasArrival = item.getTimeArrival() > 0;
                if (hasPrevDeparture & hasArrival) {
                    diff = (item.getTimeArrival() - prevDepTime) / TimeCalculation.MINUTE_IN_MILLIS;
                    print = String.valueOf(diff);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(print, marginTopLeft + stationNameRect.width() + timeColWidth * 3 + timeColWidth / 2f, currentTextY, textPaint);
                }
                currentTextY += stationMarginTop;
            }
        }
    }

    /**
     * Rebuilds the station list, picks the closest passed station and the one after it, places
     * both labels, and then calls update with step 0 so the rects and icons get positions before
     * the first draw.
     */
    void init(int currentPosition) {
        if (isStationInit) {
            isStationInit = false;
        }
        createStationList();
        currentStation = getCurrentClosestStation(currentPosition);
        nextStation = getNextStation();

        setCurrentStationPosition(currentPosition);
        setNextStationPosition(currentPosition);

        isStationInit = true;

        update(currentPosition, 0);
    }

    /**
     * Puts the next label as far right of the train head as the station is ahead in track units.
     * For example, a station 500 units ahead with ONE_METER_LENGTH 0.5 lands 250 px right of
     * TRAIN_HEAD_X.
     */
    private void setNextStationPosition(int currentPosition) {
        if (nextStation != null) {
            String name = nextStation.getName();
            Log.d("MyTag", "initGui: next st " + name);

            stationPaint.getTextBounds(name, 0, name.length(), nextStationRect);
            // Recomputed from the new name so that a longer name still ends at the right margin.
            nextStationDefaultX = Screen.WIDTH - marginTopLeft - nextStationRect.width();
            int offset = Math.abs(nextStation.getLineCoordinate() - currentPosition);
            nextStationX = (int) (TrainObject.TRAIN_HEAD_X + offset * PicketManager.ONE_METER_LENGTH);

        } else {
            nextStationX = nextStationDefaultX;
        }
    }

    /**
     * Mirrors setNextStationPosition to the left of the train head; with no current station the
     * label rests at the left margin.
     */
    private void setCurrentStationPosition(int currentPosition) {
        if (currentStation != null) {
            Log.d("MyTag", "initGui: current st " + currentStation.getName());
            int offset = Math.abs(currentPosition - currentStation.getLineCoordinate());
            currentStationX = (int) (TrainObject.TRAIN_HEAD_X - offset * PicketManager.ONE_METER_LENGTH);
        } else {
            currentStationX = marginTopLeft;
        }
    }


    private Station getCurrentClosestStation(int currentPosition) {
        Station currentStation = null;
        // Example for an even direction with stations at 100, 200 and 300 and position 250: 100
        // and 200 are kept in turn, the check at 300 breaks, and 200 is returned. At position 50
        // the first check breaks and null is returned.
        for (Station station : currentSectorStations) {

            Log.d("EK", "getCurrentClosestStation: " + station.getName());
            boolean pastPosition = false;

            // The list is ordered along the direction of travel by prepareStationList. The loop
            // keeps the last station before the point where the position falls between two
            // stations, so it picks the station most recently passed, or none if none precede.
            if (emap.isEven()) {
                if (currentPosition < station.getLineCoordinate() && (currentStation == null
                        || currentPosition > currentStation.getLineCoordinate())) {
                    pastPosition = true;
                }
            } else {
                if (currentPosition > station.getLineCoordinate() && (currentStation == null
                        || currentPosition < currentStation.getLineCoordinate())) {
                    pastPosition = true;
                }
            }

            if (pastPosition) {
                break;
            }

            currentStation = station;
        }
        return currentStation;
    }

    private Station getNextStation() {
        // indexOf gives -1 when there is no current station, so the first station in the list
        // becomes the next one. Past the end of the list the exception leaves null.
        int index = currentSectorStations.indexOf(currentStation);
        int nextIndex = index + 1;
        Log.d("EK", "next station position : " + nextIndex);
        Station nextStation = null;
        try {
            nextStation = currentSectorStations.get(nextIndex);
        } catch (IndexOutOfBoundsException e) {
            //last station on line.
        }
        return nextStation;
    }

    /**
     * Copies the sector's list into this manager's own list, so the reversal in prepareStationList
     * changes only the copy.
     */
    private void createStationList() {
        currentSectorStations.clear();
        List<Station> stationList = emap.getCurrentActiveStationList().get(emap.getCurrentSector());
        if (stationList != null) {
            currentSectorStations.addAll(stationList);
            prepareStationList(currentSectorStations);
            for (Station station : currentSectorStations) {
                Log.d("EK", "station name : " + station.getName());
            }
        }
    }

    /**
     * An even direction expects rising coordinates and the other direction expects falling ones.
     * Only the first and last entries are compared, so a list of 100, 180 and 300 is reversed only
     * when the direction is not even.
     */
    private void prepareStationList(List<Station> list) {

        if (list.size() > 1) {

            int lastPosition = list.size() - 1;
            int firstStationCoord = list.get(0).getLineCoordinate();
            int lastStationCoord = list.get(lastPosition).getLineCoordinate();
            boolean needInverse = false;
            if (emap.isEven()) {
                if (lastStationCoord < firstStationCoord) {
                    needInverse = true;
                }
            } else {
                if (lastStationCoord > firstStationCoord) {
                    needInverse = true;
                }
            }

            if (needInverse) {
                Collections.reverse(list);
            }
        }
    }

    /**
     * Each call snaps the list back to its default scroll position before switching state.
     */
    void toggleView() {
        resetStationListVerticalPosition();
        ++stationListState;
        if (stationListState > SHOW) {
            stationListState = HIDE;
        }
    }

    /**
     * Shows a short list from the top and a long list with its last row at bottomLine. For
     * example, with a margin of 20, bottomLine 400 and 30 entries the height is 620, so the start
     * is min(20, -220), which is -220.
     */
    private void resetStationListVerticalPosition() {
        float listHeight = getStationListHeight();
        stationListVerticalPosition = Math.min(stationMarginTop, bottomLine - listHeight);
    }

    boolean isStationInit() {
        return isStationInit;
    }

    boolean isEditTime() {
        return timeEditState != 0;
    }

    /**
     * Opening the panel calls setArrivalTime, which fills an empty arrival with the current minute
     * and selects the entry. After the departure step it saves the entry, closes the panel and
     * drops the reference.
     */
    private void changeTimeEditState() {
        ++timeEditState;
        if (timeEditState > DEPARTURE) {
            saveStationToDataBase(tempStation);
            timeEditState = 0;
            tempStation = new StationIdleItem();
        }
        if (timeEditState == ARRIVAL) {
            tempStation = setArrivalTime();
        }
    }

    /**
     * Moves the time of the active step one minute later; the minus handler mirrors this.
     */
    private void increaseStationTime() {
        if (timeEditState == ARRIVAL) {
            long time = tempStation.getTimeArrival() + TimeCalculation.MINUTE_IN_MILLIS;
            tempStation.setTimeArrival(time);
        }
        if (timeEditState == DEPARTURE) {
            long time = tempStation.getTimeDeparture() + TimeCalculation.MINUTE_IN_MILLIS;
            tempStation.setTimeDeparture(time);
        }
    }

    private void decreaseStationTime() {
        if (timeEditState == ARRIVAL) {
            long time = tempStation.getTimeArrival() - TimeCalculation.MINUTE_IN_MILLIS;
            tempStation.setTimeArrival(time);
        }
        if (timeEditState == DEPARTURE) {
            long time = tempStation.getTimeDeparture() - TimeCalculation.MINUTE_IN_MILLIS;
            tempStation.setTimeDeparture(time);
        }
    }

    /**
     * Toggles the time of the active step between empty (0) and the current minute.
     */
    private void changeTime() {
        // The wall clock is cut to the whole minute, as every other stored time.
        long time = clearTime(System.currentTimeMillis());
        if (timeEditState == ARRIVAL) {
            if (tempStation.getTimeArrival() != 0) {
                tempStation.setTimeArrival(0);
            } else {
                tempStation.setTimeArrival(time);
            }
        }
        if (timeEditState == DEPARTURE) {
            if (tempStation.getTimeDeparture() != 0) {
                tempStation.setTimeDeparture(0);
            } else {
                tempStation.setTimeDeparture(time);
            }
        }
    }

    /**
     * In edit mode each button rect is tested on its own. With the panel closed, a tap on the
     * current station label opens it, and only when a current station exists.
     */
    void singleTap(int x, int y) {
        if (timeEditState != 0) {
            if (nextButtonRect.contains(x, y)) {
                changeTimeEditState();
            }
            if (timeEditTextBounds != null && timeEditTextBounds.contains(x, y)) {
                changeTime();
            }
            if (minusTimeButton != null && minusTimeButton.contains(x, y)) {
                decreaseStationTime();
            }
            if (plusTimeButton != null && plusTimeButton.contains(x, y)) {
                increaseStationTime();
            }
        } else {
            //если текущей станции нет, то и не надо нажимать
            if (currentStation != null) {
                if (currentStationRect != null && currentStationRect.contains(x, y) &&
                        timeEditState == 0) {
                    changeTimeEditState();
                }
            }
        }
    }

    /**
     * Tests where the gesture started, not where it is now, and scrolls only while the full list
     * is shown.
     */
    public void scroll(MotionEvent e1, MotionEvent e2, float distanceY) {
        int tapX = (int) e1.getX();
        int tapY = (int) e1.getY();
        boolean show = stationListState == SHOW;
        if (background.contains(tapX, tapY) & show) {
            scrollStationList(distanceY);
        }
    }


    /**
     * A positive distanceY moves the rows up. The result is clamped between bottomLine minus the
     * list height and the top margin. For example, position 20, distance 50 and a 620-high list
     * with bottomLine 400 give max(-30, -220), which is -30.
     */
    private void scrollStationList(float distanceY) {
        boolean isForward = false;
        if (distanceY > 0) {
            isForward = true;
        }
        float diff = stationListVerticalPosition - distanceY;
        float listHeight = getStationListHeight();
        if ((canScrollUp() & isForward)) {
            stationListVerticalPosition = Math.max(diff, bottomLine - listHeight);
        }
        if ((!isForward & canScrollDown())) {
            stationListVerticalPosition = Math.min(diff, stationMarginTop);

        }
    }

    private boolean canScrollUp() {
        return stationListVerticalPosition + getStationListHeight() > bottomLine;
    }

    private boolean canScrollDown() {
        return stationListVerticalPosition < stationMarginTop;
    }

    /**
     * One row per entry plus one for the header, each stationMarginTop high.
     */
    private float getStationListHeight() {
        return (stationIdleItems.size() + 1) * stationMarginTop;
    }

    public int getStationListState() {
        return stationListState;
    }

    public void setStationListState(int state) {
        stationListState = state;
    }

    public long getHaulId() {
        return haulId;
    }

    public boolean isNeedSave() {
        return isNeedSave;
    }

    public ArrayList<StationIdleItem> getStationIdleList() {
        return stationIdleItems;
    }

    /**
     * Applies an edited list from a bundle: deleted rows are removed and all listed items are
     * upserted before the in-memory list is replaced. When saving is off the list is replaced
     * without writing.
     */
    public void setStationIdleData(Bundle bundle) {
        ArrayList<StationIdleItem> items = bundle.getParcelableArrayList("idle_station_list");
        ArrayList<StationIdleItem> deletedItems = bundle.getParcelableArrayList("deleted_idle_station_list");
        saveToDataBase(items, deletedItems);
        if (items != null) {
            stationIdleItems = items;
        }

    }

    /**
     * Deletes run before inserts, and only items with a database id can be deleted.
     */
    private void saveToDataBase(ArrayList<StationIdleItem> items, ArrayList<StationIdleItem> deletedItems) {
        boolean isContinue = (isNeedSave & trainId != 0);
        if (isContinue) {
            if (deletedItems != null) {
                for (StationIdleItem item : deletedItems) {
                    if (item.getId() != 0) {
                        try {
                            sqLiteDatabase.delete("idle_stations", "_id = " + item.getId(), null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (items != null) {
                ContentValues cv = new ContentValues();
                for (StationIdleItem item : items) {
                    cv.put("train_id", item.getTrainId());
                    cv.put("station_name", item.getStationName());
                    cv.put("time_arrival", item.getTimeArrival());
                    cv.put("time_departure", item.getTimeDeparture());
                    cv.put("station_order", item.getOrder());
                    cv.put("station_id", item.getLineCoordinate());
                    if (item.getId() != 0) {
                        cv.put("_id", item.getId());
                    }
                    long id = sqLiteDatabase.insertWithOnConflict("idle_stations", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    item.setId((int) id);
                    // The values object is reused, so clearing it keeps one item's _id from
                    // carrying over into the next item's insert.
                    cv.clear();
                }
            }
        }
    }

    public int getDefaultNextStationX() {
        return nextStationDefaultX;
    }
}
