/*
 * Follows the launcher path: on a reset database, the splash screen is started with a
 * MAIN/LAUNCHER intent and must start MainActivity. MainActivity is then built from that exact
 * intent and checked for its two trip pages and its drawer items.
 */
package ru.bellania.trainnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.bellania.trainnote.activityandfragment.MainActivity;
import ru.bellania.trainnote.activityandfragment.SplashScreen;
import ru.bellania.trainnote.model.User;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherIntentReachesMainActivityWithTwoTripPagesAndDrawer() throws Exception {
        // Resets the database and stores a user record before any activity is built.
        TestDb.reset().setUserData(new User(false, 1, 7, null, "", "", "", User.HEAT));
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreen.class);
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Robolectric records the activity that the splash starts instead of launching it.
        final Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the intent the splash sent, so its action and extras reach MainActivity as
        // they would on a device.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final ViewPager pager = main.findViewById(R.id.container);
        // The pager holds the day list and the month list, with their titles in Russian.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("По дням", pager.getAdapter().getPageTitle(0));
        assertEquals("По месяцам", pager.getAdapter().getPageTitle(1));
        assertNotNull(main.findViewById(R.id.recyclerView));
        final NavigationView navigationView = main.findViewById(R.id.navigation_view);
        // The drawer menu must contain both the fuel entry and the settings entry.
        assertNotNull(navigationView.getMenu().findItem(R.id.drawer_fuel));
        assertNotNull(navigationView.getMenu().findItem(R.id.drawer_settings));
    }
}
