package com.belvarix.counters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    ActivityController<Options> controller;
    Options activity;

    /** Starts the app as a launcher does: the manifest's launcher intent, created, started and resumed. */
    @SuppressWarnings("unchecked")
    Options start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belvarix.counters");
        Class<Options> launcher = (Class<Options>) Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    String text(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsGridToolbarAndDrawer() throws Exception {
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(4, toolbar.getMenu().size());
        for (int i = 1; i <= 6; i++) {
            assertEquals("Player " + i, text("NamePlayer" + i));
            assertEquals("0", text("CounterPlayer" + i));
            assertEquals("+5", text("ButtonPlus5Player" + i));
        }
        assertEquals(null, activity.findViewById(activity.getResources().getIdentifier("NamePlayer7", "id", activity.getPackageName())));
        View banner = activity.findViewById(R.id.BannerID);
        assertNotNull(banner);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals("Dice Size: 20", nav.getMenu().findItem(R.id.diceSize).getTitle().toString());
        assertEquals("Keep screen on: True", nav.getMenu().findItem(R.id.screenON).getTitle().toString());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ArrayList<View> toggle = new ArrayList<>();
        toolbar.findViewsWithText(toggle, "Open navigation drawer", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        toggle.get(0).performClick();
        settle(root, bitmap);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        settle(root, bitmap);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Nothing draws frames here, so the drawer's slide runs on these draws. */
    void settle(View root, Bitmap bitmap) {
        for (int frame = 0; frame < 5; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            root.draw(new Canvas(bitmap));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
