/*
 * Copies the request body into memory in full at construction. Every later getInputStream call
 * builds a new stream over that array, and getReader decodes one such stream, so each read starts
 * at byte 0 and sees the whole body.
 */
package com.zensavia.jira.tokens.filters.wrappers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Reads the body once, then serves it again from every getInputStream and getReader, so the
 * filter and the chain after it can both read it.
 */
public class CachedBodyRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    /**
     * The wrapper must be built before anything else reads the original stream, since the
     * constructor consumes that stream to its end.
     */
    public CachedBodyRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = request.getInputStream();
        byte[] chunk = new byte[4096];
        // Reads in 4096-byte chunks until end of stream. For example, a 10000-byte body takes
        // reads of 4096, 4096 and 1808 bytes.
        for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
            buffer.write(chunk, 0, n);
        }
        body = buffer.toByteArray();
    }

    @Override
    public ServletInputStream getInputStream() {
        // A new stream is created on each call, so one reader using up its stream does not affect
        // the next.
        ByteArrayInputStream stream = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return stream.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Asynchronous, non-blocking reading is not supported by this stream.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return stream.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        // Decodes with the request's declared encoding, or with UTF-8 when the request declares
        // none.
        Charset charset = getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(getCharacterEncoding());
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }
}
