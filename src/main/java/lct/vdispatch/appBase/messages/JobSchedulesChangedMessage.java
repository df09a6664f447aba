/*
 * Reports a change to job schedules, carrying one int count fixed at construction.
 */
package lct.vdispatch.appBase.messages;

public class JobSchedulesChangedMessage {

    private final int mCount;

    public JobSchedulesChangedMessage(int count) {
        this.mCount = count;
    }

    public int getCount() {
        return mCount;
    }
}
