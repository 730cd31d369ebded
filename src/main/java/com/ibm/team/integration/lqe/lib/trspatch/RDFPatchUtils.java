/*
 * Converts between line-oriented RDF patch text and lists of PatchLine objects, and applies such
 * patches to a Jena dataset or graph. getPatchLineListFromPatchLine tokenizes the text and splits
 * it at each dot into statements. Each statement is a control word plus a subject, predicate and
 * object, and all statements are tagged with one graph node. updateTDB and updateGraph parse the
 * whole patch first, then add or delete in patch order. writePatchLinesToRDFPatch goes the other
 * way, writing each PatchLine as its action label followed by one N-Triples line.
 */
package com.ibm.team.integration.lqe.lib.trspatch;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.core.DatasetGraph;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.core.QuadAction;
import com.ibm.team.integration.lqe.lib.trspatch.nls.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.riot.RiotParseException;
import org.apache.jena.riot.system.RiotLib;
import org.apache.jena.riot.tokens.Token;
import org.apache.jena.riot.tokens.TokenType;
import org.apache.jena.riot.tokens.Tokenizer;
import org.apache.jena.riot.tokens.TokenizerFactory;

public class RDFPatchUtils {

	private static Log _log = LogFactory.getLog(RDFPatchUtils.class);

    /**
     * IRI tokens are built with RiotLib.createIRIorBNode, which can yield a blank node instead of
     * an IRI; every other token, such as a literal or a ?variable, converts itself.
     */
    private static Node getNode(Token t) {
        if(t.isIRI()) return RiotLib.createIRIorBNode(t.getImage());
        return t.asNode();
      }

    /**
     * Every statement gets the same graph node. Example: A <s> <p> "x" . D <s> <p> ?o . gives an
     * ADD quad and a DELETE quad whose object is the variable ?o. Tokens after the last dot are
     * discarded without error, and an empty string yields an empty list.
     */
    public static List<PatchLine> getPatchLineListFromPatchLine(Node graph, String rdfPatchLine) throws RDFPatchException{

        Tokenizer t1 = TokenizerFactory.makeTokenizerString(rdfPatchLine);
        
        List<List<Token>> patchLines = new ArrayList<List<Token>>();
        List<Token> tokens = new ArrayList<Token>();
        try {
	        while (t1.hasNext()) {
	            Token token = t1.next();
	            // A dot closes the current statement and is not kept, so each group holds only the
	            // control word and the terms.
	            if (token.hasType(TokenType.DOT)) {
	                patchLines.add(tokens);
	                tokens = new ArrayList<Token>();
	            } else {
	                tokens.add(token);
	            }
	        }
        } catch (RiotParseException e){
        	// The full patch and the cause go to the debug log, while the thrown exception carries
        	// only a localized message built from the parser message and the patch text.
        	_log.debug("Parsing failed for trs patch:"+ rdfPatchLine, e);
        	throw new RDFPatchException(MessageFormat.format(Messages.getServerString("RDFPatchUtils.parse"), e.getMessage(), rdfPatchLine)); //$NON-NLS-1$        	
        }
       
        List<PatchLine> patchLineList = new ArrayList<PatchLine>();
        for(List<Token> line : patchLines) {
        	// Each statement must have exactly four tokens (control word, subject, predicate,
        	// object); one bad statement rejects the whole patch.
        	if(line.size() != 4) throw new RDFPatchException(MessageFormat.format(Messages.getServerString("RDFPatchUtils.line"), rdfPatchLine)); //$NON-NLS-1$
            Token ctl = line.get(0);
            if(!ctl.isWord()) throw new RDFPatchException(MessageFormat.format(Messages.getServerString("RDFPatchUtils.word"), rdfPatchLine)); //$NON-NLS-1$
            String quadAction = ctl.getImage();
            // Comment statements are skipped only after passing the size and word checks above.
            if(quadAction.startsWith("#")) continue; //# means comment //$NON-NLS-1$
            Node s = getNode(line.get(1));
            Node p = getNode(line.get(2));
            Node o = getNode(line.get(3));
            // Only A and D are accepted; any other control word aborts the parse, so no partial
            // list is returned.
            if(quadAction.equals("A")) //$NON-NLS-1$
            {
                patchLineList.add(new PatchLine(QuadAction.ADD, new Quad(graph,s,p,o)));
            }
            else if(quadAction.equals("D")) { //$NON-NLS-1$
                patchLineList.add(new PatchLine(QuadAction.DELETE, new Quad(graph,s,p,o)));
            } else {
            	throw new RDFPatchException(MessageFormat.format(Messages.getServerString("RDFPatchUtils.op"), quadAction, rdfPatchLine)); //$NON-NLS-1$
            }
        }
        return patchLineList;
    }

