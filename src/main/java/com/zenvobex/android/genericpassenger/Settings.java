/*
 * Groups app-wide constants: company values, with the taxi and country identifiers read from the
 * given Context's string resources; the trip status codes as plain strings; and a configuration
 * number for programmed trips.
 */
package com.zenvobex.android.genericpassenger;

import android.content.Context;

public interface Settings {

	public class COMPANY {
		public static final String bugsense = "YOUR_BUGSENSE_API_KEY";

		public static String getRtaxi(Context ctx) {
			return ctx.getString(R.string.rtaxi);
		}

		public static String getCountry(Context ctx) {
			return ctx.getString(R.string.country);
		}
	}
	
	/**
	 * Fields of a nested interface are implicitly public static final, so these are compile-time
	 * string constants.
	 */
	public interface STATUS {
	    String canceled = "CANCELED";
	    String canceledEmp = "CANCELED_EMP";
		String calificated = "CALIFICATED";
		String assignedTaxi = "ASSIGNEDTAXI";
		String assignedRadioTaxi = "ASSIGNEDRADIOTAXI";
		String holdingUser = "HOLDINGUSER";
		String programmed = "PROGRAMMED";
		String completed = "COMPLETED";
		String inTransaction = "INTRANSACTION";
		String inTransactionTaxi = "INTRANSACTIONRADIOTAXI";
		String pending = "PENDING";
	}

	public interface CONFIG {
		public static Integer TIME_TO_PROG_TRIP = 14;
	}

}
