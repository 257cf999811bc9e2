package com.huawei.agconnect.crash.symbol.lib.log;

/**
 * Logger handing messages to the Recorder set; without one, nothing is logged
 *
 */
public class AGCLogger {
    /**
     * Static and shared by the whole build. The last setRecorder wins.
     */
    private static Recorder recorder;

    public static void setRecorder(Recorder value) {
        recorder = value;
    }

    public static void info(String msg) {
        if (recorder != null) {
            recorder.info(msg);
        }
    }

    public static void warn(String msg) {
        if (recorder != null) {
            recorder.warn(msg);
        }
    }

    public static void error(String msg) {
        if (recorder != null) {
            recorder.error(msg);
        }
    }
}
