/*
 * Wraps one MessageObject in a holder that sets it once in the constructor and returns it through
 * getData.
 */
package lct.vdispatch.appBase.messages;

import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.MessageObject;

public class DispatchMessage {

    private final MessageObject mData;

    public DispatchMessage(MessageObject data) {
        this.mData = data;
    }

    public MessageObject getData() {
        return mData;
    }
}
