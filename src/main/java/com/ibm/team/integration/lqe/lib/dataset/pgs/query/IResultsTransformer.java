package com.ibm.team.integration.lqe.lib.dataset.pgs.query;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Serializes result rows. write only buffers, and output reaches the stream on flush.
 */
public interface IResultsTransformer {

    public String getContentType();

    /**
     * Buffer one row
     * @throws IOException
     */
    public void write(Object o) throws IOException;

    /**
     * Flush buffered record(s)
     * @throws IOException
     */
    public void flush(OutputStream out) throws IOException;

}
