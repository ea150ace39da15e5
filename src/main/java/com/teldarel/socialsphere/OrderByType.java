/*
 * Two ordering choices: by name or by date.
 */
package com.teldarel.socialsphere;

public enum OrderByType {

	 NAME,DATE;
}
