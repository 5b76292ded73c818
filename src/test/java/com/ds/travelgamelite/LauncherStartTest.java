package com.ds.travelgamelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: does Android's part of launching the app. It starts the manifest's launcher
 * activity, lets the splash's 2.7 s pass, follows the activity the splash starts and shows what
 * the main menu offers.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void launcherOpensTheMainMenu() throws Exception {
        // The host's part: media info for the splash tune
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ActivityController<SplashScreen> splash = Host.setUpActivity(SplashScreen.class, null);
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(TravelGame.class.getName(), next.getComponent().getClassName());

        TravelGame menu = Host.setUpActivity(TravelGame.class, next).get();
        GridView grid = menu.findViewById(R.id.main_gridview);
        assertEquals(32, grid.getAdapter().getCount());
        StringBuilder shown = new StringBuilder("Main menu is up: " + grid.getAdapter().getCount() + " title tiles");
        ViewGroup main = menu.findViewById(R.id.main);
        for (int i = 0; i < main.getChildCount(); i++) {
            View child = main.getChildAt(i);
            if (child instanceof Button && child.isShown()) {
                shown.append(", [").append(((TextView) child).getText()).append("]");
            }
        }
        System.out.println(shown);
    }
}
