/*
 * Turns a name into pinyin text. The whole string is first offered to a shared TextConverter, and
 * pinyin4j is used one character at a time when that converter declines.
 */
package com.dranevex.boardat.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinConverter {
	/**
	 * Shared by all calls. Its convert output is used whenever isConvertible accepts the whole
	 * name.
	 */
	private static TextConverter converter = new TextConverter(false);

	// Converts non-ASCII characters to pinyin with a capitalized first letter;
	// other characters are kept as they are
	public static String toPinyin(String name) {
		String result = name;

		if (name == null) {
			return null;
		}

		try {
			if(converter.isConvertible(name) ){
				result = converter.convert(name);		
			}
			else{
				StringBuffer py = new StringBuffer();

				char[] arr = name.toCharArray();

				// Asks for lowercase readings without tones and with v standing for ü, so only the
				// first letter is raised to uppercase below.
				HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();

				defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);

				defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

				defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);

				for (int i = 0; i < arr.length; i++) {
					// Characters with a code of 128 or less are copied unchanged.
					if (arr[i] > 128) {
						try {
							String[] temp = PinyinHelper.toHanyuPinyinStringArray(
									arr[i], defaultFormat);
							// Only the first of the possible readings is used. A null array,
							// returned for a character with no reading, keeps the character as it
							// is.
							if (temp != null) {
								py.append(temp[0].substring(0, 1).toUpperCase())
										.append(temp[0].substring(1));
							} else {
								py.append(arr[i]);
							}
						} catch (BadHanyuPinyinOutputFormatCombination e) {

							// The character is not appended when the format is rejected.
							e.printStackTrace();

						}

					} else {
						py.append(arr[i]);
					}
				}
				result = py.toString();

			}
		} catch (Exception e) {
		}
		// If anything threw before result was reassigned, the original name is returned.
		return result;
	}

}
