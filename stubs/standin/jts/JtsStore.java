// Stand-in for the authentication server (JTS): its settings, users and the state it keeps in memory.
package standin.jts;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads <code>jts.properties</code> and <code>users.properties</code> from the settings folder
 * (<code>&lt;project.root&gt;/conf/jts</code>) and holds what is written at run time: users added
 * by POST, clients registered for a consumer key, OAuth and OpenID Connect tokens, and the mail
 * received.
 */
final class JtsStore {

    /** A user; its item id in the reportable REST feed is "_" + id. */
    static final class User {
        final String id;
        final String password;
        final String name;
        final String mail;
        final boolean archived;
        final Set<String> groups;

        User(String id, String password, String name, String mail, boolean archived, Set<String> groups) {
            this.id = id;
            this.password = password;
            this.name = name == null || name.isEmpty() ? id : name;
            this.mail = mail == null || mail.isEmpty() ? id + "@localhost" : mail; //$NON-NLS-1$
            this.archived = archived;
            this.groups = Collections.unmodifiableSet(new LinkedHashSet<String>(groups));
        }

        String itemId() {
            return "_" + id; //$NON-NLS-1$
        }
    }

    /** An OAuth 1.0a request or access token. */
    static final class OAuthToken {
        final String token = random();
        final String secret = random();
        final String client;
        final String callback;
        volatile String user;
        volatile String verifier;
        volatile boolean access;

        OAuthToken(String client, String callback) {
            this.client = client;
            this.callback = callback;
        }
    }

    /** An OpenID Connect authorization code, access token or refresh token. */
    static final class Grant {
        final String client;
        final String user;
        final boolean functional;
        final String nonce;
        final String redirectUri;
        final long expires;

        Grant(String client, String user, boolean functional, String nonce, String redirectUri, long lifetimeMillis) {
            this.client = client;
            this.user = user;
            this.functional = functional;
            this.nonce = nonce;
            this.redirectUri = redirectUri;
            this.expires = System.currentTimeMillis() + lifetimeMillis;
        }

        boolean valid() {
            return System.currentTimeMillis() < expires;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final Properties settings = new Properties();
    private final Map<String, User> users = new ConcurrentHashMap<String, User>();
    private final Map<String, String> registeredClients = new ConcurrentHashMap<String, String>();
    final Map<String, OAuthToken> oauthTokens = new ConcurrentHashMap<String, OAuthToken>();
    final Map<String, Grant> codes = new ConcurrentHashMap<String, Grant>();
    final Map<String, Grant> accessTokens = new ConcurrentHashMap<String, Grant>();
    final Map<String, Grant> refreshTokens = new ConcurrentHashMap<String, Grant>();
    final List<String> mails = Collections.synchronizedList(new ArrayList<String>());

    static JtsStore load(File dir) throws IOException {
        JtsStore store = new JtsStore();
        read(new File(dir, "jts.properties"), store.settings); //$NON-NLS-1$
        Properties users = new Properties();
        read(new File(dir, "users.properties"), users); //$NON-NLS-1$
        for (String id : users.stringPropertyNames()) {
            String[] f = users.getProperty(id).split(","); //$NON-NLS-1$
            Set<String> groups = new LinkedHashSet<String>();
            for (int i = 4; i < f.length; i++) {
                groups.add(f[i].trim());
            }
            store.put(new User(id, f[0].trim(), field(f, 1), field(f, 2), Boolean.parseBoolean(field(f, 3)), groups));
        }
        return store;
    }

    private static String field(String[] f, int i) {
        return i < f.length ? f[i].trim() : null;
    }

    private static void read(File file, Properties into) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            into.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    static String random() {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    String setting(String key) {
        return settings.getProperty(key);
    }

    /** @return the distinct middle parts of the keys <code>prefix.NAME.*</code>, sorted */
    Set<String> names(String prefix) {
        Set<String> names = new TreeSet<String>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(prefix + ".") && key.indexOf('.', prefix.length() + 1) > 0) { //$NON-NLS-1$
                names.add(key.substring(prefix.length() + 1, key.indexOf('.', prefix.length() + 1)));
            }
        }
        return names;
    }

    // ------------------------------------------------------------------ users

    void put(User user) {
        users.put(user.id, user);
    }

    User user(String id) {
        return id == null ? null : users.get(id);
    }

    /** @return the users sorted by id */
    List<User> users() {
        return new ArrayList<User>(new TreeMap<String, User>(users).values());
    }

    /** @return the user if the password is his, else null */
    User check(String id, String password) {
        User u = user(id);
        return u != null && u.password.equals(password) ? u : null;
    }

    // ------------------------------------------------------------------ clients

    /** @return the secret of an OAuth consumer or OpenID Connect client, or null if unknown */
    String clientSecret(String client) {
        if (client == null) {
            return null;
        }
        String secret = setting("client." + client + ".secret"); //$NON-NLS-1$ //$NON-NLS-2$
        return secret != null ? secret : registeredClients.get(client);
    }

    /** @return the user the client's own requests run as (the client id if none is set) */
    String clientUser(String client) {
        String user = setting("client." + client + ".user"); //$NON-NLS-1$ //$NON-NLS-2$
        return user != null ? user : client;
    }

    /** Registers a new consumer key for the secret. */
    String registerClient(String secret) {
        String key = random();
        registeredClients.put(key, secret);
        return key;
    }
}
