/*
 * Callbacks for a reconnect, a failed reconnect attempt and a lost connection.
 */
package com.sytevio.communication;

public interface IBlueReconnectHandler {

    void onReconnect();

    void onReconnectAttemptFailed(Exception ex);

    void onReconnectAttemptFailed(String message);

    void onConnectionLost(String message);
}
