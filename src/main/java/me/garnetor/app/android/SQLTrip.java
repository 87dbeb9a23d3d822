/*
 * Holds one trip's values through getters and setters with no checks: distance, the averages of
 * speed, RPM and fuel, the date, a challenge flag and the challenge date.
 */
package me.garnetor.app.android;

public class SQLTrip {
	private long id;
	private float distance;
	public int avg_speed;
	private float avg_rpm;
	private float avg_fuel;
	private String date;
	/**
	 * The challenge flag is kept as an int to match the integer isChallenge column.
	 */
	private int IsChallenge;
	private String challengeDate;
	
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public float getDistance() {
		return distance;
	}
	public void setDistance(float distance) {
		this.distance = distance;
	}
	public int getAvgSpeed() {
		return avg_speed;
	}
	public void setAvgSpeed(int avgSpeed) {
		this.avg_speed = avgSpeed;
	}
	public float getAvgRpm() {
		return avg_rpm;
	}
	public void setAvgRpm(float avgRpm) {
		this.avg_rpm = avgRpm;
	}
	public float getAvgFuel() {
		return avg_fuel;
	}
	public void setAvgFuel(float avgFuel) {
		this.avg_fuel = avgFuel;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public int getIsChallenge() {
		return IsChallenge;
	}
	public void setIsChallenge(int IsChallenge) {
		this.IsChallenge = IsChallenge;
	}
	public String getChallengeDate() {
		return challengeDate;
	}
	public void setChallengeDate(String challengeDate) {
		this.challengeDate = challengeDate;
	}
	
	  /**
	   * Joins labels and values with no separator between fields, so distance 12.5 and speed 60
	   * give "Distance: 12.5Average speed: 60Average RPM: ...".
	   */
	  @Override
	  public String toString() {
	    return "Distance: " + distance + "Average speed: " + avg_speed + "Average RPM: " + avg_rpm + 
	    		"Average fuel consumption: " + avg_fuel + "Date: " + date + "IsChallenge: " +
	    		IsChallenge + "Challenge date: " + challengeDate;
	  }
}
