package lct.vdispatch.appBase;

/**
 * Known notification ids and channel ids
 */
public class KnownNotifications {
    /**
     * Notification id for notifications that start a user interaction
     */
    public static final int ID_BEGIN_USER_INTERACTION = 10000;

    /**
     * Notification id used by AppSessionService when running as a service
     */
    public static final int ID_APP_SESSION_SERVICE = 100;

    /**
     * Android keeps channel settings per id; renaming an id creates a new channel and leaves the
     * old one.
     */
    public static final String CHANNEL_ID_DEFAULT = "channel_01";
    public static final String CHANNEL_ID_FOREGROUND_SERVICE = "channel_02";
}
