/*
 * Collects a log line in one StringBuilder. start seeds it, each append adds a part's string form
 * and returns the same builder for chaining, and toString gives the text so far.
 */
package com.evvirex.cloudlarkxrkit;

/**
 * Builds a log message from parts.
 */
public final class LogMessageBuilder {
    private final StringBuilder message;

    private LogMessageBuilder(String start) {
        message = new StringBuilder(start);
    }

    public static LogMessageBuilder start(String start) {
        return new LogMessageBuilder(start);
    }

    public LogMessageBuilder append(Object part) {
        message.append(part);
        return this;
    }

    @Override
    public String toString() {
        return message.toString();
    }
}
