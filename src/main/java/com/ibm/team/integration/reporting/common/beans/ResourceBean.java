/*
 * Provides the fields and rules shared by every resource bean: title, description, creator, dates,
 * modifier, contributors and the published, etag and modifiable flags. An empty creator or
 * modifier is reported as EVERYONE_OWNERSHIP and shown through display constants. Edit and delete
 * checks compare the stored creator with a user URL. Subclasses fill fields from RDF by calling
 * assignBeanPropertyFromTriple, which reports whether it recognised the predicate.
 */
package com.ibm.team.integration.reporting.common.beans;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.team.integration.reporting.common.constants.ServletConstants;
import com.ibm.team.integration.reporting.common.utils.Utils;
import com.ibm.team.integration.reporting.common.vocabulary.GW;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses choose how fields are filled: by copy, from explicit values, from an attribute map or
 * from an RDF model.
 */
public abstract class ResourceBean {
    protected String title;
    /**
     * The empty-string defaults make the getters fall back to their ownership constants until real
     * values are set.
     */
    protected String description = "";
    protected String created = "";
    protected String creator = "";
    protected String modified = "";
    protected String modifiedBy = "";
    /**
     * Appended to by addContributor, with no check for duplicates.
     */
    protected List<String> contributors = new ArrayList<String>();
    protected boolean isPublished = false;
    protected String etag;
    private boolean modifiable = true;

    /**
     * Called by subclass constructors; the map constructor below does not call it itself.
     */
    protected abstract void populateFromMap(Map<String, Object> attributes);

    /**
     * Only the title and description are copied; creator, dates and contributors keep their
     * defaults.
     */
    public ResourceBean(ResourceBean resourceBean) {
        this.title = resourceBean.title;
        this.description = resourceBean.description;
    }

    public ResourceBean(String title, String description, String creator) {
        this.title = title;
        this.description = description;
        this.creator = creator;
    }

    /**
     * Intentionally does nothing, because subclasses read the map themselves.
     */
    protected ResourceBean(Map<String, Object> attributes) {
    }

    protected ResourceBean(Model rdfModel) {
    }

    /**
     * The runtime subclass name, for example "ListBean".
     */
    public String getType() {
        return this.getClass().getSimpleName();
    }

    public String getTitle() {
        return this.title;
    }

