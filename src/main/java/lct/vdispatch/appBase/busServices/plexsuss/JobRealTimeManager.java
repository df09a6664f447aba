/*
 * Contract for a component that takes incoming dispatch messages, keeps the set of job offers
 * currently on display, and tells registered observers when a job should be shown or cleared.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.MessageObject;

public interface JobRealTimeManager {
    interface JobRealTimeManagerObserver {
        void clearRealTimeJob(JobRealTimeManager sender, String jobId);

        void displayRealTimeJob(JobRealTimeManager sender, MessageObject data);
    }

    void start();

    void processMessage(MessageObject message);

    void clearJob(MessageObject message);

    void addObserver(JobRealTimeManagerObserver observer);

    void removeObserver(JobRealTimeManagerObserver observer);

    Iterable<MessageObject> getDisplayingMessages();

    int getDisplayingMessagesCount();
}
