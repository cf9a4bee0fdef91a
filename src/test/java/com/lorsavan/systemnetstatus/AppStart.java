/*
 * Start-up check that prints what the screen shows instead of asserting. It starts the stub server
 * and boots MainActivity. It then prints the toolbar title, each drawer item with the checked one
 * marked, the header's user and registration, and the fragment in the content frame. Last, it
 * renders the window into two PNG files, one as started and one with the drawer open.
 */
package com.lorsavan.systemnetstatus;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn test -Dtest=AppStart` runs the stub server and MainActivity under Robolectric, prints
 * what the screen shows and writes target/screenshot.png, and target/screenshot-drawer.png with the drawer
 * open. Left out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Started first, before MainActivity is built and taken through its lifecycle by setup().
        TestSupport.startStubServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the work posted during start-up before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Toolbar: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.drawer_navview)).getMenu();
        for (int i = 0; i < drawer.size(); i++)
            System.out.println("Drawer: " + drawer.getItem(i).getTitle() + (drawer.getItem(i).isChecked() ? " (shown)" : ""));
        View header = ((NavigationView) activity.findViewById(R.id.drawer_navview)).getHeaderView(0);
        System.out.println("Header user: " + ((TextView) header.findViewById(R.id.ntrip_username)).getText()
                + ", registration: " + ((android.widget.Spinner) header.findViewById(R.id.registration_system_sp)).getSelectedItem());
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.drawer_contentframe);
        // Throws a NullPointerException if no fragment sits in the content frame.
        System.out.println("Shown: " + shown.getClass().getSimpleName() + " (" + shown.getTag() + ")");

        screenshot(activity, "target/screenshot.png");
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity, "target/screenshot-drawer.png");
    }

    /**
     * Draws the decor view into an ARGB bitmap of its laid-out size and writes it as a PNG file.
     * PNG is lossless, so the quality value 100 has no effect.
     */
    private static void screenshot(MainActivity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
