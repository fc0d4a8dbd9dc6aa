package com.zenvobex.android.genericpassenger.activity;

public class Country {

	private int code;
	private String name;
	private String short_name;
	private int area;

	public Country(int code, String name, String short_name, int area) {
		this.code = code;
		this.name = name;
		this.short_name = short_name;
		this.area = area;
	}

	public int getArea() {
		return area;
	}

	public int getCode() {
		return code;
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
