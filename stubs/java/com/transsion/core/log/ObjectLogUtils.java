// Stand-in for the maker's core library (com.transsion.core), which no registry serves: a logger
// that writes to android.util.Log under its global tag.
package com.transsion.core.log;

import android.util.Log;

public class ObjectLogUtils {

    private final String globalTag;
    private final boolean logHead;

    private ObjectLogUtils(Builder builder) {
        this.globalTag = builder.globalTag;
        this.logHead = builder.logHead;
    }

    public void d(String msg) {
        Log.d(globalTag, format(msg));
    }

    public void e(String msg) {
        Log.e(globalTag, format(msg));
    }

    /**
     * With the head on, each line starts with the name of the thread that wrote it.
     */
    private String format(String msg) {
        return logHead ? "[" + Thread.currentThread().getName() + "] " + msg : msg;
    }

    public static class Builder {
        private String globalTag = "";
        private boolean logHead;

        public Builder setGlobalTag(String globalTag) {
            this.globalTag = globalTag;
            return this;
        }

        public Builder setLogHeadSwitch(boolean logHead) {
            this.logHead = logHead;
            return this;
        }

        /**
         * Borders around a line are not drawn by this stand-in.
         */
        public Builder setBorderSwitch(boolean border) {
            return this;
        }

        public ObjectLogUtils create() {
            return new ObjectLogUtils(this);
        }
    }
}
