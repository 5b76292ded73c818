package com.ds.travelgamelibrary;

/**
 * One entry of a category's high score table. Sorting puts the best points per hour first.
 */
public class HighScore implements Comparable<HighScore> {

    private final String name;
    private final float pointsPerHour;
    private final int points;

    public HighScore(String name, float pointsPerHour, int points) {
        this.name = name;
        this.pointsPerHour = pointsPerHour;
        this.points = points;
    }

    public String getName() {
        return name;
    }

    public float getPointsPerHour() {
        return pointsPerHour;
    }

    public int getPoints() {
        return points;
    }

    @Override
    public int compareTo(HighScore other) {
        return Float.compare(other.pointsPerHour, pointsPerHour);
    }
}
