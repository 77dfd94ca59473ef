package com.draderen.library.lottusse;

/**
 * Receives the results of a content update on the UI thread.
 */
public interface LottusseListener {

	void lottusseGlobalUpdateResult(LottusseUpdateStatus status);

	void lottusseGlobalContentUpdateResult(LottusseUpdateStatus status, String contentName);

	void lottusseSiteContentUpdateResult(LottusseUpdateStatus status, String contentName);

	void lottusseUpdateFinished(LottusseUpdateResult result);
}
