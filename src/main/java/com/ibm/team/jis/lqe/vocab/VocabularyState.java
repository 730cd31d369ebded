/*
 * Keeps a map from vocabulary URL to version number and converts it to and from a JSON array of
 * objects with "url" and "version" fields. This lets the state be stored as bytes and rebuilt
 * later.
 */
package com.ibm.team.jis.lqe.vocab;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

class VocabularyState {
    private final Map<String, Long> vocabularies = new HashMap<>();

    VocabularyState() {}

    /**
     * Rebuilds the map from an array written by toBytes. If two entries share a url, the later one
     * in the array wins.
     */
    VocabularyState(byte[] serialized) throws JSONException {
        if (serialized == null) {
            throw new IllegalArgumentException("serialized must not be null"); //$NON-NLS-1$
        }

        JSONArray arr = new JSONArray(new ByteArrayInputStream(serialized));

        for (int i = 0; i < arr.length(); i++) {
            JSONObject json = arr.getJSONObject(i);
            vocabularies.put(json.getString("url"), json.getLong("version")); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    byte[] toBytes() throws JSONException {
        JSONArray arr = new JSONArray(vocabularies.size());

        for (Map.Entry<String, Long> v : vocabularies.entrySet()) {
            JSONObject json = new JSONObject();
            json.put("url", v.getKey()); //$NON-NLS-1$
            json.put("version", v.getValue()); //$NON-NLS-1$
            arr.add(json);
        }

        // Array order follows HashMap iteration, so two calls on equal maps may give different
        // byte sequences.
        return arr.toString().getBytes();
    }

    void set(String url, Long version) {
        vocabularies.put(url, version);
    }

    void remove(String url) {
        vocabularies.remove(url);
    }

    /**
     * Returns the backing map itself, so changes made through it change this state.
     */
    Map<String, Long> get() {
        return vocabularies;
    }

}
