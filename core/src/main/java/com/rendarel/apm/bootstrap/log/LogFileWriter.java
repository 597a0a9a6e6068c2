/*
 * Wraps an OutputStreamWriter and keeps a running character count, which grows only through
 * write(String) and addCount.
 */
package com.rendarel.apm.bootstrap.log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Counts the characters written through write(String); LoggerThread adds the rest by hand.
 */
public class LogFileWriter extends Writer {

    private final OutputStreamWriter out;

    private int count;

    public LogFileWriter(OutputStreamWriter out) {
        this.out = out;
    }

    public int getCount() {
        return count;
    }

    public void addCount(int added) {
        count += added;
    }

    @Override
    public void write(String str) throws IOException {
        out.write(str);
        // Counts chars, not bytes, so the total differs from the file size under multi-byte
        // encodings.
        count += str.length();
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        // Leaves count unchanged; text written this way must be added with addCount.
        out.write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
