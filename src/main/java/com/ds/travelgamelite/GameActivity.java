/*
 * Runs one round of the picture-spotting travel game on Android. It builds one GameBoard per team,
 * plus a shared board in lockout style, and shows each board in its own GridView behind an
 * action-bar tab. Players flip tiles through levels to score, and boards and GameDetails are saved
 * to private files as they change. Single-player and one-device games run entirely here. In
 * Bluetooth games the hosting device is the server: it hands GameDetails and the board list to
 * joining clients, checks incoming tile changes and rebroadcasts the accepted ones, while clients
 * reach it through the chat service on the first board in gameBoardList. A one-second timer drives
 * time-limited games, and game over, the summary, continued play and high scores are coordinated
 * through the gameOver, victory and showSummary flags.
 */
package com.ds.travelgamelite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.ds.travelgamelibrary.BluetoothChatService;
import com.ds.travelgamelibrary.DeviceListActivity;
import com.ds.travelgamelibrary.GameBoard;
import com.ds.travelgamelibrary.GameDetails;
import com.ds.travelgamelibrary.HighScore;
import com.ds.travelgamelibrary.ImageAdapter;
import com.ds.travelgamelibrary.TravelGameAudio;
import com.ds.travelgamelibrary.TravelGamePacket;
import com.ds.travelgamelibrary.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

@SuppressLint("UseSparseArrays")
public class GameActivity extends SherlockActivity implements TabListener {
	/**
	 * Board numbers for teams one to five; displayTeamSelector maps dialog choices onto these, and
	 * initTabs treats BOARD1 as the server's own board when choosing which tabs get a link icon.
	 */
	public static final int BOARD1 = 1;
	public static final int BOARD2 = 2;
	public static final int BOARD3 = 3;
	public static final int BOARD4 = 4;
	public static final int BOARD5 = 5;
	/**
	 * HTML line break for text passed through Utils.fromHtml in the summary and details views;
	 * NEWLINE is used for plain appended text.
	 */
	public static final String BREAK = "<br>";
	public static final String NEWLINE = "\n";
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, and the secure
	 * and insecure connect codes share one branch.
	 */
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	public static final int REQUEST_ENABLE_BT = 3;
	private static final int REQUEST_DISCOVERABLE = 4;
	
	/**
	 * Menu group ids; onOptionsItemSelected dispatches on the group id, and onPrepareOptionsMenu
	 * removes these groups before rebuilding the menu.
	 */
	private static final int MENUITEM = 1;
	private static final int SUBMENUITEM = 2;
	private static final int CHANGETEAMITEM = 3;
	private static final int RECONNECTITEM = 4;
	private static final int HELPITEM = 5;
	private static final int CHANGESAVENAME = 6;
	private static final int VICTORYPOINTSITEM = 7;
	private static final int HISTORYITEM = 8;
	private static final int HISTORYSUBITEM = 9;
	private static final int SOUNDITEM = 10;
	
	/**
	 * History panel sizes, used both as submenu item ids and as the argument of changeHistorySize,
	 * which scales historyHeight by 1, 3 or 6.
	 */
	private static final int HISTORYNONE = 0;
	private static final int HISTORYSMALL = 1;
	private static final int HISTORYLARGE = 2;
	private static final int HISTORYXLARGE = 3;
	
	/**
	 * File name prefixes; the game type value, the save slot and, for boards, the board number are
	 * appended, so each slot and each board gets its own file.
	 */
	private static final String BOARDSAVEFILE = "board";
	private static final String GAMEHISTORYFILE = "gameHistory";
	
	/**
	 * Shared by the tile popup, the help screens and the full-screen history, so closePopup
	 * dismisses whichever of them was opened last.
	 */
	private PopupWindow popupWindow;
	private PopupWindow startingScreenPopupWindow = null;
	/**
	 * Boards in build order. In lockout the GAMEBOARD board is built first, so index 0 is the
	 * shared board; on a client the list comes from the server, and the chat service on index 0 is
	 * the link to the server.
	 */
	private List<GameBoard> gameBoardList = new ArrayList<GameBoard>();
	/**
	 * Boards tied for the highest score, rebuilt by updateLeader and read by the game-over popup
	 * and the high-score prompts, which remove entries as each prompt is answered.
	 */
	private List<GameBoard> leaderList = new ArrayList<GameBoard>();
	private ImageView clickedView;
	private int clickedImageId;
	private String pictureText;
	private TextView leaderBoard;
	private TextView historyView;
	/**
	 * True while the full-screen history popup is open; onHistoryClick toggles it and
	 * onTabSelected ignores tab changes while it is set.
	 */
	private boolean fullScreenHistory = false;
	/**
	 * Base height of the history strip in pixels, two text lines plus five, computed once in
	 * loadViews.
	 */
	private int historyHeight;
	private ActionBar actionBar;
	/**
	 * Set when an end condition is reached and cleared on continue; while set, Bluetooth state
	 * changes retry validateGameOver and a client's keep-playing button asks the server to
	 * continue.
	 */
	private boolean gameOver = false;
	/**
	 * Set in onDestroy so connection-lost messages that arrive afterwards do not touch the UI or
	 * restart listening.
	 */
	private boolean quitFlag = false;
	/**
	 * True once play can begin: all players joined on a server, the board list received on a
	 * client, or at once for local games. It gates the menu contents and several connection steps.
	 */
	private boolean gameStarted = false;
	/**
	 * Set by displayPopup when the tapped tile is at the top level, turning the accept button into
	 * a store link.
	 */
	private boolean upgrade = false;
	/**
	 * Launch flags from the intent: joinGame makes this device a Bluetooth client, and
	 * continueGame restores boards from save files instead of building new ones.
	 */
	private boolean joinGame;
	private boolean continueGame;
	/**
	 * True while the summary and details tabs replace the board tabs; updateScore does nothing and
	 * onTabSelected switches summary panels while it is set.
	 */
	private boolean showSummary = false;
	private Tab detailsTab;
	private Tab summaryTab;
	private TextView leftSummaryText;
	private TextView rightSummaryText;
	private TextView detailsText;
	private View summaryView;
	private View detailsView;
	/**
	 * Chat service a client creates before it has any boards; parseGameBoardList attaches it to
	 * the first received board.
	 */
	private BluetoothChatService joiningChatService;
	private OnItemClickListener tileClickListener;
	/**
	 * Count of clients the server has handed a board to; when it reaches the player count minus
	 * one, the game starts.
	 */
	private int joinedPlayers;
	private TextView numJoinedPlayers;
	private AlertDialog connectToServerDialog;
	/**
	 * One progress dialog reference shared by the joining, connecting and waiting dialogs, so
	 * showing one of them replaces or dismisses the others.
	 */
	private ProgressDialog joiningDialog;
	/**
	 * Chat service whose device is being paired; the bond receiver connects it once bonding
	 * completes.
	 */
	private BluetoothChatService pairingChatService;
	/**
	 * Set when the game-over popup has been shown, so it appears once per game end;
	 * hideGameSummary clears it for continued play.
	 */
	private boolean victory = false;
	private boolean isMute;
	private TravelGameAudio audio;
	private GameDetails gameDetails;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * victoryTimer runs updateLeader once a second for time games; reconnectTimer is a one-shot
	 * client retry; the other two poll the server every 2.5 seconds while waiting for game over or
	 * for continue.
	 */
	private Timer victoryTimer;
	private Timer reconnectTimer;
	private Timer requestGameOverTimer;
	private Timer requestContinueTimer;
	/**
	 * Makes the five-minute warning fire once; changeVictoryTime clears it when more than five
	 * minutes are set again.
	 */
	private boolean displayedAlarm = false;

	/**
	 * Order matters: the intent extras fill gameDetails before the views and audio that read its
	 * game type are set up. A new local or hosting game gets a start date, three levels for
	 * scavenger or two otherwise, and the server role.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gameboard_gridview);
		getIntentExtras();
		loadViews();
		loadAudio();
		hideGridViews();
		if (!continueGame) {
			if (joinGame) {
				joinGame();
			} else {
				gameDetails.setGameStartDate(System.currentTimeMillis());
				if (gameDetails.getGameCategory() == Utils.GameCategory.SCAVENGER) {
					gameDetails.setNumLevels(3);
				} else {
					gameDetails.setNumLevels(2);
				}
				gameDetails.setDeviceType(Utils.DeviceType.SERVER);
				gameDetails.setServerType(Utils.ServerType.LITE);
			}
		}
		// Joining devices skip everything below; their setupGame runs in parseGameBoardList once
		// the server's board list arrives.
		if (!joinGame) {
			if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH) {
				setupBluetooth();
				// A resumed Bluetooth game rebuilds its boards from file and then dials the other
				// devices; a new one keeps the action bar hidden until discoverability and the
				// starting screen have run.
				if (continueGame) {
					showActionBar(true);
					setupGame();
					reconnectBluetooth();
				} else {
					showActionBar(false);
				}
			} else {
				// Local games play as team 1.
				gameDetails.setTeam(1);
				setupGame();
			}
		}
	}
	
	/**
	 * Caches the summary, details, leader and history views; the history strip starts two lines
	 * tall, e.g. with a 20-pixel line height it is 45 pixels.
	 */
	private void loadViews() {
		summaryView = findViewById(R.id.summary_view);
		summaryView.setVisibility(View.GONE);
		detailsView = findViewById(R.id.details_layout);
		detailsView.setVisibility(View.GONE);
		leaderBoard = (TextView) findViewById(R.id.leaderboard);
		historyView = (TextView) findViewById(R.id.history_view);
		historyHeight = historyView.getLineHeight() * 2 + 5;
		historyView.getLayoutParams().height = historyHeight;
		historyView.setText("");
	}
	
