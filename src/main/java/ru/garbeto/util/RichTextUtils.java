package ru.garbeto.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public class RichTextUtils {

	/**
	 * replaces all spans of the given type with spans of the converted type.
	 * <ul>
	 * <li>copies spanning ints from the old span to the new one</li>
	 * <li>does not preserve order of the spans</li>
	 * <li>does not touch non{@link CharacterStyle} spans</li>
	 * </ul>
	 * 
	 * @param <A> class type of the spans to be converted
	 * @param <B> class type of the new spans
	 * @param text the text to parse
	 * @param a class object representing spans of type A
	 * @param converter the {@link SpanConverter} implementation
	 * @return a {@link Spannable} in which the spans of type A are replaced by converted ones
	 */

	public static <A extends CharacterStyle, B extends CharacterStyle> Spannable replaceAll(final Spanned text, final Class<A> a, final SpanConverter<A, B> converter) {

		// Works on a copy, so the spans of the given text stay unchanged.
		final Spannable ret = new SpannableString(text);
		final int length = ret.length();

		// getSpans returns an array snapshot, so removing and adding spans inside the loop does
		// not change what is iterated.
		for (final A span : ret.getSpans(0, length, a)) {
			final int start = ret.getSpanStart(span);
			final int end = ret.getSpanEnd(span);
			final int flags = ret.getSpanFlags(span);
			ret.removeSpan(span);
			// Start, end and flags are read before removal because they can no longer be queried
			// once the span is gone.
			ret.setSpan(converter.convert(span), start, end, flags);
		}
		return ret;
	}

	/**
	 * Maps one span to its replacement; it is called once for each matching span.
	 */
	public interface SpanConverter<A extends CharacterStyle, B extends CharacterStyle> {

		public B convert(A span);
	}
}
