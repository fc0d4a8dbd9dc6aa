/*
 * Callback contract for an asynchronous request: exactly one of a result or an exception is
 * delivered. Stub ignores both. Wrapper forwards to another listener and tolerates a null one.
 * Debug extends Wrapper and prints each callback to standard output before it forwards it.
 */
package com.elvavo;

import java.util.Arrays;

public interface RequestListener<Result> {
    void onResult(Result result);
    void onException(Exception exception);

    /**
     * No-op listener, usable where a caller must pass a listener but needs no callback.
     */
    public class Stub<Result> implements RequestListener<Result> {
        @Override public void onResult(Result result) {}
        @Override public void onException(Exception exception) {}
    }

    /**
     * Base for decorators: subclasses override a callback and call super to pass it on; a null
     * wrapped listener turns forwarding into a no-op.
     */
    public class Wrapper<Result> implements RequestListener<Result> {
        final RequestListener<Result> mWrapped;

        public Wrapper(RequestListener<Result> wrapped) {
            mWrapped = wrapped;
        }

        @Override
        public void onResult(Result result) {
            if (mWrapped != null) {
                mWrapped.onResult(result);
            }
        }

        @Override
        public void onException(Exception ex) {
            if (mWrapped != null) {
                mWrapped.onException(ex);
            }
        }
    }

    /**
     * The no-argument constructor logs only and forwards nothing.
     */
    public class Debug<Result> extends Wrapper<Result> {
        public Debug() {
            super(null);
        }

        public Debug(RequestListener<Result> wrapped) {
            super(wrapped);
        }

        @Override
        public void onResult(Result result) {
            System.out.println("[onResult() called with:\n" + Format.indent(String.valueOf(result)) + "\n]");
            super.onResult(result);
        }

        @Override
        public void onException(Exception ex) {
            // The whole stack trace is printed as one indented line from Arrays.toString, not one
            // frame per line.
            System.out.println("[onException() called with " + ex.toString() + ":\n" + Format.indent(Arrays.toString(ex.getStackTrace())) + "\n]");
            super.onException(ex);
        }
    }

}
