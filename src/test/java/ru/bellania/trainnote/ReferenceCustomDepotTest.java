package ru.bellania.trainnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellania.trainnote.ReferenceFirstStartTest.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.bellania.trainnote.activityandfragment.BranchChooserActivity;
import ru.bellania.trainnote.activityandfragment.BranchEditActivity;
import ru.bellania.trainnote.database.DBHelper;
import ru.bellania.trainnote.model.User;

@RunWith(RobolectricTestRunner.class)
public class ReferenceCustomDepotTest {

    @Before
    public void setUp() throws Exception {
        ReferenceFirstStartTest.startServer();
    }

    @After
    public void tearDown() {
        ReferenceFirstStartTest.stopServer();
    }

    /**
     * A custom user adds an own branch and depot in BranchEditActivity and chooses them.
     */
    @Test
    public void customUserAddsAndChoosesOwnDepot() throws Exception {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), BranchChooserActivity.class)
                .setAction("ru.bellania.trainnote.action.ACTIONEDIT");
        final BranchChooserActivity chooser = Robolectric.buildActivity(BranchChooserActivity.class, intent).setup().get();
        ((CheckBox) chooser.findViewById(R.id.check_custom)).setChecked(true);
        chooser.findViewById(R.id.but_add).performClick();
        final ShadowActivity.IntentForResult add = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals("ru.bellania.trainnote.action.ACTIONNEW", add.intent.getAction());

        final BranchEditActivity edit = Robolectric.buildActivity(BranchEditActivity.class, add.intent).setup().get();
        ((EditText) edit.findViewById(R.id.ed_weight)).setText("Учебная");
        ((EditText) edit.findViewById(R.id.ed_depot_name)).setText("Депо-1");
        ((EditText) edit.findViewById(R.id.ed_depot_code)).setText("ТЧ-1");
        edit.findViewById(R.id.but_ok).performClick();
        shadowOf(chooser).receiveResult(add.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        chooser.findViewById(R.id.but_ok).performClick();
        waitFor(chooser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        final User user = DBHelper.getInstance(null).getUserData();
        assertTrue(user.isCustom());
        assertEquals("Учебная", user.getBranchName());
        assertEquals("ТЧ-1", user.getDepotCode());
    }
}
