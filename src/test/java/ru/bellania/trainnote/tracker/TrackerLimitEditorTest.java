/*
 * Tests the tracker's temporary speed-limit editor. Each test opens the limit list from the
 * tracker surface, adds or edits a limit with the on-screen digit buttons, and checks the sector
 * field, the saved speed.xml and the limit as EMap reads it back. Both tests go through openList,
 * which imports the sample map and stores the started tracker in the shared field that tearDown
 * stops.
 */
package ru.bellania.trainnote.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

import ru.bellania.trainnote.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TrackerTestMap.SCREEN)
public class TrackerLimitEditorTest {

    /**
     * Set by openList; tearDown passes it to TrackerTestMap.stop, which skips null.
     */
    private ActivityController<MainTrackerActivity> tracker;

    @After
    public void tearDown() {
        TrackerTestMap.stop(tracker);
    }

    /** Opens the temp-limit list from its button in the bottom right corner of the tracker. */
    private RecyclerView openList() throws Exception {
        TrackerTestMap.importSample(RuntimeEnvironment.getApplication());
        tracker = TrackerTestMap.startTracker();
        MainTrackerActivity activity = tracker.get();
        View surface = ((ViewGroup) activity.findViewById(R.id.tracker_surface)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // Five pixels in from the bottom-right margin. DOWN and UP at the same time form a tap,
        // and the looper idle lets the list open before it is looked up.
        int x = Screen.WIDTH - Screen.MARGIN - 5, y = Screen.HEIGHT - Screen.MARGIN - 5;
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.limit_list);
    }

    /** A limit added before the first fix starts in sector 1. */
    @Test
    public void limitAddedBeforeAFixStartsInTheFirstSector() throws Exception {
        openList();
        tracker.get().findViewById(R.id.button_add_limit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No fix has come yet, and the new limit still shows sector 1 of the sample's single
        // sector.
        assertEquals("1/1", ((TextView) tracker.get().findViewById(R.id.sector)).getText().toString());
    }

    /**
     * The sample limit (25 km/h, km 4 pk 3 - km 4 pk 6) is opened from the list, set to 40 and saved.
     * Before a fix its row names the haul of its own sector 1; a sector digit beyond the one sector
     * is not taken.
     */
    @Test
    public void editedLimitIsSavedToSpeedXmlAndReadBack() throws Exception {
        RecyclerView list = openList();
        MainTrackerActivity activity = tracker.get();
        // Measured and laid out by hand, as in the station list test, so that row 0 has a view
        // holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 500);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Before any fix, the row names the haul of the limit's own sector 1.
        assertEquals("Альфа - Бета", ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextView sector = activity.findViewById(R.id.sector);
        sector.requestFocus();
        // Pressing 5 while the sector field has focus is rejected, because the sample has only one
        // sector; the field keeps "1/1".
        activity.findViewById(R.id.button5).performClick();
        assertEquals("1/1", sector.getText().toString());
        TextView speed = activity.findViewById(R.id.speed);
        assertEquals("25", speed.getText().toString());
        speed.requestFocus();
        // Two deletes clear the "25", then 4 and 0 type 40, and OK saves the limit.
        for (int button : new int[]{R.id.button_delete, R.id.button_delete, R.id.button4, R.id.button0, R.id.button_ok}) {
            activity.findViewById(button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Reads the saved file as UTF-8 text and looks for the new speed element.
        assertTrue(new String(Files.readAllBytes(Paths.get(EMap.SPEED_LIMIT_FILE)), "UTF-8").contains("<speed>40</speed>"));
        // A fresh EMap parses the file again. The speed changed to 40, while the coordinate and
        // length keep the sample limit's values of 3200 and 400.
        TempSpeedLimit reloaded = new EMap(activity).getTempSpeedLimits().get(0);
        assertEquals(40, reloaded.getSpeed());
        assertEquals(3200, reloaded.getLineCoordinate());
        assertEquals(400, reloaded.getLength());
    }
}
