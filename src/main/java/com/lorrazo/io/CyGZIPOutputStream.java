package com.lorrazo.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip stream over the given OutputStream; closing it finishes the gzip data and closes that
 * stream.
 */
public class CyGZIPOutputStream extends GZIPOutputStream {
    public CyGZIPOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
