/*
 * Value object holding a flag offset, a name, a short name and an area number; toString returns
 * the name, so list adapters display it directly.
 */
package com.zenvobex.android.genericpassenger.activity;

public class Country {

	private int flagOffset;
	private String name;
	private String short_name;
	private int area;

	public Country(int flagOffset, String name, String short_name, int area) {
		this.flagOffset = flagOffset;
		this.name = name;
		this.short_name = short_name;
		this.area = area;
	}

	public int getArea() {
		return area;
	}

	public int getFlagOffset() {
		return flagOffset;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return short_name;
	}

	@Override
	public String toString() {
		return name;
	}

}