    public String getTitle4UI() {
        // Escaped for HTML output; the raw value stays available through getTitle.
        return Utils.getSafeHTMLStr(getTitle());
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDescription4UI() {
        return Utils.getSafeHTMLStr(getDescription());
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getModifiedBy() {
        // Null or empty falls back to EVERYONE_OWNERSHIP, so callers never see an empty modifier.
        if (modifiedBy != null && modifiedBy.length() > 0) {
            return modifiedBy;
        }
        return ServletConstants.EVERYONE_OWNERSHIP;
    }

    public void setPublished(boolean isPublished) {
        this.isPublished = isPublished;
    }

    public boolean getPublished() {
        return this.isPublished;
    }

    public void setETag(String ct) {
        this.etag = ct;
    }

    public String getETag() {
        return this.etag;
    }

    public void setModifiedBy(String userURL) {
        this.modifiedBy = userURL;
    }

    public void setCreator(String userURL) {
        this.creator = userURL;
    }

    public void addContributor(String userURL) {
        contributors.add(userURL);
    }

    /**
     * A contributor is someone who has created a modification to the resource other than the creator.
     * 
     * @param userUrl
     *            the user URL to look for
     * @return true if the user is in the contributors list
     */
    public boolean isContributor(String userUrl) {
        // A null URL matches nobody.
        if (userUrl == null) {
            return false;
        }

        List<String> allContributors = getContributors();

        for (String contributor : allContributors) {
            if (userUrl.equals(contributor)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if a user is either a contributor or the creator
     * 
     * @param userUrl
     *            the user URL to check
     * @return true if the user is a contributor or the creator
     */
    public boolean isContributorOrCreator(String userUrl) {
        if (isContributor(userUrl)) {
            return true;
        }
        // getCreator never returns empty, so an unset creator matches only a userUrl equal to
        // EVERYONE_OWNERSHIP.
        return getCreator().equals(userUrl);

    }

    /**
     * Check whether the creator is a functional user or not.
     * 
     * @return true if the creator is a functional user
     */
    public boolean isCreatorAFunctionalUser() {
        if (UserAccountBean.checkIsFunctionalUser(getCreator())) {
            return true;
        }
        return false;
    }

    /**
     * @param userUrl
     * @param compareIdOnly
     *            compare user id only for cases that users can be from different user repositories
     * @return true if same user
     */
    public boolean isContributorOrCreator(String userUrl, boolean compareIdOnly) {
        // Without the id-only mode, this is the exact, case-sensitive match.
        if (!compareIdOnly) {
            return isContributorOrCreator(userUrl);
        }

        String userId = null;
        if (userUrl == null || userUrl.isEmpty()) {
            return false;
        }

        userId = userUrl;
        // The id is the text after the last '/'. For example, ".../users/Alice" gives "Alice", and
        // a value without '/' is used whole.
        int index = userUrl.lastIndexOf("/"); //$NON-NLS-1$
        if (index != -1) {
            userId = userId.substring(index + 1);
        }

        List<String> allContributors = getContributors();
        for (String contributor : allContributors) {
            String contributorId = contributor;
            index = contributor.lastIndexOf("/"); //$NON-NLS-1$
            if (index != -1) {
                contributorId = contributorId.substring(index + 1);
            }

            // Ids are compared without regard to case, so "Alice" matches a contributor
            // ".../users/alice" from another repository.
            if (userId.equalsIgnoreCase(contributorId)) {
                return true;
            }
        }

        // compare id for creator
        String creator = getCreator();
        // The creator is trimmed the same way, so its id can match even when the two hosts differ.
        index = creator.lastIndexOf("/"); //$NON-NLS-1$
        if (index != -1) {
            creator = creator.substring(index + 1);
        }

        return creator.equalsIgnoreCase(userId);
    }

    public String getDisplayModifiedBy() {
        String displayModifiedBy = getModifiedBy();

        // Both ownership constants are mapped to display text; any real user URL is returned
        // unchanged.
        if (ServletConstants.EVERYONE_OWNERSHIP.equals(displayModifiedBy)) {
            return ServletConstants.DISPLAY_EVERYONE_OWNERSHIP;
        }
        else if (ServletConstants.APPLICATION_OWNERSHIP.equals(displayModifiedBy)) {
            return ServletConstants.SHORT_APPLICATION_OWNERSHIP;
        }

        return displayModifiedBy;
    }

    public String getCreator() {
        // An empty creator is treated as owned by everyone.
        if (creator != null && creator.length() > 0) {
            return creator;
        }
        // default creator
        return ServletConstants.EVERYONE_OWNERSHIP;
    }

    public List<String> getContributors() {
        return this.contributors;
    }

    public String getDisplayCreator() {
        // Uses the same mapping as getDisplayModifiedBy, applied to the creator.
        String displayCeator = getCreator();

        if (ServletConstants.EVERYONE_OWNERSHIP.equals(displayCeator)) {
            return ServletConstants.DISPLAY_EVERYONE_OWNERSHIP;
        }
        else if (ServletConstants.APPLICATION_OWNERSHIP.equals(displayCeator)) {
            return ServletConstants.SHORT_APPLICATION_OWNERSHIP;
        }
        return displayCeator;
    }

    public String getCreated() {
        return this.created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return this.modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    /*
     * whether the given user may edit this resource
     */
    public boolean editable(String userURL) {
        // This reads the field directly, so an empty creator is handled here rather than through
        // getCreator's fallback.
        if (creator == null || creator.length() == 0) {
            // there is no creator associate with this resource, in this case,
            // everybody has permission to edit it
            return true;
        }

        if (ServletConstants.EVERYONE_OWNERSHIP.equals(creator)) {
            return true;
        }
        // An application-owned resource can be edited by anyone, but deletable below grants no
        // such exception.
        if (ServletConstants.APPLICATION_OWNERSHIP.equals(creator)) {
            return true;
        }
        else if (creator.equals(userURL)) {
            return true;
        }
        return false;
    }

    /*
     * whether the given user may delete this resource
     */
    public boolean deletable(String userURL) {
        // An empty or everyone-owned creator lets any user delete; otherwise only an exact URL
        // match does.
        if (creator == null || creator.length() == 0) {
            // there is no creator associate with this resource, in this case,
            // everybody has permission to delete it
            return true;
        }
        if (ServletConstants.EVERYONE_OWNERSHIP.equals(creator)) {
            return true;
        }
        else if (creator.equals(userURL)) {
            return true;
        }

        return false;
    }

    protected boolean assignBeanPropertyFromTriple(Statement stmt) {

        // Each predicate is matched by its full URI; the first match sets one field.
        String predicate = stmt.getPredicate().getURI();
        boolean predExist = true;

        RDFNode obj = stmt.getObject();
        if (DCTerms.title.getURI().equals(predicate)) {
            // The object type must fit the predicate: asLiteral or asResource throws if the node
            // is the other kind.
            this.title = obj.asLiteral().getString();
        }
        else if (DCTerms.description.getURI().equals(predicate)) {
            this.description = obj.asLiteral().getString();
        }
        else if (DCTerms.creator.getURI().equals(predicate)) {
            this.creator = obj.asResource().getURI();
        }
        else if (DCTerms.created.getURI().equals(predicate)) {
            this.created = obj.asLiteral().getString();
        }
        else if (DCTerms.modified.getURI().equals(predicate)) {
            this.modified = obj.asLiteral().getString();
        }
        else if ((GW.getURI() + "modifiedBy").equals(predicate)) { //$NON-NLS-1$
            this.modifiedBy = obj.asResource().getURI();
        }
        else {
            // Returning false tells the subclass to try its own predicates.
            predExist = false;
        }
        return predExist;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }
}
