/*
 * Searches JTS users by reading the whole users collection in one request and filtering it
 * locally. The query pattern is turned into a regular expression by toPattern, and every subject
 * with a name property is converted by toUser and kept if the pattern matches its lower-cased id
 * or name in full. Results keep the collection's order and stop at the query's maximum.
 */
package com.ibm.team.jis.lqe.usergroup;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.usergroup.IUser;
import com.ibm.team.integration.lqe.lib.usergroup.IUserSearchService;
import com.ibm.team.integration.lqe.lib.usergroup.UserQuery;
import com.ibm.team.jis.lqe.discovery.jts.JtsDiscoveryHelper;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Searches the users of the JTS. The pattern of the query matches the user id or name, without
 * regard to case; <code>*</code> stands for any text, and a pattern without <code>*</code>
 * matches anywhere in the id or name.
 */
public class JtsUserSearchService extends JtsUserReader implements IUserSearchService {

    public JtsUserSearchService(IHttpContextFactory httpContextFactory, JtsDiscoveryHelper discoveryHelper) {
        super(httpContextFactory, discoveryHelper);
    }

    @Override
    public Set<IUser> executeUserQuery(UserQuery query) throws IOException {
        Pattern pattern = toPattern(query.getUserPattern());
        // A maximum of zero or less means no limit, as the loop condition shows.
        int max = query.getMaxResults();
        Model model = read(getUsersUrl());
        Set<IUser> users = new LinkedHashSet<IUser>();
        ResIterator it = model.listSubjectsWithProperty(model.createProperty(FOAF, "name")); //$NON-NLS-1$
        try {
            // The limit is checked before each subject, so no more than max users are ever
            // converted and kept.
            while (it.hasNext() && (max <= 0 || users.size() < max)) {
                Resource r = it.next();
                IUser user = toUser(r);
                // The pattern is already lower case, so lower-casing both sides makes the match
                // ignore case; matches() requires the whole id or name to match.
                if (user != null && (pattern.matcher(user.getUserId().toLowerCase(Locale.ENGLISH)).matches()
                        || pattern.matcher(String.valueOf(user.getName()).toLowerCase(Locale.ENGLISH)).matches())) {
                    users.add(user);
                }
            }
        } finally {
            // Closing in finally releases the iterator even when toUser throws.
            it.close();
        }
        return users;
    }

    /**
     * Converts the wildcard pattern to a regex: "*" becomes ".*" and every literal run is quoted,
     * so regex characters in the pattern have no special meaning. For example "bob" becomes
     * "*bob*" and then ".*\Qbob\E.*", matching any id or name containing bob, while "a*b" stays
     * anchored and matches only text that starts with a and ends with b.
     */
    static Pattern toPattern(String userPattern) {
        // A null or blank pattern becomes "", then "**", so it matches every user.
        String p = userPattern == null ? "" : userPattern.trim().toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
        if (p.indexOf('*') < 0) {
            p = "*" + p + "*"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : p.toCharArray()) {
            if (c == '*') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(".*"); //$NON-NLS-1$
            } else {
                literal.append(c);
            }
        }
        // The trailing literal run is flushed here, since no "*" follows it.
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        // DOTALL lets ".*" also cross line breaks in a name.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
