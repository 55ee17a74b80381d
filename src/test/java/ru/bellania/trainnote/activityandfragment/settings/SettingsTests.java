package ru.bellania.trainnote.activityandfragment.settings;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.bellania.trainnote.R;

/** Shared steps of the Settings*Test classes: the settings screen as MainActivity starts it. */
final class SettingsTests {

    /**
     * No action on the intent, as on a plain launch.
     */
    static SettingsActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * R.id.content holds the current screen; the cast fails if a non-preference fragment is shown.
     */
    static PreferenceFragmentCompat shown(SettingsActivity a) {
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static Preference pref(SettingsActivity a, String key) {
        // Looks only at the shown screen; a key from another screen gives null, so click() would
        // throw.
        return shown(a).findPreference(key);
    }

    static void click(SettingsActivity a, String key) {
        pref(a, key).performClick();
        idle();
    }

    static void idle() {
        // Runs only tasks already due, unlike the timed idle in CustomHaulTest.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent the screen started for a result. */
    static Intent started(Activity a) {
        // Takes the next recorded start; if none was recorded the call returns null and .intent
        // throws.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Runs the started activity's class with that intent, as Android would. */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // A copy, so changes the launched activity makes to its intent do not reach the request
        // passed to answer.
        return Robolectric.buildActivity(type, new Intent(intent)).setup().get();
    }

    /** Hands the finished activity's result back to the screen that started it. */
    static void answer(Activity caller, Intent request, Activity finished) {
        // The request must be the one recorded by started() for the result to reach the caller.
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Taps the file browser row that shows this name. */
    static void clickRow(Activity browser, String name) {
        RecyclerView rv = browser.findViewById(R.id.fileListRecycler);
        // Only rows laid out within 1080 x 1920 are searched; a name further down fails.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.text_dialog)).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        fail("no row " + name);
    }

    private SettingsTests() {
    }
}
