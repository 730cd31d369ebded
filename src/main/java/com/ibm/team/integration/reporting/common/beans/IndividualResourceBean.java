/*
 * Holds one numbered resource that can sit in a list, adding an integer identifier, deduplicated
 * tags, a list URL, a parent folder and a visibility flag to the shared resource fields.
 * Visibility is normalised to "private" or "public" on every set. Combined with the published
 * flag, it yields a third computed state. RDF statements are first offered to the superclass, and
 * only unrecognised predicates are handled here, as the identifier or as tags.
 */
package com.ibm.team.integration.reporting.common.beans;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class IndividualResourceBean extends ResourceBean {
    protected int identifier;
    protected List<String> tags = new ArrayList<String>();
    /**
     * Starts empty rather than null.
     */
    protected String inList = ""; // list resource URL the bean is in

    /**
     * Created lazily by getAllLangTagLiterals, so it can be null until that getter or the setter
     * runs.
     */
    protected Set<Literal> allLangTagLiterals;

    private String parentFolder;

    /**
     * Only setVisibility normalises the value; this default already matches one of its two allowed
     * values.
     */
    protected String visibility = "public"; //$NON-NLS-1$

    /**
     * Tags are copied into a new list, so editing the copy's tags does not change the source. The
     * identifier, parent folder and language literals are not copied.
     */
    public IndividualResourceBean(IndividualResourceBean individualResourceBean) {
        super(individualResourceBean);

        if (individualResourceBean.tags != null) {
            this.tags = new ArrayList<String>(individualResourceBean.tags);
        }

        this.inList = individualResourceBean.inList;
        this.visibility = individualResourceBean.visibility;
    }

    public IndividualResourceBean(String title, String description, int identifier, String creator) {
        super(title, description, creator);
        this.identifier = identifier;
    }

    public IndividualResourceBean() {
        // The cast chooses the Model overload of the superclass constructor, since a bare null
        // would be ambiguous.
        super((Model) null);
    }

    protected IndividualResourceBean(Map<String, Object> attributes) {
        super(attributes);
    }

    protected IndividualResourceBean(Model rdfModel) {
        super(rdfModel);
    }

    public int getIndex() {
        return identifier;
    }

    public void setIndex(int identifier) {
        this.identifier = identifier;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags != null ? tags : new ArrayList<String>();
    }

    /**
     * The exact, case-sensitive match is enough because setVisibility stores only the lowercase
     * forms.
     */
    public boolean isPrivatePublished() {
        if ("private".equals(getVisibility()) && isPublished == true) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    /**
     * For example, visibility "private" with isPublished true gives "private-published"; "private"
     * unpublished gives "private".
     */
    public String getComputedVisibility() {

        if (isPrivatePublished()) {
            return "private-published"; //$NON-NLS-1$
        }
        else {
            return visibility;
        }
    }

    public String getVisibility() {
        return visibility;
    }

    public boolean isVisibilityPrivate() {
        if ("private".equalsIgnoreCase(visibility)) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    /**
     * Anything other than "private" in any case, including null, becomes "public". For example,
     * "PRIVATE" is stored as "private" and "hidden" as "public".
     */
    public void setVisibility(String newVisibility) {
        if ("private".equalsIgnoreCase(newVisibility)) { //$NON-NLS-1$
            this.visibility = "private"; //$NON-NLS-1$
        }
        else {
            this.visibility = "public"; //$NON-NLS-1$
        }
    }

    protected boolean assignBeanPropertyFromTriple(Statement stmt) {
        boolean rc = false;

        // Common fields such as title and creator are tried first, so a predicate known to the
        // superclass never reaches the checks below.
        if (super.assignBeanPropertyFromTriple(stmt)) {
            rc = true;
            return rc;
        }

        String predicate = stmt.getPredicate().getURI();
        if (DCTerms.identifier.getURI().equals(predicate)) {
            // The literal must hold a decimal integer; any other text throws
            // NumberFormatException.
            identifier = Integer.parseInt(stmt.getObject().asLiteral().getString());
            rc = true;
        }
        else if (DCTerms.subject.getURI().equals(predicate)) {
            String tag = stmt.getObject().asLiteral().getString();
            // A subject statement is stored as a tag, but rc stays false for it.
            addTag(tag);
        }
        return rc;
    }

    public void addTag(String newTag) {
        // Null, empty and already-present tags are ignored. For example, adding "x" to ["x","y"]
        // leaves ["x","y"].
        if (newTag != null && !newTag.isEmpty() && !tags.contains(newTag)) {
            tags.add(newTag);
        }
    }

    /**
     * Each tag goes through addTag, so duplicates and empty values are skipped. newTags must not
     * be null.
     */
    public void addAndUpdateTags(List<String> newTags, String locale) {
        for (String tag : newTags) {
            addTag(tag);
        }
    }

    public void removeAndUpdateTags(List<String> unwantedTags,
                                        String locale) {
        // Every occurrence of each unwanted tag is removed; tags not present are ignored.
        tags.removeAll(unwantedTags);
    }


    public Set<Literal> getAllLangTagLiterals() {
        if (allLangTagLiterals == null) {
            // A LinkedHashSet keeps the literals in insertion order without duplicates.
            allLangTagLiterals = new LinkedHashSet<Literal>();
        }
        return allLangTagLiterals;
    }

    public void setAllLangTagLiterals(LinkedHashSet<Literal> allLangTagLiterals) {
        this.allLangTagLiterals = allLangTagLiterals;
    }

    /**
     * Get the user folder the composition belongs to
     * @return the parentFolder
     */
    public String getParentFolder() {
        return parentFolder;
    }

    /**
     * Set the user folder the composition belongs to
     * @param parentFolder the parentFolder to set
     */
    public void setParentFolder(String parentFolder) {
        this.parentFolder = parentFolder;
    }

}
