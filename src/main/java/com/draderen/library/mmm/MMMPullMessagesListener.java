package com.draderen.library.mmm;

/**
 * Listener of pull message updates; called on the BackgroundExecutor thread.
 */
public interface MMMPullMessagesListener {

    void mmmPullMessagesUpdateSuccess(int screenId);

    void mmmPullMessagesUpdateFailure();
}
