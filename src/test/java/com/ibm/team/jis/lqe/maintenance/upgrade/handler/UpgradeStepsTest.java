/*
 * Tests single upgrade steps on raw stored JSON and property maps.
 * RenameAppConfigKeysHandler.renameMembers moves members to their new names using the handler's
 * rename tables, and the update handlers each add or remove members a later release expects. Each
 * update call returns true only when it changed the object, so a second run is a no-op.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.BackupConfig;
import com.ibm.team.jis.lqe.config.pojo.BackupState;
import com.ibm.team.jis.lqe.config.pojo.NotificationConfig;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

public class UpgradeStepsTest {

	@Test
	public void renamedMembersMoveUnlessTheNewNameIsSet() throws Exception {
		// The new categories key is already set, so the old categories value must be dropped
		// rather than moved over it; other is not in the table and must survive.
		JSONObject json = new JSONObject();
		json.put("recipients", "a@b");
		json.put("categories", "old");
		json.put(NotificationConfig.KEY_CATEGORIES, "new");
		json.put("other", 1);
		assertTrue(RenameAppConfigKeysHandler.renameMembers(json, RenameAppConfigKeysHandler.s10NotificationConfigKeyChange));
		assertEquals("a@b", json.get(NotificationConfig.KEY_RECIPIENTS));
		assertEquals("new", json.get(NotificationConfig.KEY_CATEGORIES));
		assertFalse(json.containsKey("recipients"));
		assertFalse(json.containsKey("categories"));
		assertEquals(1, ((Number) json.get("other")).intValue());
		// A second pass finds nothing to rename and reports false.
		assertFalse(RenameAppConfigKeysHandler.renameMembers(json, RenameAppConfigKeysHandler.s10NotificationConfigKeyChange));
	}

	@Test
	public void indexerPropertiesMoveFromTheirIdToTheirStorageKey() throws Exception {
		// The indexer table is keyed by the enum's string form and maps it to the storage key the
		// property factory gives the same setting.
		String id = IIndexerConfig.LQE_BATCH_SIZE.toString();
		String storageKey = ConfigPropertyFactory.FACTORY.getProperty(IIndexerConfig.LQE_BATCH_SIZE).getStorageKey();
		assertEquals(storageKey, RenameAppConfigKeysHandler.s10IndexerConfigKeyChange.get(id));
		JSONObject json = new JSONObject();
		json.put(id, 100);
		RenameAppConfigKeysHandler.renameMembers(json, RenameAppConfigKeysHandler.s10IndexerConfigKeyChange);
		assertEquals(100, ((Number) json.get(storageKey)).intValue());
		// the 6.0 M9 step then drops it so the new default applies
		assertTrue(new BatchSize60M9Handler().update(json, null));
		assertFalse(json.containsKey(storageKey));
	}

	@Test
	public void backupStateGetsTheMembersLaterReleasesRequire() throws Exception {
		JSONObject json = new JSONObject();
		json.put("location", "/b");
		json.put("starttime", 5L);
		json.put("preparing", false);
		// The first update adds the missing members and returns true; the second finds them
		// present and returns false.
		assertTrue(new BackupNow20Handler().update(json, null));
		assertFalse(new BackupNow20Handler().update(json, null));
		// The added members get an empty path and false, not null.
		assertEquals("", json.get("backupNowPath"));
		assertEquals(Boolean.FALSE, json.get("compressBackupNow"));
		json.put("nodeid", "n7");
		// BackupState is read from the UTF-8 bytes of the upgraded JSON, and nodeid is added by
		// hand to check that the reader takes it.
		BackupState state = new BackupState(json.toString().getBytes("UTF-8"));
		assertEquals("n7", state.getNodeId());
	}

	@Test
	public void backupConfigWithoutNodeIsLeftAloneWhenItNamesOne() throws Exception {
		JSONObject json = new JSONObject();
		json.put(BackupConfig.KEY_BACKUP_NODEID, "n1");
		// The handler returns false and leaves a node id that is already named untouched.
		assertFalse(new BackupConfig20S9Handler().update(json, null));
		assertEquals("n1", json.get(BackupConfig.KEY_BACKUP_NODEID));
	}

	@Test
	public void jtsCredentialsWithoutAuthTypeAreMarkedJts() {
		// The auth-type setting is looked up by its enum string form and stored under the
		// factory's storage key.
		String authTypeKey = ConfigPropertyFactory.FACTORY.getProperty(IInboundAuthConfig.LQE_AUTH_TYPE.toString()).getStorageKey();
		Map<String, String> props = new HashMap<String, String>();
		props.put("jts.consumerKey", "key");
		// A map holding jts.consumerKey but no auth type comes back with the type set to JTS and
		// its other entries kept.
		Map<String, String> changed = AuthConfig2001Handler.withAuthType(props);
		assertEquals(IInboundAuthConfig.AuthType.JTS.toString(), changed.get(authTypeKey));
		assertEquals("key", changed.get("jts.consumerKey"));
		// null means "nothing to change", both when the auth type is already set and when no JTS
		// credentials are present.
		assertNull(AuthConfig2001Handler.withAuthType(changed));
		assertNull(AuthConfig2001Handler.withAuthType(new HashMap<String, String>()));
	}
}
