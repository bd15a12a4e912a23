/*
 * Collects log lines as plain strings in a thread-safe list, so tests can search and wait for
 * output written by other threads.
 */
package com.raldanor.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every log line as "source: message" for the tests to look through.
 */
public final class RecordingLog implements LogSink {
    public final List<String> lines = new CopyOnWriteArrayList<>();

    /**
     * Info and warn lines share one format, so tests cannot tell the two levels apart.
     */
    @Override public void info(String source, String message) { lines.add(source + ": " + message); }
    @Override public void warn(String source, String message) { lines.add(source + ": " + message); }
    /**
     * The error text is the throwable's toString, its class name plus message.
     */
    @Override public void error(String source, String message, Throwable error) {
        lines.add(source + ": " + message + ": " + error);
    }

    public boolean has(String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    /** Waits up to ten seconds for a line containing the text. */
    public boolean await(String text) throws InterruptedException {
        // Polls 100 times at 100 ms, about ten seconds, and returns false if the text never
        // appears.
        for (int i = 0; i < 100 && !has(text); i++) {
            Thread.sleep(100);
        }
        return has(text);
    }
}
