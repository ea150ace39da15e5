/*
 * Lets a renderer be handed an ArithmeticException to deal with.
 */
package com.teldarel.socialsphere;

public interface BaseRenderer {
	public void handleArithmeticException(ArithmeticException e);
}
