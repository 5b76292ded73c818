package com.ds.travelgamelibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.widget.GridView;

import com.actionbarsherlock.app.ActionBar;
import com.ds.travelgamelibrary.Utils.GameCategory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A board holds resource ids in tiles[level][position], and each position's level index in
 * currentDisplayBoard. The view, tab, Bluetooth address and chat service are transient, so they
 * are not serialized and must be set again after reading.
 */
@SuppressLint("UseSparseArrays")
public class GameBoard implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final int GAMEBOARD = 0;
	
	private String teamName;
	private int boardSize;
	private int numLevels;
	private int[][] tiles; 		// [level][size]
	private int[] currentDisplayBoard;
	
	private int score;
	private int boardNum;
    private Map<Integer, Integer> lockedPicList = new LinkedHashMap<Integer, Integer>();	// key = picId, value = level
    
	private transient GridView gridView;
	private transient ImageAdapter imageAdapter;
	private transient ActionBar.Tab tab;
	
	private boolean lockoutBoard;
	private final Utils.GameCategory gameCategory;
	private TreeMap<Long, String> history = new TreeMap<Long, String>();
	
	private transient String address = "";
	private transient BluetoothChatService chatService = null;
	
	private boolean travelPro;
	
	
	public GameBoard(int numLevels, int boardSize, int boardNum, GameCategory gameCategory, boolean lockoutBoard, boolean travelPro) {
		this.boardSize = boardSize;
		this.numLevels = numLevels;
		this.tiles = new int[numLevels][boardSize];
		this.boardNum = boardNum;
		// Board number GAMEBOARD (0) is the shared board; every other number is a team.
		this.teamName = (boardNum == GAMEBOARD) ? "Game Board" : "Team " + boardNum;
		this.lockoutBoard = lockoutBoard;
		this.gameCategory = gameCategory;
		this.travelPro = travelPro;
	}
	
	/**
	 * Fills one level's row. Every level but the last draws from drawables whose names start with
	 * the category prefix. The last level either copies the level below it or uses a fixed
	 * scavenger drawable. A non-scavenger board therefore needs numLevels of at least 2, or
	 * tiles[level-1] is out of range.
	 */
	private void createLevel(final int level, int[] usedPics) {
        // This is the last level.
        if(level==numLevels-1){
            for(int i=0; i<boardSize; i++)
                if(travelPro){
                    if(gameCategory==GameCategory.SCAVENGER){
                        tiles[level][i] = R.drawable.l6_completed;
                    }else{
                        tiles[level][i] = tiles[level-1][i];
                    }
                }else{
                    if(gameCategory==GameCategory.SCAVENGER){
                        tiles[level][i] = R.drawable.l6_upgrade_for_more;
                    }else{
                        tiles[level][i] = tiles[level-1][i];
                    }
                }
            return;
        }
        
        // make a copy	
        Map<Integer, Integer> picMap = new LinkedHashMap<Integer, Integer>();
		if (gameCategory == GameCategory.SCAVENGER) {
			// Scavenger pictures are grouped per level with a one-based suffix, so level 0 reads
			// prefix + "1".
			picMap.putAll(getFilesByName(gameCategory.getStartsWith() + Integer.valueOf(level + 1)));
		}else {
			picMap.putAll(getFilesByName(gameCategory.getStartsWith()));
		} 

		// remove the used pictures
		if (usedPics != null) {
			for (int x=0;x<usedPics.length;x++) {
				// Pictures already placed on other boards at this level are removed, so no two
				// boards share a picture at the same level.
				picMap.remove(usedPics[x]);
			}
		}

		if (gameCategory == GameCategory.SCAVENGER) {

			// randomly move images from the pic map into the level
			Integer randomValue;
			Random generator = new Random();
			// Each draw removes its picture, so a level never repeats one. The values array is
			// rebuilt every pass because the map shrinks. If fewer than boardSize candidates
			// remain, nextInt(0) throws IllegalArgumentException.
			for(int i=0;i<boardSize;i++){
				
				// get a random number between 0 and size
				Object[] values = picMap.values().toArray();
				randomValue =(Integer) values[generator.nextInt(values.length)];

				// remove randomly from the pic map and put in level board
				tiles[level][i]=picMap.remove(randomValue);
			}
		}
		
		// add to the tiles in order by number
		if(gameCategory != GameCategory.SCAVENGER){
			int i=0;
			for (Map.Entry<Integer, Integer> entry : picMap.entrySet()) {
				tiles[level][i]=entry.getKey();
				i++;
			}
		}
	}
	
	private Map<Integer, Integer> getFilesByName(String startsWithString) {
		Map<Integer, Integer> picMap = new LinkedHashMap<Integer, Integer>();
		
		final List<Field> picList = new ArrayList<Field>();
        final Field files[] = R.drawable.class.getFields();
        for (Field f:files) {
            if (f.getName().startsWith(startsWithString)) {
                picList.add(f);
            }
        }
        
        // Sort the list of fields by name if it's not a scavenger hunt
        if(gameCategory!=GameCategory.SCAVENGER ){
            Collections.sort(picList, new Comparator<Field>(){

                @Override
                public int compare(Field field1, Field field2) {
                    return field1.getName().compareTo(field2.getName());
                }

            });
        }
        
        
        for (Iterator<Field> iterator = picList.iterator(); iterator.hasNext();) {
			Field f = iterator.next();
			
			try {
				picMap.put(f.getInt(null), f.getInt(null));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
        }
        
        return picMap;
	}

	/**
	 * For each level, collects every picture the listed boards hold at that level and excludes
	 * them. Example: 3 boards of size 9 give 27 excluded ids. The listed boards must already be
	 * filled and have at least this board's size and level count.
	 */
	public void initLevels(ArrayList<GameBoard> gameBoardList) {

		for (int level = 0; level < numLevels; level++) {
			if (gameBoardList != null && !gameBoardList.isEmpty()) {
				
				// put all the used pictures into an array to pass to createLevel
				int[] usedPicsList = new int[gameBoardList.size() * boardSize];
				int counter = 0;
				
				// for each gameboard in list
				for (GameBoard gameBoard : gameBoardList) {
					// parse out used pictures and increase counter
					for (int x=0;x<boardSize;x++,counter++) {
						usedPicsList[counter]=gameBoard.getPic(level, x);
					}
				}
				
				// level and used pictures array
				createLevel(level, usedPicsList);
			}else{
				createLevel(level, null);
			}	
		}
		// The display is reset only after all levels exist, so every position starts at level 0.
		initCurrentDisplayBoard();
	}
	
	
	public void initCurrentDisplayBoard() {
		setCurrentDisplayBoard(new int[boardSize]);
		for (int i = 0; i < boardSize; i++) {
			getCurrentDisplayBoard()[i] = 0;
		}
	}

	/**
	 * Normal board, per position at level L: L 0-2 scores L, 3 scores 4, 4 scores 6, 5 scores 9,
	 * and 6 or more scores 0. Lockout board, per locked picture by stored level: 0-1 scores 1, 2-3
	 * scores 2, above 3 scores 3. The result is also stored as score.
	 */
	public int calculateScore() {
		int newScore = 0;

		if (!lockoutBoard) {
			for (int i = 0; i < boardSize; i++) {
				if (getCurrentDisplayBoard()[i] < 3) {
					newScore = newScore + getCurrentDisplayBoard()[i];
				} else if (getCurrentDisplayBoard()[i] < 5) {
					newScore = newScore + 2 * (getCurrentDisplayBoard()[i] - 2) + 2;
				} else if (getCurrentDisplayBoard()[i] < 6) {
					newScore = newScore + 3 * (getCurrentDisplayBoard()[i] - 4) + 6;
				}
			}
		} else {
			for (Map.Entry<Integer, Integer> entry : getLockedPicList().entrySet()) {
				if (entry.getValue() > 3) {
					newScore = newScore + 3;
				} else if (entry.getValue() > 1) {
					newScore = newScore + 2;
				} else {
					newScore = newScore + 1;
				}
			}
		}

		setScore(newScore);
		
		return newScore;
	}
	
	/**
	 * @return the tiles
	 */
	public int[][] getTiles() {
		return tiles;
	}
	
	public void setTiles(int[][] tiles) {
		// Only the outer array is copied; the level rows stay shared with the caller.
		this.tiles = tiles.clone();
	}
	
	/**
	 * @param level
	 * @return the tiles of the given level
	 */
	public int[] getLevel(int level) {
		return tiles[level];
	}

	/**
	 * @param level
	 * @param position
	 * @return the tiles[level][position]
	 */
	public int getPic(int level, int position) {
		return tiles[level][position];
	}

	/**
	 * @param level
	 * @param position
	 * @return the resource name of tiles[level][position], or "" if not found
	 */
	public String getPicName(Context mContext, int level, int position) {
		String s = "";
		try {
			s= mContext.getResources().getResourceEntryName(tiles[level][position]);
		} catch (Resources.NotFoundException e) {
			
		}
		return s;
	}
	
	/**
	 * @param level
	 * @param position
	 * @return true if a drawable with the given name was found
	 */
	public boolean setPicByName(Context mContext, int level, int position, String picName) {
		tiles[level][position] = mContext.getResources().getIdentifier(picName,
	            "drawable", mContext.getPackageName());
		// getIdentifier returns 0 when no drawable has that name. The tile is still overwritten
		// with 0 in that case.
		return tiles[level][position] != 0;
	}
	
	
	/**
	 * @param level
	 * @param position
	 * @param pic
	 */
	public void setPic(int level, int position, int pic) {
		tiles[level][position] = pic;
	}
	
	/**
	 * @return int[] A copy of all the pictures that team has scored
	 */
	public int[] getLockedPics() {

		int[] lockedPics = new int[getLockedPicList().size()];
		int x=0;
		for (Map.Entry<Integer, Integer> entry : getLockedPicList().entrySet()) {
			lockedPics[x]=entry.getKey();
			x++;
		}
		return lockedPics;
	}
	
	/**
	 * @param picId
	 * @param level
	 */
	public synchronized void addLockedPic(int picId, int level) {
		getLockedPicList().put(picId, level);
	}
	
	/**
	 * @param picId
	 */
	public synchronized void removeLockedPic(int picId) {
		getLockedPicList().remove(picId);
	}
	
	/**
	 * @param picId
	 * @return level of locked broken pic
	 */
	public synchronized int getLockedPicLevel(int picId) {
		// Unboxing throws NullPointerException when picId is not locked, so check hasLockedPic
		// first.
		return getLockedPicList().get(picId);
	}
	
	/**
	 * @param picId
	 * @return true if pic is in locked pic list
	 */
	public boolean hasLockedPic(int picId) {
		return getLockedPicList().get(picId) != null;
	}
	
	/**
	 * @return the boardNum
	 */
	public int getBoardNum() {
		return boardNum;
	}
	
	/**
	 * @return the currentDisplayBoard
	 */
	public synchronized int[] getCurrentDisplayBoard() {
		return currentDisplayBoard;
	}
	
	/**
	 * @return the pictures at the current display level of each position
	 */
	public synchronized int[] getCurrentPics() {
		int[] pics = new int[boardSize];
		for (int x=0;x<boardSize;x++) {
			// Each display value is used as a level row, so it must stay below numLevels.
			int level = getCurrentDisplayBoard()[x];
			pics[x]=getPic(level, x);
		}
		return pics;
	}
	
	/**
	 * @param level on a normal board, counts positions at this level or higher;
	 * on a lockout board, counts locked pictures whose level is level - 1
	 */
	public synchronized int getNumPicsByLevel(int level) {
		
		int numPics=0;
		
		if (!lockoutBoard) {
			for (int x=0;x<boardSize;x++) {
				// The "> level-1" test counts positions at level or higher.
				if (getCurrentDisplayBoard()[x] > level-1) {
					numPics++;
				}
			}
		}else{
            for (Map.Entry<Integer, Integer> entry : getLockedPicList().entrySet()) {
                if(entry.getValue() == (level - 1)){
                	numPics++;
                }
            }
		}
		
		
		return numPics;
	}
	
	/**
	 * Doesn't do anything.
	 */
	public synchronized void setDisplayToFoundPics() {
	}
	
	/**
	 * @param currentDisplayBoard the currentDisplayBoard to set
	 */
	public synchronized void setCurrentDisplayBoard(int[] currentDisplayBoard) {
		// The setter stores a copy, but the getter returns the live array. Writes through
		// getCurrentDisplayBoard() change the board directly.
		this.currentDisplayBoard = currentDisplayBoard.clone();
	}
	
	/**
	 * @return the imageAdapter
	 */
	public ImageAdapter getImageAdapter() {
		return imageAdapter;
	}
	
	/**
	 * @param imageAdapter the imageAdapter to set
	 */
	public void setImageAdapter(ImageAdapter imageAdapter) {
		this.imageAdapter = imageAdapter;
	}
	
	/**
	 * @return the gridView
	 */
	public GridView getGridView() {
		return gridView;
	}

	/**
	 * @param gridView the gridView to set
	 */
	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}

	
	/**
	 * @return the score
	 */
	public synchronized int getScore() {
		return score;
	}
	
	
	/**
	 * @param score the score to set
	 */
	public synchronized void setScore(int score) {
		this.score = score;
	}
	
	/**
	 * @return the teamName
	 */
	public String getTeamName() {
		return teamName;
	}
	
	/**
	 * @param teamName the teamName to set
	 */
	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}
	
	/**
	 * @return the tab
	 */
	public ActionBar.Tab getTab() {
		return tab;
	}
	
	/**
	 * @param tab the tab to set
	 */
	public void setTab(ActionBar.Tab tab) {
		this.tab = tab;
	}
	
	/**
	 * @return the boardSize
	 */
	public int getBoardSize() {
		return boardSize;
	}
	
	/**
	 * @param boardSize the boardSize to set
	 */
	public void setBoardSize(int boardSize) {
		this.boardSize = boardSize;
	}
	
	/**
	 * @return the numLevels
	 */
	public int getNumLevels() {
		return numLevels;
	}
	
	/**
	 * @param numLevels the numLevels to set
	 */
	public void setNumLevels(int numLevels) {
		this.numLevels = numLevels;
	}
	
	/**
	 * @param boardNum the boardNum to set
	 */
	public void setBoardNum(int boardNum) {
		this.boardNum = boardNum;
	}
	
	/**
	 * @return the lockedPicList
	 */
	public synchronized Map<Integer, Integer> getLockedPicList() {
		return lockedPicList;
	}
	
	/**
	 * @param lockedPicList the lockedPicList to set
	 */
	public synchronized void setLockedPicList(Map<Integer, Integer> lockedPicList) {
		this.lockedPicList = lockedPicList;
	}
	
	/**
	 * @param picId
	 * @return true if the team scored the picture
	 */
	public boolean didTeamScorePic(int picId){
		return getLockedPicList().get(picId) != null;
	}
	
	/**
	 * @return the lockoutBoard
	 */
	public boolean isLockoutBoard() {
		return lockoutBoard;
	}
	
	/**
	 * @param lockoutBoard the lockoutBoard to set
	 */
	public void setLockoutBoard(boolean lockoutBoard) {
		this.lockoutBoard = lockoutBoard;
	}
	
	/**
	 * @return the BT address
	 */
	public String getAddress() {
		return address;
	}
	
	/**
	 * @param address the BT address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}
	
	/**
	 * @return the chatService
	 */
	public BluetoothChatService getChatService() {
		return chatService;
	}
	
	/**
	 * @param chatService the chatService to set
	 */
	public void setChatService(BluetoothChatService chatService) {
		this.chatService = chatService;
	}
	
	/** 
	 * When the object is de-serialized, reset the transient BT address
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
    private void readObject(ObjectInputStream in)  throws IOException, ClassNotFoundException {
        // Transient fields come back null, not with their initializers. Address is set to "" to
        // keep it non-null; chatService, gridView, imageAdapter and tab stay null.
        in.defaultReadObject();
        address = "";
    }

	/**
	 * @return the history
	 */
	public TreeMap<Long, String> getHistory() {
		return history;
	}

	/**
	 * @param history the history to set
	 */
	public void setHistory(TreeMap<Long, String> history) {
		this.history = history;
	}
	
	public void addHistory(long time, String string) {
		this.history.put(time, string);
    }	
	
	/**
	 * Searches for the current teamName, so call this before setTeamName. Replacing the value of
	 * an existing key is not a structural change, so the iterator stays valid. replace() swaps
	 * every occurrence, including one inside a longer name such as "Team 1" within "Team 10".
	 */
	public void changeNameInHistory(String newName) {
        
		Iterator<Map.Entry<Long, String>> iter = this.history.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, String> entry = iter.next();
            if(entry.getValue().contains(teamName)){
                this.history.put(entry.getKey(), entry.getValue().replace(teamName, newName));
            }
	    }
		
    }
}
