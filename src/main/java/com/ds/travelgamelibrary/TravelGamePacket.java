/*
 * A serializable game message whose packetType tells the reader which fields mean something. Each
 * constructor fills only the fields for its own kind: a DATA move (team, board, tile position,
 * level change and success), a victory-points value, a time left, a bare type, or a history list.
 * Every other field keeps its Java default of 0, false or null. Setters can change the success
 * flag, points, time, type or history after the packet is built.
 */
package com.ds.travelgamelibrary;

import java.io.Serializable;
import java.util.List;

public class TravelGamePacket implements Serializable{

    /**
     * The ID is fixed so that serialized packets keep reading back while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum PacketType {DATA,RESPONSE,SUCCESS,VICTORYCHANGE,GAMEOVER,GAMEOVERREQUEST, HISTORY,CONTINUE,CONTINUEREQUEST};

    private int team;
    private int position;
    private int boardNum;
    private int packetId;
    private int fromLevel;
    private int toLevel;
    private int victoryPoints;
    /**
     * Derived in the DATA constructor and never passed in directly.
     */
    private boolean increase;
    private boolean response;
    private boolean success;
    private long millisecondsLeft;
    private PacketType packetType;
    private List<String> history;

    /**
     * increase is true only when the level goes up: 2→3 gives true, while 3→3 and 3→1 both give
     * false.
     */
    public TravelGamePacket(int team, int position, int fromLevel, int toLevel, int boardNum, boolean success) {
        this.team = team;
        this.position = position;
        this.fromLevel = fromLevel;
        this.toLevel = toLevel;
        this.boardNum = boardNum;
        this.success = success;
        increase = false;
        if(fromLevel < toLevel) {
            increase = true;
        }
        this.packetType = PacketType.DATA;

    }

    /**
     * With Java overloading, new TravelGamePacket(5) picks this constructor and new
     * TravelGamePacket(5L) picks the long one.
     */
    public TravelGamePacket(int victoryInt) {
        this.packetType = PacketType.VICTORYCHANGE;
        this.victoryPoints = victoryInt;
    }

    /**
     * This is also tagged VICTORYCHANGE; it sets only millisecondsLeft and leaves victoryPoints at
     * 0.
     */
    public TravelGamePacket(long millisecondsLeft) {
        this.packetType = PacketType.VICTORYCHANGE;
        this.millisecondsLeft = millisecondsLeft;
    }

    /**
     * Only the type is set, so every data field stays 0, false or null.
     */
    public TravelGamePacket(PacketType pType) {
        this.packetType = pType;
    }

    /**
     * The list is kept by reference, and its concrete class must itself be serializable (ArrayList
     * is) or writing the packet fails.
     */
    public TravelGamePacket(List<String> historyList) {
        this.history = historyList;
        this.packetType = PacketType.HISTORY;
    }

    public int getTeam() {
        return team;
    }

    public int getPosition() {
        return position;
    }

    public int getBoardNum() {
        return boardNum;
    }

    public int getPacketId() {
        return packetId;
    }

    public boolean isResponse() {
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getFromLevel() {
        return fromLevel;
    }

    public int getToLevel() {
        return toLevel;
    }

    public boolean isIncrease() {
        return increase;
    }

    public int getVictoryPoints() {
        return victoryPoints;
    }

    public void setVictoryPoints(int victoryPoints) {
        this.victoryPoints = victoryPoints;
    }

    public long getMillisecondsLeft() {
        return millisecondsLeft;
    }

    public void setMillisecondsLeft(long millisecondsLeft) {
        this.millisecondsLeft = millisecondsLeft;
    }

    public PacketType getPacketType() {
        return packetType;
    }

    /**
     * Changing the type does not reset any field set for the earlier type.
     */
    public void setPacketType(PacketType pType) {
        this.packetType = pType;
    }

    public List<String> getHistory() {
        return this.history;
    }

    public void setHistory(List<String> history) {
        this.history = history;
    }

}
