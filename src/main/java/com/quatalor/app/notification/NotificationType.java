/*
 * Maps notification type strings to enum values and back.
 */
package com.quatalor.app.notification;

import com.quatalor.app.util.StringUtils;

public enum NotificationType {
	/**
	 * SerializedName gives Gson the same string that toString returns.
	 */
	@com.google.gson.annotations.SerializedName("calculate_finished")
	CalculateFinished("calculate_finished");

	NotificationType(String value) {
		this.value = value;
	}

	private final String value;

	/**
	 * Returns null for null, empty or unknown strings; matching is exact and case-sensitive.
	 */
	public static NotificationType fromValue(String value) {

		if (StringUtils.isEmpty(value))
			return null;

		if (value.equals(CalculateFinished.toString()))
			return CalculateFinished;
		return null;
	}


	@Override
	public String toString() {
		return value;
	}
}
