/*
 * Compares strings with a Collator at primary strength, so case and accent differences do not
 * change the order. Null is treated as the empty string.
 */
package com.ibm.team.integration.lqe.lib.utils;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Compares strings according to a locale
 */
public class StringComparator implements Comparator<String> {
	private final Collator collator;

	public StringComparator(Locale locale) {
		collator = getBestCollator(locale);
		collator.setStrength(Collator.PRIMARY);
	}

	@Override
	public int compare(String one, String two) {
		return collator.compare(nc(one), nc(two));
	}

	/**
	 * The requested locale is used only if Collator lists it as available; otherwise the default
	 * locale's collator is used.
	 */
	private static Collator getBestCollator(Locale desired) {
		final List<Locale> available = Arrays.asList(Collator.getAvailableLocales());
		if(available.contains(desired)) {
			return Collator.getInstance(desired);
		}
		return Collator.getInstance();
	}

	/**
	 * Maps null to "", so null sorts equal to the empty string.
	 */
	private String nc(String s) {
		return s == null ? "" : s;
	}
}
