/*
 * Collects the update status of the global data and of each named global or site content. Whoever
 * runs an update fills it through the setters, and callers then read the outcome by content name.
 */
package com.draderen.library.lottusse;

import java.util.HashMap;
import java.util.Map;

public class LottusseUpdateResult {

	private LottusseUpdateStatus global;
	/**
	 * Global and site results are kept apart, so the same name can have a different status in
	 * each.
	 */
	private Map<String, LottusseUpdateStatus> globalContent = new HashMap<String, LottusseUpdateStatus>();
	private Map<String, LottusseUpdateStatus> siteContent = new HashMap<String, LottusseUpdateStatus>();

	/**
	 * A name with no recorded result gives UNKNOWN_CONTENT_NAME_ERROR instead of null.
	 */
	public LottusseUpdateStatus globalContentUpdateResult(String contentName) {
		LottusseUpdateStatus result = globalContent.get(contentName);

		return result != null ? result : LottusseUpdateStatus.UNKNOWN_CONTENT_NAME_ERROR;
	}

	/**
	 * Null until setGlobalUpdateResult has been called.
	 */
	public LottusseUpdateStatus globalUpdateResult() {
		return global;
	}

	public void setGlobalContentUpdateResult(String contentName, LottusseUpdateStatus result) {
		globalContent.put(contentName, result);
	}

	public void setGlobalUpdateResult(LottusseUpdateStatus result) {
		global = result;
	}

	public void setSiteContentUpdateResult(String contentName, LottusseUpdateStatus result) {
		siteContent.put(contentName, result);
	}

	public LottusseUpdateStatus siteContentUpdateResult(String contentName) {
		LottusseUpdateStatus result = siteContent.get(contentName);

		return result != null ? result : LottusseUpdateStatus.UNKNOWN_CONTENT_NAME_ERROR;
	}
}
