/*
 * Drives two GameActivity instances, a starting device and a joining device, through menus,
 * dialogs and tile taps in one Robolectric process. The Radio shadows carry their Bluetooth
 * traffic, and the test answers the system's side itself: enable and discoverable requests, scan
 * results and bond broadcasts. startServer and join build the pair step by step, and startGame
 * combines them and waits until both games are running. Checks read each side's views, tab texts,
 * tab icons and private fields through Host.field. Each test follows one strand of play: syncing
 * boards and names, ending and continuing a game, link loss and reconnect, lockout arbitration,
 * and rejected joins.
 */
package com.ds.travelgamelite;

import static com.ds.travelgamelite.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.ds.travelgamelibrary.DeviceListActivity;
import com.ds.travelgamelibrary.GameDetails;
import com.ds.travelgamelibrary.ImageAdapter;
import com.ds.travelgamelibrary.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * A starting device and a joining device play one game, both run by the app's own code; the
 * test does only the radio's and the system's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radio.Adapter.class, Radio.Device.class, Radio.Socket.class})
public class BluetoothGameTest {
    // Both devices share this adapter, so enabling it or changing bonds through it affects the
    // starting and the joining game alike.
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private GameActivity server;
    private GameActivity client;
    // Kept so a test can reach the joining game after the device list returns and can end its
    // lifecycle deliberately.
    private org.robolectric.android.controller.ActivityController<GameActivity> joiningController;
    // The request intent the joining game started; receiveResult needs this same intent to route
    // the pick back.
    private Intent pick;

    @Before
    public void setUp() {
        registerMedia();
        Radio.reset();
        Utils.createHighScoreFile(RuntimeEnvironment.getApplication());
        BluetoothDevice serverDevice = Radio.device(Radio.SERVER, "Server Phone");
        shadowOf(serverDevice).setBondState(BluetoothDevice.BOND_BONDED);
        // The starting device is the only bonded one, so it is item 0 of the paired list, which
        // join clicks.
        shadowOf(adapter).setBondedDevices(Collections.singleton(serverDevice));
    }

    /** The devices' games end as Android ends them, which stops their links, then the radio. */
    @After
    public void tearDown() {
        closeAll();
        Radio.shutDown();
    }

    /** Main menu: New Game, Bluetooth, a slot; Bluetooth is off until the system turns it on. */
    private TravelGame bluetoothPopup(String slot) {
        TravelGame menu = setUpActivity(TravelGame.class, null).get();
        tap(menu, "New Game");
        tap(popup().getContentView(), "Multiplayer Over Bluetooth");
        chooseItem(slot);
        // The first call in a test finds the adapter off, so it turns the shared adapter on and
        // answers the menu's enable request with RESULT_OK; later calls in the same test skip
        // this.
        if (!adapter.isEnabled()) {
            Intent enable = shadowOf(menu).getNextStartedActivityForResult().intent;
            shadowOf(adapter).setEnabled(true);
            shadowOf(menu).receiveResult(enable, Activity.RESULT_OK, null);
            idle();
        }
        return menu;
    }

    private void startServer(boolean lockout) {
        TravelGame menu = bluetoothPopup("Save Game Slot 1");
        tap(popup().getContentView(), "Start Game");
        ((Spinner) menu.findViewById(R.id.spinner_players)).setSelection(0);
        if (lockout) {
            ((RadioGroup) menu.findViewById(R.id.radio_game_style)).check(R.id.radio_lockout);
        }
        tap(menu, "Start");
        server = setUpActivity(GameActivity.class, nextStarted(menu)).get();
        Intent discoverable = shadowOf(server).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        // For a discoverable request the result code is the granted duration in seconds, here 300.
        shadowOf(server).receiveResult(discoverable, 300, null);
        idle();
    }

    private GameActivity join(String address, String slot) {
        // The address the starting device sees for this joiner, as getRemoteAddress later reports.
        Radio.joining = address;
        // The name comes from the tail of the address: "00:11:22:33:44:02" gives "Phone 02".
        Radio.device(address, "Phone " + address.substring(15));
        DeviceListActivity list = deviceList(slot);
        assertTrue(find(list.getWindow().getDecorView(), "Scan for Devices") != null);
        shadowOf((ListView) list.findViewById(R.id.paired_devices)).performItemClick(0);
        assertTrue(list.isFinishing());
        return returnPick(list);
    }