    /**
     * Because parsing finishes before the loop, a malformed patch throws without changing dsg.
     */
    public static void updateTDB(String patchString, DatasetGraph dsg, Node g) throws RDFPatchException {

        List<PatchLine> patchLineList = RDFPatchUtils.getPatchLineListFromPatchLine(g,patchString);
        

        for(PatchLine patchLine: patchLineList)
        {
            if(patchLine.getQuadAction() == QuadAction.ADD) {
                dsg.add(patchLine.getQuad());
            } else if(patchLine.getQuadAction() == QuadAction.DELETE) {
                // A variable object, as in D <s> <p> ?o ., deletes every object for that subject
                // and predicate within the quad's graph.
                if(patchLine.getQuad().getObject().isVariable()) {
                    dsg.deleteAny(patchLine.getQuad().getGraph(), 
                                  patchLine.getQuad().getSubject(), 
                                  patchLine.getQuad().getPredicate(),
                                   Node.ANY);
                } else {                
                    dsg.delete(patchLine.getQuad());
                }
            }
        }
        

    }

    /**
     * fromG only fills the graph slot of the parsed quads, and asTriple drops it, so every change
     * lands in graph.
     */
    public static void updateGraph(String patchString, Graph graph, Node fromG) throws RDFPatchException {

        List<PatchLine> patchLineList = RDFPatchUtils.getPatchLineListFromPatchLine(fromG,patchString);        

        for(PatchLine patchLine: patchLineList)
        {
            // Statements whose predicate is config#selects are ignored, both when adding and when
            // deleting.
            if(patchLine.getQuad().getPredicate().getURI().equals("http://open-services.net/ns/config#selects")) //$NON-NLS-1$
            { 
                //config selects triples are skipped
                continue;
            }
            if(patchLine.getQuadAction() == QuadAction.ADD) {
                graph.add(patchLine.getQuad().asTriple());
            } else if(patchLine.getQuadAction() == QuadAction.DELETE) {
                Triple t = patchLine.getQuad().asTriple();
                // This follows the same wildcard rule as updateTDB: a ?variable object removes all
                // triples with that subject and predicate.
                if(t.getObject().isVariable()) {
                    graph.remove( t.getSubject(), 
                                  t.getPredicate(), 
                                   Node.ANY);
                } else {                
                    graph.delete(t);
                }
            }
        }
    }
    
    /**
     * Only the action label and the triple are written, so the graph of each quad is lost. Any
     * failure while writing or decoding is wrapped in RDFPatchException.
     */
    public static String writePatchLinesToRDFPatch(List<PatchLine> patchLineList) throws IOException, RDFPatchException {
        String spacer = " "; //$NON-NLS-1$
        StringWriter patchString = new StringWriter();                
        for (PatchLine patchLine : patchLineList) {
            final Quad quad = patchLine.getQuad();  
            
            // writeTriples takes an iterator, so each triple is wrapped in a one-element list and
            // written on its own.
            ArrayList<Triple> list = new ArrayList<Triple>(){
                private static final long serialVersionUID = 1L;
                {
                    this.add(quad.asTriple());
                }
            };
            
            ByteArrayOutputStream stream = null;
            try {
                stream = new ByteArrayOutputStream();
                RDFDataMgr.writeTriples(stream, list.iterator());
                patchString.append(patchLine.getQuadAction().label);
                patchString.append(spacer);
                // The bytes are decoded as UTF-8, giving an N-Triples line that ends in its own
                // dot and newline, which separates it from the next statement.
                patchString.append(stream.toString("UTF-8")); //$NON-NLS-1$
                stream.flush();
            } catch (Exception e) {
                throw new RDFPatchException(e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        _log.error(e);
                    }
                }
            }
        }
        return patchString.toString();
    }
}
