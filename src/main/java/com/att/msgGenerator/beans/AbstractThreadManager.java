/*
 * Static helpers that render double, int and object arrays as brace-wrapped, comma-separated text
 * for the toString methods of subclasses.
 */
package com.att.msgGenerator.beans;

public abstract class AbstractThreadManager {
	public static final String getArrayAsString(double[] array) {

		StringBuilder toRet = new StringBuilder("{");

		for (int i = 0; i < array.length; i++) {
			toRet.append(array[i]);
			// The separator goes only between elements, so {1, 2} has no trailing comma and an
			// empty array yields {}.
			if (i < array.length - 1)
				toRet.append(", ");
		}

		toRet.append("}");

		return toRet.toString();
	}
	
	public static final String getArrayAsString(int[] array) {

		StringBuilder toRet = new StringBuilder("{");

		for (int i = 0; i < array.length; i++) {
			toRet.append(array[i]);
			if (i < array.length - 1)
				toRet.append(", ");
		}

		toRet.append("}");

		return toRet.toString();
	}
	
	public static final String getArrayAsString(Object[] array) {

		StringBuilder toRet = new StringBuilder("{");

		for (int i = 0; i < array.length; i++) {
			toRet.append(array[i]);
			if (i < array.length - 1)
				toRet.append(", ");
		}

		toRet.append("}");

		return toRet.toString();
	}
}