    /** Main menu: New Game, Bluetooth, a slot, Join, OK; the game opens the device list. */
    private DeviceListActivity deviceList(String slot) {
        TravelGame menu = bluetoothPopup(slot);
        tap(popup().getContentView(), "Join Game");
        // Confirms the dialog that follows Join Game; the joining GameActivity then opens
        // DeviceListActivity for a result.
        press(AlertDialog.BUTTON_POSITIVE);
        joiningController = setUpActivity(GameActivity.class, nextStarted(menu));
        pick = shadowOf(joiningController.get()).getNextStartedActivityForResult().intent;
        return setUpActivity(DeviceListActivity.class, pick).get();
    }

    /** Hands the device list's result back to the joining game. */
    private GameActivity returnPick(DeviceListActivity list) {
        GameActivity joining = joiningController.get();
        shadowOf(joining).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        return joining;
    }

    private void startGame(boolean lockout) {
        startServer(lockout);
        client = join("00:11:22:33:44:02", "Save Game Slot 2");
        // A lockout game shows three tabs on the joiner and a regular game shows two.
        Radio.await(() -> client.getSupportActionBar().getTabCount() == (lockout ? 3 : 2) && started(server));
        Radio.settle();
    }

    private static boolean started(GameActivity game) {
        // Reads the game's private gameStarted field through Host.field; details does the same for
        // gameDetails.
        return (Boolean) field(game, "gameStarted");
    }

    private static GameDetails details(GameActivity game) {
        return (GameDetails) field(game, "gameDetails");
    }

    private static ImageAdapter adapter(GameActivity game, int board) {
        int[] ids = {R.id.tile_gridview0, R.id.tile_gridview1, R.id.tile_gridview2};
        return (ImageAdapter) ((GridView) game.findViewById(ids[board])).getAdapter();
    }

    private static void tapTile(GameActivity game, int board, int position) {
        int[] ids = {R.id.tile_gridview0, R.id.tile_gridview1, R.id.tile_gridview2};
        GridView grid = (GridView) game.findViewById(ids[board]);
        // getChildAt counts laid-out children, so it matches the adapter position only while the
        // grid is shown from its first tile.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        idle();
    }

    private static void sawIt(GameActivity game, int board, int position) {
        tapTile(game, board, position);
        tap(popup().getContentView(), "Saw it!");
    }

    private static String tab(GameActivity game, int index) {
        return game.getSupportActionBar().getTabAt(index).getText().toString();
    }

    private static int icon(GameActivity game, int index) {
        // The drawable's source resource id tells the blue and red link icons apart.
        return shadowOf(game.getSupportActionBar().getTabAt(index).getIcon()).getCreatedFromResId();
    }

    private static String leader(GameActivity game) {
        return ((TextView) game.findViewById(R.id.leaderboard)).getText().toString();
    }

