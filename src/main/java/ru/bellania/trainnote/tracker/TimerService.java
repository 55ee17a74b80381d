/*
 * A stopwatch run as a bound service: clients reach the instance through RunServiceBinder. Time is
 * an accumulated total plus the span since the last start, both measured with elapsedRealtime, so
 * changes to the wall clock do not affect it. foreground and background show and remove a
 * notification whose chronometer is set back by the elapsed time.
 */
package ru.bellania.trainnote.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import ru.bellania.trainnote.R;

/**
 * Секундомер трекера. Живёт дольше экрана: пока секундомер идёт, а экран закрыт, служба работает
 * на переднем плане с уведомлением.
 */
public class TimerService extends Service {

    private static final int NOTIFICATION_ID = 3;
    private static final String CHANNEL_ID = "go_timer";

    private final IBinder binder = new RunServiceBinder();
    private boolean timerRunning;
    /**
     * The elapsedRealtime of the last start or reset. accumulatedTime sums the runs that have
     * ended.
     */
    private long startTime;
    private long accumulatedTime;

    class RunServiceBinder extends Binder {
        TimerService getService() {
            return TimerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    boolean isTimerRunning() {
        return timerRunning;
    }

    void startTimer() {
        // A second start is ignored, so a running span is not restarted.
        if (!timerRunning) {
            startTime = SystemClock.elapsedRealtime();
            timerRunning = true;
        }
    }

    void stopTimer() {
        if (timerRunning) {
            // For example, started at 10000, stopped at 25000, with 5000 already accumulated,
            // gives 20000.
            accumulatedTime += SystemClock.elapsedRealtime() - startTime;
            timerRunning = false;
        }
    }

    /**
     * Setting startTime too makes a running stopwatch count again from zero. A stopped one simply
     * reads zero.
     */
    void resetTimer() {
        accumulatedTime = 0;
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * @return time on the stopwatch in milliseconds
     */
    long elapsedTime() {
        return timerRunning ? accumulatedTime + SystemClock.elapsedRealtime() - startTime : accumulatedTime;
    }

    void foreground() {
        startForeground(NOTIFICATION_ID, createNotification());
    }

    void background() {
        stopForeground(true);
    }

    private Notification createNotification() {
        // Channels exist only from Android 8. Creating one again with the same id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        PendingIntent tracker = PendingIntent.getActivity(this, 0,
                new Intent(this, MainTrackerActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // setWhen moves the chronometer's base back by the elapsed time, so it shows the
        // stopwatch's reading. For example, 90000 ms elapsed displays 1:30.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Секундомер")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis() - elapsedTime())
                .setUsesChronometer(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(tracker)
                .build();
    }
}
