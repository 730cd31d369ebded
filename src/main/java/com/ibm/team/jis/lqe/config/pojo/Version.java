/*
 * Identifies an application version by three strings: a release, a milestone and a build id, with
 * the empty string meaning that part is absent. The public constants name known versions, and
 * CURRENT points at the newest one listed. Instances are immutable and compare equal only when all
 * three strings match. They serialize to a small JSON object through toBytes, and the byte-array
 * constructor reads that object back.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.maintenance.upgrade.IVersion;

import java.io.ByteArrayInputStream;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public final class Version implements IVersion {
	
	/*
	 * add yours here
	 */
	public static final IVersion V10 = new Version("1.0", "", "");
	/**
	 * Each constant is (release, milestone, buildId), and versions that share release and
	 * milestone but differ in build id are distinct under equals. The class defines no ordering,
	 * so nothing here ranks one constant above another.
	 */
	public static final IVersion VNext = new Version("10.0", "", "");
	public static final IVersion V1001 = new Version("1.0.0.1", "", "");
	public static final IVersion V103S05 = new Version("1.0.3", "S5", "");
	public static final IVersion V103S11 = new Version("1.0.3", "S11", "");
	public static final IVersion V104S6 = new Version("1.0.4", "S6", "");
	public static final IVersion V104S7 = new Version("1.0.4", "S7", "");
	/**
	 * Build ids follow a text pattern, but this class treats them as opaque strings and never
	 * parses them.
	 */
	public static final IVersion V104S7_20131120 = new Version("1.0.4", "S7", "LQE-I20131120-0000");
	public static final IVersion V104S7_20131203 = new Version("1.0.4", "S7", "LQE-I20131203-0000");
	public static final IVersion V104S8 = new Version("1.0.4", "S8", "");
	public static final IVersion V104S9 = new Version("1.0.4", "S9", "");
	public static final IVersion V104S9_20140115 = new Version("1.0.4", "S9", "LQE-I20140115-0000");
	public static final IVersion V20S9 = new Version("2.0", "S9", "");
	public static final IVersion V20S9_20140121 = new Version("2.0", "S9", "LQE-I20140121-0000");
	public static final IVersion V20S9_20140124 = new Version("2.0", "S9", "LQE-I20140124-0000");
	public static final IVersion V20S9_20140128 = new Version("2.0", "S9", "LQE-I20140128-0000");
	public static final IVersion V20S10 = new Version("2.0", "S10", "");
	public static final IVersion V20S10_20140204 = new Version("2.0", "S10", "LQE-I20140204-0000");
	public static final IVersion V20S10_20140205 = new Version("2.0", "S10", "LQE-I20140205-0000");
	public static final IVersion V20S10_20140207 = new Version("2.0", "S10", "LQE-I20140207-0000");
	public static final IVersion V20S10_20140212 = new Version("2.0", "S10", "LQE-I20140212-0000");
	public static final IVersion V20S10_20140213 = new Version("2.0", "S10", "LQE-I20140213-0000");
	public static final IVersion V20S10_20140214 = new Version("2.0", "S10", "LQE-I20140214-0000");
	public static final IVersion V20S10_20140219 = new Version("2.0", "S10", "LQE-I20140219-0000");
	public static final IVersion V20S10_20140221 = new Version("2.0", "S10", "LQE-I20140221-0000");

    public static final IVersion V201S2_20140605 = new Version("2.0.1", "S2", "LQE-I20140605-0000");
	
	/**
	 * Release and milestone are plain strings, so "M10" and "M8" are compared only for equality;
	 * nothing here reads the numbers inside them.
	 */
	public static final IVersion V60M8 = new Version("6.0", "M8", "");
	public static final IVersion V60M9 = new Version("6.0", "M9", "");
	public static final IVersion V60M10 = new Version("6.0", "M10", "");
	public static final IVersion V60M11 = new Version("6.0", "M11", "");
	
	public static final IVersion V601M2 = new Version("6.0.1", "M2", "");
    public static final IVersion V601M3 = new Version("6.0.1", "M3", "");
    public static final IVersion V601M5 = new Version("6.0.1", "M5", "");
    public static final IVersion V601RC1 = new Version("6.0.1", "RC1", "");

    /**
     * An empty milestone with a non-empty build id; without the build id this would equal new
     * Version("6.0.1", "", "").
     */
    public static final IVersion V601IFix3 = new Version("6.0.1", "", "LQE_6.0.1-I20160118-0000");
    
    public static final IVersion V602M1 = new Version("6.0.2", "M1", "");
    public static final IVersion V602M2 = new Version("6.0.2", "M2", "");
    public static final IVersion V602M3 = new Version("6.0.2", "M3", "");
    public static final IVersion V602RC1 = new Version("6.0.2", "RC1", "");

    public static final IVersion V603M4 = new Version("6.0.3", "M4", "");
    public static final IVersion V603M6 = new Version("6.0.3", "M6", "");

    public static final IVersion V604RC1 = new Version("6.0.4", "RC1", "");
    
    public static final IVersion V605M3 = new Version("6.0.5", "M3", "");
    public static final IVersion V605M5 = new Version("6.0.5", "M5", "");
    public static final IVersion V605RC1 = new Version("6.0.5", "RC1", "");

    public static final IVersion V606M5 = new Version("6.0.6", "M5", "");

    public static final IVersion V606iFix003 = new Version("6.0.6", "", "LQE_6.0.6-I20180904-0000");

    public static final IVersion V6061M1 = new Version("6.0.6.1", "M1", "");
    
    public static final IVersion V6061RC2 = new Version("6.0.6.1", "RC2", "");
    /**
     * Same release and milestone as V6061RC2; only the build id keeps the two from being equal.
     */
    public static final IVersion V6061RC2_INTERIM = new Version("6.0.6.1", "RC2", "LQE_6.0.6.1-I20190205-1200");
    
    public static final IVersion V6061RC3 = new Version("6.0.6.1", "RC3", "");
    
    public static final IVersion V6061RC4 = new Version("6.0.6.1", "RC4", "");

    public static final IVersion V70M1 = new Version("7.0", "M1", "");
    public static final IVersion V70M2 = new Version("7.0", "M2", "");
    public static final IVersion V70M5 = new Version("7.0", "M5", "");
    public static final IVersion V70M6 = new Version("7.0", "M6", "");
    public static final IVersion V70M7 = new Version("7.0", "M7", "");

    public static final IVersion V70RC1 = new Version("7.0", "RC1", "");
    
    //!!!!! set this one to your newest version !!!!!
    public static final IVersion CURRENT = V70RC1;
	/**
	 * Final, and never null when set through the three-string constructor; equals and hashCode
	 * still guard for null.
	 */
	private final String release;
	private final String milestone;
	private final String buildId;
	
	/**
	 * Rejects null for each part, so the fields hold fixed, non-null values; pass "" for an absent
	 * milestone or build id.
	 */
	public Version (final String release, final String milestone, final String buildId){
		if (release == null){
			throw new IllegalArgumentException("release can not be null");
		}
		if (milestone == null){
			throw new IllegalArgumentException("milestone can not be null");
		}
		if (buildId == null){
			throw new IllegalArgumentException("buildId can not be null");
		}
		this.release = release;
		this.milestone = milestone;
		this.buildId = buildId;
	}
	
	/**
	 * Reads the keys that toBytes writes; the build id key is "buildid" in lower case, so JSON
	 * written elsewhere must match it exactly.
	 */
	public Version (final byte[] serialized) throws JSONException {
		if (serialized == null){
			throw new IllegalArgumentException("serialized must not be null");
		}
		final LqeJsonObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		this.release = json.getString("release");
		this.milestone = json.getString("milestone");
		this.buildId = json.getString("buildid");
	}
	
	@Override
	public final String getRelease() {
		return release;
	}

	@Override
	public final String getMilestone() {
		return milestone;
	}

	@Override
	public final String getBuildId() {
		return buildId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines buildId, milestone and release in that order with multiplier 31. These are the
		// fields equals compares, so equal versions hash alike.
		result = prime * result
				+ ((buildId == null) ? 0 : buildId.hashCode());
		result = prime * result
				+ ((milestone == null) ? 0 : milestone.hashCode());
		result = prime * result + ((release == null) ? 0 : release.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// The getClass comparison means only exact Version instances compare equal, not other
		// IVersion implementations holding the same strings.
		Version other = (Version) obj;
		if (buildId == null) {
			if (other.buildId != null)
				return false;
		} else if (!buildId.equals(other.buildId))
			return false;
		if (milestone == null) {
			if (other.milestone != null)
				return false;
		} else if (!milestone.equals(other.milestone))
			return false;
		if (release == null) {
			if (other.release != null)
				return false;
		} else if (!release.equals(other.release))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// For V60M8 this yields AppVersion [release=6.0, milestone=M8, buildId=].
		return new StringBuilder("AppVersion [release=").append(release).append(", milestone=").append(milestone).append(", buildId=").append(buildId).append("]").toString();
	}

	@Override
	public byte[] toBytes() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("release", release);
		json.put("milestone", milestone);
		json.put("buildid", buildId);
		// The key names must stay in step with the byte-array constructor. getBytes without a
		// charset uses the platform default, so reading the bytes back assumes the same encoding.
		return json.toString(false).getBytes();
	}
}
