/*
 * Unchecked exception that carries only a message string.
 */
package com.teldarel.socialsphere;

public class WhirliiException extends RuntimeException {
	private static final long serialVersionUID = -1601302555745005257L;

	public WhirliiException(String msg) {
		super(msg);
	}
}
