package com.solvator.petmatchapp.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class HtmlUtils {

	/**
	 * Decodes as JavaScript's decodeURIComponent does: percent escapes as UTF-8, while a plus
	 * stays a plus. Text that is not validly encoded is returned as it is.
	 */
	public static String decodeURIComponent(String encoded) {
		try {
			return URLDecoder.decode(encoded.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return encoded;
		} catch (IllegalArgumentException e) {
			return encoded;
		}
	}
}
