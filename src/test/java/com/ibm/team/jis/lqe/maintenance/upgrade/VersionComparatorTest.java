/*
 * Tests VersionComparator, which orders Version values by release, then milestone, then build.
 * Releases compare number by number, milestones rank sprints, milestones, release candidates and
 * then the bare release, and builds order by their stamp. The last test shows the release
 * constants sort back into release order from reverse.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.jis.lqe.config.pojo.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class VersionComparatorTest {

	/**
	 * The comparator holds no state, so one instance serves every test.
	 */
	private final VersionComparator c = new VersionComparator();

	/**
	 * Builds a Version from release, milestone and build strings; an empty string means none.
	 */
	private static Version v(String release, String milestone, String build) {
		return new Version(release, milestone, build);
	}

	@Test
	public void releasesCompareNumericallyPartByPart() {
		// Parts compare as numbers: 2 < 10, whereas as text "10.0" would sort first.
		assertTrue(c.compare(v("2.0", "", ""), v("10.0", "", "")) < 0);
		// A longer release with an extra nonzero part is later, whatever its milestone.
		assertTrue(c.compare(v("6.0.6", "", ""), v("6.0.6.1", "M1", "")) < 0);
		// Release is compared before milestone, so equal milestones leave 1.0.4 ahead of 2.0.
		assertTrue(c.compare(v("1.0.4", "S9", ""), v("2.0", "S9", "")) < 0);
		// Missing trailing parts count as zero, so 1.0 and 1.0.0 are equal.
		assertEquals(0, c.compare(v("1.0", "", ""), v("1.0.0", "", "")));
	}

	@Test
	public void milestonesRankSprintsMilestonesCandidatesThenRelease() {
		// Sprint numbers compare numerically: 05 < 11, and M9 < M10 below.
		assertTrue(c.compare(Version.V103S05, Version.V103S11) < 0);
		assertTrue(c.compare(Version.V60M9, Version.V60M10) < 0);
		assertTrue(c.compare(Version.V70M7, Version.V70RC1) < 0);
		assertTrue(c.compare(Version.V70RC1, v("7.0", "", "")) < 0);
	}

	@Test
	public void emptyBuildComesFirstThenBuildsByStamp() {
		// A version without a build comes before the same version with a build stamp, and stamps
		// compare by date.
		assertTrue(c.compare(Version.V104S7, Version.V104S7_20131120) < 0);
		assertTrue(c.compare(Version.V104S7_20131120, Version.V104S7_20131203) < 0);
		assertTrue(c.compare(Version.V104S7_20131203, Version.V104S8) < 0);
		// an iFix build of a release follows its release candidates
		assertTrue(c.compare(Version.V601RC1, Version.V601IFix3) < 0);
		// The interim build of RC2 falls between RC2 and RC3.
		assertTrue(c.compare(Version.V6061RC2, Version.V6061RC2_INTERIM) < 0);
		assertTrue(c.compare(Version.V6061RC2_INTERIM, Version.V6061RC3) < 0);
	}

	@Test
	public void theReleaseConstantsAreInReleaseOrder() {
		// The expected list is in release order; reversing it and then sorting must restore it, so
		// VNext must compare after every dated constant.
		List<IVersion> expected = Arrays.<IVersion> asList(Version.V10, Version.V103S05, Version.V103S11, Version.V104S6,
				Version.V104S9_20140115, Version.V20S9, Version.V20S10_20140221, Version.V201S2_20140605, Version.V60M8,
				Version.V60M11, Version.V601M2, Version.V601IFix3, Version.V602M1, Version.V603M6, Version.V606M5,
				Version.V606iFix003, Version.V6061M1, Version.V6061RC4, Version.V70M1, Version.V70RC1, Version.VNext);
		List<IVersion> sorted = new ArrayList<IVersion>(expected);
		Collections.reverse(sorted);
		Collections.sort(sorted, c);
		assertEquals(expected, sorted);
	}
}
