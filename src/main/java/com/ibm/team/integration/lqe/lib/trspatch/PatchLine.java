/*
 * Holds, in final fields, one RDF quad and the add or delete action for it; RDFPatchUtils builds
 * these from patch text and writes them back.
 */
package com.ibm.team.integration.lqe.lib.trspatch;

import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.core.QuadAction;

public class PatchLine {

    final QuadAction quadAction;
    final Quad quad;

    public QuadAction getQuadAction() {
        return quadAction;
    }

    public Quad getQuad() {
        return quad;
    }

    public PatchLine(QuadAction quadAction, Quad quad) {
        super();
        this.quadAction = quadAction;
        this.quad = quad;
    }

}
