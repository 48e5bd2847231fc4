/*
 * String helpers: UTF-8 encoding, joining with a separator, and building a list that, unlike
 * Arrays.asList alone, can grow or shrink.
 */
package com.briravex.utilities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtilities {
	public static byte[] getBytes(String string) {
		return string.getBytes(StandardCharsets.UTF_8);
	}

	public static List<String> getList(String... strings) {
		return new ArrayList<String>(Arrays.asList(strings));
	}

	public static String join(List<String> strings, String separator) {
		return String.join(separator, strings);
	}
}
