/*
 * Lets adapters and scripts log without knowing where the output goes; error also takes the
 * throwable.
 */
package com.raldanor.core;

/**
 * Receives log lines tagged with their source, such as a profile or script id.
 */
public interface LogSink {
    void info(String source, String message);

    void warn(String source, String message);

    void error(String source, String message, Throwable error);
}
