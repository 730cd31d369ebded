// Stand-in for the document generator's (RPE) template translation helper; not the real library (no translation is done).
package com.ibm.rational.rpe.common.utils;

public class TranslationUtils {
}
