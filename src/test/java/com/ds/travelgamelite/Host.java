/*
 * Lets Robolectric tests act as the system and the user. setUpActivity records each controller it
 * starts in a static list, and closeAll ends them newest first. Shown views are found by their
 * text and clicked. The latest popup or alert dialog can be read and answered, keys and menu picks
 * can be sent, and private fields can be read by reflection. Taps, item choices, button presses,
 * keys, menu picks and closeAll each end by idling the main looper, so their effects are in place
 * for the next assertion. The list is shared across tests, so each test must end with closeAll.
 */
package com.ds.travelgamelite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Test helpers: the host's part (media info) and the user's taps on what the app shows.
 */
final class Host {
    private Host() {
    }

    /**
     * Gives every MediaPlayer data source a 2000 ms duration and no preparation delay, so players
     * the app creates can prepare and play; it must run before an activity that plays media
     * starts.
     */
    static void registerMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    static void idle() {
        // Runs the tasks queued on the main looper, so work posted by clicks or by other threads
        // is done before the test checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds the controllers of activities started through setUpActivity, in start order, until
     * closeAll empties the list.
     */
    private static final java.util.List<ActivityController<?>> OPENED = new java.util.ArrayList<ActivityController<?>>();

    /** Starts an activity as the system does; closeAll ends it after the test. */
    static <T extends Activity> ActivityController<T> setUpActivity(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity is
        // interactive on return.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller;
    }

    /** Ends every activity the test started as Android does (pause, stop, destroy), newest first. */
    static void closeAll() {
        // Works on a copy and clears the shared list before closing anything, so the next test
        // starts with an empty list even if a close throws partway.
        java.util.List<ActivityController<?>> opened = new java.util.ArrayList<ActivityController<?>>(OPENED);
        OPENED.clear();
        // Goes in reverse order, so an activity started later is closed before the one started
        // ahead of it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).close();
        }
        idle();
    }

    /** Taps the shown button whose text is given, in the activity or in a view. */
    static void tap(View root, String text) {
        // find returns the first match in depth-first order, so when two shown views have the same
        // text, the one earlier in the tree is tapped.
        View button = find(root, text);
        if (button == null) {
            throw new AssertionError("No button " + text);
        }
        button.performClick();
        idle();
    }

    static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /**
     * Walks the tree depth-first, parent before children, and returns the first TextView (a Button
     * is one) that shows exactly this text and is shown; it returns null when nothing matches.
     */
    static View find(View view, String text) {
        // contentEquals compares characters, so styled text still matches a plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static PopupWindow popup() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void chooseItem(String item) {
        // Items are matched by their shown text; the index of the first match is clicked, and an
        // unmatched name fails the test.
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (item.contentEquals(items[i])) {
                shadowOf(dialog()).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("No item " + item);
    }

    /**
     * whichButton is one of the AlertDialog BUTTON_ constants, and the latest dialog must have
     * that button.
     */
    static void press(int whichButton) {
        dialog().getButton(whichButton).performClick();
        idle();
    }

    static String message() {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    static String title() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    /** Reads a private field: the host's view of objects the app keeps to itself. */
    static Object field(Object target, String name) {
        try {
            // getDeclaredField searches only the runtime class itself, so the field must be
            // declared on the target's exact class and not on a superclass.
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void key(Activity activity, int keyCode) {
        // Sends a full press, down then up, as a hardware key would.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** Opens the options menu as the system does and picks the item with this title. */
    static void menuItem(Activity activity, String... path) {
        // Fills a fresh menu through the same panel callbacks the window uses, so both the create
        // and prepare steps of the options menu run.
        com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(activity);
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        android.view.Menu current = menu;
        android.view.MenuItem item = null;
        // Each title is looked up in the submenu of the one before it; for example ("Game",
        // "Save") finds "Game" at the top level and then "Save" in its submenu.
        for (String title : path) {
            item = null;
            // Scans every item, so when titles repeat, the last match is taken.
            for (int i = 0; i < current.size(); i++) {
                if (title.contentEquals(current.getItem(i).getTitle())) {
                    item = current.getItem(i);
                }
            }
            if (item == null) {
                throw new AssertionError("No menu item " + title);
            }
            current = item.getSubMenu();
        }
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    /**
     * Lists only top-level titles, in menu order, built the same way as in menuItem.
     */
    static java.util.List<String> menuTitles(Activity activity) {
        com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(activity);
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        java.util.List<String> titles = new java.util.ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    static Intent nextStarted(Activity activity) {
        // Hands out a started intent and removes it from the shadow's record, returning null when
        // none is left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