	/**
	 * Loads the mute preference and the sound clips; the flag passed to load tells TravelGameAudio
	 * whether this is a Bluetooth game.
	 */
	private void loadAudio() {
		isMute = Utils.loadMute(getApplicationContext());
		audio = new TravelGameAudio(this);
		if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH) {
			audio.load(true);
		} else {
			audio.load(false);
		}
	}
	
	private void unloadAudio() {
		audio.unLoad();
	}
	
	/**
	 * Fills gameDetails from the launching intent. A continued game reads everything from the save
	 * for its type and slot. A new game takes each setting from its extra, with defaults of single
	 * player, scavenger, 1000 victory points, points victory, one player and regular style.
	 */
	private void getIntentExtras() {
		continueGame = getIntent().getBooleanExtra(TravelGame.CONTINUE, false);
		gameDetails = new GameDetails(getApplicationContext());
		if (continueGame) {
			gameDetails.loadFromFile(getApplicationContext(), Utils.getGameType(getIntent().getIntExtra(TravelGame.GAMETYPE, Utils.GameType.SINGLE_PLAYER.getValue())), getIntent().getIntExtra(TravelGame.GAMESLOT, 0));
		} else {
			gameDetails.setGameSlot(getIntent().getIntExtra(TravelGame.GAMESLOT, 0));
			gameDetails.setGameType(Utils.getGameType(getIntent().getIntExtra(TravelGame.GAMETYPE, Utils.GameType.SINGLE_PLAYER.getValue())));
			gameDetails.setGameName(getIntent().getStringExtra(TravelGame.GAMENAME));
			joinGame = getIntent().getBooleanExtra(TravelGame.JOINGAME, false);
			gameDetails.setGameCategory(Utils.getGameCategory(getIntent().getIntExtra(TravelGame.GAMECATEGORY, Utils.GameCategory.SCAVENGER.getValue())));
			gameDetails.setVictoryPoints(getIntent().getIntExtra(TravelGame.VICTORYPOINTS, 1000));
			gameDetails.setVictoryCondition(getIntent().getIntExtra(TravelGame.VICTORYCONDITION, GameDetails.VICTORY_POINTS));
			gameDetails.setNumPlayers(getIntent().getIntExtra(TravelGame.NUMPLAYERS, 1));
			gameDetails.setGameStyle(Utils.getGameStyle(getIntent().getIntExtra(TravelGame.GAMESTYLE, Utils.GameStyle.REGULAR.getValue())));
			// A new game in this slot starts with no history file.
			getApplicationContext().deleteFile(GAMEHISTORYFILE + gameDetails.getGameType().getValue() + gameDetails.getGameSlot());
		}
	}
	
	/**
	 * Builds the click listener, boards and tabs, then sets up scoring, history and saving. It
	 * must run after gameDetails holds the device type, game style and category, since initData
	 * and initGameBoard branch on them.
	 */
	private void setupGame() {
		tileClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				displayPopup((GridView) parent, v, position);
			}
		};
		initData();
		initTabs();
		// For time games, the victory-points extra is passed with the start date to
		// Utils.getVictoryTime to fix the end time, and the target is then replaced by the maximum
		// points. Continued and joined games keep their stored values.
		if (gameDetails.getVictoryCondition() == GameDetails.VICTORY_TIME) {
			//Setup Timer
			if (!continueGame && !joinGame) {
				gameDetails.setGameVictoryDate(Utils.getVictoryTime(gameDetails.getGameStartDate(), gameDetails.getVictoryPoints()));
				gameDetails.setVictoryPoints(Utils.getMaxPoints(gameDetails, false));
			}
			startTimer();
		}
		// Servers and local games play as team 1 and pick a random game number from 1 to 10000 for
		// new games; clients later compare it with the server's to detect a different game.
		if (gameDetails.getDeviceType() != Utils.DeviceType.CLIENT) {
			gameDetails.setTeam(1);
			if (!continueGame) {
				gameDetails.setGameNum(new Random().nextInt(10000) + 1);
			}
		}
		// Scores, history text and a first save happen after all boards exist; then the player's
		// own board is shown.
		updateAllScores();
		setHistoryText();
		saveGame();
		showLocalGridView();
	}
	
	private void stopTimer() {
		if (victoryTimer != null) {
			victoryTimer.cancel();
		}
	}
	
	/**
	 * Restarts the once-a-second leader refresh on the UI thread; cancelling any previous timer
	 * first keeps a single timer running across pause and resume.
	 */
	private void startTimer() {
		if (victoryTimer != null) {
			victoryTimer.cancel();
		}
		victoryTimer = new Timer();
		victoryTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateLeader();
					}
				});
			}
		}, 1000, 1000);
	}
	
	/**
	 * Builds one board and wires it into the UI. Lockout team boards, meaning every board but
	 * GAMEBOARD, are flagged as lockout boards and show only the tiles a team has locked.
	 */
	private void initGameBoard(int boardNum) {
		GameBoard gameBoard;
		if (gameDetails.getGameStyle() == Utils.GameStyle.LOCKOUT && boardNum != GameBoard.GAMEBOARD) {
			gameBoard = new GameBoard(gameDetails.getNumLevels(), gameDetails.getBoardSize(), boardNum, gameDetails.getGameCategory(), true, false);
		} else {
			gameBoard = new GameBoard(gameDetails.getNumLevels(), gameDetails.getBoardSize(), boardNum, gameDetails.getGameCategory(), false, false);
		}
		
		// Content source: a continued game loads from file; a client uses the board already
		// received; a host or local game fills fresh levels for the shared or regular boards and
		// an empty locked list for lockout team boards.
		if (continueGame) {
			loadGameBoardFromFile(gameBoard);
		} else if (gameDetails.getDeviceType() == Utils.DeviceType.CLIENT) {
			gameBoard = loadGameBoardFromPacket(boardNum);
		} else if (gameDetails.getGameStyle() == Utils.GameStyle.LOCKOUT && boardNum == GameBoard.GAMEBOARD || gameDetails.getGameStyle() == Utils.GameStyle.REGULAR) {
			if (gameDetails.getGameCategory() == Utils.GameCategory.SCAVENGER) {
				// Scavenger levels are built with the boards created so far passed in; other
				// categories pass null.
				gameBoard.initLevels((ArrayList<GameBoard>) gameBoardList);
			} else {
				gameBoard.initLevels(null);
			}
			gameBoard.setImageAdapter(new ImageAdapter(getBaseContext(), gameBoard.getLevel(0), gameBoard.getCurrentDisplayBoard(), false, gameDetails.getGameCategory(), gameDetails.getNumLevels()));
		} else {
			gameBoard.setImageAdapter(new ImageAdapter(getBaseContext(), gameBoard.getLockedPics(), gameBoard.getLockedPicList(), gameDetails.getGameCategory(), gameDetails.getNumLevels()));
		}
		
		// Board numbers 0 to 5 map to the six grid views in the layout.
		switch (boardNum) {
			case 0:
				gameBoard.setGridView((GridView) findViewById(R.id.tile_gridview0));
				break;
			case 1:
				gameBoard.setGridView((GridView) findViewById(R.id.tile_gridview1));
				break;
			case 2:
				gameBoard.setGridView((GridView) findViewById(R.id.tile_gridview2));
				break;
			case 3:
				gameBoard.setGridView((GridView) findViewById(R.id.tile_gridview3));
				break;
			case 4:
				gameBoard.setGridView((GridView) findViewById(R.id.tile_gridview4));
				break;
			case 5:
				gameBoard.setGridView((GridView) findViewById(R.id.tile_gridview5));
				break;
		}
		gameBoard.getGridView().setAdapter(gameBoard.getImageAdapter());
		
		// Lockout team boards get no click listener, so in lockout only the shared board takes
		// taps.
		if (gameDetails.getGameStyle() != Utils.GameStyle.LOCKOUT) {
			gameBoard.getGridView().setOnItemClickListener(tileClickListener);
		} else if (gameBoard.getBoardNum() == GameBoard.GAMEBOARD) {
			gameBoard.getGridView().setOnItemClickListener(tileClickListener);
		}
		// A client that is not continuing already holds the received board in gameBoardList, so
		// adding it again would list it twice.
		if (gameDetails.getDeviceType() == Utils.DeviceType.CLIENT) {
			if (continueGame) {
				gameBoardList.add(gameBoard);
			}
		} else {
			gameBoardList.add(gameBoard);
		}
		
		// The server gives each remote team board, number 2 and up, its own chat service indexed
		// from 0, so board 2 uses index 0 and board 4 uses index 2. The stored address lets it
		// reconnect to the same device.
		if (gameDetails.getDeviceType() == Utils.DeviceType.SERVER && gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH && boardNum > 1) {
			MyInnerHandler handler = new MyInnerHandler(this);
			gameBoard.setChatService(new BluetoothChatService(this, handler, (boardNum - 2)));
			gameBoard.getChatService().setRemoteAddress(gameBoard.getAddress());
		}
	}
	
	/**
	 * Chooses the board size and which boards to build. Single-player and lockout games use the
	 * full scavenger size or the category's picture count. Lockout builds the GAMEBOARD board and
	 * then one board per player. Other multiplayer games build boards 1 to numPlayers, and a
	 * non-client splits twice the scavenger size across the players, e.g. with 3 players each
	 * board gets two thirds of the full size by integer division. Clients keep the size copied
	 * from the server.
	 */
	private void initData() {
		if (gameDetails.getGameType() == Utils.GameType.SINGLE_PLAYER || gameDetails.getGameStyle() == Utils.GameStyle.LOCKOUT) {
			if (gameDetails.getGameCategory() == Utils.GameCategory.SCAVENGER) {
				gameDetails.setBoardSize(Utils.SCAVENGERBOARDSIZE);
			} else {
				gameDetails.setBoardSize(Utils.getPicCount(gameDetails.getGameCategory().getStartsWith()));
			}
			if (gameDetails.getGameStyle() == Utils.GameStyle.LOCKOUT) {
				initGameBoard(GameBoard.GAMEBOARD);
				for (int x = 1; x <= gameDetails.getNumPlayers(); x++) {
					initGameBoard(x);
				}
			} else {
				initGameBoard(1);
			}
		} else {
			if (gameDetails.getDeviceType() == Utils.DeviceType.SERVER) {
				if (gameDetails.getGameCategory() == Utils.GameCategory.SCAVENGER) {
					gameDetails.setBoardSize((Utils.SCAVENGERBOARDSIZE * 2) / gameDetails.getNumPlayers());
				} else {
					gameDetails.setBoardSize(Utils.getPicCount(gameDetails.getGameCategory().getStartsWith()));
				}
			}
			for (int x = 0; x < gameDetails.getNumPlayers(); x++) {
				initGameBoard(x + 1);
			}
		}
	}
	
	/**
	 * Finds the received board with this number and gives it an adapter: locked tiles for lockout
	 * team boards, current pictures and levels otherwise. Returns null when no received board has
	 * that number.
	 */
	private GameBoard loadGameBoardFromPacket(int boardNum) {
		for (GameBoard gameBoard : gameBoardList) {
			if (gameBoard.getBoardNum() != boardNum) {
				continue;
			}
			if (gameDetails.getGameStyle() == Utils.GameStyle.LOCKOUT && boardNum != GameBoard.GAMEBOARD) {
				gameBoard.setImageAdapter(new ImageAdapter(getBaseContext(), gameBoard.getLockedPics(), gameBoard.getLockedPicList(), gameDetails.getGameCategory(), gameDetails.getNumLevels()));
			} else {
				gameBoard.setImageAdapter(new ImageAdapter(getBaseContext(), gameBoard.getCurrentPics(), gameBoard.getCurrentDisplayBoard(), false, gameDetails.getGameCategory(), gameDetails.getNumLevels()));
			}
			return gameBoard;
		}
		return null;
	}
	
	/**
	 * Creates one tab per board, labelled with the team name and, except for the GAMEBOARD board,
	 * its score. In Bluetooth games the tabs of boards reached over a link start with the red
	 * icon: the remote team boards on the server, the own board on a client. updateConnectionIcons
	 * switches them to blue once connected.
	 */
	private void initTabs() {
		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		
		for (GameBoard gameBoard : gameBoardList) {
			gameBoard.setTab(actionBar.newTab());
			if(gameBoard.getBoardNum() == GameBoard.GAMEBOARD) {
				gameBoard.getTab().setText(gameBoard.getTeamName());
			} else {
				gameBoard.getTab().setText(gameBoard.getTeamName() + "\nScore:" + gameBoard.getScore());
			}
			gameBoard.getTab().setTabListener(this);
			if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH) {
				if (gameDetails.getDeviceType() == Utils.DeviceType.SERVER) {
					if (gameBoard.getBoardNum() != GameBoard.GAMEBOARD && gameBoard.getBoardNum() != BOARD1) {
						gameBoard.getTab().setIcon(R.drawable.ic_bluetooth_red);
					}
				} else {
					if (gameBoard.getBoardNum() == gameDetails.getTeam()) {
						gameBoard.getTab().setIcon(R.drawable.ic_bluetooth_red);
					}
				}
			}
			actionBar.addTab(gameBoard.getTab());
		}
		
		showActionBar(true);
	}
	
	/**
	 * Writes one board to its own private file in the order loadGameBoardFromFile reads it back:
	 * team name, score, lockout flag as text, address, then either every picture name by level and
	 * position followed by each position's displayed level, or a locked-picture count followed by
	 * picture and level pairs, and finally a history count with time and text pairs. Synchronized
	 * with the loader so saves and loads do not interleave.
	 */
	private synchronized void saveGameBoard(GameBoard gameBoard) {
		Context mContext = getApplicationContext();
		DataOutputStream os = null;
		String saveFile = BOARDSAVEFILE + gameDetails.getGameType().getValue() + gameDetails.getGameSlot() + gameBoard.getBoardNum();
		try {
			FileOutputStream outputStream = getApplicationContext().openFileOutput(saveFile, Context.MODE_PRIVATE);
			os = new DataOutputStream(outputStream);
			os.writeUTF(gameBoard.getTeamName());
			os.writeInt(gameBoard.getScore());
			
			os.writeUTF(String.valueOf(gameBoard.isLockoutBoard()));
			os.writeUTF(gameBoard.getAddress());

			if (gameDetails.getGameStyle() == Utils.GameStyle.REGULAR || gameBoard.getBoardNum() == GameBoard.GAMEBOARD) {
				for (int x = 0; x < gameBoard.getNumLevels(); x++) {
					for (int y = 0; y < gameBoard.getBoardSize(); y++) {
						os.writeUTF(gameBoard.getPicName(mContext, x, y));
					}
				}
				for (int z = 0; z < gameBoard.getBoardSize(); z++) {
					os.writeInt(gameBoard.getCurrentDisplayBoard()[z]);
				}
			} else {
				// Lockout team boards keep only their locked pictures, so only those pairs are
				// written; an empty list writes a count of 0.
				int[] lockedPics = gameBoard.getLockedPics();
				os.writeInt(lockedPics.length);
				if (lockedPics.length > 0) {
					for (int x = 0; x < lockedPics.length; x++) {
						os.writeInt(lockedPics[x]);
						os.writeInt(gameBoard.getLockedPicLevel(lockedPics[x]));
					}
				}
			}
			
			os.writeInt(gameBoard.getHistory().size());
			for (Map.Entry<Long,String> entry : gameBoard.getHistory().entrySet()) {
				os.writeLong(entry.getKey());
				os.writeUTF(entry.getValue());
			}
			
			os.flush();
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e1) {
				}
			}
		}
	}
	
	/**
	 * Restores a board from the file saveGameBoard wrote, reading the fields in the same order.
	 * Picture names that no longer resolve are replaced by a placeholder image and reported with a
	 * toast. Read errors are logged and leave the board as far as it was read; level count and
	 * board size then come from gameDetails.
	 */
	private synchronized void loadGameBoardFromFile(GameBoard gameBoard) {
		boolean corruptFlag = false;
		DataInputStream is = null;
		Context mContext = getApplicationContext();
		int [] currentDisplayBoard = new int[gameDetails.getBoardSize()];
		int [] loadedPics = new int[gameDetails.getBoardSize()];
		try {
			FileInputStream inputStream = getApplicationContext().openFileInput(BOARDSAVEFILE + gameDetails.getGameType().getValue() + gameDetails.getGameSlot() + gameBoard.getBoardNum());
			is = new DataInputStream(inputStream);
			gameBoard.setTeamName(is.readUTF());
			gameBoard.setScore(is.readInt());
			
			gameBoard.setLockoutBoard(Boolean.valueOf(is.readUTF()));
			gameBoard.setAddress(is.readUTF());

			// Same branch test as the writer, so regular boards and the GAMEBOARD board read
			// picture names while lockout team boards read locked pairs.
			if (gameDetails.getGameStyle() == Utils.GameStyle.REGULAR || gameBoard.getBoardNum() == GameBoard.GAMEBOARD) {
				for (int x = 0; x < gameBoard.getNumLevels(); x++) {
					for (int y = 0; y < gameBoard.getBoardSize(); y++) {
						if (!gameBoard.setPicByName(mContext, x, y, is.readUTF())) {
							corruptFlag = true;
							gameBoard.setPic(x, y, R.drawable.ic_disco);
						}
					}
					
				}
				// Rebuilds the adapter's tiles from the saved levels: position z shows the picture
				// at its saved level, e.g. a saved level 1 at position 3 shows getPic(1, 3).
				for (int z = 0; z < gameDetails.getBoardSize(); z++) {
					currentDisplayBoard[z] = is.readInt();
					loadedPics[z] = gameBoard.getPic(currentDisplayBoard[z], z);
				}
				gameBoard.setCurrentDisplayBoard(currentDisplayBoard);
				gameBoard.setImageAdapter(new ImageAdapter(getBaseContext(), loadedPics, gameBoard.getCurrentDisplayBoard(), false, gameDetails.getGameCategory(), gameDetails.getNumLevels()));
			} else {
				int size = is.readInt();
				if (size > 0) {
					for (int x = 0; x < size; x++) {
						gameBoard.addLockedPic(is.readInt(), is.readInt());
					}
				}
				
				gameBoard.setImageAdapter(new ImageAdapter(getBaseContext(), gameBoard.getLockedPics(), gameBoard.getLockedPicList(), gameDetails.getGameCategory(), gameDetails.getNumLevels()));
			}
			int historySize = is.readInt();
			for (int x = 0; x < historySize; x++) {
				gameBoard.addHistory(is.readLong(), is.readUTF());
			}
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		gameBoard.setNumLevels(gameDetails.getNumLevels());
		gameBoard.setBoardSize(gameDetails.getBoardSize());
		if (corruptFlag) {
			Toast.makeText(this, "Save game file corrupt! Some pictures will be wrong.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Saves GameDetails and then each board in gameBoardList.
	 */
	private void saveGame() {
		gameDetails.saveToFile(getApplicationContext());
		
		for (GameBoard gameBoard : gameBoardList) {
			saveGameBoard(gameBoard);
		}
	}
	
	/**
	 * Removes the details and history files for this type and slot.
	 */
	private void deleteSaveGame() {
		getApplicationContext().deleteFile(GameDetails.GAMEDETAILSFILE + gameDetails.getGameType().getValue() + gameDetails.getGameSlot());
		getApplicationContext().deleteFile(GAMEHISTORYFILE + gameDetails.getGameType().getValue() + gameDetails.getGameSlot());
	}
	
	/**
	 * Fetches the action bar on first use, since this can run before initTabs.
	 */
	private void showActionBar(boolean show) {
		if (actionBar == null) {
			actionBar = getSupportActionBar();
		}
		if (show) {
			actionBar.show();
		} else {
			actionBar.hide();
		}
	}
	
	/**
	 * Brings the board UI up once joining finishes: drops the joining dialog and the starting
	 * screen, shows this device's own board and refreshes the Bluetooth icons.
	 */
	private void verifyDisplay() {
		showJoiningPopup(false);
		showActionBar(true);
		if (startingScreenPopupWindow != null && startingScreenPopupWindow.isShowing()) {
			startingScreenPopupWindow.dismiss();
		}
		showLocalGridView();
		if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH) {
			updateConnectionIcons();
		}
	}
	
	/**
	 * Shows the grid of the team this device plays and selects its tab; lockout shows the first
	 * board, the shared one. Local games start here, and on API 11 and later the menu is rebuilt
	 * so the in-game items appear; Bluetooth games set gameStarted elsewhere.
	 */
	@SuppressLint("NewApi")
	private void showLocalGridView() {
		hideGridViews();
		if (gameDetails.getGameStyle() != Utils.GameStyle.LOCKOUT) {
			for (GameBoard gameBoard : gameBoardList) {
				if (gameBoard.getBoardNum() == gameDetails.getTeam()) {
					gameBoard.getTab().select();
					gameBoard.getGridView().setVisibility(View.VISIBLE);
					break;
				}
			}
		} else {
			gameBoardList.get(0).getGridView().setVisibility(View.VISIBLE);
		}
		
		if (gameDetails.getGameType() != Utils.GameType.MULTIPLAYER_BLUETOOTH) {
			gameStarted = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Hides all six grid views; showLocalGridView and showViewByTab then make one visible.
	 */
	private void hideGridViews() {
		findViewById(R.id.tile_gridview0).setVisibility(View.GONE);
		findViewById(R.id.tile_gridview1).setVisibility(View.GONE);
		findViewById(R.id.tile_gridview2).setVisibility(View.GONE);
		findViewById(R.id.tile_gridview3).setVisibility(View.GONE);
		findViewById(R.id.tile_gridview4).setVisibility(View.GONE);
		findViewById(R.id.tile_gridview5).setVisibility(View.GONE);
	}
	
	/**
	 * Client-side lockout warning: each lockout tile change needs the server, so this offers a
	 * reconnect. Any previous connection dialog is dismissed first, and calling with false only
	 * dismisses.
	 */
	private void showConnectToServerDialog(boolean show) {
		if (connectToServerDialog != null) {
			connectToServerDialog.dismiss();
		}
		if (show) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Connection to server lost");
			builder.setMessage("Lockout mode requires an active connection to the server. Ensure the game is still running on the device that started the game");
			builder.setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reconnectBluetooth();
					}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			connectToServerDialog = builder.create();
			connectToServerDialog.show();
		}
	}
	
	/**
	 * The dialog can be cancelled with back but not by tapping outside; false dismisses it if it
	 * is showing.
	 */
	private void showJoiningPopup(boolean show) {
		if (show) {
			joiningDialog = new ProgressDialog(this);
			joiningDialog.setCanceledOnTouchOutside(false);
			joiningDialog.setCancelable(true);
			joiningDialog.setIndeterminate(true);
			joiningDialog.setTitle("Joining Game");
			joiningDialog.setMessage("Attempting to connect to device...");
			joiningDialog.show();
		} else {
			if (joiningDialog != null && joiningDialog.isShowing()) {
				joiningDialog.dismiss();
			}
		}
	}
	
	/**
	 * Switches this device to client mode and opens the device picker; its result arrives in
	 * onActivityResult, which connects joiningChatService to the chosen address.
	 */
	public void joinGame() {
		gameDetails.setDeviceType(Utils.DeviceType.CLIENT);
		MyInnerHandler myInnerHandler = new MyInnerHandler(this);
		joiningChatService = new BluetoothChatService(this, myInnerHandler, 0);
		showBlueToothDeviceList();
	}
	
	@Override
	public synchronized void onStop() {
		super.onStop();
	}
	
	/**
	 * Returns the volume keys to the ringer and stops the victory timer while the activity is
	 * hidden; onResume restores both.
	 */
	@Override
	public void onPause() {
		super.onPause();
		setVolumeControlStream(AudioManager.STREAM_RING);
		stopTimer();
	}
	
	/**
	 * Volume keys control game sound while visible; time games restart their once-a-second timer,
	 * which also catches a deadline passed while paused.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (gameDetails != null && gameDetails.getVictoryCondition() == GameDetails.VICTORY_TIME) {
			startTimer();
		}
	}
	
	/**
	 * Counts a client that was given its board; with 4 players the game starts when the third
	 * client joins, since the server plays the remaining team.
	 */
	@SuppressLint("NewApi")
	private void addJoinedPlayer() {
		joinedPlayers++;
		numJoinedPlayers.setText(String.valueOf(joinedPlayers) + " Players Joined");
		if (joinedPlayers == gameDetails.getNumPlayers() - 1) {
			gameStarted = true;
			this.invalidateOptionsMenu();
			verifyDisplay();
		}
	}
	
	/**
	 * Host lobby: builds the boards, starts each remote board's chat service listening, and shows
	 * a full-screen popup naming this adapter for the others to pick. Cancel deletes the slot's
	 * details and history and closes the game.
	 */
	private void showStartingScreen() {
		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.joining_game_popup, null);
		startingScreenPopupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false);
		numJoinedPlayers = (TextView) popupView.findViewById(R.id.num_players_joined);
		TextView hostname = (TextView) popupView.findViewById(R.id.hostname_textview);
		hostname.setText("Have other players click \"Join Game\" and then select BlueTooth device: \"" + mBluetoothAdapter.getName() + "\" from the list.");
		TextView scan = (TextView) popupView.findViewById(R.id.scan_textview);
		scan.setText("If \"" + mBluetoothAdapter.getName() + "\" is not listed on any device trying to join this game, press 'Scan for Devices' on that device");
		Button cancel = (Button) popupView.findViewById(R.id.cancel);
		cancel.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				startingScreenPopupWindow.dismiss();
				deleteSaveGame();
				finish();
			}
		});
		setupGame();
		for (GameBoard gameBoard : gameBoardList) {
			if (gameBoard.getChatService() != null) {
				gameBoard.getChatService().startListen();
			}
		}
		// Showing is posted to the content view so it runs after the view is attached to a window,
		// which a popup needs as its parent.
		findViewById(android.R.id.content).post(new Runnable() {
			@Override
			public void run() {
				startingScreenPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
				startingScreenPopupWindow.update();
			}
		});
	}
	
	/**
	 * Gets the default adapter. With none the activity closes; with Bluetooth off it asks the user
	 * to enable it, answered in onActivityResult; a new hosting game otherwise moves on to
	 * discoverability.
	 */
	private void setupBluetooth() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else if (!continueGame && !joinGame) {
        	ensureDiscoverable();
        }
    }
	
    /**
     * quitFlag is set before the chat services stop so their connection-lost messages skip UI
     * work. The bond receiver is unregistered inside a try because it is only registered while a
     * pairing is in progress.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        quitFlag = true;
        if (startingScreenPopupWindow != null && startingScreenPopupWindow.isShowing()) {
        	startingScreenPopupWindow.dismiss();
        }
        if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH) {
	        for (GameBoard gameBoard : gameBoardList) {
	        	if (gameBoard.getChatService() != null) {
	        		gameBoard.getChatService().stop();
	        	}
	        }
        }
        startReconnectTimer(false);
        if (requestGameOverTimer != null) {
        	requestGameOverTimer.cancel();
        }
        // The bond receiver is still registered when a pairing never finished
        try {
        	unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
        	// Not registered
        }
        unloadAudio();
    }
    
    /**
     * Server side: tells each linked device the game is over, then shows the result here.
     */
    private void sendGameOver() {
    	TravelGamePacket packet = new TravelGamePacket(TravelGamePacket.PacketType.GAMEOVER);
    	sendPacket(packet);
    	showGameOverPopup();
    }
    
    private void sendContinueGame() {
    	TravelGamePacket packet = new TravelGamePacket(TravelGamePacket.PacketType.CONTINUE);
    	sendPacket(packet);
    }
    
    private void requestContinueGame() {
    	TravelGamePacket packet = new TravelGamePacket(TravelGamePacket.PacketType.CONTINUEREQUEST);
    	sendPacket(packet);
    }
    
    /**
     * Asks for a reconnect before the game can end. If the dialog is already up and some link is
     * still down it is left alone; otherwise it is dismissed and, when show is true, rebuilt with
     * client or server wording.
     */
    private void showConnectForGameOver(boolean show) {
    	if (connectToServerDialog != null) {
			if (connectToServerDialog.isShowing() && !isClientsConnected()) {
				return;
			} else {
				connectToServerDialog.dismiss();
			}
		}
    	if (show) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		if (gameDetails.getDeviceType() == Utils.DeviceType.CLIENT) {
    			builder.setTitle("Reconnect To Server");
    			builder.setMessage("A connection to the server is necessary to end the game");
    		} else {
    			builder.setTitle("Reconnect Devices");
        		builder.setMessage("A connection to all devices is necessary to end the game");
    		}
    		builder.setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reconnectBluetooth();
						showConnectingDialog(true);
					}
    		});
    		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
    		connectToServerDialog = builder.create();
    		connectToServerDialog.show();
    	}
    }
    
    /**
     * Client poll sent every 2.5 seconds while waiting; the server answers with GAMEOVER once its
     * own validateGameOver succeeds.
     */
    private void requestGameOver() {
    	TravelGamePacket packet = new TravelGamePacket(TravelGamePacket.PacketType.GAMEOVERREQUEST);
    	sendPacket(packet);
    }
    
    /**
     * Creates the dialog only if none is showing, so repeated calls from the continue poll do not
     * stack dialogs.
     */
    private void showWaitingForContinueDialog(boolean show) {
    	if (show) {
			if (joiningDialog == null || !joiningDialog.isShowing()) {
				joiningDialog = new ProgressDialog(this);
				joiningDialog.setCanceledOnTouchOutside(false);
				joiningDialog.setCancelable(true);
				joiningDialog.setIndeterminate(true);
				joiningDialog.setMessage("Waiting for server to continue game");
				joiningDialog.setTitle("Waiting for server");
				joiningDialog.show();
			}
    	} else if (joiningDialog != null && joiningDialog.isShowing()) {
    		joiningDialog.dismiss();
    	}
    }
    
    /**
     * Besides the dialog, starts a poll that sends a game-over request at once and then every 2.5
     * seconds; the GAMEOVER packet and onDestroy cancel it. False only dismisses the dialog.
     */
    private void showWaitingForGameOverDialog(boolean show, String message) {
    	if (show) {
			if (joiningDialog == null || !joiningDialog.isShowing()) {
				joiningDialog = new ProgressDialog(this);
				joiningDialog.setCanceledOnTouchOutside(false);
				joiningDialog.setCancelable(true);
				joiningDialog.setIndeterminate(true);
				joiningDialog.setMessage(message);
				joiningDialog.setTitle("Waiting for server");
				joiningDialog.show();
				
				// A wait shown again replaces the one before, with its timer
				if (requestGameOverTimer != null) {
					requestGameOverTimer.cancel();
				}
				requestGameOverTimer = new Timer();
				requestGameOverTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								requestGameOver();
							}
						});
					}
				}, 0, 2500);
			}
    	} else if (joiningDialog != null && joiningDialog.isShowing()) {
    		joiningDialog.dismiss();
    	}
    }
    
    /**
     * Replaces any showing progress dialog with a connecting one, or just dismisses it when show
     * is false.
     */
    private void showConnectingDialog(boolean show) {
    	if (joiningDialog != null && joiningDialog.isShowing()) {
    		joiningDialog.dismiss();
    	}
    	if (show) {
    		joiningDialog = new ProgressDialog(this);
			joiningDialog.setCanceledOnTouchOutside(false);
			joiningDialog.setCancelable(true);
			joiningDialog.setIndeterminate(true);
			joiningDialog.setMessage("Connecting");
			joiningDialog.setTitle("Connecting to device...");
			joiningDialog.show();
    	}
    }
    
    /**
     * Marks the game over and decides whether it can end now. Local games show the result at once.
     * In Bluetooth games a client without a server link starts reconnecting, any down link brings
     * the reconnect dialog, a connected server shows the result, and a connected client waits for
     * the server. Returns true only for the connected server, so its caller can broadcast
     * GAMEOVER.
     */
    private boolean validateGameOver() {
    	gameOver = true;
    	if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH) {
    		boolean connected = true;
			if (gameDetails.getDeviceType() == Utils.DeviceType.CLIENT) {
				if (gameBoardList.get(0).getChatService() == null) {
					reconnectBluetooth();
					return false;
				}
				if (gameBoardList.get(0).getChatService().getState() != BluetoothChatService.STATE_CONNECTED) {
					connected = false;
				}
			} else {
				// The server checks each board that has a chat service; boards without one are
				// skipped.
				for (GameBoard gameBoard : gameBoardList) {
					if (gameBoard.getChatService() != null) {
						if (gameBoard.getChatService().getState() != BluetoothChatService.STATE_CONNECTED) {
							connected = false;
						}
					}
				}
			}
			if (!connected) {
				showConnectForGameOver(true);
			} else {
				if (gameDetails.getDeviceType() != Utils.DeviceType.CLIENT) {
					showConnectForGameOver(false);
					showGameOverPopup();
					return true;
				} else {
					showWaitingForGameOverDialog(true, "Waiting for all devices to connect to the server to end the game");
				}
			}
    	} else {
    		showGameOverPopup();
    	}
    	return false;
    }
    
    /**
     * Shows the result once per game end. Several leaders make a tie that lists all their names; a
     * single leader is shown as Victory or Defeat relative to this device's team in Bluetooth
     * games, or by team name locally. Its button opens the summary.
     */
    private void showGameOverPopup() {
    	if (!victory) {
			closePopup();
			AlertDialog.Builder gameOverDialog = new AlertDialog.Builder(this);
			String gameOverTitle;
			if (leaderList.size() > 1) {
				gameOverTitle = "Tie!";
				String winners = "";
				for (GameBoard gb : leaderList) {
					if (!winners.equalsIgnoreCase("")) {
						winners = winners.concat(", " + gb.getTeamName());
					} else {
						winners = winners.concat(gb.getTeamName());
					}
				}
				gameOverDialog.setMessage(winners + " win the game!");
				audio.play(TravelGameAudio.SoundClip.TIE, isMute);
			} else {
				GameBoard gameBoard = leaderList.get(0);
				if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH) {
					if (gameBoard.getBoardNum() != gameDetails.getTeam()) {
						gameOverTitle = "Defeat!";
						audio.play(TravelGameAudio.SoundClip.LOSE, isMute);
					} else {
						gameOverTitle = "Victory!";
						audio.play(TravelGameAudio.SoundClip.RANDOM_WIN, isMute);
					}
				} else {
					gameOverTitle = gameBoard.getTeamName() + " Wins!";
					audio.play(TravelGameAudio.SoundClip.RANDOM_WIN, isMute);
				}
				gameOverDialog.setMessage(gameBoard.getTeamName() + " has won the game!");
			}
			gameOverDialog.setTitle(gameOverTitle);
			gameOverDialog.setPositiveButton("Show game summary", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) { 
	            	showGameSummary();
	            }
			});
			victory = true;
			gameOverDialog.show();
    	}
    }
    
    /**
     * In lockout, as tiles are taken the target can become out of reach, so it is lowered to the
     * first board's maximum points minus its score plus the high score. E.g. a maximum of 100, a
     * first-board score of 60 and a leader at 25 give 65, so a target of 80 drops to 65 and is
     * saved.
     */
    private void checkVictoryPoints(int highScore) {
    	if (gameDetails.getGameStyle() == Utils.GameStyle.LOCKOUT && !gameBoardList.isEmpty()) {
    		int maxVictoryPoints;
    		if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH) {
    			boolean travelPro = gameDetails.getServerType() == Utils.ServerType.PRO;
	    		maxVictoryPoints = Utils.getMaxPoints(gameDetails, travelPro) - gameBoardList.get(0).getScore() + highScore;
	    	} else {
	    		maxVictoryPoints = Utils.getMaxPoints(gameDetails, false) - gameBoardList.get(0).getScore() + highScore;
	    	}
	    	if (maxVictoryPoints < gameDetails.getVictoryPoints()) {
	    		gameDetails.setVictoryPoints(maxVictoryPoints);
	    		gameDetails.saveToFile(getApplicationContext());
	    	}
    	}
    }
    
    /**
     * Refreshes the leader line, the leader list and the time-limit checks. In multiplayer it
     * scans the team boards for the top score: scores 5, 8 and 8 give 8, with both 8-point teams
     * named and kept in leaderList. When nobody has scored, every team ties at 0 and the line
     * shows dashes; single player just shows its score against the target.
     */
    private void updateLeader() {
    	String leader = "";
    	int highScore = 0;
    	if (gameDetails.getGameType() != Utils.GameType.SINGLE_PLAYER) {
	    	leaderList.clear();
			for (GameBoard gameBoard : gameBoardList) {
				if (gameBoard.getBoardNum() == GameBoard.GAMEBOARD) {
					continue;
				}
				// A strictly higher score restarts the list; an equal score joins it, and the
				// names collect comma-separated.
				if (gameBoard.getScore() > highScore) {
					highScore = gameBoard.getScore();
					leader = gameBoard.getTeamName();
					leaderList.clear();
					leaderList.add(gameBoard);
				} else if (gameBoard.getScore() == highScore) {
					leaderList.add(gameBoard);
					if (leader.equalsIgnoreCase("")) {
						leader = gameBoard.getTeamName();
					} else {
						leader = leader.concat(", " + gameBoard.getTeamName());
					}
				}
			}
			if (gameDetails.getGameStyle() == Utils.GameStyle.LOCKOUT) {
				checkVictoryPoints(highScore);
			}
			if (highScore == 0) {
				leaderBoard.setText("Leader: -- / " + gameDetails.getVictoryPoints() + " points");
			} else {
				leaderBoard.setText("Leader: " + leader + " - (" + highScore + " / " +  gameDetails.getVictoryPoints() + ") points");
			}
		} else {
			leaderBoard.setText(gameBoardList.get(0).getScore() + " / " + gameDetails.getVictoryPoints() + " points");
			if (leaderList.size() < 1) {
				leaderList.add(gameBoardList.get(0));
			}
		}
    	// Time games append the remaining time; at 300000 ms or less the alarm below fires, and at
    	// the deadline game-over validation starts.
    	if (gameDetails.getVictoryCondition() == GameDetails.VICTORY_TIME) {
    		long currentTime = System.currentTimeMillis();
    		leaderBoard.append(" " + Utils.getTimeRemaining(currentTime, gameDetails.getGameVictoryDate()));
    		//If 5 Minutes Remaining, sound an alarm
    		if (gameDetails.getGameVictoryDate() - currentTime <= 300000 && !displayedAlarm) {
    			displayAlarm();
    		}
    		// Stopping the timer first keeps later ticks from validating the game end again.
    		if (currentTime >= gameDetails.getGameVictoryDate()) {
    			stopTimer();
    			validateGameOver();
    		}
    	}
    }
    
    /**
     * Shows the warning, plays the alarm and sets displayedAlarm so updateLeader does not repeat
     * it.
     */
    private void displayAlarm() {
    	AlertDialog.Builder alarmDialog = new AlertDialog.Builder(this);
		alarmDialog.setTitle("Time is running out!");
		alarmDialog.setMessage("Less than 5 minutes remaining!");
		alarmDialog.setPositiveButton("OK!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	//Do Nothing just dismiss the alert
            }
		});
		alarmDialog.show();
		audio.play(TravelGameAudio.SoundClip.ALARM, isMute);
		displayedAlarm = true;
    }
	
	/**
	 * Recalculates one board's score and refreshes its tab, putting this device's own team in
	 * parentheses in Bluetooth games; does nothing while the summary is shown. A team board
	 * reaching the victory points stops the timer and starts game-over validation.
	 */
	private void updateScore(GameBoard gameBoard) {
		if (!showSummary) {
			gameBoard.calculateScore();
			if (gameBoard.getBoardNum() != GameBoard.GAMEBOARD) {
				if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH && gameBoard.getBoardNum() == gameDetails.getTeam()) {
					gameBoard.getTab().setText("(" + gameBoard.getTeamName() + ")\nScore:" + gameBoard.getScore());
				} else {
					gameBoard.getTab().setText(gameBoard.getTeamName() + "\nScore:" + gameBoard.getScore());
				}
			}
			updateLeader();
			if (gameBoard.getBoardNum() != GameBoard.GAMEBOARD && gameBoard.getScore() >= gameDetails.getVictoryPoints()) {
				stopTimer();
				validateGameOver();
			}
		}
	}
	
	/**
	 * calculateAllScores runs first so that updateLeader, called from each updateScore, compares
	 * fresh scores instead of a mix of updated and stale ones.
	 */
	private void updateAllScores() {
		calculateAllScores();
		for (GameBoard gameBoard : gameBoardList) {
			updateScore(gameBoard);
		}
	}
	
	private void calculateAllScores() {
		for (GameBoard gameBoard : gameBoardList) {
			gameBoard.calculateScore();
		}
	}
	
	/**
	 * Credits a lockout tile to a team or takes it back. The picture is the one the shared board
	 * (index 0) shows at this position now, so callers score before flipping the shared tile
	 * forward and unscore after flipping it back. E.g. position 4 at level 0 scores getPic(0, 4)
	 * and then moves to level 1; undoing moves it back to 0 and removes getPic(0, 4). Unknown team
	 * numbers are ignored.
	 */
	private void scoreLockoutPoint(int team, int position, boolean increase) {
		GameBoard gameBoard = gameBoardList.get(0);
		String historyString;
		long timeStamp = System.currentTimeMillis();
		GameBoard lockoutBoard = getGameBoardByNum(team);
		if (lockoutBoard != null) {
			if (increase) {
				int picLevel = gameBoard.getCurrentDisplayBoard()[position];
				lockoutBoard.addLockedPic(gameBoard.getPic(gameBoard.getCurrentDisplayBoard()[position], position), picLevel);
				historyString = " - (" + lockoutBoard.getTeamName() + ") scored " + Utils.getPicDescription(getBaseContext(), gameBoard.getPic(gameBoard.getCurrentDisplayBoard()[position], position)) + "\n";
				// Local games play the success sound; Bluetooth plays success for this device's
				// team and failure when another team took the tile.
				if (gameDetails.getGameType() != Utils.GameType.MULTIPLAYER_BLUETOOTH) {
					audio.play(TravelGameAudio.SoundClip.SUCCESS, isMute);
				} else {
					if (team == gameDetails.getTeam()) {
						audio.play(TravelGameAudio.SoundClip.SUCCESS, isMute);
					} else {
						audio.play(TravelGameAudio.SoundClip.FAIL, isMute);
					}
				}
			} else {
				lockoutBoard.removeLockedPic(gameBoard.getPic(gameBoard.getCurrentDisplayBoard()[position], position));
				historyString = " - (" + lockoutBoard.getTeamName() + ") undid " + Utils.getPicDescription(getBaseContext(), gameBoard.getPic(gameBoard.getCurrentDisplayBoard()[position], position)) + "\n";
			}
			lockoutBoard.getImageAdapter().setTiles(lockoutBoard.getLockedPics());
			lockoutBoard.getImageAdapter().notifyDataSetChanged();
			updateScore(lockoutBoard);
			addHistoryText(lockoutBoard, timeStamp, historyString);
			saveGameBoard(lockoutBoard);
		}
	}
	
	/**
	 * Records the entry on the board and prepends it to the visible history, so the newest entry
	 * is on top.
	 */
	private void addHistoryText(GameBoard gameBoard, long time, String text) {
		gameBoard.addHistory(time, text);
		historyView.setText(Utils.getTimeStamp(time) + text + historyView.getText());
	}
	
	/**
	 * Rebuilds the history view from the team boards merged by timestamp, newest first; entries
	 * with the same timestamp on different boards share one TreeMap key, so only one of them is
	 * kept.
	 */
	private void setHistoryText() {
		historyView.setText("");
		TreeMap<Long,String> history = new TreeMap<Long,String>();
		for (GameBoard gameBoard : gameBoardList) {
			if (gameBoard.getBoardNum() != GameBoard.GAMEBOARD) {
				history.putAll(gameBoard.getHistory());
			}
		}
		Long [] keySet = new Long[history.size()];
		history.keySet().toArray(keySet);
		for (int x = keySet.length -1; x >= 0; x--) {
			historyView.append(Utils.getTimeStamp(keySet[x]) + history.get(keySet[x]));
		}
	}
	
	//True = Flip over, False = Flip Back
	private void changeBoardPic(GameBoard gameBoard, int position, boolean increase) {
		// Moves one tile a level up or down. Raising stops at the top level, e.g. with 2 levels a
		// tile at 1 stays put, and lowering stops at 0. The history text names the picture scored,
		// read before raising, or the picture the tile returns to after lowering; lockout leaves
		// history to scoreLockoutPoint.
		String historyString;
		long timeStamp = System.currentTimeMillis();
		if (increase) {
			if (gameBoard.getCurrentDisplayBoard()[position] >= gameDetails.getNumLevels() - 1) {
				return;
			}
			historyString = " - (" + gameBoard.getTeamName() + ") scored " + Utils.getPicDescription(getBaseContext(), gameBoard.getPic(gameBoard.getCurrentDisplayBoard()[position], position)) + "\n";
			gameBoard.getCurrentDisplayBoard()[position] += 1;
			if (gameDetails.getGameType() != Utils.GameType.MULTIPLAYER_BLUETOOTH) {
				audio.play(TravelGameAudio.SoundClip.SUCCESS, isMute);
			} else if (gameDetails.getGameStyle() != Utils.GameStyle.LOCKOUT) {
				if (gameBoard.getBoardNum() == gameDetails.getTeam()) {
					audio.play(TravelGameAudio.SoundClip.SUCCESS, isMute);
				} else {
					audio.play(TravelGameAudio.SoundClip.FAIL, isMute);
				}
			}
		} else {
			if (gameBoard.getCurrentDisplayBoard()[position] <= 0) {
				return;
			}
			gameBoard.getCurrentDisplayBoard()[position] -= 1;
			historyString = " - (" + gameBoard.getTeamName() + ") undid " + Utils.getPicDescription(getBaseContext(), gameBoard.getPic(gameBoard.getCurrentDisplayBoard()[position], position)) + "\n";
		}
		gameBoard.getImageAdapter().setTile(position, gameBoard.getPic(gameBoard.getCurrentDisplayBoard()[position], position));
		gameBoard.getImageAdapter().notifyDataSetChanged();
		updateScore(gameBoard);
		if (gameDetails.getGameStyle() != Utils.GameStyle.LOCKOUT) {
			addHistoryText(gameBoard, timeStamp, historyString);
		}
		saveGameBoard(gameBoard);
	}
	
	/**
	 * Full-screen help for the scavenger category with the Bluetooth notes appended; any open
	 * popup is closed first since they share popupWindow.
	 */
	public void showHelpScavenger() {
		closePopup();
		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.help_scavenger, null);
		popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false);
		Button close = (Button) popupView.findViewById(R.id.close_button);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		((TextView) popupView.findViewById(R.id.help_text1)).setText(Utils.HELP_SCAVENGER[0]);
		((TextView) popupView.findViewById(R.id.help_text2)).setText(Utils.HELP_SCAVENGER[1]);
		((TextView) popupView.findViewById(R.id.help_text3)).setText(Utils.HELP_SCAVENGER[2]);
		((TextView) popupView.findViewById(R.id.help_text3)).append(Utils.HELP_BLUETOOTH);
		//Display Popup
		View v = findViewById(android.R.id.content);
		popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		popupWindow.update();
	}
	
	/**
	 * Help for other categories; the Bluetooth notes are appended only in Bluetooth games.
	 */
	public void showHelpOther() {
		closePopup();
		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.help_main, null);
		popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false);
		Button close = (Button) popupView.findViewById(R.id.close_button);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		((TextView) popupView.findViewById(R.id.help_main_text1)).setText(Utils.HELP_NON_SCAVENGER);
		if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH) {
			((TextView) popupView.findViewById(R.id.help_main_text1)).append(Utils.HELP_BLUETOOTH);
		}
		//Display Popup
		View v = findViewById(android.R.id.content);
		popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		popupWindow.update();
	}
	
	/**
	 * One-device lockout: asks which team found the picture. The items are the team names in board
	 * order followed by Cancel at index numPlayers. Choices 2 and 3 are checked against the player
	 * count because with fewer players that index is Cancel, e.g. with 2 players index 2 returns
	 * without scoring; with 4 players Cancel is index 4.
	 */
	private void displayTeamSelector(final int position) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Select Team that scored");
		String[] types = new String[gameDetails.getNumPlayers() + 1];
		int x = 0;
		for (GameBoard gameBoard : gameBoardList) {
			if (gameBoard.getBoardNum() != GameBoard.GAMEBOARD) {
				types[x] = gameBoard.getTeamName();
				x++;
			}
		}
		types[gameDetails.getNumPlayers()] = "Cancel";
		b.setItems(types, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Each choice scores for the team first and then flips the shared board, the order
				// scoreLockoutPoint needs.
				switch(which) {
					case 0:
						scoreLockoutPoint(GameActivity.BOARD1, position, true);
						changeBoardPic(gameBoardList.get(0), position, true);
						break;
					case 1:
						scoreLockoutPoint(GameActivity.BOARD2, position, true);
						changeBoardPic(gameBoardList.get(0), position, true);
						break;
					case 2:
						if (gameDetails.getNumPlayers() > 2) {
							scoreLockoutPoint(GameActivity.BOARD3, position, true);
							changeBoardPic(gameBoardList.get(0), position, true);
						} else {
							return;
						}
						break;
					case 3:
						if (gameDetails.getNumPlayers() > 3) {
							scoreLockoutPoint(GameActivity.BOARD4, position, true);
							changeBoardPic(gameBoardList.get(0), position, true);
						} else {
							return;
						}
						break;
					case 4:
						return;
				}
				closePopup();
			}
		});
		b.show();
	}
	
	/**
	 * Bluetooth lockout allows undo only if this device's team locked the picture at the level
	 * below the current one, the last one taken at this tile.
	 */
	private boolean validateUndoButton(int position) {
		GameBoard gameBoard = gameBoardList.get(0);
		return getGameBoardByNum(gameDetails.getTeam()).hasLockedPic(gameBoard.getPic(gameBoard.getCurrentDisplayBoard()[position] - 1, position));
	}
	
	/**
	 * Finds which team locked the picture now shown on the shared board. It is called after the
	 * tile was flipped back, so that is the picture being undone; returns 0 when no board has it.
	 */
	private int getLockoutTeamForUndo(int position) {
		GameBoard gameBoard = gameBoardList.get(0);
		int picId = gameBoard.getPic(gameBoard.getCurrentDisplayBoard()[position], position);
		int i = 0;
		for (GameBoard gb : gameBoardList) {
			if (gb.didTeamScorePic(picId)) {
				i = gb.getBoardNum();
				break;
			}
		}
		return i;
	}
	
	/**
	 * Applies a tile change only if the tile is still at fromLevel, which turns away stale and
	 * repeated requests: a change from 1 to 2 arriving when the tile is already at 2 returns
	 * false. In lockout, scoring and flipping are ordered as scoreLockoutPoint needs. A local
	 * rejection in lockout shows a toast; external ones stay silent because a device also receives
	 * the echo of its own change. A null board returns false.
	 */
	private synchronized boolean verifyTileChange(GameBoard gameBoard, int team, int position, int fromLevel, int toLevel, boolean external) {
		boolean increase = fromLevel < toLevel;
		if (gameBoard != null) {
			if (gameBoard.getCurrentDisplayBoard()[position] == fromLevel) {
				if (gameDetails.getGameStyle() == Utils.GameStyle.REGULAR) {
					changeBoardPic(gameBoard, position, increase);
				} else {
					if (increase) {
						scoreLockoutPoint(team, position, increase);
						changeBoardPic(gameBoard, position, increase);
					} else {
						changeBoardPic(gameBoard, position, increase);
						scoreLockoutPoint(team, position, increase);
					}
				}
			} else {
				if (gameDetails.getGameStyle() == Utils.GameStyle.LOCKOUT && !external) {
					Toast.makeText(this, "Too Late, Change Denied!", Toast.LENGTH_LONG).show();
				}
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	
	private void closePopup() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
	
	/**
	 * Opens the tile popup for the visible board. Bluetooth regular games ignore taps on other
	 * teams' boards, and a lockout client without a server link gets the reconnect dialog instead.
	 * Regular games apply changes here and broadcast them; in Bluetooth lockout the server
	 * verifies before broadcasting, while a client only sends a request and applies it when the
	 * server echoes it back.
	 */
	private void displayPopup(GridView parent, View v, final int position) {
		final GameBoard gameBoard = getCurrentGameBoard();
		closePopup();
		if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH) {
			if (gameDetails.getGameStyle() != Utils.GameStyle.LOCKOUT) {
				if (gameBoard.getBoardNum() != gameDetails.getTeam()) {
					return;
				}
			} else {
				if (gameDetails.getDeviceType() == Utils.DeviceType.CLIENT && gameBoardList.get(0).getChatService().getState() != BluetoothChatService.STATE_CONNECTED) {
					showConnectToServerDialog(true);
					return;
				}
			}
		}
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.tile_popup, null);
		popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		Button btnDismiss = (Button)popupView.findViewById(R.id.dismiss);
		final Button btnAccept = (Button)popupView.findViewById(R.id.accept);
		final Button btnUndo = (Button) popupView.findViewById(R.id.undo);
		TextView t = (TextView) popupView.findViewById(R.id.popup_text);
		clickedView = (ImageView) v.findViewById(R.id.grid_icon);
		clickedView.setScaleType(ScaleType.CENTER_CROP);
		ImageView popupImageView = (ImageView) popupView.findViewById(R.id.popup_image);
		// The level is captured when the popup opens and sent as fromLevel, so if another device
		// changes the tile in the meantime the request is rejected as stale.
		final int level = gameBoard.getCurrentDisplayBoard()[position];
		clickedImageId = gameBoard.getPic(level, position);
		pictureText = Utils.getPicDescription(getBaseContext(), clickedImageId);
		t.setText(pictureText);
		
		if (level == gameDetails.getNumLevels() - 1) {
			btnAccept.setText("Upgrade!");
			upgrade = true;
		} else {
			upgrade = false;
			if (level == 0) {
				btnUndo.setEnabled(false);
			}
		}
		// Only levels above 0 reach validateUndoButton, which looks at the level below.
		if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH && gameDetails.getGameStyle() == Utils.GameStyle.LOCKOUT && level > 0) {
			btnUndo.setEnabled(validateUndoButton(position));
		}
		
		popupImageView.setImageBitmap(Utils.scaleBitmap(getBaseContext(), clickedImageId, Utils.POPUP_IMAGE_MAX_SIZE));
		
		btnDismiss.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {
		        closePopup();
	    	}});
	    
	    btnAccept.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		//Send Packet
	    		if (upgrade) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + TravelGame.PRO_PNAME)));
	    		} else {
	    			if (gameDetails.getGameStyle() == Utils.GameStyle.LOCKOUT) {
	    				if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_ONE_DEVICE) {
	    					// One device holds all teams, so the player names the scoring team
	    					// rather than using gameDetails' team.
	    					displayTeamSelector(position);
	    				} else if (gameDetails.getDeviceType() == Utils.DeviceType.SERVER) {
	    					// The server applies its own change first and broadcasts only when it
	    					// was accepted.
	    					if (verifyTileChange(gameBoard, gameDetails.getTeam(), position, level, level + 1, false)) {
	    						sendPacket(new TravelGamePacket(gameDetails.getTeam(), position, level, level + 1, gameBoard.getBoardNum(), true));
	    					}
	    				} else {
	    					// A client does not apply lockout changes itself; the server's echo
	    					// applies them through parsePacket.
	    					sendPacket(new TravelGamePacket(gameDetails.getTeam(), position, level, level + 1, gameBoard.getBoardNum(), true));
	    				}
	    			} else {
	    				if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH) {
	    					changeBoardPic(gameBoard, position, true);
		    				sendPacket(new TravelGamePacket(gameDetails.getTeam(), position, level, level + 1, gameBoard.getBoardNum(), true));
	    				} else {
	    					changeBoardPic(gameBoard, position, true);
	    				}
	    			}
	    		}
	    		closePopup();
	    	}});

		btnUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				audio.play(TravelGameAudio.SoundClip.UNDO, isMute);
				//Send Packet
				if (gameDetails.getGameStyle() == Utils.GameStyle.REGULAR) {
					changeBoardPic(gameBoard, position, false);
					if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH) {
						sendPacket(new TravelGamePacket(gameDetails.getTeam(), position, level, level - 1, gameBoard.getBoardNum(), true));
					}
				} else {
					if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH) {
						if (gameDetails.getDeviceType() == Utils.DeviceType.SERVER) {
							if (verifyTileChange(gameBoard, gameDetails.getTeam(), position, level, level - 1, false)) {
								sendPacket(new TravelGamePacket(gameDetails.getTeam(), position, level, level - 1, gameBoard.getBoardNum(), true));
							}
						} else {
							sendPacket(new TravelGamePacket(gameDetails.getTeam(), position, level, level - 1, gameBoard.getBoardNum(), true));
						}
					} else {
						// One-device lockout flips back first so getLockoutTeamForUndo and
						// scoreLockoutPoint both see the picture being undone.
						changeBoardPic(gameBoard, position, false);
						scoreLockoutPoint(getLockoutTeamForUndo(position), position, false);
					}
				}
				closePopup();
			}
		});
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		popupWindow.update();
 
	}
	
	/**
	 * Linear search by board number; null when absent.
	 */
	private GameBoard getGameBoardByNum(int boardNum) {
		for (GameBoard gameBoard : gameBoardList) {
			if (gameBoard.getBoardNum() == boardNum) {
				return gameBoard;
			}
		}
		return null;
	}
	
	/**
	 * Linear search by device address; null when no board holds it.
	 */
	private GameBoard getGameBoardByAddress(String address) {
		for (GameBoard gameBoard : gameBoardList) {
			if (gameBoard.getAddress().equals(address)) {
				return gameBoard;
			}
		}
		return null;
	}
	
	/**
	 * The visible board is the first whose grid is shown; null when none is.
	 */
	private GameBoard getCurrentGameBoard() {
		for (GameBoard gameBoard : gameBoardList) {
			if (gameBoard.getGridView().isShown()) {
				return gameBoard;
			}
		}
		return null;
	}
	
	/**
	 * Layout click handlers for the mode help buttons; the close button only dismisses the dialog.
	 */
	public void helpRegular(View v) {
		AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
		helpDialog.setTitle("Regular Mode");
		helpDialog.setMessage(R.string.help_regular);
	    helpDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        });
	    helpDialog.show();
	}
	
	public void helpLockout(View v) {
		AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
		helpDialog.setTitle("Lockout Mode");
		helpDialog.setMessage(R.string.help_lockout);
	    helpDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        });
	    helpDialog.show();
	}
	
	/**
	 * Renames a team: history entries are rewritten before the name changes, then the tab, the
	 * file and the merged history view are refreshed.
	 */
	private void changeTeamName(int boardNum, String name) {
		GameBoard gameBoard = getGameBoardByNum(boardNum); 
		gameBoard.changeNameInHistory(name);
		gameBoard.setTeamName(name);
		updateScore(gameBoard);
		saveGameBoard(gameBoard);
		setHistoryText();
	}
	
	/**
	 * Prompts for a team name of at most Utils.NAMELENGTH characters with the keyboard shown; an
	 * empty name is ignored, and Bluetooth games send the change to the other devices.
	 */
	private void changeTeamNamePopup(final int boardNum) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Team Name");
		alert.setMessage("Name: ");
		
		final EditText input = new EditText(this);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(Utils.NAMELENGTH);
		input.setFilters(filterArray);
		input.selectAll();
		alert.setView(input);
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = input.getText().toString();
				if (name == null || name.equalsIgnoreCase("")) {
					return;
				}
				changeTeamName(boardNum, input.getText().toString());
				if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH) {
					sendTeamNameChange(boardNum, name);
				}
			}
		});
		
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		AlertDialog dialog = alert.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}
	
	/**
	 * Toggles the full-screen history. The first call copies the history text into a new popup.
	 * The next call, from a tap on the scroll view or the back key, finds the flag set; closePopup
	 * at the top has already dismissed the popup, so it only clears the flag.
	 */
	public void onHistoryClick(View v) {
		closePopup();
		if (!fullScreenHistory) {
			fullScreenHistory = true;
			LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			View popupView = layoutInflater.inflate(R.layout.history_popup, null);
			ScrollView scrollView = (ScrollView) popupView.findViewById(R.id.history_scrollview);
			scrollView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onHistoryClick(v);
				}
			});
			TextView historyText = (TextView) popupView.findViewById(R.id.history_popup_textview);
			historyText.setText(historyView.getText());
			popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false);
			popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		} else {
			fullScreenHistory = false;
		}
	}
	
	private void showHistoryView(boolean show) {
		if (show) {
			historyView.setVisibility(View.VISIBLE);
		} else {
			historyView.setVisibility(View.GONE);
		}
	}

	/**
	 * History size from the menu: hidden for none, otherwise historyHeight times 1, 3 or 6, e.g. a
	 * 45-pixel base gives 45, 135 or 270 pixels.
	 */
	private void changeHistorySize(int size) {
		historyView.setVisibility(View.GONE);
		switch (size) {
			case HISTORYNONE : break;
			case HISTORYSMALL : historyView.getLayoutParams().height = historyHeight;
								historyView.setVisibility(View.VISIBLE);
								break;
			case HISTORYLARGE : historyView.getLayoutParams().height = historyHeight * 3;
								historyView.setVisibility(View.VISIBLE);
								break;
			case HISTORYXLARGE : historyView.getLayoutParams().height = historyHeight * 6;
								historyView.setVisibility(View.VISIBLE);
								break;
		}
	}
	
	//Prompt each leader to enter a name for the high score list
	private void getNewHighScoreName() {
		// Opens one name dialog per leader at once. Each answer removes its board from leaderList,
		// and the last answer saves the accepted entries. Ok also renames the team; if every
		// dialog is cancelled nothing is saved.
		final List<GameBoard> newHighScores = new ArrayList<GameBoard>();
		for (final Iterator<GameBoard> i = leaderList.iterator(); i.hasNext(); ) {
			final GameBoard gameBoard = i.next();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("New High Score!");
			alert.setMessage("Name: ");
			
			final EditText input = new EditText(this);
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(Utils.NAMELENGTH);
			input.setFilters(filterArray);
			input.setText(gameBoard.getTeamName());
			input.selectAll();
			alert.setView(input);
			
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					changeTeamName(gameBoard.getBoardNum(), input.getText().toString());
					newHighScores.add(gameBoard);
					for (Iterator<GameBoard> iterator = leaderList.iterator(); iterator.hasNext(); ) {
						GameBoard gb = iterator.next();
						if (gb.getBoardNum() == gameBoard.getBoardNum()) {
							iterator.remove();
							break;
						}
					}
					if (leaderList.size() == 0) {
						addNewHighScore(newHighScores);
					}
				}
			});
			
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					for (Iterator<GameBoard> iterator = leaderList.iterator(); iterator.hasNext(); ) {
						GameBoard gb = iterator.next();
						if (gb.getBoardNum() == gameBoard.getBoardNum()) {
							iterator.remove();
							break;
						}
					}
					if (leaderList.size() == 0 && newHighScores.size() > 0) {
						addNewHighScore(newHighScores);
					}
				}
			});
			
			AlertDialog dialog = alert.create();
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.show();
		}
	}
	
	/**
	 * Merges the new entries into the saved list for this category, sorts it and saves it. Points
	 * per hour is the score over the hours from start to victory date, e.g. 30 points over 5400000
	 * ms, 1.5 hours, gives 20.
	 */
	private void addNewHighScore(final List<GameBoard> newHighScores) {
		List<HighScore> highScores = new ArrayList<HighScore>();
		highScores.addAll(Utils.loadHighScore(getApplicationContext(), gameDetails.getGameCategory()));
		for (GameBoard gameBoard : newHighScores) {
			final float pph = gameBoard.getScore() / ((gameDetails.getGameVictoryDate() - gameDetails.getGameStartDate()) / 3600000f);
			highScores.add(new HighScore(gameBoard.getTeamName(), pph, gameBoard.getScore()));
		}
		Collections.sort(highScores);
		Utils.saveHighScores(getApplicationContext(), highScores, gameDetails.getGameCategory());
	}
	
	//If a leader's points per hour beat any saved high score, prompt for names
	private void checkForHighScore() {
		// In Bluetooth games only this device's own team is checked. With no saved entries the
		// inner loop never runs, so no prompt appears; the first hit opens prompts for all leaders
		// and stops the search.
		List<HighScore> highScores = new ArrayList<HighScore>();
		highScores.addAll(Utils.loadHighScore(getApplicationContext(), gameDetails.getGameCategory()));
		for (GameBoard gameBoard : leaderList) {
			
			if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH) {
				if (gameDetails.getTeam() != gameBoard.getBoardNum()) {
					continue;
				}
			}
			
			final float hours = (gameDetails.getGameVictoryDate() - gameDetails.getGameStartDate()) / 3600000f;
			final float pph = gameBoard.getScore() / hours;
			
			for (int x = 0; x < highScores.size(); x++) {
				if (pph > highScores.get(x).getPointsPerHour()) {
					getNewHighScoreName();
					return;
				}
			}
		}
	}
	
	/**
	 * Shows the summary panel and hides the details and the history strip; false only hides the
	 * summary.
	 */
	private void showSummaryView(boolean show) {
		if (show) {
			summaryView.setVisibility(View.VISIBLE);
			findViewById(R.id.summary_view_layout).setVisibility(View.VISIBLE);
			detailsView.setVisibility(View.GONE);
			((TextView) findViewById(R.id.summary_header)).setText("Game Summary");
			showHistoryView(false);
		} else {
			summaryView.setVisibility(View.GONE);
		}
	}
	
	private void showDetailsView() {
		findViewById(R.id.summary_view_layout).setVisibility(View.GONE);
		detailsView.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.summary_header)).setText("Game Details");
	}
	
	/**
	 * Scavenger summary: counts per level with point weights 1, 1, 2, 2 and 3, e.g. 4 level-1
	 * items show 4 points and 2 level-5 items show 6; the last right-hand line is the board's
	 * total score.
	 */
	private void addScavengerSummaryText(GameBoard gameBoard) {
		final int level1Pics = gameBoard.getNumPicsByLevel(1);
		final int level2Pics = gameBoard.getNumPicsByLevel(2);
		final int level3Pics = gameBoard.getNumPicsByLevel(3);
		final int level4Pics = gameBoard.getNumPicsByLevel(4);
		final int level5Pics = gameBoard.getNumPicsByLevel(5);
		leftSummaryText.append("Level 1 Items: " + level1Pics + NEWLINE);
		rightSummaryText.append(level1Pics + " Points" + NEWLINE);
		leftSummaryText.append("Level 2 Items: " + level2Pics + NEWLINE);
		rightSummaryText.append(level2Pics + " Points" + NEWLINE);
		leftSummaryText.append("Level 3 Items: " + level3Pics + NEWLINE);
		rightSummaryText.append(level3Pics * 2 + " Points" + NEWLINE);
		leftSummaryText.append("Level 4 Items: " + level4Pics + NEWLINE);
		rightSummaryText.append(level4Pics * 2 + " Points" + NEWLINE);
		leftSummaryText.append("Level 5 Items: " + level5Pics + NEWLINE);
		rightSummaryText.append(level5Pics * 3 + " Points" + NEWLINE);
		leftSummaryText.append(NEWLINE);
		rightSummaryText.append(gameBoard.getScore() + " Points" + NEWLINE);
	}
	
	/**
	 * Non-scavenger boards report only their level-1 items, at one point each.
	 */
	private void addSummaryText(GameBoard gameBoard) {
		int level1Pics = gameBoard.getNumPicsByLevel(1);
		leftSummaryText.append("Items Found: " + level1Pics + NEWLINE);
		rightSummaryText.append(level1Pics + " Points" + NEWLINE);
	}
	
	/**
	 * Lists the pictures a lockout team locked at this level, sorted by description; scavenger
	 * games add a level heading numbered from 1.
	 */
	private void addLockoutPicNamesByLevel(GameBoard gameBoard, int level) {
		Context context = getBaseContext();
		List<String> names = new ArrayList<String>();
		for (Entry<Integer, Integer> entry : gameBoard.getLockedPicList().entrySet()) {
			if (entry.getValue() == level) {
				names.add(Utils.getPicDescription(context, entry.getKey()));
			}
		}
		if (!names.isEmpty()) {
			if (gameDetails.getGameCategory() == Utils.GameCategory.SCAVENGER) {
				detailsText.append(Utils.fromHtml(BREAK + "<b><u>Level " + (level+1) + "</b></u>" + BREAK));
			} else {
				detailsText.append(NEWLINE);
			}
			Collections.sort(names);
			for (String name : names) {
				detailsText.append(name + NEWLINE);
			}
		}
	}
	
	/**
	 * A picture counts as found at a level when the tile's displayed level is above it: a tile at
	 * level 2 lists its level-0 and level-1 pictures.
	 */
	private void addPicNamesByLevel(GameBoard gameBoard, int level) {
		Context context = getBaseContext();
		List<String> names = new ArrayList<String>();
		for (int position = 0; position < gameDetails.getBoardSize(); position++) {
			if (gameBoard.getCurrentDisplayBoard()[position] > level) {
				names.add(Utils.getPicDescription(context, gameBoard.getPic(level, position)));
			}
		}
		if (!names.isEmpty()) {
			if (gameDetails.getGameCategory() == Utils.GameCategory.SCAVENGER) {
				detailsText.append(Utils.fromHtml(BREAK + "<b><u>Level " + (level+1) + "</b></u>" + BREAK));
			} else {
				detailsText.append(NEWLINE);
			}
			Collections.sort(names);
			for (String name : names) {
				detailsText.append(name + NEWLINE);
			}
		}
	}
	
	/**
	 * Details text: a heading for each team board followed by its found pictures for each level,
	 * using the locked lists in lockout.
	 */
	private void addDetailsText() {
		for (GameBoard gameBoard : gameBoardList) {
			if (gameBoard.getBoardNum() != GameBoard.GAMEBOARD) {
				detailsText.append(Utils.fromHtml(BREAK + "<b><u><big>" + gameBoard.getTeamName() + "</b></u></big>"));
				for (int level = 0; level < gameDetails.getNumLevels(); level++) {
					if (gameDetails.getGameStyle() == Utils.GameStyle.LOCKOUT) {
						addLockoutPicNamesByLevel(gameBoard, level);
					} else {
						addPicNamesByLevel(gameBoard, level);
					}
				}
			}
		}
	}
	
	/**
	 * Returns from the summary to play: resets the end flags, restores the board tabs and grids,
	 * and extends the game. Time games get one more hour from now; in points games the server
	 * raises the target to the maximum and broadcasts it. A Bluetooth server then sends CONTINUE
	 * so waiting clients leave their summaries.
	 */
	private void hideGameSummary() {
		showSummary = false;
		victory = false;
		gameOver = false;
		actionBar.removeAllTabs();
		for (GameBoard gameBoard : gameBoardList) {
			actionBar.addTab(gameBoard.getTab());
		}
		summaryView.setVisibility(View.GONE);
		detailsView.setVisibility(View.GONE);
		actionBar.getTabAt(0).select();
		//Setup new time
		if (gameDetails.getVictoryCondition() == GameDetails.VICTORY_TIME) {
			gameDetails.setGameVictoryDate(System.currentTimeMillis() + 3600000);
			startTimer();
		} else {
			if (gameDetails.getDeviceType() == Utils.DeviceType.SERVER) {
				gameDetails.setVictoryPoints(Utils.getMaxPoints(gameDetails, false));
				sendVictoryConditionChange();
			}
		}
		showHistoryView(true);
		findViewById(R.id.gridview_relative_layout).setVisibility(View.VISIBLE);
		updateLeader();
		gameDetails.saveToFile(getApplicationContext());
		if (gameDetails.getGameType() == Utils.GameType.MULTIPLAYER_BLUETOOTH && gameDetails.getDeviceType() == Utils.DeviceType.SERVER) {
			sendContinueGame();
		}
	}
	
	/**
	 * Replaces the board tabs with summary and details tabs, hides the grids and fills both text
	 * panels; Quit closes the activity. Keep playing on a client whose game is over polls the
	 * server every 2.5 seconds until a CONTINUE packet clears gameOver; otherwise it returns to
	 * play directly.
	 */
	private void showGameSummary() {
		closePopup();
		showSummary = true;
		leftSummaryText = (TextView) findViewById(R.id.summary_text_left);
		rightSummaryText = (TextView) findViewById(R.id.summary_text_right);
		detailsText = (TextView) findViewById(R.id.details_text);
		leftSummaryText.setText("");
		rightSummaryText.setText("");
		detailsText.setText("");
		actionBar.removeAllTabs();
		summaryTab = actionBar.newTab();
		summaryTab.setText("Game\nSummary");
		summaryTab.setTabListener(this);
		actionBar.addTab(summaryTab, 0, true);
		detailsTab = actionBar.newTab();
		detailsTab.setText("Game\nDetails");
		detailsTab.setTabListener(this);
		actionBar.addTab(detailsTab);
		findViewById(R.id.gridview_relative_layout).setVisibility(View.GONE);
		
		Button close = (Button) summaryView.findViewById(R.id.quit_summary_button);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button keepPlaying = (Button) summaryView.findViewById(R.id.keep_playing_button);
		keepPlaying.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gameDetails.getDeviceType() == Utils.DeviceType.CLIENT && gameOver) {
					//Ask the server to continue the game until it does
					showWaitingForContinueDialog(true);
					requestContinueTimer = new Timer();
					requestContinueTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The poll stops itself once parsePacket has cleared gameOver.
									if (gameOver) {
										requestContinueGame();
									} else {
										requestContinueTimer.cancel();
										showWaitingForContinueDialog(false);
									}
								}
							});
						}
					}, 0, 2500);
				} else {
					hideGameSummary();
				}
			}
		});
		leftSummaryText.append("Game Duration:\n" + getGameDuration() + NEWLINE);
		rightSummaryText.append("\n\n");
		for (GameBoard gameBoard : gameBoardList) {
			if (gameBoard.getBoardNum() != GameBoard.GAMEBOARD) {
				leftSummaryText.append(Utils.fromHtml(BREAK + "<b><u><big>" + gameBoard.getTeamName() + "</b></u></big>" + BREAK));
				rightSummaryText.append(Utils.fromHtml(BREAK + "<big><font color=\"black\">I</big>" + BREAK));
				if (gameDetails.getGameCategory() == Utils.GameCategory.SCAVENGER) {
					addScavengerSummaryText(gameBoard);
				} else {
					addSummaryText(gameBoard);
				}
			}
		}
		addDetailsText();
		// The high-score check runs after the text panels are filled.
		checkForHighScore();
		showSummaryView(true);
		
	}
	
	//Format: x days, x hours, x min, x sec
	private String getGameDuration() {
		// Points games take now as the end, so the duration is the time played so far; this also
		// overwrites the stored victory date.
		if (gameDetails.getVictoryCondition() != GameDetails.VICTORY_TIME) {
			gameDetails.setGameVictoryDate(System.currentTimeMillis());
		}
		String durationString = "";
		long duration = gameDetails.getGameVictoryDate() - gameDetails.getGameStartDate();
		long mSeconds = 1000;
		long mMinutes = 60000;
		long mHours = 3600000;
		long mDays = 86400000;
		
		// Each unit starts as a full count and is trimmed by the next larger one: 93784000 ms
		// gives 1 day, 26 hours, 1563 minutes and 93784 seconds, trimmed to 1, 2, 3 and 4, printed
		// as 1 days, 2 hours, 3 min. Seconds appear only under an hour, e.g. 125000 ms gives 2
		// min, 5 sec.
		int days = (int) (duration / mDays);
		int hours = (int) (duration / mHours);
		int minutes = (int) (duration / mMinutes);
		int seconds = (int) (duration / mSeconds);
		
		if (minutes > 0) {
			seconds -= minutes * 60;
		}
		if (hours > 0) {
			minutes -= hours * 60;
		}
		if (days > 0) {
			hours -= days * 24;
			durationString = days + " days";
		}
		if (hours > 0) {
			if (!durationString.equalsIgnoreCase("")) {
				durationString = durationString.concat(", ");
			}
			if (hours > 1) {
				durationString = durationString.concat(hours + " hours");
			} else {
				durationString = durationString.concat(hours + " hour");
			}
			
		}
		if (minutes > 0) {
			if (!durationString.equalsIgnoreCase("")) {
				durationString = durationString.concat(", ");
			}
			durationString = durationString.concat(minutes + " min");
		}
		if (days == 0 && hours == 0) {
			if (!durationString.equalsIgnoreCase("")) {
				durationString = durationString.concat(", ");
			}
			durationString = durationString.concat(seconds + " sec");
		}
		
		return durationString;
	}
	
	/**
	 * Makes visible only the grid whose board owns the selected tab.
	 */
	private void showViewByTab(Tab tab) {
		for (GameBoard gameBoard : gameBoardList) {
			if (gameBoard.getTab() == tab) {
				gameBoard.getGridView().setVisibility(View.VISIBLE);
			} else {
				gameBoard.getGridView().setVisibility(View.GONE);
			}
		}
	}

	/**
	 * While the summary shows, tab 0 is the summary and the other is details. During play, tab
	 * changes switch grids except during full-screen history; single player has one board, so
	 * nothing changes.
	 */
	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		closePopup();
		if (showSummary) {
			if (tab.getPosition() == 0) {
				showSummaryView(true);
			} else {
				showDetailsView();
			}
		} else {
			if (!fullScreenHistory) {
				if (gameDetails.getGameType() != Utils.GameType.SINGLE_PLAYER) {
					showViewByTab(tab);
				}
			}
		}
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}
	
	/**
	 * Server check when a device connects mid-game. If the address belongs to a board but the link
	 * landed on another board's chat service, the two services are swapped so each board talks to
	 * its own device. An unknown address is sent this game's number, which makes that client show
	 * the wrong-game popup, and is then disconnected; only that case returns false.
	 */
	private boolean verifyChatService(String address) {
		GameBoard correctGameBoard = getGameBoardByAddress(address);
		if (correctGameBoard != null) {
			for (GameBoard connectedGameBoard : gameBoardList) {
				if (connectedGameBoard.getChatService() != null) {
					if (!correctGameBoard.equals(connectedGameBoard)) {
						if (connectedGameBoard.getChatService().getState() == BluetoothChatService.STATE_CONNECTED) {
							if (correctGameBoard.getAddress().equals(connectedGameBoard.getChatService().getRemoteAddress())) {
								BluetoothChatService connectedChatService = connectedGameBoard.getChatService();
								connectedGameBoard.setChatService(correctGameBoard.getChatService());
								correctGameBoard.setChatService(connectedChatService);
								break;
							}
						}
					}
				}
			}
			return true;
		} else {
			for (GameBoard connectedGameBoard : gameBoardList) {
				if (connectedGameBoard.getChatService() != null) {
					if (connectedGameBoard.getChatService().getState() == BluetoothChatService.STATE_CONNECTED) {
						if (connectedGameBoard.getChatService().getRemoteAddress().equals(address)) {
							sendGameNum(connectedGameBoard.getChatService(), gameDetails.getGameNum());
							connectedGameBoard.getChatService().stop();
							Toast.makeText(this, "Invalid device tried to join the game", Toast.LENGTH_LONG).show();
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Sets the link icons, blue when connected and red otherwise: a client marks its own board by
	 * the server link on board 0, and the server marks each remote team board. Skipped when there
	 * are no boards or while the summary replaces the tabs.
	 */
	private void updateConnectionIcons() {
		if (gameBoardList.isEmpty()) {
			return;
		} else if (showSummary) {
			return;
		}
		
		if (gameDetails.getDeviceType() == Utils.DeviceType.CLIENT) {
			if (gameBoardList.get(0).getChatService().getState() == BluetoothChatService.STATE_CONNECTED) {
				getGameBoardByNum(gameDetails.getTeam()).getTab().setIcon(R.drawable.ic_bluetooth_blue);
			} else {
				getGameBoardByNum(gameDetails.getTeam()).getTab().setIcon(R.drawable.ic_bluetooth_red);
			}
		} else {
			for (GameBoard gameBoard : gameBoardList) {
				if (gameBoard.getBoardNum() == GameBoard.GAMEBOARD || gameBoard.getBoardNum() == gameDetails.getTeam()) {
					continue;
				}
				if (gameBoard.getChatService().getState() == BluetoothChatService.STATE_CONNECTED) {
					gameBoard.getTab().setIcon(R.drawable.ic_bluetooth_blue);
				} else {
					gameBoard.getTab().setIcon(R.drawable.ic_bluetooth_red);
				}
			}
		}
	}

	/**
	 * Hides the action bar and opens the device picker; the insecure request code sends the result
	 * to the connect branch of onActivityResult.
	 */
	private void showBlueToothDeviceList() {
		showActionBar(false);
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
	}
	
	/**
	 * Asks for 300 seconds of discoverability unless already discoverable; the starting screen
	 * opens directly or after the request returns.
	 */
	private void ensureDiscoverable() {
        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE);
        } else {
        	showStartingScreen();
        }
    }
	
	/**
	 * Puts each unconnected chat service back to listening so devices can reconnect to the server.
	 */
	private void startListening() {
        if (gameBoardList.isEmpty()) {
        	return;
        }
        
        for (GameBoard gameBoard : gameBoardList) {
        	BluetoothChatService chatService = gameBoard.getChatService();
        	if (chatService != null) {
        		if (chatService.getState() != BluetoothChatService.STATE_CONNECTED) {
        			chatService.startListen();
        		}
        	}
        }
	}
	
	/**
	 * Connects a chat service to its stored address, asking to enable Bluetooth first if needed.
	 * Unpaired devices are bonded first through the createBond method called by reflection; the
	 * bond receiver calls back here once bonded, and that second call connects.
	 */
	private void connectDevice(BluetoothChatService chatService) {
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			setupBluetooth();
		}
        BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(chatService.getRemoteAddress());
        if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
        	pairingChatService = chatService;
        	registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        	try {
				bluetoothDevice.getClass().getMethod("createBond", (Class[]) null).invoke(bluetoothDevice, (Object[]) null);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
        } else {
        	chatService.connect(bluetoothDevice, true);
        }
	}
	
	/**
	 * Stores the time left until the victory date, so it is sent along with the serialized
	 * details.
	 */
	private void updateMilliSecondsLeft() {
		gameDetails.setMillisecondsLeft(gameDetails.getGameVictoryDate() - System.currentTimeMillis());
	}
	
	/**
	 * Restores links while Bluetooth is on. A client recreates its server link on board 0 if
	 * missing, with index team minus 2 (team 3 uses 1, matching the server's numbering), and
	 * connects it if not connected. The server connects each board link that is neither connected
	 * nor connecting. A continued game counts as started once reconnection begins.
	 */
	@SuppressLint("NewApi")
	private void reconnectBluetooth() {
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			if (gameDetails.getDeviceType() == Utils.DeviceType.CLIENT) {
				GameBoard gameBoard = gameBoardList.get(0);
				if (gameBoard.getChatService() == null) {
					MyInnerHandler handler = new MyInnerHandler(this);
					gameBoard.setChatService(new BluetoothChatService(this, handler, gameDetails.getTeam() - 2));
					gameBoard.getChatService().setRemoteAddress(gameBoard.getAddress());
				}
				if (gameBoard.getChatService().getState() != BluetoothChatService.STATE_CONNECTED) {
					connectDevice(gameBoard.getChatService());
				}
			} else {
				for (GameBoard gameBoard : gameBoardList) {
					if (gameBoard.getChatService() == null) {
						continue;
					}
					if (gameBoard.getChatService().getState() != BluetoothChatService.STATE_CONNECTED && gameBoard.getChatService().getState() != BluetoothChatService.STATE_CONNECTING) {
						connectDevice(gameBoard.getChatService());
					}
				}
			}
			if (continueGame) {
				gameStarted = true;
				this.invalidateOptionsMenu();
			}
		}
	}
	
	//Start the reconnect timer if true, cancel it if false
	private void startReconnectTimer(boolean start) {
		// One-shot retry after 60 seconds, replacing any pending one, only when the server link on
		// board 0 is down; any other call cancels the pending retry.
		if (start && gameBoardList != null && gameBoardList.get(0).getChatService().getState() != BluetoothChatService.STATE_CONNECTED) {
			if (reconnectTimer != null) {
				reconnectTimer.cancel();
			}
			reconnectTimer = new Timer();
			reconnectTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reconnectBluetooth();
						}
					});
				}
			},60000);
		} else if (reconnectTimer != null) {
			reconnectTimer.cancel();
		}
	}
	
	/**
	 * True when each board that has a chat service is connected; boards without one are skipped,
	 * so an empty list also gives true.
	 */
	private boolean isClientsConnected() {
		for (GameBoard gameBoard : gameBoardList) {
			if (gameBoard.getChatService() == null) {
				continue;
			}
			if (gameBoard.getChatService().getState() != BluetoothChatService.STATE_CONNECTED) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Each send is one serialized object written in one call; parseDataFromBlueTooth on the other
	 * side dispatches on its type.
	 */
	private void sendGameBoard(BluetoothChatService chatService, GameBoard gameBoard) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(gameBoard);
			oos.flush();
			byte [] bytes = baos.toByteArray();
			chatService.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The game number goes as an Integer, which the receiver routes to parseGameNum.
	 */
	private void sendGameNum(BluetoothChatService chatService, int gameNum) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(gameNum);
			oos.flush();
			byte [] bytes = baos.toByteArray();
			chatService.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void sendGameVersion(BluetoothChatService chatService, double gameVersion) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(gameVersion);
			oos.flush();
			byte [] bytes = baos.toByteArray();
			chatService.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resynchronizes after a reconnect. The server sends that device the game number and then each
	 * board, and broadcasts the victory condition; a client sends its own board, the game number
	 * and its version over the server link.
	 */
	private void sendDataUpdate(String address) {
		if (gameDetails.getDeviceType() == Utils.DeviceType.SERVER) {
			GameBoard targetGameBoard = getGameBoardByAddress(address);
			if (targetGameBoard != null) {
				sendGameNum(targetGameBoard.getChatService(), gameDetails.getGameNum());
				for (GameBoard gameBoard : gameBoardList) {
					sendGameBoard(targetGameBoard.getChatService(), gameBoard);
				}
			}
			sendVictoryConditionChange();
		} else {
			sendGameBoard(gameBoardList.get(0).getChatService(), getGameBoardByNum(gameDetails.getTeam()));
			sendGameNum(gameBoardList.get(0).getChatService(), gameDetails.getGameNum());
			sendGameVersion(gameBoardList.get(0).getChatService(), gameDetails.getVersion());
		}
	}
	
	/**
	 * Points games send the target; time games send the milliseconds left rather than the end
	 * time, and receivers add that to their own clock.
	 */
	private void sendVictoryConditionChange() {
		TravelGamePacket packet;
		if (gameDetails.getVictoryCondition() == GameDetails.VICTORY_POINTS) {
			packet = new TravelGamePacket(gameDetails.getVictoryPoints());
		} else {
			packet = new TravelGamePacket(gameDetails.getGameVictoryDate() - System.currentTimeMillis());
		}
		sendPacket(packet);
	}
	
	/**
	 * Hands a newly connected device the first free remote team board. The board records the
	 * address and is saved; gameDetails is serialized with the team set to that board's number so
	 * the client learns its team, then the whole board list follows, and the server's own team is
	 * put back to 1. With no free board an error toast is shown.
	 */
	private void sendAllData(String address) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int teamToAssign = 2;
		GameBoard gameBoard;
		GameBoard targetGameBoard = null;
		for (Iterator<GameBoard> iterator = gameBoardList.iterator(); iterator.hasNext(); ) {
			gameBoard = iterator.next();
			if (gameBoard.getBoardNum() == GameBoard.GAMEBOARD || gameBoard.getBoardNum() == gameDetails.getTeam()) {
				continue;
			}
			// Skips boards whose link is not connected or that already hold a device address.
			if (gameBoard.getChatService().getState() != BluetoothChatService.STATE_CONNECTED || !gameBoard.getAddress().equalsIgnoreCase("")) {
				continue;
			}
			teamToAssign = gameBoard.getBoardNum();
			targetGameBoard = gameBoard;
			gameBoard.setAddress(address);
			saveGameBoard(gameBoard);
			break;
		}
		
		if (targetGameBoard == null) {
			Toast.makeText(this, "Error adding player!", Toast.LENGTH_LONG).show();
		} else {
			updateMilliSecondsLeft();
			ObjectOutputStream oos;
			try {
				oos = new ObjectOutputStream(baos);
				// The team is changed only for the serialized copy's sake and restored to 1 right
				// after sending.
				gameDetails.setTeam(teamToAssign);
				oos.writeObject(gameDetails);
				oos.flush();
				byte [] bytes = baos.toByteArray();
				targetGameBoard.getChatService().write(bytes);
				
				baos = new ByteArrayOutputStream();
				oos = new ObjectOutputStream(baos);
				oos.writeObject(gameBoardList);
				oos.flush();
				bytes = baos.toByteArray();
				targetGameBoard.getChatService().write(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			gameDetails.setTeam(1);

			addJoinedPlayer();
		}
	}
	
	/**
	 * On a continued game a different game number means the wrong server, and otherwise only the
	 * victory points are taken. On a new join a version mismatch warns the user and the server's
	 * details are copied either way.
	 */
	private void parseGameDetails(GameDetails gameDetails) {
		if (continueGame) {
			if (this.gameDetails.getGameNum() != gameDetails.getGameNum()) {
				showWrongGamePopup();
			} else {
				this.gameDetails.setVictoryPoints(gameDetails.getVictoryPoints());
				updateLeader();
			}
		} else {
			if (this.gameDetails.getVersion() != gameDetails.getVersion()) {
				showWrongVersionPopup(gameDetails.getVersion() > this.gameDetails.getVersion());
			}
			this.gameDetails.copy(gameDetails);
		}
	}
	
	/**
	 * Handles control packets. DATA with success set is a tile change: each device checks it with
	 * verifyTileChange, and the server rebroadcasts accepted ones and returns rejected ones to the
	 * sending team with success cleared, where they show the denial toast. GAMEOVER ends the wait;
	 * GAMEOVERREQUEST and CONTINUEREQUEST are the server's answers to client polls; CONTINUE
	 * clears gameOver and leaves the summary if a waiting dialog is up.
	 */
	private void parsePacket(TravelGamePacket packet) {
		switch (packet.getPacketType()) {
			case DATA:
				//If success == true, allow change to happen and forward packet to other players
				//If success == false, send back packet to client to update game board
				if (packet.isSuccess()) {
					boolean success = verifyTileChange(getGameBoardByNum(packet.getBoardNum()), packet.getTeam(), packet.getPosition(), packet.getFromLevel(), packet.getToLevel(), true);
					if (gameDetails.getDeviceType() == Utils.DeviceType.SERVER) {
						if (success) {
							sendPacket(packet);
						} else {
							packet.setSuccess(false);
							sendPacketToTeam(packet, packet.getTeam());
						}
					}
				} else {
					Toast.makeText(this, "Too Late, Change Denied!", Toast.LENGTH_LONG).show();
				}
				break;
			case VICTORYCHANGE:
				if (gameDetails.getVictoryCondition() == GameDetails.VICTORY_POINTS) {
					if (gameDetails.getVictoryPoints() != packet.getVictoryPoints()) {
						gameDetails.setVictoryPoints(packet.getVictoryPoints());
						Toast.makeText(getBaseContext(), "Victory Points Updated", Toast.LENGTH_LONG).show();
					}
				} else {
					// The remaining milliseconds are added to this device's clock, so devices
					// whose clocks differ still agree on the time left.
					gameDetails.setGameVictoryDate(System.currentTimeMillis() + packet.getMillisecondsLeft());
					Toast.makeText(getBaseContext(), "Game Time Remaining Updated", Toast.LENGTH_LONG).show();
				}
				updateLeader();
				gameDetails.saveToFile(getApplicationContext());
				for (GameBoard gameBoard : gameBoardList) {
					updateScore(gameBoard);
				}
				break;
			case GAMEOVER:
				showWaitingForGameOverDialog(false, null);
				showConnectForGameOver(false);
				if (requestGameOverTimer != null) {
					requestGameOverTimer.cancel();
				}
				showGameOverPopup();
				break;
			case GAMEOVERREQUEST:
				if (validateGameOver()) {
					sendGameOver();
				}
				break;
			case CONTINUE:
				gameOver = false;
				if (showSummary) {
					if (joiningDialog != null && joiningDialog.isShowing()) {
						hideGameSummary();
					}
				}
				break;
			case CONTINUEREQUEST:
				if (!gameOver) {
					sendContinueGame();
				}
				break;
		}
	}
	
	/**
	 * Team name messages are the board number's single digit followed by the name, e.g. 3Red sets
	 * board 3 to Red; the server relays the change to the others. An empty string is ignored.
	 */
	private void parseTeamName(String teamString) {
		if (teamString.length() > 0) {
			int boardNum = Integer.valueOf(teamString.substring(0, 1));
			String teamName = teamString.substring(1, teamString.length());
			changeTeamName(boardNum, teamName);
			if (gameDetails.getDeviceType() == Utils.DeviceType.SERVER) {
				sendTeamNameChange(boardNum, teamName);
			}
		}
	}
	
	/**
	 * Warns about a different game and stops the joining link, or each board link, so no more data
	 * arrives; Quit closes the activity.
	 */
	private void showWrongGamePopup() {
		AlertDialog.Builder wrongGamePopup = new AlertDialog.Builder(this);
		wrongGamePopup.setTitle("Incorrect Game");
		wrongGamePopup.setMessage("The device you connected to is not playing the same game as you.  Please have all devices start a new game if you wish to connect to them.");
		wrongGamePopup.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		if (joiningChatService != null) {
			joiningChatService.stop();
		} else if (!gameBoardList.isEmpty()) {
		    for (GameBoard gameBoard : gameBoardList) {
		    	if (gameBoard.getChatService() != null) {
		    		gameBoard.getChatService().stop();
		    	}
		    }
		}
		wrongGamePopup.show();
	}
	
	/**
	 * Version mismatch: a newer peer offers the store page and Quit, an older one only Quit; links
	 * are stopped as for a wrong game.
	 */
	private void showWrongVersionPopup(boolean otherIsNewer) {
		AlertDialog.Builder wrongVersionPopup = new AlertDialog.Builder(this);
		wrongVersionPopup.setTitle("Incorrect Game Version");
		if (otherIsNewer) {
			wrongVersionPopup.setMessage("The device you connected to has a newer version of The Travel Game.  Please ensure both devices are running the latest version of The Travel Game before playing.");
			wrongVersionPopup.setPositiveButton("Update", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + TravelGame.PRO_PNAME)));
					finish();
				}
			});
		} else {
			wrongVersionPopup.setMessage("The device you connected to has an older version of The Travel Game. Please ensure both devices are running the latest version of The Travel Game before playing.");
		}
		wrongVersionPopup.setNegativeButton("Quit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		if (joiningChatService != null) {
			joiningChatService.stop();
		} else if (!gameBoardList.isEmpty()) {
		    for (GameBoard gameBoard : gameBoardList) {
		    	if (gameBoard.getChatService() != null) {
		    		gameBoard.getChatService().stop();
		    	}
		    }
		}
		wrongVersionPopup.show();
	}
	
	/**
	 * Compares the number the other device sends, e.g. from verifyChatService or sendDataUpdate,
	 * with this game's and shows the wrong-game popup on mismatch.
	 */
	private void parseGameNum(int gameNum) {
		if (gameDetails.getGameNum() != gameNum) {
			showWrongGamePopup();
		}
	}
	
	/**
	 * Copies a received board's name, locked or displayed tiles and history into the local board,
	 * then refreshes its adapter, score, file and the merged history view.
	 */
	private void copyGameBoard(GameBoard fromBoard, GameBoard toBoard) {
		toBoard.setTeamName(fromBoard.getTeamName());
		if (gameDetails.getGameStyle() == Utils.GameStyle.LOCKOUT && toBoard.getBoardNum() != GameBoard.GAMEBOARD) {
			toBoard.setLockedPicList(fromBoard.getLockedPicList());
			toBoard.getImageAdapter().setTiles(toBoard.getLockedPics());
			toBoard.getImageAdapter().setLockedPicList(toBoard.getLockedPicList());
		} else {
			toBoard.setCurrentDisplayBoard(fromBoard.getCurrentDisplayBoard());
			toBoard.getImageAdapter().setTiles(toBoard.getCurrentPics());
			toBoard.getImageAdapter().setCurrentDisplayBoard(toBoard.getCurrentDisplayBoard());
		}
		toBoard.setHistory(fromBoard.getHistory());
		updateScore(toBoard);
		toBoard.getImageAdapter().notifyDataSetChanged();
		saveGameBoard(toBoard);
		setHistoryText();
	}
	
	/**
	 * In regular games a device ignores copies of its own board, which only it changes; in lockout
	 * every board is taken. The server relays a taken board to the other connected devices,
	 * skipping the board with the same number.
	 */
	private void parseGameBoard(GameBoard gameBoard) {
		if ((gameDetails.getGameStyle() == Utils.GameStyle.REGULAR && gameBoard.getBoardNum() != gameDetails.getTeam()) ||
				gameDetails.getGameStyle() == Utils.GameStyle.LOCKOUT) {
			copyGameBoard(gameBoard, getGameBoardByNum(gameBoard.getBoardNum()));
			if (gameDetails.getDeviceType() == Utils.DeviceType.SERVER) {
				for (GameBoard gb : gameBoardList) {
					if (gb.getChatService() != null && gb.getBoardNum() != gameBoard.getBoardNum()) {
						if (gb.getChatService().getState() == BluetoothChatService.STATE_CONNECTED) {
							sendGameBoard(gb.getChatService(), gameBoard);
						}
					}
				}
			}
		}
	}

	/**
	 * Client step after GameDetails: adds the server's boards, attaches the joining link to the
	 * first of them as the server link, builds the UI with setupGame, saves and starts play.
	 * Without a joining link the game closes.
	 */
	@SuppressLint("NewApi")
	private void parseGameBoardList(List<GameBoard> gameBoardList) {
		// The parameter shadows the field; the client's field starts empty, so both lists then
		// begin with the same board object and the link set below is the field's index 0 link.
		this.gameBoardList.addAll(gameBoardList);
		if (joiningChatService == null) {
			Toast.makeText(this, "Error Joining Game", Toast.LENGTH_LONG).show();
			finish();
		} else {
			gameBoardList.get(0).setChatService(joiningChatService);
			gameBoardList.get(0).setAddress(joiningChatService.getRemoteAddress());
			setupGame();
			saveGame();
			
			gameStarted = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.invalidateOptionsMenu();
			}
			
			verifyDisplay();
		}
	}
	
	/**
	 * Sends a packet to one team's device; nothing is sent if the team has no board or no chat
	 * service.
	 */
	private void sendPacketToTeam(TravelGamePacket packet, int team) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		GameBoard gameBoard = getGameBoardByNum(team);
		if (gameBoard != null) {
			try {
				oos = new ObjectOutputStream(baos);
				oos.writeObject(packet);
				oos.flush();
				byte [] bytes = baos.toByteArray();
				if (gameBoard.getChatService() != null) {
					gameBoard.getChatService().write(bytes);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the packet to each board that has a chat service.
	 */
	private void sendPacket(TravelGamePacket packet) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		try {
			for (GameBoard gameBoard : gameBoardList) {
				oos = new ObjectOutputStream(baos);
				oos.writeObject(packet);
				oos.flush();
				byte [] bytes = baos.toByteArray();
				if (gameBoard.getChatService() != null) {
					gameBoard.getChatService().write(bytes);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The board number is put in front of the name, the format parseTeamName splits.
	 */
	private void sendTeamNameChange(int boardNum, String teamName) {
		String sendString = boardNum + teamName;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos;
		try {
			for (GameBoard gameBoard : gameBoardList) {
				oos = new ObjectOutputStream(baos);
				oos.writeObject(sendString);
				oos.flush();
				byte [] bytes = baos.toByteArray();
				if (gameBoard.getChatService() != null) {
					gameBoard.getChatService().write(bytes);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static boolean isGameDataClass(String name) {
		String element = name;
		if (element.startsWith("[")) {
			while (element.startsWith("[")) {
				element = element.substring(1);
			}
			if (element.length() == 1) {
				return true;
			}
			if (element.startsWith("L") && element.endsWith(";")) {
				element = element.substring(1, element.length() - 1);
			}
		}
		if (element.startsWith("java.lang.")) {
			return element.indexOf('.', "java.lang.".length()) < 0;
		}
		return element.startsWith("java.util.") || element.startsWith("com.ds.travelgamelibrary.");
	}
	
	/**
	 * Deserializes one message and dispatches on its type: GameDetails, a board list, a packet, a
	 * single board, a String team name or an Integer game number. resolveClass throws
	 * InvalidClassException for any class isGameDataClass rejects; that is logged with the other
	 * read errors and the message is dropped.
	 */
	@SuppressWarnings("unchecked")
	private void parseDataFromBlueTooth(byte[] readBuf) {
		ByteArrayInputStream byteIn = new ByteArrayInputStream(readBuf);
		ObjectInputStream objectIn;
		Object object;
		try {
			objectIn = new ObjectInputStream(byteIn) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isGameDataClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in game data");
					}
					return super.resolveClass(desc);
				}
			};
			object = objectIn.readObject();
			if (object instanceof GameDetails) {
				parseGameDetails((GameDetails) object);
			} else if (object instanceof List<?>) {
				parseGameBoardList((List<GameBoard>) object);
			} else if (object instanceof TravelGamePacket) {
				parsePacket((TravelGamePacket) object);
			} else if (object instanceof GameBoard) {
				parseGameBoard((GameBoard) object);
			} else if (object instanceof String) {
				parseTeamName((String) object);
			} else if (object instanceof Integer) {
				parseGameNum((Integer) object);
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Watches bond changes during pairing: once the bonded device matches pairingChatService it
	 * unregisters itself and connects; bonding and failure only show toasts.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
	        	BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        	if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
	        		if (device.getAddress().equalsIgnoreCase(pairingChatService.getRemoteAddress())) {
	        			unregisterReceiver(mReceiver);
	        			connectDevice(pairingChatService);
	        		}
	        	} else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
	        		Toast.makeText(getBaseContext(), "Pairing Device..", Toast.LENGTH_SHORT).show();
	        	} else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
	        		Toast.makeText(getBaseContext(), "Failed to pair device, check Help for more information", Toast.LENGTH_LONG).show();
	        	}
	        }
		}
	};
	
    /**
     * Handles the picker, enable and discoverable results. A picked device is connected through
     * joiningChatService with the joining dialog up; cancelling the picker or declining Bluetooth
     * closes the game. A continued game reconnects once Bluetooth is enabled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
	        case REQUEST_CONNECT_DEVICE_SECURE:
	        case REQUEST_CONNECT_DEVICE_INSECURE:
	            if (resultCode == Activity.RESULT_OK) {
	            	joiningChatService.setRemoteAddress(data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	            	connectDevice(joiningChatService);
	            	showJoiningPopup(true);
	            } else {
	            	Toast.makeText(this, "Join Game Canceled", Toast.LENGTH_LONG).show();
	            	finish();
	            }
	            break;
	        case REQUEST_ENABLE_BT:
	            // When the request to enable Bluetooth returns
	            if (resultCode == Activity.RESULT_OK) {
	            	if (continueGame) {
						reconnectBluetooth();
					}
	            } else {
	                // User did not enable Bluetooth or an error occurred
	                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_LONG).show();
	                finish();
	            }
	            break;
	        // The discoverable request returns the granted duration as its result code, so 300
	        // means the requested time was granted; the lobby opens either way, after a toast
	        // otherwise.
	        case REQUEST_DISCOVERABLE:
	        	if (resultCode == 300) {
	        		showStartingScreen();
	        	} else {
	        		Toast.makeText(this, R.string.not_discoverable, Toast.LENGTH_LONG).show();
	        		showStartingScreen();
	        	}
	        	break;
        }
    }
    
    /**
     * Handles each chat service message on the UI thread through MyInnerHandler: state changes,
     * received bytes, device names, toasts and lost or failed connections.
     */
    private void parseMessage(Message msg) {
    	boolean verified;
    	switch (msg.what) {
    	case Utils.MESSAGE_STATE_CHANGE:
	        switch (msg.arg1) {
	        case BluetoothChatService.STATE_NONE:
	        	updateConnectionIcons();
	            break;
	        // Listening means a link dropped: a pending game end is retried, and a client in a
	        // started game schedules a reconnect.
	        case BluetoothChatService.STATE_LISTEN:
	        	updateConnectionIcons();
	        	if (gameOver && !victory) {
	        		showConnectingDialog(false);
	        		validateGameOver();
	        	}
	        	if (gameStarted && gameDetails.getDeviceType() == Utils.DeviceType.CLIENT) {
					startReconnectTimer(true);
				}
	            break;
	        case BluetoothChatService.STATE_CONNECTING:
	        	Toast.makeText(getApplicationContext(), "CONNECTING!", Toast.LENGTH_SHORT).show();
	        	updateConnectionIcons();
	            break;
	        // New link: a server before start hands out a board, and after start verifies the
	        // address and resynchronizes. A client records the server's address on board 0; in
	        // regular games it resends its data once playing, while lockout only clears the
	        // reconnect dialog. A pending game end is retried.
	        case BluetoothChatService.STATE_CONNECTED:
	    		audio.play(TravelGameAudio.SoundClip.CONNECT, isMute);
				verified = true;
	    		String address = msg.getData().getString(Utils.DEVICE_ADDRESS);
	    		if (gameDetails.getDeviceType() == Utils.DeviceType.SERVER) {
	    			if (!gameStarted && !continueGame) {
	    				sendAllData(address);
	    			} else {
	    				verified = verifyChatService(address);
	    				sendDataUpdate(address);
	    			}
	    		} else {
	    			if (!gameStarted) {
	    				audio.play(TravelGameAudio.SoundClip.MODEM, isMute);
	    			} else {
	    				startReconnectTimer(false);
	    			}
	    			if (!gameBoardList.isEmpty()) {
	    				gameBoardList.get(0).setAddress(address);
	    			}
	    			if (gameDetails.getGameStyle() == Utils.GameStyle.LOCKOUT) {
	    				showConnectToServerDialog(false);
	    			} else {
	    				if (gameStarted || continueGame) {
	    					sendDataUpdate(address);
	    				}
	    			}
				}
	    		if (verified) {
	    			updateConnectionIcons();
	    		}
				if (gameOver) {
					showConnectingDialog(false);
					validateGameOver();
				}
	    		break;
	        }
	        break;
        case Utils.MESSAGE_READ:
            byte[] readBuf = (byte[]) msg.obj;
            parseDataFromBlueTooth(readBuf);
            break;
        case Utils.MESSAGE_DEVICE_NAME:
            Toast.makeText(getApplicationContext(), "Connected to "
                    + msg.getData().getString(Utils.DEVICE_NAME), Toast.LENGTH_SHORT).show();
            break;
        case Utils.MESSAGE_TOAST:
            Toast.makeText(getApplicationContext(), msg.getData().getString(Utils.TOAST),
                           Toast.LENGTH_SHORT).show();
            break;
    	// No break here: a lost connection plays the disconnect sound and then runs the
    	// failed-connection steps.
    	case Utils.MESSAGE_CONNECTION_LOST:
    		audio.play(TravelGameAudio.SoundClip.DISCONNECT, isMute);
    	case Utils.MESSAGE_CONNECT_FAILED:
    		// Before start, a client goes back to the device picker; afterwards icons refresh, a
    		// lockout client is asked to reconnect and listening restarts, unless the activity is
    		// being destroyed.
    		if (!gameStarted) {
    			showJoiningPopup(false);
    			showBlueToothDeviceList();
    		}
    		showWaitingForContinueDialog(false);
    		if (!quitFlag) {
    			updateConnectionIcons();
    			if (gameDetails.getDeviceType() == Utils.DeviceType.CLIENT && gameDetails.getGameStyle() == Utils.GameStyle.LOCKOUT) {
        			showConnectToServerDialog(true);
        		}
	            startListening();
    		}
    		break;
    	}
    }
    
    /**
     * Flips and saves the mute setting; the menu label follows on the next rebuild.
     */
    public void toggleMute() {
    	isMute = !isMute;
    	Utils.saveMute(getApplicationContext(), isMute);
    }
    
    /**
     * Sets victory points through a numeric field of up to 3 digits, passed with the maximum
     * through Utils.formatPointsInput. The new target is saved, broadcast and applied by rescoring
     * each board, so a target already met ends the game at once.
     */
    private void changeVictoryPoints() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Maximum Possible Points: " + Utils.getMaxPoints(gameDetails, false));
		alert.setMessage("Set Victory Points: ");
		final EditText input = new EditText(this);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(3);
		input.setFilters(filterArray);
		input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		input.setText(String.valueOf(gameDetails.getVictoryPoints()));
		input.selectAll();
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				gameDetails.setVictoryPoints(Utils.formatPointsInput(input.getText().toString(), Utils.getMaxPoints(gameDetails, false)));
				updateLeader();
				gameDetails.saveToFile(getBaseContext());
				sendVictoryConditionChange();
				Toast.makeText(getBaseContext(), "Victory Points Updated", Toast.LENGTH_SHORT).show();
				for (GameBoard gameBoard : gameBoardList) {
					updateScore(gameBoard);
				}
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = alert.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}
    
    /**
     * Sets the remaining time from hour and minute fields of up to 2 digits each, blank meaning 0:
     * 1 hour and 30 minutes puts the end 5400000 ms from now. More than 5 minutes re-arms the
     * alarm; the end time is then saved and broadcast.
     */
    private void changeVictoryTime() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Set Game Time Remaining");
		alert.setMessage("Message");

		LayoutInflater inflater = LayoutInflater.from(this);
		View textEntryView = inflater.inflate(R.layout.change_time_popup, null);
		final EditText hoursInput = (EditText) textEntryView.findViewById(R.id.hours_edit_text);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(2);
		hoursInput.setFilters(filterArray);
		hoursInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		hoursInput.setText(String.valueOf(Utils.getHours(System.currentTimeMillis(), gameDetails.getGameVictoryDate())));
		hoursInput.selectAll();
		final EditText minutesInput = (EditText) textEntryView.findViewById(R.id.minutes_edit_text);
		minutesInput.setFilters(filterArray);
		minutesInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		minutesInput.setText(String.valueOf(Utils.getMinutes(System.currentTimeMillis(), gameDetails.getGameVictoryDate())));
		minutesInput.selectAll();
		alert.setView(textEntryView);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int hours;
				if (hoursInput.getText().toString().equalsIgnoreCase("")) {
					hours = 0;
				} else {
					hours = Integer.valueOf(hoursInput.getText().toString());
				}
				int minutes;
				if (minutesInput.getText().toString().equalsIgnoreCase("")) {
					minutes = 0;
				} else {
					minutes = Integer.valueOf(minutesInput.getText().toString());
				}
				gameDetails.setGameVictoryDate((System.currentTimeMillis() + (((hours * 60) + minutes) * 60000)));
				if (gameDetails.getGameVictoryDate() - System.currentTimeMillis() > 300000) {
					displayedAlarm  = false;
				}
				gameDetails.saveToFile(getBaseContext());
				sendVictoryConditionChange();
				updateLeader();
				Toast.makeText(getBaseContext(), "Game Time Remaining Updated", Toast.LENGTH_LONG).show();
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = alert.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}
    
	/**
	 * Edits the save name: shows the part before " - " and stores the new text plus " - " and the
	 * start date formatted MM/dd/yy.
	 */
	private void changeSaveName() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Save Game Name");
		alert.setMessage("File Name: ");
		final EditText input = new EditText(this);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(25);
		input.setFilters(filterArray);
		String [] text = gameDetails.getGameName().split(" - ");
		input.setText(text[0]);
		input.selectAll();
		alert.setView(input);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.US);
				Date date = new Date(gameDetails.getGameStartDate());
				gameDetails.setGameName(input.getText().toString() + " - " + sdf.format(date));
				gameDetails.saveToFile(getApplicationContext());
				Toast.makeText(getBaseContext(), "File name changed!", Toast.LENGTH_LONG).show();
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = alert.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}
	
	/**
	 * Builds the menu. Game-changing items appear once started: single player changes the target
	 * and the team name, one-device games get a submenu whose item ids are team board numbers, and
	 * a Bluetooth server changes the target, with a reconnect item on either side when a link is
	 * down. Save name, history size, sound and help are added in every case.
	 */
	private void addMenuItems(Menu menu) {
		String victoryString;
		if (gameDetails.getVictoryCondition() == GameDetails.VICTORY_POINTS) {
			victoryString = "Change Victory Points";
		} else {
			victoryString = "Change Game Time";
		}
		if (gameStarted) {
			switch (gameDetails.getGameType()) {
				case SINGLE_PLAYER:
					menu.add(VICTORYPOINTSITEM, 0, 0, victoryString);
					menu.add(CHANGETEAMITEM, 0, 0, "Change Team Name");
					break;
				case MULTIPLAYER_ONE_DEVICE:
					menu.add(VICTORYPOINTSITEM, 0, 0, victoryString);
					SubMenu subMenu = menu.addSubMenu(MENUITEM, 0, 0, "Change Team Name");
					for (GameBoard gameBoard : gameBoardList) {
						if (gameBoard.getBoardNum() != GameBoard.GAMEBOARD) {
							subMenu.add(SUBMENUITEM, gameBoard.getBoardNum(), gameBoard.getBoardNum(), gameBoard.getTeamName());
						}
					}
					break;
				case MULTIPLAYER_BLUETOOTH:
					if (gameDetails.getDeviceType() == Utils.DeviceType.SERVER) {
						menu.add(VICTORYPOINTSITEM, 0, 0, victoryString);
						if (!isClientsConnected()) {
							menu.add(RECONNECTITEM, 0, 0, "Reconnect Devices");
						}
					}
					if (gameDetails.getDeviceType() == Utils.DeviceType.CLIENT) {
						if (gameBoardList != null && gameBoardList.get(0).getChatService().getState() != BluetoothChatService.STATE_CONNECTED) {
							menu.add(RECONNECTITEM, 0, 0, "Reconnect to Server");
						}
					}
					menu.add(CHANGETEAMITEM, 0, 0, "Change Team Name");
					
					break;
			}
		}
		menu.add(CHANGESAVENAME, 0, 0, "Change Save Game Name");
		SubMenu historySubMenu = menu.addSubMenu(HISTORYITEM, 0, 0, "Change History Size");
		historySubMenu.add(HISTORYSUBITEM, HISTORYXLARGE, HISTORYXLARGE, "XLarge");
		historySubMenu.add(HISTORYSUBITEM, HISTORYLARGE, HISTORYLARGE, "Large");
		historySubMenu.add(HISTORYSUBITEM, HISTORYSMALL, HISTORYSMALL, "Small");
		historySubMenu.add(HISTORYSUBITEM, HISTORYNONE, HISTORYNONE, "None");
		String muteText;
		if (isMute) {
			muteText = "Sound: Off";
		} else {
			muteText = "Sound: On";
		}
		menu.add(SOUNDITEM, 0, 0, muteText);
		menu.add(HELPITEM, 0, 0, "Help");
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		addMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * Rebuilt on every preparation because the items depend on gameStarted, the links and mute;
	 * before a new game starts nothing is re-added.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeGroup(MENUITEM);
		menu.removeGroup(CHANGETEAMITEM);
		menu.removeGroup(RECONNECTITEM);
		menu.removeGroup(HELPITEM);
		menu.removeGroup(CHANGESAVENAME);
		menu.removeGroup(VICTORYPOINTSITEM);
		menu.removeGroup(HISTORYITEM);
		menu.removeGroup(SOUNDITEM);
		if (gameStarted || continueGame) {
			addMenuItems(menu);
		}
        return super.onPrepareOptionsMenu(menu);
    }
	
    /**
     * Dispatches on the group id; submenu item ids carry the board number or the history size.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getGroupId()) {
    		case VICTORYPOINTSITEM:
    			if (gameDetails.getVictoryCondition() == GameDetails.VICTORY_POINTS) {
    				changeVictoryPoints();
    			} else {
    				changeVictoryTime();
    			}
    			break;
    		case CHANGETEAMITEM:
    			changeTeamNamePopup(gameDetails.getTeam());
    			break;
    		case SUBMENUITEM:
    			changeTeamNamePopup(item.getItemId());
    			break;
    		case RECONNECTITEM:
    			reconnectBluetooth();
    			break;
    		case HISTORYSUBITEM:
    			changeHistorySize(item.getItemId());
    			break;
    		case HELPITEM:
    			if (gameDetails.getGameCategory() == Utils.GameCategory.SCAVENGER) {
    				showHelpScavenger();
    			} else {
    				showHelpOther();
    			}
    			break;
    		case CHANGESAVENAME:
    			changeSaveName();
    			break;
    		case SOUNDITEM:
    			toggleMute();
    			break;
    	}
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Back closes the full-screen history first, then a popup. Otherwise it finishes the game if a
	 * progress dialog is up, deletes the slot's details and history when leaving the lobby, and
	 * then does the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	if (fullScreenHistory) {
	    		onHistoryClick(null);
	    	} else if (popupWindow != null && popupWindow.isShowing()) {
				closePopup();
			} else {
				if (joiningDialog != null && joiningDialog.isShowing()) {
					finish();
				}
				if (startingScreenPopupWindow != null && startingScreenPopupWindow.isShowing()) {
					deleteSaveGame();
				}
				handled = super.onKeyDown(keyCode, event);
			}
	    } else {
	    	handled = super.onKeyDown(keyCode, event);
	    }
		return handled;
	}
	
	/**
	 * Holds the activity weakly so messages queued by the chat services do not keep a finished
	 * activity alive; messages are dropped once it is gone.
	 */
	static class MyInnerHandler extends Handler {
		  private final WeakReference<GameActivity> mTarget;
		  MyInnerHandler(GameActivity target) {
		      mTarget= new WeakReference<GameActivity>(target);
		  }
		  @Override
		  public void handleMessage(Message msg) {
		      final GameActivity target = mTarget.get();
		      if (target != null) {
		    	  target.parseMessage(msg);
		      }
		  }
	}
}
