/*
 * Holds, unchanged after construction, what discovery announced for one tracked resource set feed.
 * The feed URL is the only required value, and the display title and type fall back to it. The
 * discovery helper builds one of these per provider resource and keys its maps by the same URL, so
 * getTrsUrl is what identifies a provider.
 */
package com.ibm.team.jis.lqe.discovery;

/**
 * A tracked resource set that an application announces through discovery: its URL, its title
 * and type as announced, and the access context list and diagnostic feed that belong to it.
 */
public class TRSProvider {

    private final String trsUrl;
    private final String originalTitle;
    private final String originalType;
    private final String description;
    private final String publisher;
    private final String aclUrl;
    private final String diagnosticUrl;
    private final boolean publicAccess;
    private final boolean preferred;

    public TRSProvider(String trsUrl, String originalTitle, String originalType, String description, String publisher,
            String aclUrl, String diagnosticUrl, boolean publicAccess, boolean preferred) {
        // Rejected here because getTitle and getType return the URL as their fallback, so a null
        // URL would make them return null.
        if (trsUrl == null) {
            throw new IllegalArgumentException("trsUrl must not be null"); //$NON-NLS-1$
        }
        this.trsUrl = trsUrl;
        this.originalTitle = originalTitle;
        this.originalType = originalType;
        this.description = description;
        this.publisher = publisher;
        this.aclUrl = aclUrl;
        this.diagnosticUrl = diagnosticUrl;
        this.publicAccess = publicAccess;
        this.preferred = preferred;
    }

    public String getTrsUrl() {
        return trsUrl;
    }

    /**
     * @return the title to show for the data source: the announced title, else the TRS URL
     */
    public String getTitle() {
        return originalTitle == null || originalTitle.isEmpty() ? trsUrl : originalTitle;
    }

    /**
     * @return the title as announced, possibly <code>null</code>
     */
    public String getOriginalTitle() {
        return originalTitle;
    }

    /**
     * @return the kind of feed, used to tell whether a feed of that kind is already registered:
     *         the announced type, else the TRS URL
     */
    public String getType() {
        // Falls back the same way as getTitle, so two feeds without an announced type get their
        // own URLs as types and are never taken for the same kind.
        return originalType == null || originalType.isEmpty() ? trsUrl : originalType;
    }

    /**
     * @return the type as announced, possibly <code>null</code>
     */
    public String getOriginalType() {
        return originalType;
    }

    public String getDescription() {
        return description;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getAclUrl() {
        return aclUrl;
    }

    public String getDiagnosticUrl() {
        return diagnosticUrl;
    }

    /**
     * @return whether everyone may read the resources of this feed
     */
    public boolean isPublicAccess() {
        return publicAccess;
    }

    /**
     * @return whether the application wants this feed registered by default
     */
    public boolean isPreferred() {
        return preferred;
    }

    @Override
    public String toString() {
        // Prints the announced title, not getTitle, so a feed without one shows as "TRSProvider
        // [url, null]".
        return "TRSProvider [" + trsUrl + ", " + originalTitle + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
