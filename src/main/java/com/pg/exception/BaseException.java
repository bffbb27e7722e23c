/*
 * Checked exception that carries only a message; it has no constructor that takes a cause.
 */
package com.pg.exception;

public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}
}
