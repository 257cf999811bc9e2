/*
 * Receiver to which AGCLogger forwards info, warn and error; AGCLogger has no debug call.
 */
package com.huawei.agconnect.crash.symbol.lib.log;

/**
 * Log receiver
 *
 */
public interface Recorder {
    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void error(String msg);
}
