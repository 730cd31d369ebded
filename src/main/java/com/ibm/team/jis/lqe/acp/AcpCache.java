/*
 * Caches access-check results (an HTTP status code plus an authorized flag) per URL for one user,
 * and decides how long each stays valid. Callers store a result with put, usually with a lifetime
 * taken from getExpiration on the server response. They read it back with get, which drops an
 * entry once it has outlived its TTL. Codes other than 0 and 200 get a longer default TTL, and a
 * server-given lifetime can lengthen either default but never shorten it. put and get lock on the
 * instance, so one cache can be shared across threads.
 */
package com.ibm.team.jis.lqe.acp;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

import com.ibm.team.integration.lqe.lib.utils.LRUMap;

public class AcpCache {
    
    private final Log _log = LogFactory.getLog(AcpCache.class);

    protected final String _httpContextAttr = AcpCache.class.getName();
    protected final String _userName;

    protected static final int _defaultMaxItems = 500;
    /**
     * Default lifetimes in milliseconds: 10 s for codes 0 and 200, and 60 s for every other cached
     * code.
     */
    protected static final int _defaultTTL = 10 * 1000;  // 10 seconds 
    protected static final int _defaultErrorTTL = 60 * 1000;
    protected final long acpCacheTTL;
    protected final long acpCacheErrorTTL; 
    
    protected final Map<String, AcpCacheEntry> _map = new LRUMap<String, AcpCacheEntry>(_defaultMaxItems);
    
    public AcpCache(String userName) {
        this(_defaultTTL, _defaultErrorTTL, userName);
    }

    public AcpCache(long acpCacheTTL, long acpCacheErrorTTL, String userName) {
        this.acpCacheTTL = acpCacheTTL;
        this.acpCacheErrorTTL = acpCacheErrorTTL;
        // A null name is replaced so that the debug lines in put and get always show a user.
        this._userName = userName != null ? userName : "unknown user";
    }

    public synchronized void put(String url, int code, boolean authorized, long expirationMS) {
        // A result with a non-cacheable code is dropped silently, so any older entry for the same
        // URL stays in place.
        if (!isCacheable(code)) return;
        AcpCacheEntry entry = new AcpCacheEntry(url, code, authorized, expirationMS);
        // A new entry replaces any earlier one stored for the same URL.
        _map.put(url, entry);
        if (_log.isDebugEnabled()) {
            _log.debug(MessageFormat.format("UPDATE user={0} acp={1}", _userName, entry));
        }
    }
    
    /**
     * Determines the expiration time.
     * @param response Response containing max-age or Expires headers.
     * @return Time in milliseconds.
     */
    public static long getExpiration(HttpResponse response) {
        // max-age takes precedence over Expires, e.g. max-age=30 gives 30 * 1000 = 30000 ms; a
        // malformed max-age yields 0 here rather than falling back to Expires.
        long maxage = getMaxAge(response);
        if (maxage > -1) {
            return maxage * 1000;
        }
        // Without max-age the lifetime is Expires minus Date, e.g. Date 12:00:00 and Expires
        // 12:00:05 give 5000 ms; a missing or unparseable header gives 0, and an Expires earlier
        // than Date gives a negative value.
        Date date = getDate(response);
        if (date == null) return 0;
        Date expires = getExpires(response);
        if (expires == null) return 0;
        return expires.getTime() - date.getTime();
    }
    

    protected static Date getDateValue(HttpResponse response, String headerName) {
        Header value = response.getFirstHeader(headerName);
        try {
            // Only the first header of that name is read, and a parse failure is treated like an
            // absent header.
            return value == null ? null : DateUtils.parseDate(value.getValue());
        } catch (DateParseException e) {
            return null;
        }        
    }
    
    protected static Date getDate(HttpResponse response) {
        return getDateValue(response, "Date");
    }
    
    protected static Date getExpires(HttpResponse response) {
        return getDateValue(response, "Expires");
    }
    
    
    protected static long getMaxAge(HttpResponse response) {
        for (Header header : response.getHeaders("Cache-Control")) {
            for (HeaderElement element : header.getElements()) {
                if ("max-age".equals(element.getName())) {
                    // The max-age value comes from the server response and may be malformed.
                    try {
                        return Long.parseLong(element.getValue());
                    }
                    catch (NumberFormatException e) {
                        return 0;
                    }
                }
            }
        }
        // -1 tells getExpiration that no max-age was present, as distinct from an explicit or
        // malformed max-age that yields 0.
        return -1;
    }

    public synchronized AcpCacheEntry get(String url) {
        long now = System.currentTimeMillis();
        AcpCacheEntry entry = this._map.get(url);
        if (entry == null) {
            if (_log.isDebugEnabled()) {
                _log.debug(MessageFormat.format("MISS user={0} acp={1}", this._userName, url));
            }
            return null;
        }
        // expirationMS can only lengthen the default: with the 10 s default and expirationMS 30000
        // the entry lives 30 s, while an expirationMS of 0 or less keeps the 10 s.
        long ttl = isError(entry) ? acpCacheErrorTTL : acpCacheTTL;
        ttl = Math.max(ttl, entry.expirationMS);
        // The comparison is strictly greater, so an entry read exactly at timestampMS + ttl still
        // counts as a hit.
        boolean expired = now > entry.timestampMS + ttl;
        if (expired) {
            if (_log.isDebugEnabled()) {
                _log.debug(MessageFormat.format("EXPIRED user={0} acp={1}", this._userName, entry));
            }
            // Expired entries are removed only when they are read; entries that are never read
            // again are not removed by this method.
            _map.remove(url);
            return null;
        } else {
            if (_log.isDebugEnabled()) {
                _log.debug(MessageFormat.format("HIT user={0} acp={1}", this._userName, entry));
            }
            return entry;
        }
    }

    protected boolean isError(AcpCacheEntry entry) {
        // Only codes 0 and 200 count as success; for example 403 is an error and uses
        // acpCacheErrorTTL.
        return entry.code == 0 || entry.code == HttpStatus.SC_OK ? false : true;
    }
    
    /**
     * Certain HTTP codes are not cached: 401 and 5019.
     * @param code
     * @return If the code is cacheable.
     */
    protected boolean isCacheable(int code) {
        if (code == HttpStatus.SC_UNAUTHORIZED || code == 5019) return false;
        return true;
    }
    



}
