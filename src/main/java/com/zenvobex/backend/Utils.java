/*
 * Formats dates as text with SimpleDateFormat in three fixed patterns, all going through one
 * method that turns a null date or a formatting error into an empty string. getFormattedAmount
 * returns the amount's plain string form.
 */
package com.zenvobex.backend;

import com.splunk.mint.Mint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	public static String convertDateToString(Date date){
		return convertDateToStringWithFormat(date,"yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Builds a new formatter with the default locale on every call. A formatting exception is
	 * reported to Mint and not rethrown. Example: the "HH:mm" pattern on a time of 14:05 gives
	 * "14:05".
	 */
	public static String convertDateToStringWithFormat(Date date, String dateFormat){
		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		String f = "";
		if(date != null) {
			try {
				f = df.format(date);
			} catch (Exception e) {
                Mint.logException(e);
            }
		}
		return f;
	}
	
	public static String convertDateToTimeString(Date date){
		return convertDateToStringWithFormat(date,"HH:mm");
	}
	
	public static String convertDateToDateString(Date date){
		return convertDateToStringWithFormat(date,"dd/MM/yyyy");
	}
	
	/**
	 * Returns the plain string form of the amount; the digit count is not applied.
	 */
	public static String getFormattedAmount(double amount, int limitDigits) {
		return String.valueOf(amount);
	}
}
