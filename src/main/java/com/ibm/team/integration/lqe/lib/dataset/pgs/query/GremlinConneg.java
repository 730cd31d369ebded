/*
 * Maps requested media types to Gremlin result formats. A fixed table links each supported media
 * type string to one of the Lang constants, and contentTypeToLang looks a type up in it. The
 * public strings give the result media types and an Accept-style preference list with q weights.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs.query;

import java.util.HashMap;
import java.util.Map;

public class GremlinConneg {

    public static enum Lang {
        RS_CSV("RS_CSV"),
        RS_TSV("RS_TSV"),
        RS_TEXT("RS_TEXT"),
        RS_JSON("RS_JSON"),
        RS_XML("RS_XML");

        final String lang;

        private Lang(String lang) {
            this.lang = lang;
        }

        public String getLang() {
            return lang;
        }

    }

    public static String PARAM_QUERY = "query";

    public static String gremlinAsResultSetOutputTypes = //
            "application/gremlin-select+json;q=1.0" //
            + ", application/gremlin-select+xml;q=1.0" //
            + ", text/plain;q=0.9" //
    ;

    public static String contentTypeResultsJson = //
            "application/gremlin-select+json" //
    ;

    public static String contentTypeResultsXml = //
            "application/gremlin-select+xml" //
    ;

    public final static String contentTypeTextAny = "text/*";
    public final static String contentTypeAppAny = "application/*";
    public final static String contentTypeAnyAny = "*/*";

    private static Map<String, Lang> mapContentTypeToLang = new HashMap<String, Lang>();
    static {
        mapContentTypeToLang.put(contentTypeTextAny, Lang.RS_TEXT);
        mapContentTypeToLang.put(contentTypeResultsJson, Lang.RS_JSON);
        mapContentTypeToLang.put("application/json", Lang.RS_JSON);
        mapContentTypeToLang.put(contentTypeResultsXml, Lang.RS_XML);
        mapContentTypeToLang.put("application/xml", Lang.RS_XML);
        mapContentTypeToLang.put("text/csv", Lang.RS_CSV);
        mapContentTypeToLang.put("text/tab-separated-values", Lang.RS_TSV);
        mapContentTypeToLang.put("text/plain", Lang.RS_TEXT);
    };

    public static Lang contentTypeToLang(String contentType) {
        return mapContentTypeToLang.get(contentType);
    }

}
