/*
 * Mutable Java bean for the ring's sport state; its private fields are reached only through the
 * getter and setter pairs.
 */
package com.obdevex.ringsdk.bean;

/**
 * Sport state of the ring. sportStatus: 0 none, 1 active, 2 paused, 3 not yet synced;
 * duration in seconds, distance in metres, calories in kcal of the running sport.
 */
public class SportStatus {
    /**
     * Stored as given; setSportStatus does no range check, so values outside the documented codes
     * pass through unchanged.
     */
    private int sportStatus;
    private long sportId;
    private int sportType;
    private int duration;
    private int steps;
    private int distance;
    private int calories;

    /**
     * Leaves every field at zero until setters fill them.
     */
    public SportStatus() {
    }

    /**
     * Sets only status, id and type; duration, steps, distance and calories stay zero until their
     * setters run.
     */
    public SportStatus(int sportStatus, long sportId, int sportType) {
        this.sportStatus = sportStatus;
        this.sportId = sportId;
        this.sportType = sportType;
    }

    public int getSportStatus() { return sportStatus; }
    public void setSportStatus(int sportStatus) { this.sportStatus = sportStatus; }
    public long getSportId() { return sportId; }
    public void setSportId(long sportId) { this.sportId = sportId; }
    public int getSportType() { return sportType; }
    public void setSportType(int sportType) { this.sportType = sportType; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public int getSteps() { return steps; }
    public void setSteps(int steps) { this.steps = steps; }
    public int getDistance() { return distance; }
    public void setDistance(int distance) { this.distance = distance; }
    public int getCalories() { return calories; }
    public void setCalories(int calories) { this.calories = calories; }
}
