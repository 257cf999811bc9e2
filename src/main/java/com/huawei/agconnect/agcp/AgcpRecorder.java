/*
 * Adapts the Recorder logging interface onto a Gradle Logger, prefixing each level except debug
 * with a short tag; with a null logger every call does nothing.
 */
package com.huawei.agconnect.agcp;

import com.huawei.agconnect.crash.symbol.lib.log.Recorder;

import org.gradle.api.logging.Logger;

/**
 * AGCP Recorder
 * print log
 *
 */
public class AgcpRecorder implements Recorder {
    private static final String TAG_INFO = "--I- ";
    private static final String TAG_WARN = "--W- ";
    private static final String TAG_ERROR = "--E- ";

    private final Logger logger;

    public AgcpRecorder(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void debug(String msg) {
        if (logger != null) {
            msg = parseNull(msg);
            logger.debug(msg);
        }
    }

    @Override
    public void info(String msg) {
        if (logger != null) {
            msg = parseNull(msg);
            // Info messages go out at Gradle's warn level, so they appear at the default console
            // level, and the tag tells them apart from warnings.
            logger.warn(TAG_INFO + msg);
        }
    }

    @Override
    public void warn(String msg) {
        if (logger != null) {
            msg = parseNull(msg);
            logger.warn(TAG_WARN + msg);
        }
    }

    @Override
    public void error(String msg) {
        if (logger != null) {
            msg = parseNull(msg);
            logger.error(TAG_ERROR + msg);
        }
    }

    /**
     * Turns a null message into "null object" so the tag concatenation has text.
     */
    private String parseNull(String msg) {
        if (msg == null) {
            return "null object";
        }
        return msg;
    }
}
