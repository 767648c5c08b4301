package com.bravaro.dev.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own exception types, kept together in one place.
 */
public final class ExceptionSuit {

    private ExceptionSuit() {
    }

    /**
     * The single unchecked type of the app.
     */
    public static class ZMRuntimeException extends RuntimeException {
        public ZMRuntimeException(String msg) {
            super(msg);
        }

        public ZMRuntimeException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * A media could not be played. Three flags tell MediaHandler what to do with it: whether the
     * stack trace is logged, whether a display event is sent, and whether the next media is played
     * at once instead of after a delay. The short forms log the stack trace as asked, send the
     * display event and wait before the next media.
     */
    public static class ZMPlayBackException extends Exception {
        private final String mediaName;
        private final boolean logStackTrace;
        private final boolean logInDisplayEvent;
        private final boolean playNextImmediately;

        public ZMPlayBackException(String mediaName, String msg, boolean logStackTrace) {
            this(null, mediaName, msg, logStackTrace, true, false);
        }

        public ZMPlayBackException(String mediaName, String msg, boolean logStackTrace,
                                   boolean logInDisplayEvent, boolean playNextImmediately) {
            this(null, mediaName, msg, logStackTrace, logInDisplayEvent, playNextImmediately);
        }

        public ZMPlayBackException(Throwable cause, String mediaName, String msg, boolean logStackTrace) {
            this(cause, mediaName, msg, logStackTrace, true, false);
        }

        public ZMPlayBackException(Throwable cause, String mediaName, String msg, boolean logStackTrace,
                                   boolean logInDisplayEvent, boolean playNextImmediately) {
            super(msg, cause);
            this.mediaName = mediaName;
            this.logStackTrace = logStackTrace;
            this.logInDisplayEvent = logInDisplayEvent;
            this.playNextImmediately = playNextImmediately;
        }

        public boolean isLogStackTrace() {
            return logStackTrace;
        }

        public boolean logInDisplayEvent() {
            return logInDisplayEvent;
        }

        public boolean isPlayNextImmediately() {
            return playNextImmediately;
        }

        /**
         * The display event payload: the media name, the message and, when there is one, the
         * cause.
         */
        public JSONObject asJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("media", mediaName);
                json.put("error", getMessage());
                if (getCause() != null) {
                    json.put("cause", getCause().toString());
                }
            } catch (JSONException e) {
                LogHandler.e(ZMPlayBackException.class.getName(), "asJson", "Unable to build json for " + mediaName, e);
            }
            return json;
        }
    }

    /**
     * A play was stopped on purpose. It ends the media like a normal end.
     */
    public static class KillPlayException extends Exception {
        public KillPlayException() {
            super("Play killed");
        }
    }

    public static class NoStorageException extends Exception {
        public NoStorageException(String msg) {
            super(msg);
        }
    }

    /**
     * A command from the server could not be parsed.
     */
    public static class ParserException extends Exception {
        public ParserException(String msg) {
            super(msg);
        }

        public ParserException(String msg, Exception cause) {
            super(msg, cause);
        }
    }

    /**
     * A feed had nothing to show.
     */
    public static class EmptyFeed extends Exception {
        public EmptyFeed(String feedName) {
            super("Empty feed " + feedName);
        }
    }

    /**
     * An HTML app did not pass its validators, so it is not shown now.
     */
    public static class HTMLValidatorException extends ZMPlayBackException {
        public HTMLValidatorException(String mediaName, String msg, boolean logStackTrace) {
            super(mediaName, msg, logStackTrace);
        }
    }

    /**
     * An image is too large to be decoded.
     */
    public static class ImageTooBig extends Exception {
    }

    /**
     * A debug request from the user could not be served. The code tells the reason.
     */
    public static class UserDebugException extends Exception {
        public final int code;

        public UserDebugException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
