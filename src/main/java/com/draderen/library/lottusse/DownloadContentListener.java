package com.draderen.library.lottusse;

/**
 * Progress of downloadContentForSite, called on the UI thread.
 */
public interface DownloadContentListener {

	void contentDownloaded(String contentName, LottusseUpdateStatus status);

	void allContentDownloadedAndLoaded();

	void error(Exception e);
}