    private static void typeInDialog(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void joiningDeviceGetsTeamTwoAndTheBoardsAndBothGamesStart() {
        startServer(false);
        TextView joined = popup().getContentView().findViewById(R.id.num_players_joined);
        // Until someone joins, the starting device shows a popup naming this adapter as host, and
        // its game has not started.
        assertTrue(popup().isShowing());
        assertTrue(((TextView) popup().getContentView().findViewById(R.id.hostname_textview)).getText().toString()
                .contains(adapter.getName()));
        assertFalse(started(server));
        client = join("00:11:22:33:44:02", "Save Game Slot 2");
        Radio.await(() -> client.getSupportActionBar().getTabCount() == 2 && started(server));
        assertEquals("1 Players Joined", joined.getText().toString());
        // The joiner is given team 2 and the starting device's game number.
        assertEquals(2, details(client).getTeam());
        assertEquals(details(server).getGameNum(), details(client).getGameNum());
        // A device's own team is shown in parentheses on its tab.
        assertEquals("(Team 2)\nScore:0", tab(client, 1));
        // Boards 1 and 2 hold 24 tiles each and match tile for tile, so the starting device has
        // sent its boards over.
        for (int board = 1; board <= 2; board++) {
            for (int i = 0; i < 24; i++) {
                assertEquals(adapter(server, board).getTile(i), adapter(client, board).getTile(i));
            }
        }
        Radio.settle();
        assertEquals(R.drawable.ic_bluetooth_blue, icon(server, 1));
        assertEquals(R.drawable.ic_bluetooth_blue, icon(client, 1));
    }

    @Test
    public void tilesTeamNamesAndVictoryPointsReachTheOtherDevice() {
        startGame(false);
        // The joiner marks tile 0 of its own team's board, board 2; the starting device should
        // then show level 1 there and a score of 1 for team 2.
        sawIt(client, 2, 0);
        Radio.await(() -> adapter(server, 2).getCurrentDisplayBoard()[0] == 1);
        assertEquals("Team 2\nScore:1", tab(server, 1));
        sawIt(server, 1, 3);
        Radio.await(() -> adapter(client, 1).getCurrentDisplayBoard()[3] == 1);
        // With one point each, the leader line names both teams; the goal stays 24 until it is
        // changed.
        assertEquals("Leader: Team 1, Team 2 - (1 / 24) points", leader(client));
        // Only its own board answers a tap
        client.getSupportActionBar().getTabAt(0).select();
        Radio.settle();
        // Board 1 belongs to team 1, so this tap from team 2 must open no popup.
        tapTile(client, 1, 0);
        assertFalse(popup().isShowing());

        menuItem(client, "Change Team Name");
        typeInDialog("Kids");
        // Each rename reaches the other device's tab.
        Radio.await(() -> tab(server, 1).startsWith("Kids"));
        menuItem(server, "Change Team Name");
        typeInDialog("Dads");
        Radio.await(() -> tab(client, 0).startsWith("Dads"));
        assertEquals("(Kids)\nScore:1", tab(client, 1));

        menuItem(server, "Change Victory Points");
        typeInDialog("10");
        Radio.await(() -> details(client).getVictoryPoints() == 10);
        // The joiner confirms the new goal with a toast, and its leader line uses it.
        assertEquals("Victory Points Updated", ShadowToast.getTextOfLatestToast());
        assertTrue(leader(client).endsWith("(1 / 10) points"));
    }

    /** The shown dialog with this title, whichever device shows it. */
    private static AlertDialog dialogTitled(String title) {
        // Robolectric records dialogs from every activity, so this finds a dialog on either
        // device.
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.isShowing()
                    && title.contentEquals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }

    private static void pressIn(String title, int button) {
        dialogTitled(title).getButton(button).performClick();
        idle();
    }

    @Test
    public void gameOverReachesBothAndContinueBringsBothBack() {
        startGame(false);
        menuItem(server, "Change Victory Points");
        // A goal of 1 lets the next sighting end the game.
        typeInDialog("1");
        Radio.await(() -> details(client).getVictoryPoints() == 1);
        sawIt(client, 2, 0);
        // The joining device asks the starting one to end the game until it confirms
        Radio.await(() -> dialogTitled("Victory!") != null && dialogTitled("Defeat!") != null);
        // Both result dialogs are dismissed and the high score prompt is declined, after which
        // both devices show the summary.
        pressIn("Defeat!", AlertDialog.BUTTON_POSITIVE);
        pressIn("Victory!", AlertDialog.BUTTON_POSITIVE);
        pressIn("New High Score!", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(client.findViewById(R.id.summary_view).isShown());
        assertTrue(server.findViewById(R.id.summary_view).isShown());

        tap(client, "Keep Playing");
        Radio.settle();
        // The joiner cannot resume alone: its summary stays up until the starting device also
        // chooses Keep Playing.
        assertTrue(client.findViewById(R.id.summary_view).isShown());
        tap(server, "Keep Playing");
        Radio.await(() -> !client.findViewById(R.id.summary_view).isShown());
        assertTrue(client.findViewById(R.id.gridview_relative_layout).isShown());
        // After continuing, the joiner's goal reads 48 and gameOver is cleared.
        assertEquals(48, details(client).getVictoryPoints());
        assertFalse((Boolean) field(client, "gameOver"));
    }

    /** Whether the timer takes no more tasks. */
    private static boolean cancelled(java.util.Timer timer) {
        // Timer.schedule throws IllegalStateException once the timer is cancelled; a live timer
        // just gets an empty task due in a minute.
        try {
            timer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void askingForGameOverStopsWhenTheWaitStartsAgainOrTheGameIsLeft() {
        startGame(false);
        menuItem(server, "Change Victory Points");
        typeInDialog("1");
        Radio.await(() -> details(client).getVictoryPoints() == 1);
        Radio.lost = true;
        sawIt(client, 2, 0);
        // The sighting starts the joiner's repeated game-over request, and this is its first
        // timer.
        java.util.Timer first = (java.util.Timer) field(client, "requestGameOverTimer");
        Radio.dropAll();
        Radio.await(() -> dialogTitled("Reconnect To Server") != null);
        pressIn("Reconnect To Server", AlertDialog.BUTTON_POSITIVE);
        // Reconnecting starts the wait again with a new timer, and the old one must then be
        // cancelled.
        Radio.await(() -> field(client, "requestGameOverTimer") != first);
        assertTrue(cancelled(first));
        java.util.Timer second = (java.util.Timer) field(client, "requestGameOverTimer");
        // Destroying the joining game must cancel the current timer as well.
        joiningController.pause().stop().destroy();
        assertTrue(cancelled(second));
    }

    @Test
    public void droppedLinkTurnsTheIconRedAndReconnectBringsItBack() {
        startGame(false);
        Radio.dropAll();
        // A dropped link turns the tab icon red on both devices, and the starting device then
        // offers Reconnect Devices.
        Radio.await(() -> icon(client, 1) == R.drawable.ic_bluetooth_red && icon(server, 1) == R.drawable.ic_bluetooth_red);
        assertTrue(menuTitles(server).contains("Reconnect Devices"));
        // A regular game goes on without the link, and syncs on reconnecting
        sawIt(client, 2, 5);
        menuItem(client, "Reconnect to Server");
        Radio.await(() -> icon(client, 1) == R.drawable.ic_bluetooth_blue && icon(server, 1) == R.drawable.ic_bluetooth_blue);
        Radio.await(() -> adapter(server, 2).getCurrentDisplayBoard()[5] == 1);
        assertFalse(menuTitles(client).contains("Reconnect to Server"));

        // The starting device reconnects, pairing first as the system asks
        Radio.dropAll();
        Radio.await(() -> icon(server, 1) == R.drawable.ic_bluetooth_red);
        BluetoothDevice joined = adapter.getRemoteDevice(Radio.joining);
        // setCreatedBond(true) lets the game's bond request succeed, and bondChanged then delivers
        // the broadcast that follows pairing.
        shadowOf(joined).setCreatedBond(true);
        menuItem(server, "Reconnect Devices");
        bondChanged(joined);
        Radio.await(() -> icon(client, 1) == R.drawable.ic_bluetooth_blue && icon(server, 1) == R.drawable.ic_bluetooth_blue);
    }

    @Test
    public void lockoutStartingDeviceChecksTileChangesAndDeniesALateOne() {
        startGame(true);
        assertEquals("Game Board", tab(client, 0));
        // The picture on the joiner's first tile; after the sighting it should appear on board 2
        // of both devices.
        int picture = adapter(client, 0).getTile(0);
        sawIt(client, 0, 0);
        Radio.await(() -> adapter(server, 2).getCount() == 1 && adapter(client, 2).getCount() == 1);
        assertEquals(picture, adapter(server, 2).getTile(0));
        // The tile itself moves to level 1 on the joiner's board 0.
        assertEquals(1, adapter(client, 0).getCurrentDisplayBoard()[0]);

        // Both see tile 1 at level 1; the starting device scores it first
        tapTile(client, 0, 1);
        android.widget.PopupWindow late = popup();
        sawIt(server, 0, 1);
        // The joiner presses Saw it! only after the starting device has scored the tile, so the
        // starting device must refuse it.
        tap(late.getContentView(), "Saw it!");
        Radio.await(() -> "Too Late, Change Denied!".equals(ShadowToast.getTextOfLatestToast()));
        Radio.settle();
        // Only the starting device's sighting counts: board 1 holds one picture on each side, and
        // the joiner's board 2 still holds one.
        assertEquals(1, adapter(server, 1).getCount());
        assertEquals(1, adapter(client, 1).getCount());
        assertEquals(1, adapter(client, 2).getCount());

        // A lockout game needs the server
        Radio.dropAll();
        // In lockout the joiner shows a blocking dialog; confirming it reconnects, and a new
        // sighting then reaches the starting device.
        Radio.await(() -> dialogTitled("Connection to server lost") != null);
        pressIn("Connection to server lost", AlertDialog.BUTTON_POSITIVE);
        Radio.await(() -> icon(client, 2) == R.drawable.ic_bluetooth_blue);
        sawIt(client, 0, 2);
        Radio.await(() -> adapter(server, 2).getCount() == 2);
    }

    @Test
    public void deviceFromAnotherGameIsTurnedAwayWithTheWrongGamePopup() {
        startGame(false);
        Radio.dropAll();
        Radio.await(() -> icon(server, 1) == R.drawable.ic_bluetooth_red);
        // The joined device leaves; its services stop
        joiningController.pause().stop().destroy();
        Radio.settle();
        // A device that never joined this game now tries to; the starting device shows a toast and
        // the newcomer is shown Incorrect Game.
        GameActivity stranger = join("00:11:22:33:44:03", "Save Game Slot 3");
        Radio.await(() -> dialogTitled("Incorrect Game") != null);
        assertEquals("Invalid device tried to join the game", lastToastOf("Invalid device tried to join the game"));
        pressIn("Incorrect Game", AlertDialog.BUTTON_POSITIVE);
        // Confirming the popup finishes the newcomer's game.
        assertTrue(stranger.isFinishing());
    }

    private static String lastToastOf(String text) {
        // Passes if the text was shown at any point, since a later toast may have replaced it;
        // otherwise it returns the latest toast for the failure message.
        return ShadowToast.showedToast(text) ? text : ShadowToast.getTextOfLatestToast();
    }

    private static void bondChanged(BluetoothDevice device) {
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bonded.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(bonded);
        idle();
    }

    @Test
    public void scannedUnpairedStartingDeviceIsPairedThenANewerOneGivesTheWrongVersionPopup() {
        BluetoothDevice serverDevice = adapter.getRemoteDevice(Radio.SERVER);
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        shadowOf(serverDevice).setBondState(BluetoothDevice.BOND_NONE);
        // The starting device is neither bonded nor in the paired list, and a request to pair with
        // it will succeed.
        shadowOf(serverDevice).setCreatedBond(true);
        startServer(false);
        // Raising the starting device's version leaves the joiner on an older version than the one
        // it meets.
        details(server).setVersion(details(server).getVersion() + 1);
        DeviceListActivity list = deviceList("Save Game Slot 2");
        ListView found = (ListView) list.findViewById(R.id.new_devices);
        tap(list, "Scan for Devices");
        // Scanning has started discovery; the test then sends the found broadcast itself.
        assertTrue(adapter.isDiscovering());
        Intent seen = new Intent(BluetoothDevice.ACTION_FOUND);
        seen.putExtra(BluetoothDevice.EXTRA_DEVICE, serverDevice);
        list.sendBroadcast(seen);
        idle();
        // An unbonded device is listed under new devices as its name, a newline and its address.
        assertEquals("Server Phone\n" + Radio.SERVER, found.getAdapter().getItem(0));
        shadowOf(found).performItemClick(0);
        client = returnPick(list);
        // Picking the unbonded device made the joining game request a bond, which the shadow
        // granted.
        assertEquals(BluetoothDevice.BOND_BONDED, serverDevice.getBondState());
        bondChanged(serverDevice);
        Radio.await(() -> dialogTitled("Incorrect Game Version") != null);
        pressIn("Incorrect Game Version", AlertDialog.BUTTON_POSITIVE);
        // Confirming the version popup opens the store page and ends the joining game.
        assertEquals("market://details?id=com.ds.travelgamepro", nextStarted(client).getDataString());
        assertTrue(client.isFinishing());
    }

    @Test
    public void backOnTheDeviceListCancelsTheJoin() {
        DeviceListActivity list = deviceList("Save Game Slot 2");
        // Back leaves the RESULT_CANCELED set in onCreate, and the joining game answers it with a
        // toast and finishes.
        key(list, android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(list.isFinishing());
        client = returnPick(list);
        assertEquals("Join Game Canceled", ShadowToast.getTextOfLatestToast());
        assertTrue(client.isFinishing());
    }
}
