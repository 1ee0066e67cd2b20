/*
 * Turns each URLSpan into a GarbetoSpan carrying the same URL, for RichTextUtils.replaceAll.
 */
package ru.garbeto.util;

import android.text.style.URLSpan;

public class URLSpanConverter implements RichTextUtils.SpanConverter<URLSpan, GarbetoSpan> {

	@Override
	public GarbetoSpan convert(URLSpan span) {
		return new GarbetoSpan(span.getURL());
	}
}
