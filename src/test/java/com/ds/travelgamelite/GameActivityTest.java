/*
 * Robolectric tests drive GameActivity with the same intent extras the main menu sends, then tap
 * tiles, popup buttons, dialogs, tabs, menu items and the back key, and check leaderboard text,
 * tab titles, history, sounds, saved files and high scores. Every test builds its activity through
 * start or continueGame, and both end in launch, which stores the controller and activity in
 * fields that every view helper reads. Timed tests sleep on real time and then idle the main
 * looper so the countdown can tick before they assert.
 */
package com.ds.travelgamelite;

import static com.ds.travelgamelite.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ds.travelgamelibrary.GameDetails;
import com.ds.travelgamelibrary.HighScore;
import com.ds.travelgamelibrary.ImageAdapter;
import com.ds.travelgamelibrary.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The game screen, started with the intents the main menu sends. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The Robolectric application, used to build intents and to read and write the game's files
     * and resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so the continue tests can pause, stop and destroy the first activity before launching a
     * second one.
     */
    private ActivityController<GameActivity> controller;
    /**
     * Set by launch and read by every helper below, so a helper called before a start or continue
     * finds it null.
     */
    private GameActivity game;

    @Before
    public void setUp() {
        registerMedia();
        // The main menu creates the score files before any game
        Utils.createHighScoreFile(context);
    }

    /** Ends what the test started, so no timer of it runs into the next test. */
    @After
    public void tearDown() {
        closeAll();
    }

    /**
     * Idling the main looper for 100 ms lets the tab listener swap the visible board before the
     * caller asserts. In the regular style tab i shows board i + 1, while in lockout tab 0 is the
     * shared board and tab i shows team board i.
     */
    private void selectTab(int index) {
        game.getSupportActionBar().getTabAt(index).select();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Builds a new-game intent for save slot 0. With victoryCondition 0, victoryPoints is a points
     * target; with 1 it is read as minutes, so 4 gives the under-five-minute alarm and 90 shows as
     * 1:29 or 1:30.
     */
    private GameActivity start(Utils.GameCategory category, Utils.GameType type, int players, Utils.GameStyle style,
            int victoryCondition, int victoryPoints) {
        Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra(TravelGame.CONTINUE, false);
        intent.putExtra(TravelGame.NUMPLAYERS, players);
        intent.putExtra(TravelGame.GAMESTYLE, style.getValue());
        intent.putExtra(TravelGame.GAMETYPE, type.getValue());
        intent.putExtra(TravelGame.GAMESLOT, 0);
        intent.putExtra(TravelGame.GAMENAME, category + " - 01/02/26");
        intent.putExtra(TravelGame.GAMECATEGORY, category.getValue());
        intent.putExtra(TravelGame.VICTORYCONDITION, victoryCondition);
        intent.putExtra(TravelGame.VICTORYPOINTS, victoryPoints);
        return launch(intent);
    }

    /**
     * One team, scavenger category, regular style, and a points victory with the given target.
     */
    private GameActivity single(int victoryPoints) {
        return start(Utils.GameCategory.SCAVENGER, Utils.GameType.SINGLE_PLAYER, 1, Utils.GameStyle.REGULAR, 0, victoryPoints);
    }

    /**
     * The seven raw sounds are reported to the shadow sound pool as loaded, so any load listener
     * the pool has sees them ready, and played can later check each one.
     */
    private GameActivity launch(Intent intent) {
        controller = setUpActivity(GameActivity.class, intent);
        game = controller.get();
        // The sound pool is reached through the activity's audio member rather than through a
        // public getter.
        SoundPool pool = (SoundPool) field(field(game, "audio"), "soundPool");
        for (int id : new int[] {R.raw.success, R.raw.undo, R.raw.win1, R.raw.win2, R.raw.win3, R.raw.tie, R.raw.alarm}) {
            shadowOf(pool).notifyResourceLoaded(id, true);
        }
        return game;
    }

    /**
     * True once the pool has played the sound with this raw id at any point since launch; no count
     * is kept.
     */
    private boolean played(int rawId) {
        return shadowOf((SoundPool) field(field(game, "audio"), "soundPool")).wasResourcePlayed(rawId);
    }

    /**
     * Board 0 is the shared lockout board and boards 1 to 4 are team boards; any index outside 0
     * to 4 throws ArrayIndexOutOfBoundsException.
     */
    private GridView grid(int board) {
        int[] ids = {R.id.tile_gridview0, R.id.tile_gridview1, R.id.tile_gridview2, R.id.tile_gridview3, R.id.tile_gridview4};
        return (GridView) game.findViewById(ids[board]);
    }

    /**
     * Its getTile returns the picture's drawable resource id at a position, and
     * getCurrentDisplayBoard returns the level of each position.
     */
    private ImageAdapter adapter(int board) {
        return (ImageAdapter) grid(board).getAdapter();
    }

    /** Taps a tile and returns the name the popup shows. */
    private String tapTile(int board, int position) {
        // The click passes the laid-out child view, so the position must be one the grid has
        // already drawn, or a null view is passed.
        GridView grid = grid(board);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        // Idling lets the popup open before its text is read; the text is the picture name, or the
        // upgrade offer at the last level.
        idle();
        return ((TextView) popup().getContentView().findViewById(R.id.popup_text)).getText().toString();
    }

    /**
     * In lockout, pressing Saw it opens the team list, which the caller must answer with
     * chooseItem.
     */
    private void sawIt(int board, int position) {
        tapTile(board, position);
        tap(popup().getContentView(), "Saw it!");
    }

    /**
     * Single player reads "score / target points"; multiplayer reads "Leader: -- / target points"
     * before anyone scores, then "Leader: Team 2 - (1 / 2) points", with tied teams joined by
     * commas. A time victory adds the clock at the end.
     */
    private String leader() {
        return ((TextView) game.findViewById(R.id.leaderboard)).getText().toString();
    }

    /**
     * Entries are newest first, each starting with a timestamp.
     */
    private String history() {
        return ((TextView) game.findViewById(R.id.history_view)).getText().toString();
    }

    private String cellText(int board, int position, int id) {
        return ((TextView) grid(board).getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * The dialog's whole view is one EditText; the text is set and then the positive button is
     * pressed.
     */
    private void typeInDialog(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Unlike isShown, this checks only the view's own visibility, not its parents', and both GONE
     * and INVISIBLE give false.
     */
    private boolean shown(int id) {
        return game.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void singlePlayerScavengerTileScoresUndoesAndWinsThenSummary() {
        // The target is 3 points on a single 24-tile board.
        single(3);
        assertEquals(24, adapter(1).getCount());
        assertEquals("0 / 3 points", leader());
        String name = tapTile(1, 0);
        assertEquals(name, cellText(1, 0, R.id.picture_name));
        assertEquals(Utils.getPicDescription(context, adapter(1).getTile(0)), name);
        // An unscored tile shows level 1, and its Undo button is disabled because nothing on it
        // has been scored.
        assertEquals("1", cellText(1, 0, R.id.picture_level_text));
        Button undo = (Button) popup().getContentView().findViewById(R.id.undo);
        assertFalse(undo.isEnabled());
        tap(popup().getContentView(), "Saw it!");
        assertEquals("1 / 3 points", leader());
        assertTrue(history().contains(" - (Team 1) scored " + name));
        assertTrue(played(R.raw.success));
        // Scoring raises the tile's level from 1 to 2 and adds the score to the tab title.
        assertEquals("2", cellText(1, 0, R.id.picture_level_text));
        assertEquals("Team 1\nScore:1", game.getSupportActionBar().getTabAt(0).getText().toString());

        tapTile(1, 0);
        tap(popup().getContentView(), "Undo");
        assertEquals("0 / 3 points", leader());
        // Only the first five characters of the timestamp are compared, so a clock tick during the
        // test does not break the match.
        assertTrue(history().startsWith(Utils.getTimeStamp(System.currentTimeMillis()).substring(0, 5)));
        assertTrue(history().contains(" - (Team 1) undid " + name));
        assertTrue(played(R.raw.undo));

        // The Lite limit: the top level offers the upgrade
        sawIt(1, 0);
        // Tile 0 is now scored at levels 1 and 2, so the score is 2 and the tile sits at level 3.
        sawIt(1, 0);
        assertEquals("Upgrade For More", tapTile(1, 0));
        assertEquals("Upgrade!", ((Button) popup().getContentView().findViewById(R.id.accept)).getText().toString());
        tap(popup().getContentView(), "Upgrade!");
        // The upgrade button starts an activity with a store URI and leaves the score at 2.
        assertEquals("market://details?id=com.ds.travelgamepro", nextStarted(game).getDataString());
        assertEquals("2 / 3 points", leader());

        // A third point on another tile meets the target of 3 and opens the win dialog.
        sawIt(1, 1);
        assertEquals("Team 1 Wins!", title());
        assertEquals("Team 1 has won the game!", message());
        press(AlertDialog.BUTTON_POSITIVE);
        // A new best score asks for a name first
        assertEquals("New High Score!", title());
        // The negative button skips naming and goes straight to the summary, which replaces the
        // board and renames tab 0.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(R.id.summary_view));
        assertFalse(shown(R.id.gridview_relative_layout));
        assertEquals("Game\nSummary", game.getSupportActionBar().getTabAt(0).getText().toString());
        String summary = ((TextView) game.findViewById(R.id.summary_text_left)).getText().toString();
        assertTrue(summary, summary.matches("(?s)Game Duration:\n\\d+ sec\n.*"));
        // Tile 0 was scored at levels 1 and 2 and tile 1 at level 1, which gives Level 1 Items 2,
        // Level 2 Items 1 and Level 3 Items 0.
        assertTrue(summary.contains("Level 1 Items: 2\nLevel 2 Items: 1\nLevel 3 Items: 0"));
        assertTrue(((TextView) game.findViewById(R.id.summary_text_right)).getText().toString().contains("3 Points"));
        // Tab 1 now switches to the details view, which lists the scored names.
        game.getSupportActionBar().getTabAt(1).select();
        assertTrue(shown(R.id.details_layout));
        assertFalse(shown(R.id.summary_view_layout));
        assertTrue(((TextView) game.findViewById(R.id.details_text)).getText().toString().contains(name));

        // Keep Playing shows the board again and raises the target from 3 to 48, while the 3
        // points are kept.
        tap(game, "Keep Playing");
        assertTrue(shown(R.id.gridview_relative_layout));
        assertEquals("3 / 48 points", leader());
        sawIt(1, 2);
        assertEquals("4 / 48 points", leader());
        // Two sightings of tile 3 add 2 points, for 6.
        sawIt(1, 3);
        sawIt(1, 3);
        assertTrue(leader().startsWith("6 / 48"));
    }

    @Test
    public void licensePlatesBoardHasEveryPlateTwoLevelsAndTheCompletedMarker() {
        // A license-plate game with a target of 2 points.
        start(Utils.GameCategory.LICENSEPLATES, Utils.GameType.SINGLE_PLAYER, 1, Utils.GameStyle.REGULAR, 0, 2);
        // The board holds every plate picture, and plates show no level text.
        assertEquals(Utils.getPicCount("lp"), adapter(1).getCount());
        assertEquals("Alabama", tapTile(1, 0));
        assertEquals(View.GONE, grid(1).getChildAt(0).findViewById(R.id.picture_level_text).getVisibility());
        // Taken before scoring, so the untransformed plate can be compared with the scored cell
        // afterwards.
        Bitmap plain = cellBitmap(0);
        tap(popup().getContentView(), "Saw it!");
        idle();
        // The plate, then the completed marker over it
        assertFalse(shadowOf(plain).getDescription().contains("transformed"));
        // Splitting with limit -1 keeps a trailing empty piece, so the piece count minus one
        // equals the number of transforms: a description with two matches splits into 3 pieces,
        // and 3 - 1 = 2.
        assertEquals(2, shadowOf(cellBitmap(0)).getDescription().split("Bitmap transformed by Matrix", -1).length - 1);
        assertEquals("1 / 2 points", leader());
        // A scored plate is at the last level: it offers the upgrade, as the code has it
        assertEquals("Alabama", tapTile(1, 0));
        assertEquals("Upgrade!", ((Button) popup().getContentView().findViewById(R.id.accept)).getText().toString());
        // Close dismisses the offer without scoring.
        tap(popup().getContentView(), "Close");
        // The second plate meets the target of 2; OK on the win dialog and then skipping the name
        // opens the summary.
        sawIt(1, 1);
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(((TextView) game.findViewById(R.id.summary_text_left)).getText().toString().contains("Items Found: 2"));
        // The details list the scored plate names, one per line, in the order they were scored.
        assertTrue(((TextView) game.findViewById(R.id.details_text)).getText().toString().contains("Alabama\nAlaska\n"));
    }

    /**
     * Reads a cell of board 1 only; the cast fails if the icon's drawable is not a BitmapDrawable.
     */
    private Bitmap cellBitmap(int position) {
        ImageView icon = (ImageView) grid(1).getChildAt(position).findViewById(R.id.grid_icon);
        return ((BitmapDrawable) icon.getDrawable()).getBitmap();
    }

    @Test
    public void carLogosBoardHasEveryLogo() {
        // Unlike scavenger boards, both team boards here carry the full logo set.
        start(Utils.GameCategory.CARLOGOS, Utils.GameType.MULTIPLAYER_ONE_DEVICE, 2, Utils.GameStyle.REGULAR, 0, 12);
        assertEquals(Utils.getPicCount("cl"), adapter(1).getCount());
        assertEquals(Utils.getPicCount("cl"), adapter(2).getCount());
        assertEquals("Audi", tapTile(1, 0));
    }

    @Test
    public void multiplayerRegularHasATabPerTeamDistinctBoardsLeaderAndTies() {
        // Three teams play to 2 points, each with its own tab.
        start(Utils.GameCategory.SCAVENGER, Utils.GameType.MULTIPLAYER_ONE_DEVICE, 3, Utils.GameStyle.REGULAR, 0, 2);
        assertEquals(3, game.getSupportActionBar().getTabCount());
        Set<Integer> pictures = new HashSet<Integer>();
        // Each of the three boards has 16 tiles, and the 48 distinct ids show that no picture
        // appears on two boards.
        for (int board = 1; board <= 3; board++) {
            assertEquals(16, adapter(board).getCount());
            for (int i = 0; i < 16; i++) {
                pictures.add(adapter(board).getTile(i));
            }
        }
        assertEquals(48, pictures.size());
        assertEquals("Leader: -- / 2 points", leader());
        selectTab(1);
        assertTrue(grid(2).isShown());
        assertFalse(grid(1).isShown());
        sawIt(2, 0);
        assertEquals("Leader: Team 2 - (1 / 2) points", leader());
        selectTab(2);
        sawIt(3, 0);
        // Team 3 has tied Team 2, so both are named as leaders.
        assertEquals("Leader: Team 2, Team 3 - (1 / 2) points", leader());
        // Team 3 reaches 2 first and wins alone.
        sawIt(3, 1);
        assertEquals("Team 3 Wins!", title());
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Fills the hours and minutes fields of the time dialog and accepts; an empty field is
     * allowed, as the 2-hour call shows.
     */
    private void changeGameTime(String hours, String minutes) {
        menuItem(game, "Change Game Time");
        View times = shadowOf(dialog()).getView();
        ((EditText) times.findViewById(R.id.hours_edit_text)).setText(hours);
        ((EditText) times.findViewById(R.id.minutes_edit_text)).setText(minutes);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void tiedTeamsAtTimeUpShareTheWin() throws Exception {
        // A time victory of 60 minutes in which each team scores one point.
        start(Utils.GameCategory.SCAVENGER, Utils.GameType.MULTIPLAYER_ONE_DEVICE, 2, Utils.GameStyle.REGULAR, 1, 60);
        sawIt(1, 0);
        selectTab(1);
        sawIt(2, 0);
        // Setting the time to zero and waiting more than a second lets the timer end the game with
        // the two scores equal.
        changeGameTime("0", "0");
        Thread.sleep(1200);
        idle();
        assertEquals("Tie!", title());
        assertEquals("Team 1, Team 2 win the game!", message());
        assertTrue(played(R.raw.tie));
    }

    @Test
    public void lockoutSharedBoardTeamChoiceUndoAndShrinkingVictoryPoints() {
        // Two teams share one board with a target of 48, so there are three tabs: the board and
        // one per team.
        start(Utils.GameCategory.SCAVENGER, Utils.GameType.MULTIPLAYER_ONE_DEVICE, 2, Utils.GameStyle.LOCKOUT, 0, 48);
        assertEquals(3, game.getSupportActionBar().getTabCount());
        assertEquals("Game Board", game.getSupportActionBar().getTabAt(0).getText().toString());
        // The shared board holds 24 tiles and each team board starts empty.
        assertEquals(24, adapter(0).getCount());
        assertEquals(0, adapter(1).getCount());
        int picture = adapter(0).getTile(0);
        String name = tapTile(0, 0);
        tap(popup().getContentView(), "Saw it!");
        // The team list comes from the number of teams, with Cancel as the last item.
        assertEquals("Select Team that scored", title());
        assertEquals(Arrays.asList("Team 1", "Team 2", "Cancel"), Arrays.asList(
                shadowOf(dialog()).getItems()[0].toString(), shadowOf(dialog()).getItems()[1].toString(),
                shadowOf(dialog()).getItems()[2].toString()));
        chooseItem("Team 2");
        // The scored picture is added to the chosen team's board.
        assertEquals(1, adapter(2).getCount());
        assertEquals(picture, adapter(2).getTile(0));
        assertEquals("Team 2\nScore:1", game.getSupportActionBar().getTabAt(2).getText().toString());
        assertTrue(history().contains("(Team 2) scored " + name));
        // The board moved up a level: 48 - 1 on the game board + 1 for the leader
        assertEquals("Leader: Team 2 - (1 / 48) points", leader());
        sawIt(0, 1);
        chooseItem("Team 1");
        // The target tracks 48, minus all points scored, plus the leader's points: after two
        // single points by different teams that is 48 - 2 + 1 = 47.
        assertEquals("Leader: Team 1, Team 2 - (1 / 47) points", leader());

        tapTile(0, 0);
        // Undoing on the shared board takes the picture off Team 2's board and drops tile 0 back
        // to level 0, while tile 1 keeps its level of 1.
        tap(popup().getContentView(), "Undo");
        assertEquals(0, adapter(2).getCount());
        assertEquals("Team 2\nScore:0", game.getSupportActionBar().getTabAt(2).getText().toString());
        assertTrue(history().contains("(Team 2) undid " + name));
        assertEquals(1, adapter(0).getCurrentDisplayBoard()[1]);
        assertEquals(0, adapter(0).getCurrentDisplayBoard()[0]);

        sawIt(0, 2);
        // Cancel scores nothing, so tile 2 stays at level 0.
        chooseItem("Cancel");
        assertEquals(0, adapter(0).getCurrentDisplayBoard()[2]);
    }

    @Test
    public void victoryByTimeCountsDownAlarmsAndEndsWhenTimeIsUp() throws Exception {
        // Four minutes: under five, so the alarm shows at once
        start(Utils.GameCategory.SCAVENGER, Utils.GameType.SINGLE_PLAYER, 1, Utils.GameStyle.REGULAR, 1, 4);
        assertEquals("Time is running out!", title());
        assertEquals("Less than 5 minutes remaining!", message());
        press(AlertDialog.BUTTON_POSITIVE);
        // Waiting more than a second lets one tick pass, so the 4 minutes show as 3 and some
        // seconds.
        Thread.sleep(1100);
        idle();
        assertTrue(leader(), leader().matches("0 / 48 points 3:\\d\\d"));

        menuItem(game, "Change Game Time");
        // The dialog is filled in with the remaining 0 hours and 3 minutes; the negative button
        // leaves the time alone.
        assertEquals("0", ((EditText) shadowOf(dialog()).getView().findViewById(R.id.hours_edit_text)).getText().toString());
        assertEquals("3", ((EditText) shadowOf(dialog()).getView().findViewById(R.id.minutes_edit_text)).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        changeGameTime("2", "");
        assertEquals("Game Time Remaining Updated", ShadowToast.getTextOfLatestToast());
        // Either reading is accepted, since a tick can fall between the update and the read.
        assertTrue(leader(), leader().matches("0 / 48 points (1:59|2:00)"));
        // Kept so the alarm raised later can be told apart from this one.
        AlertDialog alarm = dialog();

        // With zero time left, one tick shows 0:00 and ends the game with a win for the only team.
        changeGameTime("0", "0");
        Thread.sleep(1100);
        idle();
        assertTrue(leader().endsWith(" 0:00"));
        assertEquals("Team 1 Wins!", title());
        // The alarm shows again once the time is back under five minutes
        assertTrue(alarm != dialog());
    }

    @Test
    public void gameMenuChangesPointsNamesSaveNameHistorySizeSoundAndHelp() throws Exception {
        // Two teams play to 10 points.
        start(Utils.GameCategory.SCAVENGER, Utils.GameType.MULTIPLAYER_ONE_DEVICE, 2, Utils.GameStyle.REGULAR, 0, 10);
        // The sound item's title shows its current state, so the expected list holds "Sound: On".
        assertEquals(Arrays.asList("Change Victory Points", "Change Team Name", "Change Save Game Name",
                "Change History Size", "Sound: On", "Help"), menuTitles(game));
        menuItem(game, "Change Victory Points");
        assertEquals("Maximum Possible Points: 48", title());
        // 999 is more than the 48 the dialog title allows, and the leaderboard shows the target
        // held at 48.
        typeInDialog("999");
        assertEquals("Leader: -- / 48 points", leader());
        menuItem(game, "Change Victory Points");
        typeInDialog("20");
        assertEquals("Leader: -- / 20 points", leader());

        sawIt(1, 0);
        // The extra argument picks the team from the menu's submenu.
        menuItem(game, "Change Team Name", "Team 1");
        typeInDialog("Kids");
        assertEquals("Kids\nScore:1", game.getSupportActionBar().getTabAt(0).getText().toString());
        // A rename also rewrites past history entries, so the old name no longer appears anywhere
        // in the history.
        assertTrue(history().contains("(Kids) scored"));
        assertFalse(history().contains("Team 1"));
        menuItem(game, "Change Team Name", "Team 2");
        // An empty name leaves the team's old name in place.
        typeInDialog("");
        assertEquals("Team 2\nScore:0", game.getSupportActionBar().getTabAt(1).getText().toString());

        menuItem(game, "Change Save Game Name");
        // The dialog is filled in with the category text alone; the saved name is the entry plus "
        // - " and today's date as MM/dd/yy, which is why it is read back from slot 0's file.
        assertEquals("SCAVENGER", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        typeInDialog("Beach");
        GameDetails saved = new GameDetails(context);
        saved.loadFromFile(context, Utils.GameType.MULTIPLAYER_ONE_DEVICE, 0);
        assertEquals("Beach - " + new SimpleDateFormat("MM/dd/yy", Locale.US).format(new Date()), saved.getGameName());

        TextView history = (TextView) game.findViewById(R.id.history_view);
        // Small is the base height: XLarge is 6 times it, Large 3 times it, and None hides the
        // view.
        int small = history.getLayoutParams().height;
        menuItem(game, "Change History Size", "XLarge");
        assertEquals(small * 6, history.getLayoutParams().height);
        menuItem(game, "Change History Size", "Large");
        assertEquals(small * 3, history.getLayoutParams().height);
        menuItem(game, "Change History Size", "None");
        assertEquals(View.GONE, history.getVisibility());
        menuItem(game, "Change History Size", "Small");
        assertEquals(small, history.getLayoutParams().height);
        assertTrue(history.isShown());

        // Turning sound off saves the mute setting and renames the item to "Sound: Off".
        menuItem(game, "Sound: On");
        assertTrue(Utils.loadMute(context));
        assertTrue(menuTitles(game).contains("Sound: Off"));
        menuItem(game, "Help");
        PopupWindow help = popup();
        assertTrue(help.isShowing());
        // The help popup shows the first scavenger help text, and its Close button dismisses it.
        assertEquals(Utils.HELP_SCAVENGER[0], ((TextView) help.getContentView().findViewById(R.id.help_text1)).getText().toString());
        tap(help.getContentView(), "Close");
        assertFalse(help.isShowing());
    }

    @Test
    public void singlePlayerMenuChangesTheOneTeamNameAndPlatesHelp() {
        start(Utils.GameCategory.LICENSEPLATES, Utils.GameType.SINGLE_PLAYER, 1, Utils.GameStyle.REGULAR, 0, 5);
        // With only one team, the team-name item renames that team directly, without a submenu.
        menuItem(game, "Change Team Name");
        typeInDialog("Solo");
        assertEquals("Solo\nScore:0", game.getSupportActionBar().getTabAt(0).getText().toString());
        menuItem(game, "Help");
        assertTrue(((TextView) popup().getContentView().findViewById(R.id.help_main_text1)).getText().toString()
                .startsWith("-Click on any picture"));
    }

    @Test
    public void historyShowsNewestFirstOpensFullScreenAndBackClosesIt() {
        // A target of 10 keeps two scores from ending the game.
        single(10);
        String first = tapTile(1, 0);
        tap(popup().getContentView(), "Saw it!");
        String second = tapTile(1, 1);
        tap(popup().getContentView(), "Saw it!");
        assertTrue(history().indexOf(second) < history().indexOf(first));
        // Tapping the history opens a full-screen popup with the same text.
        game.findViewById(R.id.history_view).performClick();
        idle();
        PopupWindow full = popup();
        assertTrue(full.isShowing());
        assertEquals(history(), ((TextView) full.getContentView().findViewById(R.id.history_popup_textview)).getText().toString());
        // The first back press closes that popup and does not finish the activity.
        key(game, KeyEvent.KEYCODE_BACK);
        assertFalse(full.isShowing());
        assertFalse(game.isFinishing());
        // The back key then closes a tile popup, then leaves
        tapTile(1, 2);
        key(game, KeyEvent.KEYCODE_BACK);
        assertFalse(popup().isShowing());
        key(game, KeyEvent.KEYCODE_BACK);
        assertTrue(game.isFinishing());
    }

    /**
     * Only the continue flag, game type and slot are sent, so everything else must come from slot
     * 0's saved files for that type.
     */
    private GameActivity continueGame(Utils.GameType type) {
        Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra(TravelGame.CONTINUE, true);
        intent.putExtra(TravelGame.GAMETYPE, type.getValue());
        intent.putExtra(TravelGame.GAMESLOT, 0);
        return launch(intent);
    }

    @Test
    public void continueRestoresBoardsLevelsScoresNamesAndHistory() {
        // Two teams play to 30 points; Team 1 scores tile 0 twice, which gives 2 points and leaves
        // the tile at level 2.
        start(Utils.GameCategory.SCAVENGER, Utils.GameType.MULTIPLAYER_ONE_DEVICE, 2, Utils.GameStyle.REGULAR, 0, 30);
        sawIt(1, 0);
        sawIt(1, 0);
        menuItem(game, "Change Team Name", "Team 2");
        typeInDialog("Dads");
        int[] board1 = tiles(1);
        int[] board2 = tiles(2);
        String history = history();
        // The first activity is torn down, and the second one must rebuild all the recorded state
        // from the saved game.
        controller.pause().stop().destroy();

        continueGame(Utils.GameType.MULTIPLAYER_ONE_DEVICE);
        assertTrue(Arrays.equals(board1, tiles(1)));
        assertTrue(Arrays.equals(board2, tiles(2)));
        assertEquals(2, adapter(1).getCurrentDisplayBoard()[0]);
        assertEquals("Team 1\nScore:2", game.getSupportActionBar().getTabAt(0).getText().toString());
        assertEquals("Dads\nScore:0", game.getSupportActionBar().getTabAt(1).getText().toString());
        assertEquals("Leader: Team 1 - (2 / 30) points", leader());
        assertEquals(history, history());
        // The restored game still offers the victory-points item, so the menu is built from the
        // saved points victory.
        assertTrue(menuTitles(game).contains("Change Victory Points"));
    }

    /**
     * Copies board ids in position order so two launches can be compared with Arrays.equals.
     */
    private int[] tiles(int board) {
        int[] tiles = new int[adapter(board).getCount()];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = adapter(board).getTile(i);
        }
        return tiles;
    }

    @Test
    public void continueRestoresLockoutTeamsAndTimeVictory() throws Exception {
        // A car-logo lockout game with a time victory of 90 minutes.
        start(Utils.GameCategory.CARLOGOS, Utils.GameType.MULTIPLAYER_ONE_DEVICE, 2, Utils.GameStyle.LOCKOUT, 1, 90);
        sawIt(0, 3);
        chooseItem("Team 2");
        int picture = adapter(2).getTile(0);
        controller.pause().stop().destroy();
        continueGame(Utils.GameType.MULTIPLAYER_ONE_DEVICE);
        assertEquals(1, adapter(2).getCount());
        assertEquals(picture, adapter(2).getTile(0));
        // Shared tile 3 is back at level 1 after the restore, and the clock resumes near 1:30 with
        // a target of 12.
        assertEquals(1, adapter(0).getCurrentDisplayBoard()[3]);
        Thread.sleep(1100);
        idle();
        assertTrue(leader().matches("Leader: Team 2 - \\(1 / 12\\) points 1:(29|30)"));
    }

    @Test
    public void unknownPictureNamesInTheSaveSayTheFileIsCorrupt() throws Exception {
        single(10);
        // Reads the resource entry name of tile 0, which is the text the board file stores for
        // that tile.
        String name = context.getResources().getResourceEntryName(adapter(1).getTile(0));
        controller.pause().stop().destroy();
        File board = context.getFileStreamPath("board001");
        byte[] bytes = Files.readAllBytes(board.toPath());
        // ISO_8859_1 maps each byte to one char and back, so every other byte of the file is
        // written back unchanged.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // Keeps the first three characters and replaces the rest with x at the same length, so the
        // name no longer matches any picture; names shorter than 3 characters would make substring
        // throw.
        String broken = name.substring(0, 3) + "x".repeat(name.length() - 3);
        Files.write(board.toPath(), text.replace(name, broken).getBytes(StandardCharsets.ISO_8859_1));
        continueGame(Utils.GameType.SINGLE_PLAYER);
        assertEquals("Save game file corrupt! Some pictures will be wrong.", ShadowToast.getTextOfLatestToast());
        // The picture that could not be matched is shown with the ic_disco drawable and a
        // corrupt-file toast.
        assertEquals(R.drawable.ic_disco, adapter(1).getTile(0));
    }

    @Test
    public void highScoreAtGameOverAsksForANameAndKeepsTheBestFiveInOrder() {
        List<HighScore> saved = new ArrayList<HighScore>();
        // Five saved entries are built, each with both numeric values equal to pph.
        for (int pph : new int[] {50, 40, 30, 20, 10}) {
            saved.add(new HighScore("P" + pph, pph, pph));
        }
        Utils.saveHighScores(context, saved, Utils.GameCategory.SCAVENGER);
        single(1);
        // A target of 1 means the first sighting wins the game.
        sawIt(1, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("New High Score!", title());
        // The name prompt is filled in with the winning team's name.
        assertEquals("Team 1", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        typeInDialog("Ann");
        List<HighScore> scores = Utils.loadHighScore(context, Utils.GameCategory.SCAVENGER);
        assertEquals(5, scores.size());
        assertEquals("Ann", scores.get(0).getName());
        assertEquals(1, scores.get(0).getPoints());
        // The new entry goes first and P10 drops off, which keeps the list at five: Ann, P50, P40,
        // P30, P20.
        assertEquals(Arrays.asList("P50", "P40", "P30", "P20"), Arrays.asList(scores.get(1).getName(),
                scores.get(2).getName(), scores.get(3).getName(), scores.get(4).getName()));
    }

    @Test
    public void noHighScorePromptWhenNoSavedScoreIsBeaten() {
        List<HighScore> saved = new ArrayList<HighScore>();
        for (int i = 0; i < 5; i++) {
            // Float.MAX_VALUE in every entry means no finished game can beat any saved score.
            saved.add(new HighScore("Best", Float.MAX_VALUE, 99));
        }
        Utils.saveHighScores(context, saved, Utils.GameCategory.SCAVENGER);
        single(1);
        sawIt(1, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        // The title is still the win dialog's, which shows that no high-score dialog opened after
        // OK.
        assertEquals("Team 1 Wins!", title());
        assertTrue(shown(R.id.summary_view));
    }
}
