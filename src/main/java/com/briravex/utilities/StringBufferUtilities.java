package com.briravex.utilities;

public class StringBufferUtilities {
	/**
	 * A null value leaves the buffer empty.
	 */
	public static void set(StringBuffer buffer, String value) {
		clear(buffer);
		if (value != null) buffer.append(value);
	}

	public static void append(StringBuffer buffer, String value) {
		buffer.append(value);
	}

	public static void clear(StringBuffer buffer) {
		buffer.setLength(0);
	}

	/**
	 * Null for an empty buffer, so callers can tell "no output" from any text.
	 */
	public static String toString(StringBuffer buffer) {
		return buffer.length() > 0 ? buffer.toString() : null;
	}
}
