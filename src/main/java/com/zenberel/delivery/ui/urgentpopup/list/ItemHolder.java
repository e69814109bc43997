/*
 * Mutable holder of one address row's display values. AddressesAdapter fills it once with
 * ready-formatted strings and a row number, and AddressViewHolder.bind reads them. Strings that
 * are never set stay null.
 */
package com.zenberel.delivery.ui.urgentpopup.list;

public class ItemHolder {
	private String metroName;
	private String distanceFrom;
	private String address;
	private String timeInterval;
	private String comment;
	private int number;
	/**
	 * -1 marks "no station colour"; AddressViewHolder.bind then uses the row's default text
	 * colours.
	 */
	private int subwayStationColor = -1;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getMetroName() {
		return metroName;
	}

	public void setMetroName(String metroName) {
		this.metroName = metroName;
	}

	public String getDistanceFrom() {
		return distanceFrom;
	}

	public void setDistanceFrom(String distanceFrom) {
		this.distanceFrom = distanceFrom;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(String timeInterval) {
		this.timeInterval = timeInterval;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getSubwayStationColor() {
		return subwayStationColor;
	}

	public void setSubwayStationColor(int subwayStationColor) {
		this.subwayStationColor = subwayStationColor;
	}
}
