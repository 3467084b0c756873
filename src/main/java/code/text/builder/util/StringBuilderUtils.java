package code.text.builder.util;

import android.text.TextUtils;

public class StringBuilderUtils {

	public static StringBuilder newBuilder(String text) {
		return new StringBuilder(text);
	}

	/**
	 * The separator is appended only after a non-empty text.
	 */
	public static StringBuilder appendSeparator(String text, String separator) {
		StringBuilder builder = new StringBuilder(text);
		if (builder.length() > 0) {
			builder.append(separator);
		}
		return builder;
	}

	/**
	 * Joins the two texts with the separator; an empty text is left out together with the separator.
	 */
	public static String join(String first, String separator, String second) {
		if (TextUtils.isEmpty(second)) {
			return first;
		}
		return appendSeparator(first != null ? first : "", separator).append(second).toString();
	}
}
