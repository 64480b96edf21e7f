/*
 * Holds one pain entry as a mutable bean: a point name, a possible concern, a level and a duration
 * count, all set and read through plain accessors, with toString printing the four values on one
 * line.
 */
package com.welbenia.goodfeet.models;

import org.json.JSONObject;

public class Pain extends BaseData {

    /**
     * Until a setter runs, the two ints read 0 and the two strings null; no setter checks a range
     * or rejects null.
     */
    private int howLong;
    private String pointName;
    private String possibleConcern;
    private int painLevel;

    public Pain() {
    }

    public int getHowLong() {
        return howLong;
    }

    public void setHowLong(int howLong) {
        this.howLong = howLong;
    }

    public int getPainLevel() {
        return painLevel;
    }

    public void setPainLevel(int painLevel) {
        this.painLevel = painLevel;
    }

    public String getPossibleConcern() {
        return possibleConcern;
    }

    public void setPossibleConcern(String possibleConcern) {
        this.possibleConcern = possibleConcern;
    }

    public String getPointName() {
        return pointName;
    }

    public void setPointName(String pointName) {
        this.pointName = pointName;
    }


    @Override
    public String toString() {
        return "Pain{" +
                "howLong='" + howLong + '\'' +
                ", pointName='" + pointName + '\'' +
                ", possibleConcern='" + possibleConcern + '\'' +
                ", painLevel=" + painLevel +
                '}';
    }

    @Override
    public boolean parseData(JSONObject data) {
        return false;
    }
}
