package com.draderen.library.net;

/**
 * Callbacks of a NetworkManager request: one started call, then one finished call.
 */
public interface NetworkManagerListener {

    public void networkManagerStarted(int requestId);

    public void networkManagerFinishedSuccessfully(int requestId, ServiceResponse response);

    public void networkManagerFinishedWithError(int requestId, ServiceResponse response);

}
