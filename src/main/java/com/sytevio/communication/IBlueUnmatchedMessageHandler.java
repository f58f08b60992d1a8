/*
 * Callback that receives one AbstractBlueMessage that was left unmatched.
 */
package com.sytevio.communication;

import com.sytevio.communication.messages.AbstractBlueMessage;

public interface IBlueUnmatchedMessageHandler {

    void handleUnmatchedMessage(AbstractBlueMessage message);
}
