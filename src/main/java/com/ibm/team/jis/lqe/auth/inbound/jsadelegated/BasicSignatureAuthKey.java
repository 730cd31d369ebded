/*
 * Holds a basic-auth signature as a key-value store key. toString builds a "creds" storage key
 * with the single parameter basicAuthSignature, and fromKey reads that parameter back out of such
 * a key string. equals and hashCode use only the signature, so two instances with equal
 * signatures, or with both null, match as map keys.
 */
package com.ibm.team.jis.lqe.auth.inbound.jsadelegated;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;

public class BasicSignatureAuthKey {
  private final String basicSignature;

  public static BasicSignatureAuthKey fromKey(String key) {
    if (key == null) {
      throw new IllegalArgumentException(
          "key can not be null");
    }
    return new BasicSignatureAuthKey(StorageKeyFactory.getParamFromKey(key, "basicAuthSignature"));
  }

  public BasicSignatureAuthKey(String basicSignature) {
    this.basicSignature = basicSignature;
  }

  @Override
  public String toString() {
    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    params.put("basicAuthSignature", basicSignature);
    return StorageKeyFactory.createStorageKey("creds", params);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // A null signature hashes to 31 * 1 + 0 = 31. This agrees with equals, which treats two null
    // signatures as equal.
    result = prime * result + ((basicSignature == null) ? 0 : basicSignature.hashCode());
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
    BasicSignatureAuthKey other = (BasicSignatureAuthKey) obj;
    if (basicSignature == null) {
      if (other.basicSignature != null)
        return false;
    } else if (!basicSignature.equals(other.basicSignature))
      return false;
    return true;
  }
}
