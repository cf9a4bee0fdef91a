/*
 * Checks MainActivity's first screen, and that the screen chosen in the drawer survives closing
 * and reopening the activity, together with its title and checked item.
 */
package com.lorsavan.systemnetstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start shows network status first, and a new start reopens the last chosen screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport.AppTest {

    /**
     * The fragment currently in the drawer content frame.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.drawer_contentframe);
    }

    @Test
    public void startsOnNetworkStatusThenOnTheLastChosenScreen() {
        MainActivity activity = open();
        assertTrue(shown(activity) instanceof FragmentNetworkStatus);
        assertEquals(activity.getString(R.string.nav_statusnetwork),
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        NavigationView nav = activity.findViewById(R.id.drawer_navview);
        // Choosing the drawer_help item shows FragmentSettings.
        nav.getMenu().performIdentifierAction(R.id.drawer_help, 0);
        assertTrue(shown(activity) instanceof FragmentSettings);
        // After close(), a newly opened activity must restore that choice.
        close();

        MainActivity again = open();
        assertTrue(shown(again) instanceof FragmentSettings);
        assertEquals(again.getString(R.string.nav_settings),
                ((TextView) again.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(((NavigationView) again.findViewById(R.id.drawer_navview)).getMenu().findItem(R.id.drawer_help).isChecked());
    }
}
