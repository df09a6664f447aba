package lct.vdispatch.appBase.busServices;

/**
 * Whether the driver takes jobs. Read from several threads when the status is sent; false until
 * the driver goes available.
 */
public class DriverAvailableStatusManager {
    public static final DriverAvailableStatusManager instance = new DriverAvailableStatusManager();

    private volatile boolean mAvailable;

    private DriverAvailableStatusManager() {
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public void setAvailable(boolean available) {
        mAvailable = available;
    }
}
