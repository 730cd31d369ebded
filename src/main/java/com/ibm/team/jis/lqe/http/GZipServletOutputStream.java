/*
 * Wraps a servlet output stream so that everything written is gzip-compressed into it. write,
 * flush and close go to the gzip stream. isReady and setWriteListener concern the wrapped stream's
 * non-blocking state and are passed straight to it.
 */
package com.ibm.team.jis.lqe.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * A servlet output stream that gzips what is written to it into the wrapped stream. Closing it
 * writes the gzip trailer and closes the wrapped stream.
 */
public class GZipServletOutputStream extends ServletOutputStream {

    private final ServletOutputStream _target;

    private final GZIPOutputStream _gzip;

    public GZipServletOutputStream(ServletOutputStream target) throws IOException {
        _target = target;
        // syncFlush set to true makes flush push all input compressed so far to the target, so
        // flushed output reaches the client without waiting for close.
        _gzip = new GZIPOutputStream(target, true);
    }

    @Override
    public void write(int b) throws IOException {
        _gzip.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        _gzip.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        _gzip.flush();
    }

    @Override
    public void close() throws IOException {
        _gzip.close();
    }

    @Override
    public boolean isReady() {
        return _target.isReady();
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        _target.setWriteListener(writeListener);
    }

    /** The stream the compressed bytes go to. */
    protected OutputStream getTarget() {
        return _target;
    }
}
