/*
 * Drives the splash and the main menu as a user would, through Host's tap and dialog helpers, and
 * checks views, dialogs, toasts, the extras of started intents and the files the app writes. Each
 * test opens its own TravelGame with open(), which stores the controller and activity used by the
 * view helpers. setUp registers media info before any activity starts, and tearDown closes every
 * activity. Save slots and score files are written through the app's own classes before the screen
 * that reads them opens. Timed behaviour is waited out with real sleeps followed by idling the
 * main looper.
 */
package com.ds.travelgamelite;

import static com.ds.travelgamelite.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ds.travelgamelibrary.GameDetails;
import com.ds.travelgamelibrary.HighScore;
import com.ds.travelgamelibrary.ImageAdapter;
import com.ds.travelgamelibrary.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The splash, the main menu and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class TravelGameTest {
    /**
     * The date in the format the app appends to game names, so a started game's name reads name, "
     * - ", then this.
     */
    private static final String TODAY = new SimpleDateFormat("MM/dd/yy", Locale.US).format(new Date());
    /**
     * The application context; files and preferences written through it are the ones the
     * activities read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<TravelGame> controller;
    private TravelGame menu;

    @Before
    public void setUp() {
        // Runs before each test, so every MediaPlayer the app creates has media info.
        registerMedia();
    }

    /** Ends what the test started, so no timer of it runs into the next test. */
    @After
    public void tearDown() {
        closeAll();
    }

    private TravelGame open() {
        // With a null intent the menu starts as it would from the launcher, with no extras.
        controller = setUpActivity(TravelGame.class, null);
        menu = controller.get();
        return menu;
    }

    private <T extends View> T view(int id) {
        // Looks up views in the most recently opened menu, so open must have run first.
        return menu.findViewById(id);
    }

    private boolean shown(int id) {
        // Checks only the view's own flag, unlike isShown, which also looks at its ancestors.
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void newGame(String type, String slot) {
        // New Game shows a popup of game types; tapping one brings up the slot dialog, where the
        // slot is picked by its shown text.
        tap(menu, "New Game");
        tap(popup().getContentView(), type);
        chooseItem(slot);
    }

    private void done(int editTextId, String text) {
        EditText edit = view(editTextId);
        edit.setText(text);
        // Fires the Done action as the keyboard would; that is when the app checks the field and
        // rewrites it.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void saveSlot(Utils.GameType type, int slot, String name) {
        // Writes a save file the way the app does. Slots are counted from 0, so slot 1 appears as
        // the second entry of the slot dialog.
        GameDetails details = new GameDetails(context);
        details.setGameName(name);
        details.setGameType(type);
        details.setGameSlot(slot);
        details.setServerType(Utils.ServerType.LITE);
        details.setGameStyle(Utils.GameStyle.REGULAR);
        details.setGameCategory(Utils.GameCategory.SCAVENGER);
        details.setDeviceType(Utils.DeviceType.SERVER);
        details.saveToFile(context);
    }

    private void writeUsage(int timesRun, int whenToPrompt) throws Exception {
        // The app keeps two ints in this file, in this order: the times run and the run at which
        // to prompt.
        DataOutputStream out = new DataOutputStream(context.openFileOutput("useage.dat", Context.MODE_PRIVATE));
        out.writeInt(timesRun);
        out.writeInt(whenToPrompt);
        out.close();
    }

    private int[] readUsage() throws Exception {
        java.io.DataInputStream in = new java.io.DataInputStream(context.openFileInput("useage.dat"));
        int[] usage = {in.readInt(), in.readInt()};
        in.close();
        return usage;
    }

    private Bitmap splashBitmap() {
        // Starts a new splash on each call; closeAll ends every one of them.
        ActivityController<SplashScreen> splash = setUpActivity(SplashScreen.class, null);
        ImageView image = splash.get().findViewById(R.id.disco_splash_view);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    // The splash shows its picture and plays its tune unless muted
    @Test
    public void splashShowsPortraitPictureAndPlaysTuneUnlessMuted() {
        Bitmap picture = splashBitmap();
        // The default qualifiers give a portrait screen, so a picture taller than it is wide is
        // expected.
        assertTrue(picture.getHeight() > picture.getWidth());
        ActivityController<SplashScreen> splash = setUpActivity(SplashScreen.class, null);
        // The private player read through field must already be playing after setup.
        assertTrue(((MediaPlayer) field(splash.get(), "splashPlayer")).isPlaying());

        // The next splash reads this flag when it starts, so its player must not play.
        Utils.saveMute(context, true);
        splash = setUpActivity(SplashScreen.class, null);
        assertFalse(((MediaPlayer) field(splash.get(), "splashPlayer")).isPlaying());
    }

    @Test
    public void backDuringTheSplashStopsTheTuneAndOpensNoGame() throws Exception {
        ActivityController<SplashScreen> splash = setUpActivity(SplashScreen.class, null);
        MediaPlayer tune = (MediaPlayer) field(splash.get(), "splashPlayer");
        // closeAll runs pause, stop and destroy; the player in END state shows it was released.
        splash.get().onBackPressed();
        closeAll();
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(tune).getState());
        // Waits past the splash delay in real time; no game intent may follow the back press.
        Thread.sleep(3000);
        idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "land")
    public void splashShowsLandscapePictureInLandscape() {
        Bitmap picture = splashBitmap();
        assertTrue(picture.getWidth() > picture.getHeight());
    }

    @Test
    public void titleBoardChangesATileEveryBeatAndATapShowsTheDisco() throws Exception {
        open();
        GridView grid = view(R.id.main_gridview);
        ImageAdapter adapter = (ImageAdapter) grid.getAdapter();
        int[] before = new int[32];
        for (int i = 0; i < 32; i++) {
            before[i] = adapter.getTile(i);
        }
        // About 1.7 s of real time allows one or two tile changes; the range of one to two lets
        // the timer's phase vary.
        Thread.sleep(1700);
        idle();
        int changed = 0;
        for (int i = 0; i < 32; i++) {
            changed += before[i] != adapter.getTile(i) ? 1 : 0;
        }
        assertTrue(changed >= 1 && changed <= 2);

        // Marks a sound as loaded so that play calls are recorded. Any of the six ricochet sounds
        // may be played, so ricochetPlayed accepts each of them.
        SoundPool pool = (SoundPool) field(menu, "soundPool");
        shadowOf(pool).notifyResourceLoaded(R.raw.ricochet6, true);
        // Clicking position 5 must turn that tile into the disco image.
        grid.performItemClick(grid.getChildAt(5), 5, 0);
        assertEquals(R.drawable.ic_disco, adapter.getTile(5));
        assertTrue(ricochetPlayed(pool));
    }

    private boolean ricochetPlayed(SoundPool pool) {
        for (int id : new int[] {R.raw.ricochet1, R.raw.ricochet2, R.raw.ricochet3, R.raw.ricochet4, R.raw.ricochet5, R.raw.ricochet6}) {
            if (shadowOf(pool).wasResourcePlayed(id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void soundButtonFlipsIconSavesMuteAndSilencesTheBoard() {
        open();
        ImageButton mute = view(R.id.mute_button);
        // getCreatedFromResId tells which drawable resource the button is showing.
        assertEquals(R.drawable.ic_unmute, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertEquals(R.drawable.ic_mute, shadowOf(mute.getDrawable()).getCreatedFromResId());
        assertTrue(Utils.loadMute(context));

        SoundPool pool = (SoundPool) field(menu, "soundPool");
        shadowOf(pool).notifyResourceLoaded(R.raw.ricochet6, true);
        GridView grid = view(R.id.main_gridview);
        // With sound off, a tile tap must play no ricochet.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertFalse(ricochetPlayed(pool));

        mute.performClick();
        assertFalse(Utils.loadMute(context));
        // A new menu reads the saved choice
        Utils.saveMute(context, true);
        open();
        assertEquals(R.drawable.ic_mute, shadowOf(((ImageButton) view(R.id.mute_button)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void newSinglePlayerGameConfiguresAndStartsTheGame() {
        open();
        newGame("Single Player", "Save Game Slot 1");
        assertTrue(shown(R.id.configure_game_layout));
        assertFalse(shown(R.id.main));
        assertFalse(shown(R.id.spinner_players));
        // The defaults for single player: no team spinner, 24 points, and the category as the save
        // name.
        assertEquals("24", ((EditText) view(R.id.num_points_input)).getText().toString());
        assertEquals("SCAVENGER", ((EditText) view(R.id.save_game_edit_text)).getText().toString());
        tap(menu, "Start");
        // The first slot is sent as 0, and the default name is the category followed by the date.
        Intent game = nextStarted(menu);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertFalse(game.getBooleanExtra(TravelGame.CONTINUE, true));
        assertEquals(1, game.getIntExtra(TravelGame.NUMPLAYERS, 0));
        assertEquals(Utils.GameType.SINGLE_PLAYER.getValue(), game.getIntExtra(TravelGame.GAMETYPE, -1));
        assertEquals(0, game.getIntExtra(TravelGame.GAMESLOT, -1));
        assertEquals("SCAVENGER - " + TODAY, game.getStringExtra(TravelGame.GAMENAME));
        assertEquals(24, game.getIntExtra(TravelGame.VICTORYPOINTS, 0));
        assertEquals(0, game.getIntExtra(TravelGame.VICTORYCONDITION, -1));
        // Starting a game puts the menu back on its main view.
        assertTrue(shown(R.id.main));
    }

    @Test
    public void configureScreenPointsPlayersStyleAndCategoryRules() {
        open();
        newGame("Multiplayer This Device", "Save Game Slot 2");
        TextView max = view(R.id.num_points_max);
        // 2 teams, regular: 24 tiles each, 2 points a tile in Lite
        assertEquals(" points out of 48", max.getText().toString());
        ((Spinner) view(R.id.spinner_players)).setSelection(1);
        // Selection 1 means three teams. The maximum falls from 48 to 32, and the points reset to
        // half of it, 16, just as the default 24 was half of 48.
        idle();
        assertEquals(" points out of 32", max.getText().toString());
        assertEquals("16", ((EditText) view(R.id.num_points_input)).getText().toString());
        ((Spinner) view(R.id.spinner_players)).setSelection(2);
        idle();
        assertEquals(" points out of 24", max.getText().toString());
        // Lockout shares one board of 24 tiles, whatever the team count
        ((RadioGroup) view(R.id.radio_game_style)).check(R.id.radio_lockout);
        // In lockout the board is shared, so the maximum is back to 48 even with four teams.
        assertEquals(" points out of 48", max.getText().toString());
        // Empty means the maximum, more is clamped
        done(R.id.num_points_input, "");
        assertEquals("48", ((EditText) view(R.id.num_points_input)).getText().toString());
        done(R.id.num_points_input, "500");
        assertEquals("48", ((EditText) view(R.id.num_points_input)).getText().toString());
        // 30 is within the limit; the 6 sent later is half of the car-logo maximum of 12, the same
        // half-of-maximum value seen above.
        done(R.id.num_points_input, "30");
        // Plates and logos: one point a picture
        ((RadioGroup) view(R.id.radio_category)).check(R.id.radio_license_plates);
        assertEquals(" points out of 16", max.getText().toString());
        assertEquals("LICENSEPLATES", ((EditText) view(R.id.save_game_edit_text)).getText().toString());
        ((RadioGroup) view(R.id.radio_category)).check(R.id.radio_car_logos);
        assertEquals(" points out of 12", max.getText().toString());
        tap(menu, "Start");
        Intent game = nextStarted(menu);
        // Spinner selection 2 sent four players.
        assertEquals(4, game.getIntExtra(TravelGame.NUMPLAYERS, 0));
        assertEquals(Utils.GameStyle.LOCKOUT.getValue(), game.getIntExtra(TravelGame.GAMESTYLE, -1));
        assertEquals(Utils.GameCategory.CARLOGOS.getValue(), game.getIntExtra(TravelGame.GAMECATEGORY, -1));
        assertEquals(6, game.getIntExtra(TravelGame.VICTORYPOINTS, 0));
        assertEquals("CARLOGOS - " + TODAY, game.getStringExtra(TravelGame.GAMENAME));
    }

    @Test
    public void roadSignsAnswersWithUpgradePromptAndFallsBackToScavenger() {
        open();
        newGame("Single Player", "Save Game Slot 1");
        ((RadioGroup) view(R.id.radio_category)).check(R.id.radio_road_signs);
        // Road signs are locked in Lite: choosing them brings up an upgrade dialog, and the
        // category goes back to scavenger.
        idle();
        assertEquals("Upgrade The Travel Game", title());
        assertTrue(message().startsWith("Unlock Road Signs"));
        assertEquals(R.id.radio_scavenger, ((RadioGroup) view(R.id.radio_category)).getCheckedRadioButtonId());
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the store page of the pro package.
        assertEquals("market://details?id=com.ds.travelgamepro", nextStarted(menu).getDataString());
        tap(menu, "Start");
        assertEquals(Utils.GameCategory.SCAVENGER.getValue(), nextStarted(menu).getIntExtra(TravelGame.GAMECATEGORY, -1));
    }

    @Test
    public void victoryByTimeHoursAndMinutesAndSaveName() {
        open();
        newGame("Single Player", "Save Game Slot 3");
        ((RadioGroup) view(R.id.radio_victory)).check(R.id.radio_time);
        assertTrue(shown(R.id.time_layout));
        assertFalse(shown(R.id.points_layout));
        // Victory by time defaults to 8 hours and 0 minutes.
        assertEquals("8", ((EditText) view(R.id.hours_edit_text)).getText().toString());
        assertEquals("0", ((EditText) view(R.id.minutes_edit_text)).getText().toString());
        done(R.id.hours_edit_text, "");
        assertEquals("8", ((EditText) view(R.id.hours_edit_text)).getText().toString());
        done(R.id.hours_edit_text, "2");
        done(R.id.minutes_edit_text, "75");
        // Minutes above 59 are clamped to 59; empty hours reset to 8 and empty minutes to 0.
        assertEquals("59", ((EditText) view(R.id.minutes_edit_text)).getText().toString());
        done(R.id.minutes_edit_text, "");
        assertEquals("0", ((EditText) view(R.id.minutes_edit_text)).getText().toString());
        done(R.id.minutes_edit_text, "30");
        // The date is appended once; empty means the category
        done(R.id.save_game_edit_text, "Beach");
        // Pressing Done twice must not add the date; the field keeps the plain name, and the date
        // is added only to the name sent.
        done(R.id.save_game_edit_text, "Beach");
        assertEquals("Beach", ((EditText) view(R.id.save_game_edit_text)).getText().toString());
        tap(menu, "Start");
        Intent game = nextStarted(menu);
        assertEquals(1, game.getIntExtra(TravelGame.VICTORYCONDITION, -1));
        // 2 hours 30 minutes is sent as 150 in the victory points extra.
        assertEquals(150, game.getIntExtra(TravelGame.VICTORYPOINTS, 0));
        assertEquals("Beach - " + TODAY, game.getStringExtra(TravelGame.GAMENAME));
        // "Save Game Slot 3" is sent as slot 2.
        assertEquals(2, game.getIntExtra(TravelGame.GAMESLOT, -1));

        newGame("Single Player", "Save Game Slot 3");
        done(R.id.save_game_edit_text, "");
        assertEquals("SCAVENGER", ((EditText) view(R.id.save_game_edit_text)).getText().toString());
        // Cancel leaves the configure screen without starting a game.
        tap(menu, "Cancel");
        assertTrue(shown(R.id.main));
        assertFalse(shown(R.id.configure_game_layout));
    }

    // Slot names come from the saves; overwrite asks first
    @Test
    public void slotsShowSavedNamesAndOverwriteAsksFirst() {
        saveSlot(Utils.GameType.MULTIPLAYER_ONE_DEVICE, 1, "Road Trip - 01/02/26");
        open();
        tap(menu, "New Game");
        tap(popup().getContentView(), "Multiplayer This Device");
        assertEquals("Select Multiplayer Game Slot", title());
        // The saved name replaces the label of slot index 1, and Cancel is the last item.
        assertEquals(Arrays.asList("Save Game Slot 1", "Road Trip - 01/02/26", "Save Game Slot 3", "Save Game Slot 4",
                "Save Game Slot 5", "Cancel"), itemList());
        chooseItem("Road Trip - 01/02/26");
        assertEquals("Overwrite Road Trip - 01/02/26?", title());
        // Declining keeps the old save, and the configure screen stays hidden.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(shown(R.id.configure_game_layout));
        newGame("Multiplayer This Device", "Road Trip - 01/02/26");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(R.id.configure_game_layout));
    }

    private List<String> itemList() {
        List<String> items = new ArrayList<String>();
        for (CharSequence item : shadowOf(dialog()).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    @Test
    public void continueOpensTheSavedGameOrSaysNoneFound() {
        // Slot index 4 is the fifth slot, so its name replaces "Save Game Slot 5" while slot 1
        // stays empty.
        saveSlot(Utils.GameType.SINGLE_PLAYER, 4, "Lake - 01/02/26");
        open();
        tap(menu, "Continue");
        tap(popup().getContentView(), "Single Player");
        chooseItem("Save Game Slot 1");
        assertEquals("No Save Game Found", ShadowToast.getTextOfLatestToast());
        // An empty slot only gives a toast and starts nothing.
        assertNull(nextStarted(menu));
        tap(menu, "Continue");
        tap(popup().getContentView(), "Single Player");
        chooseItem("Lake - 01/02/26");
        Intent game = nextStarted(menu);
        assertTrue(game.getBooleanExtra(TravelGame.CONTINUE, false));
        assertEquals(4, game.getIntExtra(TravelGame.GAMESLOT, -1));
        assertEquals(Utils.GameType.SINGLE_PLAYER.getValue(), game.getIntExtra(TravelGame.GAMETYPE, -1));
    }

    @Test
    public void helpPopupOpensAndCloses() {
        open();
        tap(menu, "Help");
        PopupWindow help = popup();
        assertTrue(help.isShowing());
        TextView text = help.getContentView().findViewById(R.id.help_main_text1);
        assertTrue(text.getText().toString().startsWith("Select either \"New Game\""));
        tap(help.getContentView(), "Close");
        assertFalse(help.isShowing());
    }

    // The high score table: five places per category, from the score files
    @Test
    public void highScoresShowFivePlacesPerCategoryFromTheFiles() {
        open();
        List<HighScore> scores = new ArrayList<HighScore>();
        // One real entry and four placeholders fill all five places for this category.
        scores.add(new HighScore("Ann", 12.5f, 25));
        for (int i = 0; i < 4; i++) {
            scores.add(new HighScore("Travel Game", 0, 0));
        }
        Utils.saveHighScores(context, scores, Utils.GameCategory.CARLOGOS);
        tap(menu, "High Scores");
        assertTrue(shown(R.id.high_scores_scrollview));
        assertFalse(shown(R.id.main));
        TableLayout table = view(R.id.high_scores_table);
        // Per category: a header row, a column header row and five places
        assertEquals(4 * 7, table.getChildCount());
        assertEquals("Scavenger", cell(table, 0, 0));
        assertEquals("Car Logos", cell(table, 14, 0));
        // The score 12.5 is shown with two decimals.
        assertEquals(Arrays.asList("1st", "12.50", "25", "Ann"), row(table, 16));
        assertEquals(Arrays.asList("5th", "0.00", "0", "Travel Game"), row(table, 20));
        tap(menu, "Close");
        assertTrue(shown(R.id.main));
        assertFalse(shown(R.id.high_scores_scrollview));
    }

    private String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    private List<String> row(TableLayout table, int row) {
        List<String> cells = new ArrayList<String>();
        for (int c = 0; c < 4; c++) {
            cells.add(cell(table, row, c));
        }
        return cells;
    }

    @Test
    public void rateAndUpgradeButtonsOpenTheStorePage() throws Exception {
        open();
        view(R.id.rate_button).performClick();
        idle();
        assertEquals("Rate The Travel Game", title());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.ds.travelgamelite", nextStarted(menu).getDataString());
        assertEquals(10000, readUsage()[1]);
        tap(menu, "Upgrade");
        assertEquals("Upgrade The Travel Game", title());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.ds.travelgamepro", nextStarted(menu).getDataString());
    }

    @Test
    public void runCounterPromptsToRateAfterTheFifthRunThenToUpgradeOnTheTenth() throws Exception {
        open();
        // The first open records run 1 with a prompt at 5; each pause and resume below counts as
        // one more run.
        assertEquals(Arrays.asList(1, 5), Arrays.asList(readUsage()[0], readUsage()[1]));
        for (int run = 2; run <= 6; run++) {
            controller.pause().resume();
            idle();
        }
        // After runs 2 to 6 no dialog has been shown; the seventh start brings the rate prompt.
        assertNull(dialog());
        controller.pause().resume();
        idle();
        assertEquals("Rate The Travel Game", title());
        press(AlertDialog.BUTTON_NEUTRAL);
        // The neutral answer keeps the count at 7 and moves the prompt value from 5 to 15.
        assertEquals(Arrays.asList(7, 15), Arrays.asList(readUsage()[0], readUsage()[1]));
        AlertDialog rate = dialog();
        for (int run = 8; run <= 11; run++) {
            controller.pause().resume();
            idle();
        }
        // Runs 8 to 11 bring a new dialog, the upgrade prompt, with the count at 11.
        assertTrue(dialog() != rate);
        assertEquals("Upgrade The Travel Game", title());
        assertEquals(11, readUsage()[0]);

        // Seeding 16 runs with a prompt at 15 makes the next start, run 17, show the rate prompt
        // again.
        writeUsage(16, 15);
        controller.pause().resume();
        idle();
        assertEquals("Rate The Travel Game", title());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Declining writes the same prompt value as agreeing to rate did.
        assertEquals(Arrays.asList(17, 10000), Arrays.asList(readUsage()[0], readUsage()[1]));
    }

    @Test
    public void configureScreenHelpButtonsExplainTheirOptions() {
        open();
        newGame("Multiplayer This Device", "Save Game Slot 1");
        // Pairs each help button with the string its dialog must show.
        int[][] helps = {{R.id.help_scavenger, R.string.help_scavenger}, {R.id.help_license_plates, R.string.help_license_plates},
                {R.id.help_car_logos, R.string.help_car_logos}, {R.id.help_road_signs, R.string.help_road_signs},
                {R.id.help_regular, R.string.help_regular}, {R.id.help_lockout, R.string.help_lockout},
                {R.id.help_points, R.string.help_num_points}, {R.id.help_time, R.string.help_time}};
        for (int[] help : helps) {
            view(help[0]).performClick();
            idle();
            assertEquals(menu.getString(help[1]), message());
        }
        View configure = view(R.id.configure_game_layout);
        // The three "?" buttons beside the points input, the save name and Start
        List<View> unnamed = new ArrayList<View>();
        // These buttons have no id, so they are found by their "?" text and NO_ID.
        collectQuestionButtons(configure, unnamed);
        List<String> seen = new ArrayList<String>();
        for (View button : unnamed) {
            button.performClick();
            idle();
            seen.add(title());
        }
        // containsAll is used because the order in which the buttons are found is not checked.
        assertTrue(seen.containsAll(Arrays.asList("Set Victory Points", "Save Game File Name", "Multiplayer Game")));
    }

    private void collectQuestionButtons(View view, List<View> out) {
        if (view instanceof android.widget.Button && view.getId() == View.NO_ID && "?".contentEquals(((TextView) view).getText())) {
            out.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectQuestionButtons(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void bluetoothAbsentOffThenOnLeadsToStartAndJoin() {
        // The adapter is reported as absent, so the Bluetooth choice only gives a toast; support
        // is then turned back on.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        open();
        newGame("Multiplayer Over Bluetooth", "Save Game Slot 1");
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        newGame("Multiplayer Over Bluetooth", "Save Game Slot 1");
        // With Bluetooth off, the menu asks the system to turn it on through an activity for
        // result.
        Intent enable = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Delivering a cancel to that request ends with the not-enabled toast.
        shadowOf(menu).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(menu.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());

        newGame("Multiplayer Over Bluetooth", "Save Game Slot 1");
        enable = shadowOf(menu).getNextStartedActivityForResult().intent;
        // The adapter is turned on before RESULT_OK arrives, just as the system would do.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(menu).receiveResult(enable, Activity.RESULT_OK, null);
        idle();
        PopupWindow startJoin = popup();
        assertTrue(startJoin.isShowing());
        tap(startJoin.getContentView(), "Start Game");
        assertTrue(shown(R.id.configure_game_layout));
        // For Bluetooth games the team label counts devices.
        assertEquals(menu.getString(R.string.num_devices), ((TextView) view(R.id.num_teams)).getText().toString());
        tap(menu, "Cancel");

        newGame("Multiplayer Over Bluetooth", "Save Game Slot 1");
        tap(popup().getContentView(), "Join Game");
        assertEquals("Joining Game", title());
        // Confirming the join starts the game with JOINGAME set and the Bluetooth game type.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent join = nextStarted(menu);
        assertTrue(join.getBooleanExtra(TravelGame.JOINGAME, false));
        assertEquals(Utils.GameType.MULTIPLAYER_BLUETOOTH.getValue(), join.getIntExtra(TravelGame.GAMETYPE, -1));
    }

    @Test
    public void backClosesPopupThenConfigureThenHighScoresThenLeaves() {
        open();
        tap(menu, "Help");
        PopupWindow help = popup();
        // Back closes, in turn, the popup, the configure screen and the high scores; only then
        // does it finish the menu.
        key(menu, KeyEvent.KEYCODE_BACK);
        assertFalse(help.isShowing());
        newGame("Single Player", "Save Game Slot 1");
        key(menu, KeyEvent.KEYCODE_BACK);
        assertTrue(shown(R.id.main));
        assertFalse(shown(R.id.configure_game_layout));
        tap(menu, "High Scores");
        key(menu, KeyEvent.KEYCODE_BACK);
        assertTrue(shown(R.id.main));
        assertFalse(menu.isFinishing());
        key(menu, KeyEvent.KEYCODE_BACK);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void tilePopupShowsTheRatePromptLayout() {
        // Opens tilePopup on its own and checks that its layout shows the rate request text.
        tilePopup popup = setUpActivity(tilePopup.class, null).get();
        assertNotNull(find(popup.getWindow().getDecorView(),
                "If you enjoy using The Travel Game, please take a moment to rate it. Thanks for your support!"));
    }
}
