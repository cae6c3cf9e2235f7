/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package com.galreFen.driver.CustomExceptions;

public class CommException extends Exception {
	private static final long serialVersionUID = -4489578367032905172L;

	public CommException() {
		
	}
}
