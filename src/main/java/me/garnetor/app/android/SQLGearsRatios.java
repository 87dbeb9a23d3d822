/*
 * Plain data holder for one row of gear ratios: a row id, a gear count and six ratio fields, each
 * with a getter and a setter and no checks between them.
 */
package me.garnetor.app.android;

/**
 * Holder for one GearsRatios row, filled by cursorToRatios from the column positions of
 * allColumns.
 */
public class SQLGearsRatios {
	private long id;
	/**
	 * Nothing here ties this count to the six ratio fields; with a count below six, the higher
	 * fields keep whatever was set, 0.0 by default.
	 */
	private int gearsNumber;
	/**
	 * Plain doubles, so a ratio never set reads 0.0.
	 */
	private double firstGear;
	private double secondGear;
	private double thirdGear;
	private double fourthGear;
	private double fifthGear;
	private double sixthGear;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getGearsNumber() {
		return gearsNumber;
	}
	public void setGearsNumber(int gearsNumber) {
		this.gearsNumber = gearsNumber;
	}
	public double getFirstGear() {
		return firstGear;
	}
	public void setFirstGear(double firstGear) {
		this.firstGear = firstGear;
	}
	public double getSecondGear() {
		return secondGear;
	}
	public void setSecondGear(double secondGear) {
		this.secondGear = secondGear;
	}
	public double getThirdGear() {
		return thirdGear;
	}
	public void setThirdGear(double thirdGear) {
		this.thirdGear = thirdGear;
	}
	public double getFourthGear() {
		return fourthGear;
	}
	public void setFourthGear(double fourthGear) {
		this.fourthGear = fourthGear;
	}
	public double getFifthGear() {
		return fifthGear;
	}
	public void setFifthGear(double fifthGear) {
		this.fifthGear = fifthGear;
	}
	public double getSixthGear() {
		return sixthGear;
	}
	public void setSixthGear(double sixthGear) {
		this.sixthGear = sixthGear;
	}
}
