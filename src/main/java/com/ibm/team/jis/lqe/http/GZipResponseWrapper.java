package com.ibm.team.jis.lqe.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.http.Consts;

/**
 * Compress response with GZip.
 */
public class GZipResponseWrapper extends HttpServletResponseWrapper {
    /**
     * At most one of _writer and _os is ever set, matching the servlet rule that getWriter and
     * getOutputStream exclude each other.
     */
    final HttpServletResponse _response;
    PrintWriter _writer;
    ServletOutputStream _os;

    public GZipResponseWrapper(HttpServletResponse response) {
        super(response);
        _response = response;
    }

    /**
     * Finish writing gzip entry by flushing and closing the writer or output stream.
     * 
     * @throws IOException
     *             if problem occurs writing to the stream
     */
    @SuppressWarnings("resource")
    public void gzip() throws IOException {
        // When only a writer was handed out, this flush does nothing. Its buffered text reaches
        // the stream only through close below.
        flushBuffer();
        // close the writer if one was handed out, otherwise the output stream
        if(_writer != null)
            _writer.close();
        else if(_os != null)
            _os.close();
    }

    @Override
    public void flushBuffer() throws IOException {
        if(_os == null)
            return;
        _os.flush();
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if(_writer != null) {
            throw new IllegalStateException("getWriter() has already been called"); //$NON-NLS-1$
        }
        if(_os == null) {
            // This wraps the real response stream, so the client receives compressed bytes. This
            // class sets no Content-Encoding header itself.
            _os = new GZipServletOutputStream(_response.getOutputStream());
        }
        return _os;
    }

    @Override
    public PrintWriter getWriter() throws IOException {

        if(_writer != null) {
            return _writer;
        }

        if(_os != null) {
            throw new IllegalStateException("getOutputStream() has already been called"); //$NON-NLS-1$
        }

        OutputStream os = new GZipServletOutputStream(_response.getOutputStream());
        // The text is encoded as UTF-8 whatever charset the response declares.
        _writer = new PrintWriter(new OutputStreamWriter(os, Consts.UTF_8));

        return _writer;
    }

    @Override
    public void setContentLength(int length) {
    }
}
