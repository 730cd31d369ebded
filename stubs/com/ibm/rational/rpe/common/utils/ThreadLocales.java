// Stand-in for the document generator's (RPE) per-thread locale; not the real library.
package com.ibm.rational.rpe.common.utils;

import com.ibm.icu.util.ULocale;

public class ThreadLocales {
	private static final ThreadLocal<ULocale> LOCALE = new ThreadLocal<ULocale>();

	public static void setThreadLocale(ULocale locale) {
		LOCALE.set(locale);
	}

	public static ULocale getThreadLocale() {
		ULocale locale = LOCALE.get();
		return locale != null ? locale : ULocale.getDefault();
	}
}
