package com.ds.travelgamelibrary;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Kept two ways: Java serialization, and the fixed binary layout written by saveToFile.
 */
public class GameDetails implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public static final int VICTORY_POINTS = 0;
	public static final int VICTORY_TIME = 1;
	public static final String GAMEDETAILSFILE = "gameDetails";
	private String gameName;
	private long gameStartDate;
	private long gameVictoryDate;
	private int victoryCondition;
	private int victoryPoints;
	private Utils.GameType gameType;
	private int gameNum;
	private Utils.GameStyle gameStyle;
	private Utils.GameCategory gameCategory;
	private int numPlayers;
	private Utils.ServerType serverType;
	private Utils.DeviceType deviceType;
	private int boardSize;
	private int numLevels;
	/**
	 * -1 until a team is assigned.
	 */
	private int team = -1;
	private int gameSlot;
	private long millisecondsLeft;
	private double version;
	
	public GameDetails(Context mContext) {
		super();
		String ver;
		try {
			// versionName must parse as a double. A name like "1.2.3", or a missing package, falls
			// back to 1.0.
			ver = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0 ).versionName;
			version = Double.valueOf(ver);
		} catch (PackageManager.NameNotFoundException | NumberFormatException e) {
			version = 1.0;
		}
	}

	/**
	 * @return the numPlayers
	 */
	public int getNumPlayers() {
		return numPlayers;
	}

	/**
	 * @param numPlayers the numPlayers to set
	 */
	public void setNumPlayers(int numPlayers) {
		this.numPlayers = numPlayers;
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
	 * @return the gameStyle
	 */
	public Utils.GameStyle getGameStyle() {
		return gameStyle;
	}

	/**
	 * @param gameStyle the gameStyle to set
	 */
	public void setGameStyle(Utils.GameStyle gameStyle) {
		this.gameStyle = gameStyle;
	}

	/**
	 * @return the gameType
	 */
	public Utils.GameType getGameType() {
		return gameType;
	}

	/**
	 * @param gameType the gameType to set
	 */
	public void setGameType(Utils.GameType gameType) {
		this.gameType = gameType;
	}

	/**
	 * @return the serverType
	 */
	public Utils.ServerType getServerType() {
		return serverType;
	}

	/**
	 * @param serverType the serverType to set
	 */
	public void setServerType(Utils.ServerType serverType) {
		this.serverType = serverType;
	}

	/**
	 * @return the team
	 */
	public int getTeam() {
		return team;
	}

	/**
	 * @param team the team to set
	 */
	public void setTeam(int team) {
		this.team = team;
	}
	

	/**
	 * @param gameNum the gameNum to set
	 */
	public void setGameNum(int gameNum) {
		this.gameNum = gameNum;
	}

	/**
	 * @return the gameNum
	 */
	public int getGameNum() {
		return gameNum;
	}

	/**
	 * @return the gameCategory
	 */
	public Utils.GameCategory getGameCategory() {
		return gameCategory;
	}

	/**
	 * @param gameCategory the gameCategory to set
	 */
	public void setGameCategory(Utils.GameCategory gameCategory) {
		this.gameCategory = gameCategory;
	}

	/**
	 * @return the victoryPoints
	 */
	public int getVictoryPoints() {
		return victoryPoints;
	}

	/**
	 * @param victoryPoints the victoryPoints to set
	 */
	public void setVictoryPoints(int victoryPoints) {
		this.victoryPoints = victoryPoints;
	}

	/**
	 * @return the victoryCondition
	 */
	public int getVictoryCondition() {
		return victoryCondition;
	}

	/**
	 * @param victoryCondition the victoryCondition to set
	 */
	public void setVictoryCondition(int victoryCondition) {
		this.victoryCondition = victoryCondition;
	}

	/**
	 * @return the start date
	 */
	public long getGameStartDate() {
		return gameStartDate;
	}

	/**
	 * @param gameStartDate the game start date to set
	 */
	public void setGameStartDate(long gameStartDate) {
		this.gameStartDate = gameStartDate;
	}
	
	/**
	 * @return the gameVictoryDate
	 */
	public long getGameVictoryDate() {
		return gameVictoryDate;
	}

	/**
	 * @param gameVictoryDate the gameVictoryDate to set
	 */
	public void setGameVictoryDate(long gameVictoryDate) {
		this.gameVictoryDate = gameVictoryDate;
	}

	/**
	 * @return the gameName
	 */
	public String getGameName() {
		return gameName;
	}

	/**
	 * @param gameName the gameName to set
	 */
	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	/**
	 * @return the deviceType
	 */
	public Utils.DeviceType getDeviceType() {
		return deviceType;
	}

	/**
	 * @param deviceType the deviceType to set
	 */
	public void setDeviceType(Utils.DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * @return the game slot
	 */
	public int getGameSlot() {
		return gameSlot;
	}

	/**
	 * @param gameSlot the game slot to set
	 */
	public void setGameSlot(int gameSlot) {
		this.gameSlot = gameSlot;
	}

	/**
	 * @return the milliseconds left in current round
	 */
	public long getMillisecondsLeft() {
		return millisecondsLeft;
	}

	/**
	 * @param millisecondsLeft
	 */
	public void setMillisecondsLeft(long millisecondsLeft) {
		this.millisecondsLeft = millisecondsLeft;
	}

	/**
	 * @return version
	 */
	public double getVersion() {
		return version;
	}

	/**
	 * @param version
	 */
	public void setVersion(double version) {
		this.version = version;
	}

	/**
	 * @param gameDetails
	 */
	public void copy(GameDetails gameDetails) {
		
		this.numPlayers = gameDetails.getNumPlayers();
	    this.numLevels = gameDetails.getNumLevels();
	    this.boardSize = gameDetails.getBoardSize();
	    this.gameCategory = gameDetails.getGameCategory();
		this.gameNum = gameDetails.getGameNum();
		this.gameName = gameDetails.getGameName();
		this.gameStartDate = System.currentTimeMillis();
	    this.gameStyle = gameDetails.getGameStyle();
	    this.gameType = gameDetails.getGameType();
	    this.serverType = gameDetails.getServerType();
	    this.team = gameDetails.getTeam();
	    this.victoryCondition = gameDetails.getVictoryCondition();
	    this.victoryPoints = gameDetails.getVictoryPoints();
	    
	    // set the end date of the round by adding the remaining time to the start date
	    if(this.victoryCondition == VICTORY_TIME){
	    	this.gameVictoryDate = this.gameStartDate + gameDetails.getMillisecondsLeft();
	    }
	}

	public void saveToFile(Context mContext) {
		FileOutputStream outputStream;
		DataOutputStream os = null;
		try {
			// One file per type and slot: type value 2, slot 0 gives "gameDetails20".
			outputStream = mContext.openFileOutput(GAMEDETAILSFILE + gameType.getValue() + this.gameSlot, Context.MODE_PRIVATE);
			os = new DataOutputStream(outputStream);
			// Field order must match loadFromFile exactly. millisecondsLeft, gameSlot and version
			// are not written. A null gameName or enum field throws NullPointerException, which is
			// not caught here; the stream is closed all the same.
			os.writeUTF(gameName);
			os.writeLong(gameStartDate);
			os.writeLong(gameVictoryDate);
			os.writeInt(victoryPoints);
			os.writeInt(victoryCondition);
			os.writeInt(gameNum);
			os.writeInt(gameType.getValue());
			os.writeInt(serverType.getValue());
			os.writeInt(gameStyle.getValue());
			os.writeInt(gameCategory.getValue());
			os.writeInt(numPlayers);
			os.writeInt(deviceType.getValue());
			os.writeInt(boardSize);
			os.writeInt(numLevels);
			os.writeInt(team);
			os.flush();
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			// On a write error the stream is closed below, but a partly written file can remain.
			ex.printStackTrace();
		} finally {
			if(os!=null)try {os.close();} catch (IOException e) {}
		}
	}

	public void loadFromFile(Context mContext, Utils.GameType type, int gameSlot) {
		FileInputStream inputStream;
		DataInputStream dataIn = null;
		this.gameType = type;
		this.gameSlot = gameSlot;
		try {
			// Type and slot are kept even if the file is missing. Fields never reached keep their
			// previous values, including after a short file ends the read early.
			inputStream = mContext.openFileInput(GAMEDETAILSFILE + gameType.getValue() + gameSlot);
			dataIn = new DataInputStream(inputStream);
			gameName = dataIn.readUTF();
			gameStartDate = dataIn.readLong();
			gameVictoryDate = dataIn.readLong();
			victoryPoints = dataIn.readInt();
			victoryCondition = dataIn.readInt();
			gameNum = dataIn.readInt();
			// The stored type replaces the one passed in.
			gameType = Utils.getGameType(dataIn.readInt());
			serverType = Utils.getServerType(dataIn.readInt());
			gameStyle = Utils.getGameStyle(dataIn.readInt());
			gameCategory = Utils.getGameCategory(dataIn.readInt());
			numPlayers = dataIn.readInt();
			deviceType = Utils.getDeviceType(dataIn.readInt());
			boardSize = dataIn.readInt();
			numLevels = dataIn.readInt();
			team = dataIn.readInt();
			dataIn.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if(dataIn!=null)try {dataIn.close();} catch (IOException e2) {}
		}
		
	}
}
