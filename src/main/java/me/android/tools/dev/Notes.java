/*
 * A chainable logging helper around Android's Log, tagged with a simple class name. Each level
 * method writes only when the instance is enabled and that level is at or above the threshold set
 * by on, which starts at DEBUG. Every method returns the same instance, so calls can be chained,
 * and subclasses can override logging or alter to change filtering or rewrite messages.
 */
package me.android.tools.dev;

import android.util.Log;

public class Notes {

    public static Notes about(Object from) {
        // Uses the runtime class, so a subclass instance gets the subclass's name as its tag.
        return new Notes(from.getClass().getSimpleName());
    }

    public static Notes about(Class< ? > from) {
        return new Notes(from.getSimpleName());
    }

    Notes(String tag) {
        this.tag = tag;
    }

    final String tag;
    int level = Log.DEBUG;
    boolean enabled = true;

    public Notes enable() {
        enabled = true;
        return this;
    }

    public Notes disable() {
        enabled = false;
        return this;
    }

    public Notes on(int level) {
        this.level = level;
        return this;
    }

    public Notes e(String message) {
        if (logging(Log.ERROR)) {
            android.util.Log.e(tag, alter(message));
        }
        return this;
    }

    public Notes w(String message) {
        if (logging(Log.WARN)) {
            android.util.Log.w(tag, alter(message));
        }
        return this;
    }

    public Notes i(String message) {
        if (logging(Log.INFO)) {
            android.util.Log.i(tag, alter(message));
        }
        return this;
    }

    public Notes d(String message) {
        if (logging(Log.DEBUG)) {
            android.util.Log.d(tag, alter(message));
        }
        return this;
    }

    public Notes v(String message) {
        if (logging(Log.VERBOSE)) {
            android.util.Log.v(tag, alter(message));
        }
        return this;
    }

    protected boolean logging(int level) {
        // Log priorities rise from VERBOSE to ERROR, so at the default DEBUG threshold v is
        // dropped while d, i, w and e are written.
        return enabled && level >= this.level;
    }

    protected String alter(String message) {
        return message;
    }
}
