package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

/**
 * Storage key to retrieve the TRS description document for a specified url
 */
public class TrsConfigKey {
	
	public static final String TYPE = "trsdescription";

    private final String trsUrl;

    /**
     * Construct a storage key for a trsUrl string
     */
	public TrsConfigKey(String trsUrl) {
		if(trsUrl == null)
			throw new IllegalArgumentException("trsUrl must not be null");
		this.trsUrl = trsUrl;
	}
	
	/**
	 * Unmarshal request parameters from a string
	 */
	public static TrsConfigKey fromKey(String key) {
		
		if (key == null)
            throw new IllegalArgumentException("key can not be null");
		
		// The constructor rejects a null trsUrl, so parsing a key without a trsUrl parameter
		// throws IllegalArgumentException.
		return new TrsConfigKey(StorageKeyFactory.getParamFromKey(key, "trsUrl"));
	}


	/**
	 * Marshal parameters to a string representation to be used as storage key
	 */
	@Override
	public String toString() {
		// The key holds only the URL, so two keys for the same URL string map to the same stored
		// description.
		LinkedHashMap<String,String> keyParams = new LinkedHashMap<>();
		keyParams.put("trsUrl", trsUrl);
		return StorageKeyFactory.createStorageKey(TYPE, keyParams);
	}

	/**
	 * @return the URL of the requested TRS
	 */
	public String getTrsUrl() {
		return trsUrl;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// trsUrl is never null after construction.
		result = prime * result + ((trsUrl == null) ? 0 : trsUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a TrsConfigKey.
		if (getClass() != obj.getClass())
			return false;
		TrsConfigKey other = (TrsConfigKey) obj;
		if (trsUrl == null) {
			if (other.trsUrl != null)
				return false;
		} else if (!trsUrl.equals(other.trsUrl))
			return false;
		return true;
	}
	
}
