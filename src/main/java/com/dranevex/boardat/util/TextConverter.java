/*
 * isConvertible scans the characters one by one, and convert either passes the text through or
 * lower-cases it.
 */
package com.dranevex.boardat.util;

/**
 * Converts text that needs no pinyin lookup: text whose characters are all 128 or below. Such
 * text is kept as it is, or lower-cased when the converter is made with lowerCase set.
 */
public class TextConverter {
	private boolean lowerCase;

	public TextConverter(boolean lowerCase) {
		this.lowerCase = lowerCase;
	}

	public boolean isConvertible(String text) {
		// Empty text is convertible; character 128 itself passes.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) > 128) {
				return false;
			}
		}
		return true;
	}

	public String convert(String text) {
		// Uses the default locale.
		return lowerCase ? text.toLowerCase() : text;
	}
}
