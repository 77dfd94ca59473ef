package com.draderen.library.lottusse;

/**
 * Result of syncing one file with the content host.
 */
public enum LottusseUpdateStatus {
	UPDATED, NO_UPDATE_NEEDED, TIMESTAMP_DOWNLOAD_ERROR, CONTENT_DOWNLOAD_ERROR, WRITE_FILE_ERROR, UNKNOWN_CONTENT_NAME_ERROR;

	public String getName() {
		return name();
	}
}
