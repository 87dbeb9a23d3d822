package me.garnetor.app.android;

/**
 * Holder for one LocationSamples row, filled by cursorToSample from the column positions of
 * allColumns.
 */
public class SQLLocationSamples {
	private long id;
	private long tripId;
	private String longitude;
	private String latitude;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setTripId(long tripId) {
		this.tripId = tripId;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
}
