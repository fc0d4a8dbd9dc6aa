/*
 * Checked exception that carries a message together with the underlying cause.
 */
package com.zenvobex.android.genericpassenger.payment;

public class EncrypterException extends Exception {

	private static final long serialVersionUID = 2699577096011945290L;

	public EncrypterException(String message, Throwable originalException) {
		super(message, originalException);
	}

}
