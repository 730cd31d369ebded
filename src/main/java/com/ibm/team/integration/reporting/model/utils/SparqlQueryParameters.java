package com.ibm.team.integration.reporting.model.utils;

import com.ibm.team.integration.reporting.common.exceptions.STParseException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities related to the syntax of our SPARQL query parameters.
 *
 */
public class SparqlQueryParameters {

	/**
	 * COMMENTS mode ignores the spaces in the pattern, so group 1 is a run of characters other
	 * than '$', whitespace, '.' and ';'. Both "$name$" and "$name.attr$" yield "name".
	 */
	private static final Pattern PARAMETER_RE = Pattern.compile(
            "\\$([^ \\$ \\s \\. ;]+)(:?[.;][^\\$]+)?\\$",
            Pattern.COMMENTS);
    private static final Pattern VALID_NAME_RE = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_-]*$");

    private static final String PLACEHOLDER_LINKS = "_com_ibm_relm_ae_links_";
    private static final String PLACEHOLDER_VALUES = "_com_ibm_relm_ae_values_";

    private static final Set<String> RESERVED_ATTRS =
        Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList("system", PLACEHOLDER_VALUES)));

    /**
     * Prefixes to be filtered out of the parameter list.
     */
    private static final String [] RESERVED_PREFIXES = {
        PLACEHOLDER_LINKS
    };

    /**
     * Searches the given query string for query parameters and returns a set of
     * all unique parameter names found, without enclosing dollarsigns. The
     * order of elements in the set is undefined.
     *
     * @param sparql A string containing a sparql query
     * @return A set of unique parameter names
     * @throws STParseException If an invalid parameter name is encountered
     *     in the sparql query.
     */
    public static Set<String> parseQueryParameterNames(String sparql) throws STParseException {
        // Comments are stripped first so parameters that appear only inside comments are not
        // reported.
        String sparqlNoComments = new SparqlCommentStripper(sparql).strip();

        Matcher m = PARAMETER_RE.matcher(sparqlNoComments);
        Set<String> paramNames = new HashSet<String>();
        Set<String> invalidParamNames = new HashSet<String>();
        while (m.find()) {
            String name = m.group(1);
            // Conditional markers such as $if(x)$, $elseif(x)$, $else$ and $endif$ are template
            // syntax, not parameters.
            if (name.equals("endif") || name.equals("else")) {
                continue;
            }
            // skip "if(...)" and "elseif(...)" conditionals
            if ((name.endsWith(")")) &&
                (name.startsWith("if(") || name.startsWith("elseif(")) ) {
                continue;
            }
            // Exact reserved names and names with a reserved prefix are skipped before validation,
            // so they never cause an error.
            if (RESERVED_ATTRS.contains(name))
                continue;            
            if (startsWithReservedPrefixes(name)) {
                continue;
            }

            // A name must start with a letter or underscore, then hold only letters, digits, '_'
            // or '-': "my-param" passes, "2x" fails.
            if (!VALID_NAME_RE.matcher(name).matches()) {
                invalidParamNames.add(name);
            } 
            else {
                paramNames.add(name);
            }
        }
        // All invalid names are gathered before throwing so the message lists each once; the
        // trailing ", " is cut.
        if (!invalidParamNames.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for(String invalidParamName : invalidParamNames){
                sb.append(invalidParamName + ", ");
            }
            String invalidList = (sb.length() >= 2) ? sb.substring(0, sb.length() - 2) : sb.toString();
            throw new STParseException(String.format("The following parameter names contain unsupported characters: %s", invalidList));
        }

        return paramNames;
    }

    private static boolean startsWithReservedPrefixes(final String name) {
        for (final String reservedPrefix : RESERVED_PREFIXES) {
            // Equivalent to startsWith, since searching back from index 0 can only match at
            // position 0.
            if (name.lastIndexOf(reservedPrefix, 0) == 0)
                return true;
        }
        return false;
    }
}
