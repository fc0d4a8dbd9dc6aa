/*
 * An immutable holder for one token string, with a bracketed labelled string form.
 */
package com.oblania.common.users;

public class Session { public final String token;

    public Session(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "[Session token='" + token + "']";
    }
}
