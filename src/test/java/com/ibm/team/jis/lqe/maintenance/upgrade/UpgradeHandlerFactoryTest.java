/*
 * Tests how UpgradeHandlerFactory.createHandlers builds the upgrade plan for stored data of a
 * given version. The plan maps each target version to the ordered handlers that bring data up to
 * it, and holds only targets newer than the input. UpgradeUtil.requiresUpgrade must agree,
 * returning false exactly when the plan is empty.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.jis.lqe.config.pojo.Version;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.CombinedMinorShapeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.LuceneReindexHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.SkippedResourceKeyHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.VersionedResourceShapeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.handler.Vocab70RC1Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UpgradeHandlerFactoryTest {

	@Test
	public void currentDataNeedsNoUpgrade() {
		assertTrue(UpgradeHandlerFactory.createHandlers(Version.CURRENT).isEmpty());
		assertFalse(UpgradeUtil.requiresUpgrade(Version.CURRENT));
		// A 7.0 release that carries a build stamp also counts as current.
		assertFalse(UpgradeUtil.requiresUpgrade(new Version("7.0", "", "LQE_7.0-I20190601-1200")));
	}

	@Test
	public void olderDataGetsOnlyTheNewerSteps() {
		// From 7.0 M7 only the RC1 target is left; its two handlers must run vocabulary first,
		// then the skipped-resource key step.
		Map<IVersion, List<IUpgradeHandler>> handlers = UpgradeHandlerFactory.createHandlers(Version.V70M7);
		assertEquals(1, handlers.size());
		List<IUpgradeHandler> steps = handlers.get(Version.V70RC1);
		assertEquals(2, steps.size());
		assertTrue(steps.get(0) instanceof Vocab70RC1Handler);
		assertTrue(steps.get(1) instanceof SkippedResourceKeyHandler);
		assertTrue(UpgradeUtil.requiresUpgrade(Version.V70M7));
	}

	@Test
	public void stepsRunInVersionOrder() {
		// V10 is the oldest constant, so the plan holds every step; the key order must follow
		// VersionComparator, not the order in which entries were added.
		Map<IVersion, List<IUpgradeHandler>> handlers = UpgradeHandlerFactory.createHandlers(Version.V10);
		List<IVersion> keys = new ArrayList<IVersion>(handlers.keySet());
		// V103S05 is added after V103S11 but runs before it
		assertTrue(keys.indexOf(Version.V103S05) < keys.indexOf(Version.V103S11));
		assertEquals(Version.V70RC1, keys.get(keys.size() - 1));
		// The comparison must be strictly below zero, so no two keys may compare equal.
		for (int i = 1; i < keys.size(); i++) {
			assertTrue(new VersionComparator().compare(keys.get(i - 1), keys.get(i)) < 0);
		}
	}

	@Test
	public void dataFromTheStoreConsolidationGetsTheLuceneReindex() {
		// Data stamped with the 2014-02-21 build gets the Lucene reindex as the first step of the
		// 2.0.1 S2 target.
		List<IUpgradeHandler> steps = UpgradeHandlerFactory.createHandlers(Version.V20S10_20140221).get(Version.V201S2_20140605);
		assertTrue(steps.get(0) instanceof LuceneReindexHandler);
	}

	@Test
	public void shapeStepDependsOnWhetherTheInterimBuildRan() {
		// The first 7.0 M1 step depends on the build: RC2 data gets the combined shape handler,
		// while RC2 interim data gets only the versioned-resource shape handler.
		assertTrue(UpgradeHandlerFactory.createHandlers(Version.V6061RC2).get(Version.V70M1).get(0) instanceof CombinedMinorShapeHandler);
		assertTrue(UpgradeHandlerFactory.createHandlers(Version.V6061RC2_INTERIM).get(Version.V70M1).get(0) instanceof VersionedResourceShapeHandler);
	}

	@Test(expected = IllegalArgumentException.class)
	public void nullVersionIsRejected() {
		// A null version is refused with IllegalArgumentException, not treated as the oldest.
		UpgradeHandlerFactory.createHandlers(null);
	}
}
