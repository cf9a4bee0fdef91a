package com.lorsavan.systemnetstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the start shows network status first, and a new start reopens the last chosen screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.drawer_contentframe);
    }

    @Before
    public void reset() throws Exception {
        TestSupport.resetStatics();
    }

    @Test
    public void startsOnNetworkStatusThenOnTheLastChosenScreen() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        assertTrue(shown(activity) instanceof FragmentNetworkStatus);
        assertEquals(activity.getString(R.string.nav_statusnetwork),
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        NavigationView nav = activity.findViewById(R.id.drawer_navview);
        nav.getMenu().performIdentifierAction(R.id.drawer_help, 0);
        assertTrue(shown(activity) instanceof FragmentSettings);
        first.pause().stop().destroy();

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity again = second.get();
        assertTrue(shown(again) instanceof FragmentSettings);
        assertEquals(again.getString(R.string.nav_settings),
                ((TextView) again.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(((NavigationView) again.findViewById(R.id.drawer_navview)).getMenu().findItem(R.id.drawer_help).isChecked());
        second.pause().stop().destroy();
    }
}
