/*
 * Declares an entry point whose main method does nothing.
 */
package com.fendenor.codecoverage.check;

public class test {

	public static void main(String[] args) {
	}

}
