package com.ibm.team.integration.lqe.lib.model;

/**
 * A named model carrying one TRS change. It is built only through NamedModelBuilder, whose
 * terminal methods set exactly one of delete, replace, patch or validate. The one exception is
 * that replace can also be true together with patch, when a createdFrom URI was given. The etag
 * fields are passed through unchecked, and trsVersion is -1 unless set.
 */
public interface ITrsNamedModel extends INamedModel {

    /**
     * @return true if this is a delete operation, otherwise false.
     */
    boolean isDelete();

    /**
     * @return true if this is a replace operation, otherwise false.
     */
    boolean isReplace();

    /**
     * @return true if this is a patch operation, otherwise false.
     */
    boolean isPatch();

    /**
     * @return <code>true</code> if the resource must first be checked to determine if it already exists, otherwise
     *         <code>false</code>
     */
    boolean isValidate();

    /**
     * @return if TRS, then holds the uri for the target resource
     */
    String getTrsUrl();
    
    /**
     * @return if TRS, then holds the version for the target resource, otherwise -1
     */
    int getTrsVersion();

    /**
     * @return etag information for this resource, can be null.
     */
    String getEtag();

    /**
     * The representation of the delta that was applied
     * 
     * @return null if this was not a patch operation, otherwise the patch string. The patch string, if it is an rdf
     *         type patch, will typically have the following format:
     * 
     *         <pre>
     * {"changeLogs":[{afterEtag":"Wircab3@sq6wqoit","beforeEtag":"Wircab3@ugrj9ynm","changeLog":"{&quot;additions&quot;:[{&quot;http://open-services.net/ns/core%23shortTitle&quot;:&quot;Team to test the permission rule&quot;}],&quot;forDelete&quot;:[{&quot;http://open-services.net/ns/core%23shortTitle&quot;:&quot;Team to test the permission rule&quot;}]}"}]}
     * </pre>
     */
    String getPatchString();

    /**
     * @return if this is a PATCH/SelectionsPATCH operation, then holds the before etag, otherwise null
     */
    String getBeforeEtag();

    /**
     * @return if this is a PATCH/SelectionsPATCH operation, then holds the after etag, otherwise null
     */
    String getAfterEtag();

    /**
     * @return the URI of the artifact this resource was created from, otherwise null
     */
    String getCreatedFrom();
    
    /**
     * @return true if this patch is for resource selection, otherwise false
     */
    boolean isSelectionsPatch();

}
