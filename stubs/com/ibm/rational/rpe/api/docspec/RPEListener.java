// Stand-in for the document generator's (RPE) progress listener; not the real library.
package com.ibm.rational.rpe.api.docspec;

public interface RPEListener {
	void progress(String currentProgress);
}
