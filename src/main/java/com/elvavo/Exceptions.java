package com.elvavo;

/**
 * Unchecked failures of the web layer: a transport or parsing failure, a reply whose status is not
 * the success code, and a call that needs a session while nobody is logged in.
 */
public class Exceptions {

    public static class ServiceException extends RuntimeException {
        private static final long serialVersionUID = -3902117354279871420L;

        public ServiceException(Exception cause) {
            super(cause);
        }
    }

    public static class ResponseStatusException extends RuntimeException {
        private static final long serialVersionUID = 5188806457206021417L;

        public final int status;

        public ResponseStatusException(int status) {
            super("Response status " + status);
            this.status = status;
        }
    }

    public static class NotLoggedInException extends RuntimeException {
        private static final long serialVersionUID = -1453308470961232640L;

        public NotLoggedInException() {
            super("Not logged in");
        }
    }
}
