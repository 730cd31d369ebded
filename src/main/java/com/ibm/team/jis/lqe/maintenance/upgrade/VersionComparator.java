/*
 * Compares two versions in three stages, each consulted only when the earlier ones tie: release,
 * then milestone, then build id. Every stage first normalises its parts through nn, so null and
 * surrounding blanks count as empty. Being Serializable lets it serve as the comparator of
 * serializable sorted collections.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade;

import java.io.Serializable;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders versions by release, then milestone, then build id.
 * <ul>
 * <li>Releases compare numerically part by part, a missing part counting as 0 (1.0 = 1.0.0 &lt;
 * 1.0.0.1 &lt; 10.0).</li>
 * <li>Milestones rank sprints (S), milestones (M) and release candidates (RC) before the release
 * itself, which has an empty milestone; within a kind the number decides (S5 &lt; S11). Other
 * milestones rank after RC and compare as text.</li>
 * <li>An empty build id comes first; build ids compare by their I&lt;yyyyMMdd&gt;-&lt;hhmm&gt;
 * stamp when both have one, else as text.</li>
 * </ul>
 * A null part counts as empty.
 */
public class VersionComparator implements Comparator<IVersion>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final Pattern MILESTONE = Pattern.compile("([A-Za-z]*)(\\d*)(.*)"); //$NON-NLS-1$

	private static final Pattern BUILD_STAMP = Pattern.compile("I(\\d{8})-(\\d{4})"); //$NON-NLS-1$

	@Override
	public int compare(IVersion v1, IVersion v2) {
		int c = compareRelease(v1.getRelease(), v2.getRelease());
		if (c != 0) {
			return c;
		}
		c = compareMilestone(v1.getMilestone(), v2.getMilestone());
		if (c != 0) {
			return c;
		}
		return compareBuildId(v1.getBuildId(), v2.getBuildId());
	}

	private static String nn(String s) {
		return s == null ? "" : s.trim(); //$NON-NLS-1$
	}

	static int compareRelease(String r1, String r2) {
		String[] p1 = nn(r1).isEmpty() ? new String[0] : nn(r1).split("\\."); //$NON-NLS-1$
		String[] p2 = nn(r2).isEmpty() ? new String[0] : nn(r2).split("\\."); //$NON-NLS-1$
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			String a = i < p1.length ? p1[i] : "0"; //$NON-NLS-1$
			String b = i < p2.length ? p2[i] : "0"; //$NON-NLS-1$
			int c = compareNumberOrText(a, b);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static int compareNumberOrText(String a, String b) {
		if (a.matches("\\d+") && b.matches("\\d+")) { //$NON-NLS-1$ //$NON-NLS-2$
			return Long.compare(Long.parseLong(a), Long.parseLong(b));
		}
		// If either part contains a non-digit, plain string order applies.
		return a.compareTo(b);
	}

	private static int rank(String kind, String milestone) {
		if (milestone.isEmpty()) {
			return 4; // the release itself
		}
		if (kind.equalsIgnoreCase("S")) { //$NON-NLS-1$
			return 0;
		}
		if (kind.equalsIgnoreCase("M")) { //$NON-NLS-1$
			return 1;
		}
		if (kind.equalsIgnoreCase("RC")) { //$NON-NLS-1$
			return 2;
		}
		return 3;
	}

	static int compareMilestone(String m1, String m2) {
		String a = nn(m1);
		String b = nn(m2);
		Matcher ma = MILESTONE.matcher(a);
		Matcher mb = MILESTONE.matcher(b);
		// matches must run before group can be read; it splits the milestone into leading letters,
		// digits and the remainder.
		ma.matches();
		mb.matches();
		int c = Integer.compare(rank(ma.group(1), a), rank(mb.group(1), b));
		// Equal ranks with an empty a mean both are the release itself, since rank 4 comes only
		// from emptiness, so 0 is returned.
		if (c != 0 || a.isEmpty()) {
			return c;
		}
		// Unknown kinds such as beta compare as whole text; known kinds compare their numbers, a
		// missing number counting as 0, then their remainders, so M9 is less than M10 and RC1 less
		// than RC2.
		if (rank(ma.group(1), a) == 3) {
			return a.compareTo(b);
		}
		String na = ma.group(2).isEmpty() ? "0" : ma.group(2); //$NON-NLS-1$
		String nb = mb.group(2).isEmpty() ? "0" : mb.group(2); //$NON-NLS-1$
		c = compareNumberOrText(na, nb);
		if (c != 0) {
			return c;
		}
		return ma.group(3).compareTo(mb.group(3));
	}

	static int compareBuildId(String b1, String b2) {
		String a = nn(b1);
		String b = nn(b2);
		if (a.isEmpty() || b.isEmpty()) {
			// An empty build id sorts before any non-empty one, and two empty ids are equal.
			return Boolean.compare(!a.isEmpty(), !b.isEmpty());
		}
		Matcher ma = BUILD_STAMP.matcher(a);
		Matcher mb = BUILD_STAMP.matcher(b);
		if (ma.find() && mb.find()) {
			// The eight and four digit groups join into a fixed-width twelve-digit string, so text
			// order equals numeric order; equal stamps fall through to whole-id text order.
			int c = (ma.group(1) + ma.group(2)).compareTo(mb.group(1) + mb.group(2));
			if (c != 0) {
				return c;
			}
		}
		return a.compareTo(b);
	}
}
