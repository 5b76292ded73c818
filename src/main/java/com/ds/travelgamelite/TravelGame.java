/*
 * Runs the main menu of the lite game. It shows a demo board whose tiles change on a timer and
 * react to taps, counts resumes to decide when to ask for a rating or an upgrade, and guides the
 * player to a GameActivity launch. The chain is newGameButton or continueGameButton, then
 * gameTypePopup (sets gameType), then displayGameSelector (sets gameSlot). A new game then goes
 * through checkForOverwrite to configureGamePopup or showStartJoinPopup, and a continued game goes
 * to continueGame. The shared fields gameType, gameSlot, gameCategory, gameStyle, numPlayers,
 * victoryCondition and victoryPoints are filled in along that chain and read when the Intent
 * extras are built. The change timer runs between onResume and onPause, and the SoundPool lives
 * from onCreate to onDestroy.
 */
package com.ds.travelgamelite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.ds.travelgamelibrary.GameBoard;
import com.ds.travelgamelibrary.GameDetails;
import com.ds.travelgamelibrary.HighScore;
import com.ds.travelgamelibrary.ImageAdapter;
import com.ds.travelgamelibrary.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class TravelGame extends Activity {

	public static final boolean DEBUG = false;
	/**
	 * First threshold stored in the usage file on the first resume; the rating prompt appears once
	 * the stored run count is greater than the stored threshold.
	 */
	public static final int WHENTOPROMPTTORATE = 5;
	/**
	 * The upgrade prompt appears only when the stored run count equals this value exactly and the
	 * rating threshold has not yet been passed.
	 */
	public static final int WHENTOPROMPTTOUPGRADE = 10;
	/**
	 * Names of the extras put on the Intents that start GameActivity; GAMETYPE, GAMESTYLE and
	 * GAMECATEGORY carry the enums' getValue() results rather than the enums themselves.
	 */
	public static final String GAMETYPE = "GAMETYPE";
	public static final String GAMENAME = "GAMENAME";
	public static final String GAMECATEGORY = "GAMECATEGORY";
	public static final String GAMESLOT = "GAMESLOT";
	public static final String NUMPLAYERS = "NUMPLAYERS";
	public static final String GAMESTYLE = "GAMESTYLE";
	public static final String VICTORYCONDITION = "VICTORYCONDITION";
	/**
	 * Private file holding two ints in order: the run count, then the run count the rating prompt
	 * waits for.
	 */
	private static final String USAGEDATA = "useage.dat";
	public static final String VICTORYPOINTS = "VICTORYPOINTS";
	public static final String CONTINUE = "CONTINUE";
	public static final String JOINGAME = "JOINGAME";
	/**
	 * False in this build, so checkUsage can reach the upgrade prompt; the same flag is also
	 * passed to GameBoard.
	 */
	public static final boolean TRAVELPRO_APPLICATION = false;
	public static final String PRO_PNAME = "com.ds.travelgamepro";
	private static final String NON_PRO_PNAME = "com.ds.travelgamelite";
	private static final String APP_TITLE = "The Travel Game";
	/**
	 * Default texts for the time-victory fields, also written back when either field is left
	 * empty.
	 */
	private static final String STARTINGHOURS = "8";
	private static final String STARTINGMINUTES = "0";
	/**
	 * Slot index from 0 to Utils.NUMSAVEGAMES - 1, chosen in displayGameSelector; it is the suffix
	 * of the save file name after the gameType value.
	 */
	private int gameSlot;
	private String gameName;
	private Utils.GameType gameType;
	private int numPlayers;
	private Utils.GameStyle gameStyle;
	private Utils.GameCategory gameCategory;
	/**
	 * Holds GameDetails.VICTORY_POINTS or GameDetails.VICTORY_TIME; for a time victory,
	 * victoryPoints is replaced by a total in minutes inside startNewGame.
	 */
	private int victoryCondition;
	private int victoryPoints;
	private EditText numHours;
	private EditText numMinutes;
	private EditText saveGameEditText;
	private EditText numPointsEditText;
	private String[] saveGames;
	private GameBoard gameBoard;
	private Timer changePicTimer;
	/**
	 * Upper bound for the points input, set by updateMaxPoints; the default victory target is half
	 * of it.
	 */
	private int maxPoints;
	/**
	 * Holds the most recent popup; each method that opens a popup first closes the previous one
	 * through closePopupWindow, so only one is referenced at a time.
	 */
	private PopupWindow popupWindow = null;
	private SoundPool soundPool;
	/**
	 * Sound IDs returned by SoundPool.load, indexed 0..5 to match nextInt(6) in
	 * playRandomRicochet.
	 */
	private int [] ricochet = new int [6]; 
	/**
	 * Set only when the sample in ricochet[5] reports a load status of 0, and cleared on release;
	 * playback checks it first.
	 */
	private boolean soundLoaded = false;
	private ImageButton muteButton;
	private boolean isMute = false;
	/**
	 * Size of the demo board: numLevels levels of boardSize tiles. changePicDuration is both the
	 * first delay and the period of the change timer, in milliseconds.
	 */
	private static final int numLevels = 5;
	private static final int boardSize = 32;
	private static final int changePicDuration = 1500;
	/**
	 * Kept so that promptToRate does not stack a second dialog while one is already showing.
	 */
	private AlertDialog promptToRateDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The main menu, the configuration layout and the high-score view take turns on screen;
		// only the main menu is visible at start.
		findViewById(R.id.configure_game_layout).setVisibility(View.GONE);
		findViewById(R.id.high_scores_scrollview).setVisibility(View.GONE);
		// Two players is the multiplayer default; updateMaxPoints below reads this value.
		numPlayers = 2;
		setProButtonSize();
		
		// The demo board uses the scavenger category. initLevels(null) must run before getLevel(0)
		// is handed to the adapter that draws the grid.
		gameBoard = new GameBoard(numLevels, boardSize, 1, Utils.GameCategory.SCAVENGER, TRAVELPRO_APPLICATION, false);
		gameBoard.initLevels(null);
		gameBoard.setImageAdapter(new ImageAdapter(this.getBaseContext(), gameBoard.getLevel(0), gameBoard.getCurrentDisplayBoard(), true, Utils.GameCategory.SCAVENGER, numLevels));
		
		gameBoard.setGridView((GridView)findViewById(R.id.main_gridview));
		gameBoard.getGridView().setAdapter(gameBoard.getImageAdapter());
		gameBoard.getGridView().setOnTouchListener(new OnTouchListener() {
			//Consume move events so dragging across the grid does not select tiles
			public boolean onTouch(View v, MotionEvent event) {
				// Swallowing moves stops a drag from selecting tiles; on ACTION_UP the method
				// still returns false, so the GridView handles the touch itself and delivers the
				// item click.
				if (event.getAction() == MotionEvent.ACTION_MOVE)
					return true;
				else if (event.getAction() == MotionEvent.ACTION_UP)
					v.performClick();
				return false;
			}
		});
		gameBoard.getGridView().setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A tap turns the tile into the disco image. The sound plays only if the tile was
				// not already disco, so repeat taps stay silent until changePic replaces that
				// tile.
				if (gameBoard.getImageAdapter().getTile(position) != R.drawable.ic_disco)
					playRandomRicochet();
				gameBoard.getImageAdapter().setTile(position, R.drawable.ic_disco);
				gameBoard.getImageAdapter().notifyDataSetChanged();
			}
		});	
		// Created here so that onResume can cancel the timer without a null check on its first
		// run.
		changePicTimer = new Timer(true);
		gameCategory = Utils.GameCategory.SCAVENGER;
		// Fills maxPoints and victoryPoints from the scavenger defaults before any configuration
		// screen exists.
		updateMaxPoints();
		// The file named after the scavenger category serves as a marker; when it is missing,
		// Utils.createHighScoreFile sets up the high-score storage.
		File f = this.getBaseContext().getFileStreamPath(Utils.GameCategory.SCAVENGER.toString());
		if (!f.exists())
			Utils.createHighScoreFile(getApplicationContext());
		// loadAudio also restores the saved mute state and its icon, so it must run after
		// setContentView.
		loadAudio();
	}
	/**
	 * Plays one of the six samples at full volume, priority 1, with no loop and normal rate. It
	 * stays silent until the samples are loaded, or while muted. Each call seeds a new Random from
	 * the clock.
	 */
	private void playRandomRicochet() {
		if (soundLoaded && !isMute) {
			soundPool.play(ricochet[new Random(System.currentTimeMillis()).nextInt(6)], 1.0f, 1.0f, 1, 0, 1.0f);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// A cancelled java.util.Timer cannot take new tasks, so each resume needs a fresh Timer to
		// pair with the cancel in onPause; the one onCreate made is cancelled here. It is a daemon
		// timer and fires every changePicDuration ms after an initial delay of the same length.
		// changePic runs on the UI thread, which also reads and taps the board.
		changePicTimer.cancel();
		changePicTimer = new Timer(true);
		changePicTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						changePic();
					}
				});
			}
		}, changePicDuration, changePicDuration);	
		checkUsage();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Hands the volume keys back to the ring stream. Cancelling the timer stops changePic
		// while the menu is hidden.
		setVolumeControlStream(AudioManager.STREAM_RING);
		if(popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();
		changePicTimer.cancel();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// After release the pool cannot play again, which is why unloadAudio also clears
		// soundLoaded.
		unloadAudio();
	}
	@SuppressLint("NewApi")
	private void loadAudio() {
		loadMuteIcon();
		// Lollipop and later use the Builder, and older releases use the constructor with
		// STREAM_MUSIC; both allow at most five samples to sound at once.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			soundPool = new SoundPool.Builder().setMaxStreams(5).build();
		else
			soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		ricochet[0] = soundPool.load(this.getApplicationContext(), R.raw.ricochet1, 1);
		ricochet[1] = soundPool.load(this.getApplicationContext(), R.raw.ricochet2, 1);
		ricochet[2] = soundPool.load(this.getApplicationContext(), R.raw.ricochet3, 1);
		ricochet[3] = soundPool.load(this.getApplicationContext(), R.raw.ricochet4, 1);
		ricochet[4] = soundPool.load(this.getApplicationContext(), R.raw.ricochet5, 1);
		ricochet[5] = soundPool.load(this.getApplicationContext(), R.raw.ricochet6, 1);
		// Readiness depends on the last sample alone: only a successful completion for ricochet[5]
		// sets soundLoaded.
		soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
				if (soundId == ricochet[5] && status == 0)
					soundLoaded = true;
				}
		});
	}
	private void unloadAudio () {
		soundPool.release();
		soundLoaded = false;
	}
	/**
	 * Runs on the UI thread at each changePicTimer beat. It picks one of the boardSize tiles and
	 * steps its display value up or down by one within 0..3, reversing direction at either end.
	 * Example: a tile at 3 that draws "increase" drops to 2, and a tile at 0 that draws "decrease"
	 * rises to 1.
	 */
	private void changePic() {
		// Each call seeds a new generator from the clock, then draws a tile position in
		// 0..boardSize-1 and a coin flip for the direction.
		Random rand = new Random(System.currentTimeMillis());
		int position = rand.nextInt(boardSize);
		boolean increase = rand.nextInt(2) > 0;
		if (increase) { 
			if (gameBoard.getCurrentDisplayBoard()[position] < 3)
				gameBoard.getCurrentDisplayBoard()[position]++;
			else
				gameBoard.getCurrentDisplayBoard()[position]--;
		}
		else {
			if (gameBoard.getCurrentDisplayBoard()[position] > 0)
				gameBoard.getCurrentDisplayBoard()[position]--;
			else
				gameBoard.getCurrentDisplayBoard()[position]++;
		}
		// getPic turns the new display value and the tile position into the drawable for that
		// tile. The adapter data changes first, and the refresh below then redraws the grid.
		gameBoard.getImageAdapter().setTile(position, gameBoard.getPic(gameBoard.getCurrentDisplayBoard()[position], position));
		// The adapter refresh touches views, so it runs on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				gameBoard.getImageAdapter().notifyDataSetChanged();
			}
		});
	
	}
	/**
	 * Returns {run count, prompt threshold} in the order writeUsageData stores them. It returns
	 * null when the file is missing or cannot be read; a file shorter than eight bytes makes
	 * readInt throw EOFException, which is an IOException, so that case returns null too.
	 */
	private int[] getUsageData() {
		int [] usageData = new int[2];
		File f = this.getBaseContext().getFileStreamPath(USAGEDATA);
		if (f.exists()) {
			FileInputStream inputStream;
			DataInputStream dataIn = null;
			try {
				inputStream = this.getApplicationContext().openFileInput(USAGEDATA);
				dataIn = new DataInputStream(inputStream); 
				usageData[0] = dataIn.readInt();
				usageData[1] = dataIn.readInt();
				dataIn.close();
			} catch (FileNotFoundException e1) {
				usageData = null;
			} catch (IOException e) {
				usageData = null;
			}
		}
		else {
			usageData = null;
		}				
		return usageData;
	}
	/**
	 * MODE_PRIVATE replaces any earlier contents with exactly two ints. Write errors are
	 * swallowed, so a failed write leaves the old counts in place.
	 */
	private void writeUsageData(int timesRun, int whenToPrompt) {
		FileOutputStream outputStream;
		DataOutputStream dataOut = null;
		try {
			outputStream = this.getApplicationContext().openFileOutput(USAGEDATA, Context.MODE_PRIVATE);
			dataOut = new DataOutputStream(outputStream);
			dataOut.writeInt(timesRun);
			dataOut.writeInt(whenToPrompt);
			dataOut.flush();
			dataOut.close();
		} catch (FileNotFoundException e1) {
		} catch (IOException e1) { 
			if (dataOut != null) {
				try {
					dataOut.close();
				} catch (IOException ex) {
				}
			}
		}
	}
	
	/**
	 * Takes a View so that it can serve as a layout click handler; checkUsage calls it with null.
	 * A new dialog is built only when none is on screen.
	 */
	public void promptToRate(View v) {
		if ((promptToRateDialog != null && !promptToRateDialog.isShowing()) || promptToRateDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Rate " + APP_TITLE);
			builder.setMessage("If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!");
			builder.setPositiveButton(R.string.rate_button_string, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
			       // Rating opens the store listing for the lite package through a market: URI. It
			       // then stores the run count plus one (checkUsage does not add one when it
			       // prompts) and a threshold of 10000, which ends the prompts in practice.
			       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + NON_PRO_PNAME)));
			       int [] usageData = getUsageData();	
			       writeUsageData(usageData[0] + 1, 10000);
			   }
			});
			builder.setNegativeButton(R.string.never_button_string, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					int [] usageData = getUsageData();	
				    // "Never" stores the same values as rating but does not open the store.
				    writeUsageData(usageData[0] + 1, 10000);
					
				}
			});
	        builder.setNeutralButton(R.string.later_button_string, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                int [] usageData = getUsageData();	
			       // "Later" moves the threshold 10 runs further. Example: at stored {6, 5}, it
			       // writes {7, 15}, so the prompt returns once the stored count reaches 16.
			       // Closing the dialog without a button writes nothing, so the next resume
			       // prompts again.
			       writeUsageData(usageData[0] + 1, usageData[1] + 10);
	            }
	        });
			promptToRateDialog = builder.create();
			promptToRateDialog.show();
		}
	}
	
	/**
	 * Layout click handler for the upgrade button; it shows the general upgrade message.
	 */
	public void promptToUpgrade(View v) {
		promptToUpgrade("Want more levels?  Want multi-device support? Want to get rid of ads? " +
				"Upgrade to Travel Game Pro!");
	}
	
	/**
	 * "Show me!" opens the store listing for PRO_PNAME, and "No Thanks" only closes the dialog.
	 */
	private void promptToUpgrade(String message) {
		AlertDialog.Builder promptToUpgradeDialog = new AlertDialog.Builder(this);
		promptToUpgradeDialog.setTitle("Upgrade " + APP_TITLE);
		promptToUpgradeDialog.setMessage(message);
		promptToUpgradeDialog.setPositiveButton("Show me!", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        startActivity(new Intent(Intent.ACTION_VIEW, 
		        Uri.parse("market://details?id=" + PRO_PNAME)));
		    }
		});
		promptToUpgradeDialog.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				return;
			}
		});
		promptToUpgradeDialog.show();
	}
	
	private void loadMuteIcon() {
		// Reads the saved mute flag and shows the matching icon on mute_button; toggleMute saves
		// the flag that this method reads back.
		this.isMute = Utils.loadMute(this.getApplicationContext());
		this.muteButton = (ImageButton)findViewById(R.id.mute_button);
		int icon = this.isMute ? R.drawable.ic_mute : R.drawable.ic_unmute;
		this.muteButton.setImageResource(icon);
	}

	/**
	 * Flips the mute flag, swaps the icon and saves the flag at once, so the next onCreate
	 * restores it through loadMuteIcon.
	 */
	public void toggleMute(View v) {
		ImageButton button = (ImageButton)v;
		isMute = !isMute;
		int icon = isMute ? R.drawable.ic_mute : R.drawable.ic_unmute;
		button.setImageResource(icon);
		Utils.saveMute(getApplicationContext(), isMute);
	}
	/**
	 * Runs on every onResume, so the count grows with each resume, not only with each launch. The
	 * first resume with no file writes {1, 5}. Example: {5, 5} is not past the threshold and is
	 * not 10, so it becomes {6, 5}; the next resume sees 6 > 5 and prompts. After "Never" stores
	 * {7, 10000}, the count reaches 10 and the upgrade prompt shows.
	 */
	private void checkUsage() {
		int timesRun = 1;
		int [] usageData = getUsageData();	
		if (usageData != null) {
			timesRun = usageData[0];
			int whenToPrompt = usageData[1];
			if (timesRun > whenToPrompt) {
				// No write on this branch; the dialog buttons advance the counts when pressed.
				promptToRate(null);
			} else if (timesRun == WHENTOPROMPTTOUPGRADE && !TRAVELPRO_APPLICATION) {
				promptToUpgrade("Want more levels?  Want multi-device support? Want to get rid of ads? " +
						"Upgrade to Travel Game Pro!");		
				writeUsageData(timesRun + 1, whenToPrompt);
			} else {
				writeUsageData(timesRun + 1, whenToPrompt);
			}
		} else {
			writeUsageData(timesRun, WHENTOPROMPTTORATE);
		}
	}
	/**
	 * The joining side of a Bluetooth game. On OK the Intent carries JOINGAME true, CONTINUE
	 * false, the slot, the type and today's date in MM/dd/yy as the name. No player, category or
	 * victory extras are sent. Cancel only closes the dialog.
	 */
	private void joinNewGame() {
		final Intent gameIntent = new Intent(TravelGame.this, GameActivity.class);
		AlertDialog.Builder builder = new AlertDialog.Builder(TravelGame.this);		
		builder.setTitle("Joining Game");
		builder.setMessage("Ensure game server has started game and is waiting for players to join before to joining.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.US); 
				gameName = dateFormat.format(new Date());
				gameIntent.putExtra(CONTINUE, false);
				gameIntent.putExtra(GAMESLOT, gameSlot);
				gameIntent.putExtra(GAMENAME, gameName);
				gameIntent.putExtra(GAMETYPE, gameType.getValue());
				gameIntent.putExtra(JOINGAME, true);
				startActivity(gameIntent);

		   }
		});
		builder.setNegativeButton("Cancel", null);
		AlertDialog waitForStartDialog = builder.create();
		waitForStartDialog.show();
	}
	/**
	 * Passes every setting collected by configureGamePopup. Example of the time conversion: the
	 * defaults of 8 hours and 0 minutes give 480, and 1 hour 30 minutes gives 90. The field
	 * listeners write the defaults back when a field is left empty.
	 */
	private void startNewGame() {
		// A time victory converts hours and minutes into minutes
		if (victoryCondition == GameDetails.VICTORY_TIME)
			victoryPoints = Integer.valueOf(numHours.getText().toString()) * 60 + 
							Integer.valueOf(numMinutes.getText().toString());
		Intent gameIntent = new Intent(TravelGame.this, GameActivity.class);
		gameIntent.putExtra(CONTINUE, false);
		gameIntent.putExtra(NUMPLAYERS, numPlayers);
		gameIntent.putExtra(GAMESTYLE, gameStyle.getValue());
		gameIntent.putExtra(GAMETYPE, gameType.getValue());
		gameIntent.putExtra(GAMESLOT, gameSlot);
		gameIntent.putExtra(GAMENAME, gameName);
		gameIntent.putExtra(GAMECATEGORY, gameCategory.getValue());
		gameIntent.putExtra(VICTORYCONDITION, victoryCondition);
		gameIntent.putExtra(VICTORYPOINTS, victoryPoints);
		startActivity(gameIntent);
	}
	public void continueGameButton(View v) {
		gameTypePopup(v, false);
	}
	public void newGameButton(View v) {
		gameTypePopup(v, true);
	}
	/**
	 * Starts GameActivity only when the slot file exists, and passes just CONTINUE true, the type
	 * and the slot. Otherwise it shows a toast.
	 */
	public void continueGame(String filename) {
		File f = this.getBaseContext().getFileStreamPath(filename);
		if (f.exists()) {
			Intent gameIntent = new Intent(TravelGame.this, GameActivity.class);
			gameIntent.putExtra(CONTINUE, true);
			gameIntent.putExtra(GAMETYPE, gameType.getValue());
			gameIntent.putExtra(GAMESLOT, gameSlot);
			startActivity(gameIntent);
		} else 
			Toast.makeText(TravelGame.this, "No Save Game Found", Toast.LENGTH_LONG).show();		
	}
	/**
	 * Does nothing when no popup exists or the popup is already closed, so callers can use it
	 * before opening a new popup.
	 */
	private void closePopupWindow() {
		if(popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();		
	}
	/**
	 * Three cases. With no Bluetooth adapter it shows a message only. With Bluetooth turned off it
	 * asks the system to enable it under REQUEST_ENABLE_BT, and onActivityResult calls this method
	 * again once Bluetooth is on. Only with Bluetooth on does it show the start/join popup.
	 */
	private void showStartJoinPopup() {
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
		} else if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableIntent, GameActivity.REQUEST_ENABLE_BT);
		} else {
			LayoutInflater layoutInflater  = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			final View popupView = layoutInflater.inflate(R.layout.start_join_popup, null);
			closePopupWindow();		
			// Fills the screen and is created non-focusable. Both buttons close the popup before
			// they move on.
			popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);		
			Button startGameButton = (Button)popupView.findViewById(R.id.start_game_button);
			Button joinGameButton = (Button)popupView.findViewById(R.id.join_game_button);	
			startGameButton.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					closePopupWindow();		
					configureGamePopup(v);					
				}
			});
			joinGameButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closePopupWindow();		
					joinNewGame();
				}
			});		
			popupWindow.showAtLocation((View) this.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
			popupWindow.update();
		}
	}
	/**
	 * An empty name falls back to the category's string. gameName becomes the name plus " - " and
	 * today's MM/dd/yy date unless the name already contains that date, in which case gameName
	 * keeps its previous value. The edit box shows the name without the date; for example, "Trip"
	 * is shown as typed and stored with the date appended.
	 */
	private void setGameName(String name) {
		if (name.equalsIgnoreCase(""))
			name = gameCategory.toString();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.US); 
		Date date = new Date(System.currentTimeMillis());
		if (!name.contains(sdf.format(date))) {
			gameName = name + " - " + sdf.format(date);
		}
		saveGameEditText.setText(name);
	}
	/**
	 * Waits for the first layout pass, when sizes are known, then sets upgrade_button's height to
	 * the rate button's measured height plus its top margin. The listener removes itself so this
	 * runs once. The removal method was renamed in Jelly Bean, hence the version check.
	 */
	private void setProButtonSize () {
		final ImageButton rateButton = (ImageButton)findViewById(R.id.rate_button);
		ViewTreeObserver vto = rateButton.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() { 
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				ViewGroup.MarginLayoutParams vlp = (ViewGroup.MarginLayoutParams)rateButton.getLayoutParams();
				int height = rateButton.getMeasuredHeight() + vlp.topMargin;
				LayoutParams params = (LayoutParams)findViewById(R.id.upgrade_button).getLayoutParams();            
				params.height = height;
				findViewById(R.id.upgrade_button).setLayoutParams(params);
				ViewTreeObserver obs = rateButton.getViewTreeObserver();
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)  {
				    obs.removeOnGlobalLayoutListener(this);
				} else {
				    obs.removeGlobalOnLayoutListener(this);
				}
			}
		});
	}
	/**
	 * Sets each help button beside a configuration option to the given height. The regular and
	 * lockout help buttons change only while shown, because showGameOptions hides them for
	 * single-player games.
	 */
	public void setButtonSize(int size) {
		LayoutParams params = (LayoutParams)findViewById(R.id.help_scavenger).getLayoutParams();            
		params.height = size;
		findViewById(R.id.help_scavenger).setLayoutParams(params);
		
		LayoutParams params1 = (LayoutParams)findViewById(R.id.help_license_plates).getLayoutParams();            
		params1.height = size;
		findViewById(R.id.help_license_plates).setLayoutParams(params1);
			
		LayoutParams params2 = (LayoutParams)findViewById(R.id.help_car_logos).getLayoutParams();            
		params2.height = size;
		findViewById(R.id.help_car_logos).setLayoutParams(params2);

		LayoutParams params3 = (LayoutParams)findViewById(R.id.help_road_signs).getLayoutParams();            
		params3.height = size;
		findViewById(R.id.help_road_signs).setLayoutParams(params3);			
		
		LayoutParams params4 = (LayoutParams)findViewById(R.id.help_points).getLayoutParams();            
		params4.height = size;
		findViewById(R.id.help_points).setLayoutParams(params4);
		
		LayoutParams params5 = (LayoutParams)findViewById(R.id.help_time).getLayoutParams();            
		params5.height = size;
		findViewById(R.id.help_time).setLayoutParams(params5);	
		
		if (findViewById(R.id.help_regular).isShown()) {
			LayoutParams params6 = (LayoutParams)findViewById(R.id.help_regular).getLayoutParams();            
			params6.height = size;
			findViewById(R.id.help_regular).setLayoutParams(params6);
			
			LayoutParams params7 = (LayoutParams)findViewById(R.id.help_lockout).getLayoutParams();            
			params7.height = size;
			findViewById(R.id.help_lockout).setLayoutParams(params7);
		}
	}
	public void configureGamePopup(View v) {
		
		// The configuration screen replaces the main menu instead of opening a popup. Each call
		// resets the victory condition to points and the name to today's date.
		findViewById(R.id.main).setVisibility(View.GONE);
		findViewById(R.id.configure_game_layout).setVisibility(View.VISIBLE);
		
		final Button start = (Button)findViewById(R.id.start);
		Button cancel = (Button)findViewById(R.id.cancel);
		final Spinner spinnerPlayers = (Spinner) findViewById(R.id.spinner_players);
		final RadioGroup radioGroupGameStyle = (RadioGroup)findViewById(R.id.radio_game_style);
		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.US); 
		victoryCondition = GameDetails.VICTORY_POINTS;
		gameName = dateFormat.format(new Date());
		
		if (gameType == Utils.GameType.SINGLE_PLAYER) {
			// A single-player game hides the team and style controls and always uses the regular
			// style.
			showGameOptions(false, spinnerPlayers, radioGroupGameStyle);
			gameStyle = Utils.GameStyle.REGULAR;
		} else {
			showGameOptions(true, spinnerPlayers, radioGroupGameStyle);
			// The spinner returns to its first entry and numPlayers to 2. In the listener, a
			// position maps to pos + 2 players: position 0 is 2 players, position 1 is 3.
			spinnerPlayers.setSelection(0);
			numPlayers = 2;
			spinnerPlayers.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long value) {
					if (parent.getId() == R.id.spinner_players) {
						numPlayers = pos + 2;
						updateMaxPoints();
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {		
				}			
			});
			// The change listener fires only on a later change, so the style that is already
			// checked is read here.
			int checkedRadioButtonId = radioGroupGameStyle.getCheckedRadioButtonId();
			if (checkedRadioButtonId == R.id.radio_regular) {
				gameStyle = Utils.GameStyle.REGULAR;
			} else if (checkedRadioButtonId == R.id.radio_lockout) {
				gameStyle = Utils.GameStyle.LOCKOUT;
			}
			radioGroupGameStyle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					int checkedRadioButtonId = group.getCheckedRadioButtonId();
					if (checkedRadioButtonId == R.id.radio_regular) {
						gameStyle = Utils.GameStyle.REGULAR;
						updateMaxPoints();
					} else if (checkedRadioButtonId == R.id.radio_lockout) {
						gameStyle = Utils.GameStyle.LOCKOUT;
						updateMaxPoints();
					}
				}				
			});		
		}
		start.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				findViewById(R.id.main).setVisibility(View.VISIBLE);
				findViewById(R.id.configure_game_layout).setVisibility(View.GONE);
				startNewGame();
			}			
		});

		// numPointsEditText and saveGameEditText are assigned later in this method, before any
		// click can reach this handler, so both exist when the keyboard is hidden.
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.main).setVisibility(View.VISIBLE);
				findViewById(R.id.configure_game_layout).setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(numPointsEditText.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(saveGameEditText.getWindowToken(), 0);
			}
		});
		
		final RadioGroup radioGroupCategory = (RadioGroup)findViewById(R.id.radio_category);
		// After layout, the first category radio button's height plus its top margin sets the
		// height of every help button through setButtonSize. The listener removes itself, as in
		// setProButtonSize.
		ViewTreeObserver vto = radioGroupCategory.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				ViewGroup.MarginLayoutParams vlp = (ViewGroup.MarginLayoutParams)radioGroupCategory.getChildAt(0).getLayoutParams();
				int size = radioGroupCategory.getChildAt(0).getMeasuredHeight() + vlp.topMargin;
				setButtonSize(size);
				ViewTreeObserver obs = radioGroupCategory.getViewTreeObserver();
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)  {
				    obs.removeOnGlobalLayoutListener(this);
				} else {
				    obs.removeGlobalOnLayoutListener(this);
				}
			}
		});
		
    	radioGroupCategory.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int checkedRadioButtonId = group.getCheckedRadioButtonId();
				if (checkedRadioButtonId == R.id.radio_scavenger) {
					gameCategory = Utils.GameCategory.SCAVENGER;	
				} else if (checkedRadioButtonId == R.id.radio_license_plates) {
					gameCategory = Utils.GameCategory.LICENSEPLATES;
				} else if (checkedRadioButtonId == R.id.radio_car_logos) {
					gameCategory = Utils.GameCategory.CARLOGOS;
				} else if (checkedRadioButtonId == R.id.radio_road_signs) {
					// Road signs cannot be chosen in the lite game. Checking scavenger runs this
					// listener again, and that nested call sets SCAVENGER before this call
					// continues to setGameName and updateMaxPoints.
					group.check(R.id.radio_scavenger);
					promptToUpgrade("Unlock Road Signs with " + APP_TITLE + " Pro.  If you enjoy the other games, " +
    	    				"upgrade to " + APP_TITLE + " Pro!");
				}
				// A change of category resets the save name to the category's string and
				// recomputes the maximum, which also resets the target to half.
				setGameName(gameCategory.toString());
				updateMaxPoints();
			}
    	});
    	
    	numPointsEditText = (EditText)findViewById(R.id.num_points_input);
    	// Integer division: a maximum of 40 gives 20, and 41 also gives 20.
    	numPointsEditText.setText(String.valueOf(maxPoints / 2));
    	numPointsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            if (actionId == EditorInfo.IME_ACTION_DONE) {
		            	// Utils.formatPointsInput turns the typed text into an int bounded by
		            	// maxPoints, and the field is rewritten with that value. The same step
		            	// runs on loss of focus. Returning false leaves the default editor action
		            	// to run.
		            	victoryPoints = Utils.formatPointsInput(numPointsEditText.getText().toString(), maxPoints);
			    		numPointsEditText.setText(String.valueOf(victoryPoints));
		            }
		            return false;
		        }
		});
    	numPointsEditText.setOnFocusChangeListener(new OnFocusChangeListener() { 
    	    @Override
    	    public void onFocusChange(View v, boolean hasFocus) {
    	    	if (!hasFocus) {
            		victoryPoints = Utils.formatPointsInput(numPointsEditText.getText().toString(), maxPoints);
            		numPointsEditText.setText(String.valueOf(victoryPoints));
            	}
    	    }
    	});
    	numHours = (EditText)findViewById(R.id.hours_edit_text);
    	// Hours have no upper limit; only an empty field is reset to the default.
    	numHours.setText(STARTINGHOURS);
    	numHours.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            if (actionId == EditorInfo.IME_ACTION_DONE) {
		            	if (numHours.getText().toString().equalsIgnoreCase("")) {
		            		numHours.setText(STARTINGHOURS);
		            	}
		            }
		            return false;
		        }
		});
    	numHours.setOnFocusChangeListener(new OnFocusChangeListener() { 
    	    @Override
    	    public void onFocusChange(View v, boolean hasFocus) {
    	    	if (!hasFocus) {
            		if (numHours.getText().toString().equals("")) {
            			numHours.setText(STARTINGHOURS);
            		}
            	}
    	    }
    	});
    	numMinutes = (EditText)findViewById(R.id.minutes_edit_text);
    	numMinutes.setText(STARTINGMINUTES);
    	numMinutes.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	// Minutes return to "0" when empty and are capped at "59" otherwise; for
                	// example, 75 becomes 59. The focus listener below repeats these rules.
                	if (numMinutes.getText().toString().equalsIgnoreCase("")) {
                		numMinutes.setText(STARTINGMINUTES);
                	}
                	else {
                		if (Integer.valueOf(numMinutes.getText().toString()) > 59)
                			numMinutes.setText("59");
                	}
                }
                return false;
            }
        });
    	numMinutes.setOnFocusChangeListener(new OnFocusChangeListener() { 
    	    @Override
    	    public void onFocusChange(View v, boolean hasFocus) {
    	    	if (!hasFocus) {
            		if (numMinutes.getText().toString().equalsIgnoreCase("")) {
                		numMinutes.setText(STARTINGMINUTES);
                	}
                	else {
                		if (Integer.valueOf(numMinutes.getText().toString()) > 59)
                			numMinutes.setText("59");
                	}
            	}
    	    }
    	});
    	// The time inputs start hidden. The block after the listener syncs the inputs with
    	// whichever victory option is already checked, since the listener fires only on changes.
    	findViewById(R.id.time_layout).setVisibility(View.GONE);	
    	final RadioGroup radioGroupVictory = (RadioGroup)findViewById(R.id.radio_victory);
    	radioGroupVictory.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int checkedRadioButtonId = group.getCheckedRadioButtonId();
				if (checkedRadioButtonId == R.id.radio_points) {
					showVictoryInput(true);
				} else if (checkedRadioButtonId == R.id.radio_time) {
					showVictoryInput(false);
				}				
			}
    	});
    	int checkedRadioButtonId = radioGroupVictory.getCheckedRadioButtonId();
		if (checkedRadioButtonId == R.id.radio_points) 
			showVictoryInput(true);
		else if (checkedRadioButtonId == R.id.radio_time) 
			showVictoryInput(false);
    	saveGameEditText = (EditText)findViewById(R.id.save_game_edit_text);
		// Seeds gameName with the category's string plus today's date. The edit box shows only the
		// category's string.
		setGameName("");
		saveGameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            if (actionId == EditorInfo.IME_ACTION_DONE) {
		            	setGameName(saveGameEditText.getText().toString());
		            }
		            return false;
		        }
		});
		saveGameEditText.setOnFocusChangeListener(new OnFocusChangeListener() { 
    	    @Override
    	    public void onFocusChange(View v, boolean hasFocus) {
    	    	if (!hasFocus)
    	    		setGameName(saveGameEditText.getText().toString());
    	    }
    	});
		// Over Bluetooth, the player count is labelled as a number of devices.
		if (gameType == Utils.GameType.MULTIPLAYER_BLUETOOTH)
			((TextView)findViewById(R.id.num_teams)).setText(R.string.num_devices);
	}
	/**
	 * Shows the points or time input and anchors the save game row below whichever one is visible.
	 * victoryCondition is VICTORY_POINTS or VICTORY_TIME, which startNewGame reads.
	 */
	private void showVictoryInput(boolean pointsVictory) {
		// New RelativeLayout parameters replace the save row's old ones, so it sits directly below
		// whichever input block is visible.
		if (pointsVictory) {
			findViewById(R.id.points_layout).setVisibility(View.VISIBLE);	
			findViewById(R.id.time_layout).setVisibility(View.GONE);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.BELOW,  R.id.points_layout);	    	
			((RelativeLayout)findViewById(R.id.save_game_layout)).setLayoutParams(p);
			victoryCondition = GameDetails.VICTORY_POINTS;
		} else {
			findViewById(R.id.points_layout).setVisibility(View.GONE);
			findViewById(R.id.time_layout).setVisibility(View.VISIBLE);	
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.BELOW,  R.id.time_layout);	    	
			((RelativeLayout)findViewById(R.id.save_game_layout)).setLayoutParams(p);
			victoryCondition = GameDetails.VICTORY_TIME;
		}				
	}
	/**
	 * The slot file is GAMEDETAILSFILE + gameType value + slot index, and its first field is the
	 * game name written with writeUTF. Missing or unreadable files show as "Save Game Slot N" with
	 * N counting from 1. Example: slot 0 shows as "Save Game Slot 1".
	 */
	private String getSaveGameName(int saveGameNum) {
		// The name is read with readUTF, so the slot file must begin with a modified-UTF-8 string.
		File f = this.getBaseContext().getFileStreamPath(GameDetails.GAMEDETAILSFILE + gameType.getValue() + saveGameNum);
		String name = null;
		if (f.exists()) {
			FileInputStream inputStream;
			DataInputStream dataIn = null;
			try {
				inputStream = this.getApplicationContext().
						openFileInput(GameDetails.GAMEDETAILSFILE + gameType.getValue() + saveGameNum);
				dataIn = new DataInputStream(inputStream); 
				name = dataIn.readUTF();
				dataIn.close();
			} catch (FileNotFoundException e1) {
				name = "Save Game Slot " + (saveGameNum + 1);
			} catch (IOException e) {
				name = "Save Game Slot " + (saveGameNum + 1);
			}
		} else {
			name = "Save Game Slot " + (saveGameNum + 1);
		}		
		return name;
	}
	private void displayGameSelector(final View v, final boolean newGame) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
	    // The dialog title depends on the game type, which gameTypePopup has already set.
	    switch (gameType) {
	    	case SINGLE_PLAYER:
	    		b.setTitle("Select Single Player Game Slot");
	    		break;
	        case MULTIPLAYER_ONE_DEVICE:
	        	b.setTitle("Select Multiplayer Game Slot");
	            break;
	        case MULTIPLAYER_BLUETOOTH:
	        	b.setTitle("Select Bluetooth Game Slot");
	            break;
	        default:
	        	b.setTitle("Select Game Slot");
	            break;
	    }	    
	    // Five save slots followed by a "Cancel" entry
	    saveGames = new String [Utils.NUMSAVEGAMES + 1];
		for (int x = 0; x < Utils.NUMSAVEGAMES; x++) {
			saveGames[x] = getSaveGameName(x);	
		}
		saveGames[Utils.NUMSAVEGAMES] = "Cancel";
	    // The item index is the slot number. The last item, "Cancel", only closes the dialog. A
	    // new game checks for an existing save first, and a continued game loads the slot's file.
	    b.setItems(saveGames, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        	if (which != Utils.NUMSAVEGAMES) {
		            gameSlot = which;
		            if (newGame)
		            	checkForOverwrite(v);
		            else
		            	continueGame(GameDetails.GAMEDETAILSFILE + gameType.getValue() + gameSlot);
	        	}
	        }
	    });
	    b.show();
	}
	/**
	 * Before a new game takes a slot that already holds a save, the player must confirm, in a
	 * dialog titled with the saved name. OK, and the case with no file, both lead to the Bluetooth
	 * start/join popup or to the configuration screen, depending on gameType.
	 */
	private void checkForOverwrite(final View v) {
		File f = this.getBaseContext().getFileStreamPath(GameDetails.GAMEDETAILSFILE + 
				gameType.getValue() + gameSlot);
		if (f.exists()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Overwrite " + getSaveGameName(gameSlot) + "?");
			builder.setMessage("This will overwrite your old save game");
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
				   if (gameType == Utils.GameType.MULTIPLAYER_BLUETOOTH) 
					   	showStartJoinPopup();		
					else
						configureGamePopup(v);
			   }
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
		        // User cancelled the dialog
				}
			});
			builder.create().show();
		} else {
			if (gameType == Utils.GameType.MULTIPLAYER_BLUETOOTH) 
			   	showStartJoinPopup();		
			else
				configureGamePopup(v);
		}
	}
	/**
	 * Shows or hides all the multiplayer-only controls together; GONE also removes them from the
	 * layout.
	 */
	private void showGameOptions(boolean showOptions, Spinner spinnerPlayers, RadioGroup radioGroupGameStyle) {
		int i = (showOptions) ? View.VISIBLE : View.GONE;
		findViewById(R.id.num_teams).setVisibility(i);
		spinnerPlayers.setVisibility(i);
		radioGroupGameStyle.setVisibility(i);
		findViewById(R.id.game_type).setVisibility(i);
		findViewById(R.id.num_points_divider).setVisibility(i);
		findViewById(R.id.game_category_divider).setVisibility(i);
		findViewById(R.id.help_regular).setVisibility(i);
		findViewById(R.id.help_lockout).setVisibility(i);
	}
	/**
	 * Each button sets gameType before displayGameSelector, because the slot titles and save file
	 * names depend on it. Single player also forces numPlayers to 1; the multiplayer choices leave
	 * numPlayers for configureGamePopup to reset to 2.
	 */
	public void gameTypePopup(View v, final boolean newGame) {
		closePopupWindow();		
		LayoutInflater layoutInflater  = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		final View popupView = layoutInflater.inflate(R.layout.new_game_popup, null);
		popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT, false);		
		Button singlePlayer = (Button)popupView.findViewById(R.id.single_player);
		Button multiplayerLocal = (Button)popupView.findViewById(R.id.multiplayer_local);
		Button multiplayerBluetooth = (Button)popupView.findViewById(R.id.multiplayer_bluetooth);	
		singlePlayer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				numPlayers = 1;
				gameType = Utils.GameType.SINGLE_PLAYER;
				displayGameSelector(v, newGame);
			}
		});
		multiplayerLocal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				gameType = Utils.GameType.MULTIPLAYER_ONE_DEVICE;
				displayGameSelector(v, newGame);
			}
		});
		multiplayerBluetooth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				gameType = Utils.GameType.MULTIPLAYER_BLUETOOTH;
				displayGameSelector(v, newGame);			
			}
		});			
		popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		popupWindow.update();
	}
	/**
	 * Full-screen help popup filled with Utils.HELP_MAIN. Its close button dismisses the popup,
	 * and Back does the same through onKeyDown.
	 */
	public void showHelp(View v) {
		closePopupWindow();
		LayoutInflater layoutInflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(R.layout.help_main, null);
		popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);			
		Button close = (Button)popupView.findViewById(R.id.close_button);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();

			}
		});	
		((TextView)popupView.findViewById(R.id.help_main_text1)).setText(Utils.HELP_MAIN);
		popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		popupWindow.update();
	}
	/**
	 * Rebuilds the table on each visit; removeAllViews stops rows from piling up. An empty list
	 * shows an error toast instead of the table.
	 */
	public void highScores(View v) {
		closePopupWindow();
		List<HighScore> highScoreList = new ArrayList<HighScore>();
		highScoreList.addAll(Utils.loadAllHighScores(this.getApplicationContext()));
		if (highScoreList.isEmpty()) {
			Toast.makeText(this, "Error Loading High Scores", Toast.LENGTH_LONG).show();
		}
		else {
			findViewById(R.id.high_scores_scrollview).setVisibility(View.VISIBLE);
			findViewById(R.id.main).setVisibility(View.GONE);
			Button close = (Button)findViewById(R.id.close_button);
			close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(R.id.high_scores_scrollview).setVisibility(View.GONE);
					findViewById(R.id.main).setVisibility(View.VISIBLE);

				}
			});	
			TableLayout tableLayout = (TableLayout)findViewById(R.id.high_scores_table);
			tableLayout.removeAllViews();
			int highScoreCounter = 0;
			String [] place = {  "1st", "2nd", "3rd", "4th", "5th"};
			// For each category in GameCategory.values() order, the table gets a header, a column
			// row and NUMSAVEGAMES score rows. highScoreCounter keeps running across categories,
			// so the list is read in blocks: with five per category, the second category uses
			// entries 5 to 9.
			for (Utils.GameCategory category: Utils.GameCategory.values()) {
				TableRow headerRow = new TableRow(this);
				TextView header = new TextView(this);
				header.setText(Utils.fromHtml("<big><b><u>" + category.getName()+ "</b></u></big>"));
				headerRow.addView(header);
				headerRow.setPadding(10, 10, 10, 10);			
				headerRow.setGravity(Gravity.CENTER_HORIZONTAL);
				tableLayout.addView(headerRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 
																			TableLayout.LayoutParams.WRAP_CONTENT));
				TextView h1 = new TextView(this);
				TextView h2 = new TextView(this);
				TextView h3 = new TextView(this);
				TextView h4 = new TextView(this);
				h1.setText("");
				h1.setWidth(0);
				h2.setText(Utils.fromHtml("<b>Points Per<br>Hour</b>"));
				h2.setWidth(0);
				h3.setText(Utils.fromHtml("<b>Total<br>Points</b>"));
				h3.setWidth(0);
				h4.setText(Utils.fromHtml("<b>Player</b>"));
				h4.setWidth(0);
				TableRow row = new TableRow(this);
				// Zero widths with weights of 0.12, 0.25, 0.25 and 0.38 (total 1.0) split each row
				// into fixed proportions.
				TableRow.LayoutParams params1 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.12f);
				TableRow.LayoutParams params2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.25f);
				TableRow.LayoutParams params3 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.38f);
				row.addView(h1, params1);
				row.addView(h2, params2);
				row.addView(h3, params2);
				row.addView(h4, params3);
				int placeCounter = 0;
				tableLayout.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT));			
				for (int x = 0; x < Utils.NUMSAVEGAMES; x++) {
					TableRow r = new TableRow(this);
					TextView t1 = new TextView(this);
					TextView t2 = new TextView(this);
					TextView t3 = new TextView(this);
					TextView t4 = new TextView(this);
					// The place labels come from a five-entry array, and placeCounter starts again
					// at 0 for each category.
					t1.setText(place[placeCounter++]);
					t1.setWidth(0);
					// Points per hour are shown with two decimals in the default locale.
					t2.setText(String.format("%.2f", highScoreList.get(highScoreCounter).getPointsPerHour()));
					t2.setWidth(0);
					t3.setText(String.valueOf(highScoreList.get(highScoreCounter).getPoints()));
					t3.setWidth(0);
					t4.setText(highScoreList.get(highScoreCounter).getName());
					t4.setWidth(0);
					highScoreCounter++;
					r.setWeightSum(1.0f);
					r.addView(t1, params1);
					r.addView(t2, params2);
					r.addView(t3, params2);
					r.addView(t4, params3);
					tableLayout.addView(r, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, 
							TableLayout.LayoutParams.WRAP_CONTENT));
				}
			}
		}
	}
	/**
	 * Each help method below is a layout click handler. It shows a titled dialog whose message
	 * comes from a string resource, and its Close button only dismisses the dialog.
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
	public void helpScavenger(View v) {
		AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
		helpDialog.setTitle("Scavenger");
		helpDialog.setMessage(R.string.help_scavenger);
		helpDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    }
		});	
		helpDialog.show();		
	}	
	public void helpLicensePlates(View v) {
		AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
		helpDialog.setTitle("License Plates");
		helpDialog.setMessage(R.string.help_license_plates);
		helpDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    }
		});	
		helpDialog.show();		
	}
	public void helpCarLogos(View v) {
		AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
		helpDialog.setTitle("Car Logos");
		helpDialog.setMessage(R.string.help_car_logos);
		helpDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    }
		});	
		helpDialog.show();		
	}
	public void helpRoadSigns(View v) {
		AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
		helpDialog.setTitle("Road Signs");
		helpDialog.setMessage(R.string.help_road_signs);
		helpDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    }
		});	
		helpDialog.show();		
	}
	public void helpPoints(View v) {
		AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
		helpDialog.setTitle("Victory Points");
		helpDialog.setMessage(R.string.help_num_points);
		helpDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    }
		});	
		helpDialog.show();		
	}
	public void helpTime(View v) {
		AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
		helpDialog.setTitle("Victory Time");
		helpDialog.setMessage(R.string.help_time);
		helpDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    }
		});	
		helpDialog.show();		
	}
	public void helpSaveGame(View v) {
		AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
		helpDialog.setTitle("Save Game File Name");
		helpDialog.setMessage(R.string.help_save_game);
		helpDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    }
		});	
		helpDialog.show();		
	}
	public void helpNumPoints(View v) {
		AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
		helpDialog.setTitle("Set Victory Points");
		helpDialog.setMessage(R.string.help_max_points);
		helpDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    }
		});	
		helpDialog.show();		
	}
	/**
	 * Unlike the other help dialogs, this one takes its message from Utils.HELP_STARTJOIN rather
	 * than from a resource.
	 */
	public void helpStartJoinGame(View v) {
		AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
		helpDialog.setTitle("Multiplayer Game");
		helpDialog.setMessage(Utils.HELP_STARTJOIN);
		helpDialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    }
		});	
		helpDialog.show();		
	}
	/**
	 * Builds a temporary GameDetails from the current players, category and style. The type is
	 * always set to single player, whatever gameType is, and Utils.getMaxPoints computes the
	 * maximum from that. The label and the target are then reset; for example, a maximum of 30
	 * gives a target of 15. The edit box is updated only once configureGamePopup has assigned it.
	 */
	private void updateMaxPoints() {
		GameDetails gameDetails = new GameDetails(this.getApplicationContext());
		gameDetails.setNumPlayers(numPlayers);
		gameDetails.setGameCategory(gameCategory);
		gameDetails.setGameStyle(gameStyle);
		gameDetails.setGameType(Utils.GameType.SINGLE_PLAYER);
		maxPoints = Utils.getMaxPoints(gameDetails, false);
		TextView maxPointsTv = (TextView)findViewById(R.id.num_points_max);
		maxPointsTv.setText(" points out of " + maxPoints);	
		if (numPointsEditText != null)
			numPointsEditText.setText(String.valueOf(maxPoints / 2));
		victoryPoints = maxPoints / 2;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back closes one layer at a time: first an open popup, then the configuration screen,
	    // then the high-score view. Only from the bare menu does it fall through to the default
	    // handling. Repeated events from a held key are passed on unhandled.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	        if(popupWindow != null && popupWindow.isShowing())
				popupWindow.dismiss();
	        else if (findViewById(R.id.configure_game_layout).getVisibility() == View.VISIBLE) {
	        	findViewById(R.id.main).setVisibility(View.VISIBLE);
	    		findViewById(R.id.configure_game_layout).setVisibility(View.GONE);
	        }
	        else if (findViewById(R.id.high_scores_scrollview).getVisibility() == View.VISIBLE) {
				findViewById(R.id.high_scores_scrollview).setVisibility(View.GONE);
				findViewById(R.id.main).setVisibility(View.VISIBLE);
			}
	        else
	        	return super.onKeyDown(keyCode, event);
	    }
	    else 
	    	return super.onKeyDown(keyCode, event);
	    // Returning true consumes the Back press so the activity stays open.
	    return true;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Result of the Bluetooth enable request
		case GameActivity.REQUEST_ENABLE_BT:
			// When the user agrees to turn on Bluetooth, showStartJoinPopup runs again and now
			// finds the adapter enabled, so it shows the start/join popup.
			if (resultCode == Activity.RESULT_OK) {
				showStartJoinPopup();
			} else {
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_LONG).show();
				popupWindow.dismiss();
			}
			break;
		}
	}
}
