/*
 * Sets up OneSignal push and keeps the device's tags in step with the user's buildings. Tags are
 * read asynchronously with getTags. Deletions and new tags are therefore issued inside the
 * callback, not when the method returns.
 */
package com.quatalor.app.notification;

import android.content.Context;

import com.onesignal.OneSignal;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneSignalHelper {

	public static void initOneSignal(Context context) {

		// Both handlers are attached before init() is called, and "client_id" is set afterwards from
		// the stored device token.
		OneSignal.Builder builder = OneSignal.startInit(context);
		// A notification that arrives while the app is in front is shown as a system notification.
		builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
		builder.unsubscribeWhenNotificationsAreDisabled(false);
		builder.setNotificationOpenedHandler(new NotificationTypeHandler());
		builder.setNotificationReceivedHandler(new EmptyNotificationHandler());
		builder.init();

		OneSignal.sendTag("client_id", AppPreferences.getInstance(context).getDeviceToken());
	}

	public static void clearTags() {

		// Every current tag is deleted, including client_id.
		OneSignal.getTags(new OneSignal.GetTagsHandler() {
			@Override
			public void tagsAvailable(JSONObject currentTags) {

				JSONArray keys = currentTags.names();
				// names() is null when there are no tags
				if (keys != null) {
					for (int i = 0; i < keys.length(); i++) {
						String tag = null;
						try {
							tag = keys.getString(i);
						} catch (Exception ignored) {}

						if (tag != null)
							OneSignal.deleteTag(tag);
					}
				}
			}
		});

	}

	public static void syncBuildingTags(List<Buildings> buildings) {

		// A null list is treated as empty, which removes every building tag and sends none back.
		if (buildings == null)
			buildings = new ArrayList<Buildings>();

		final JSONObject buildingTags = new JSONObject();
		final JSONObject managerTags = new JSONObject();
		final JSONObject unitTags = new JSONObject();
		for (Buildings building : buildings) {

			// A building that throws while being tagged is skipped, and the others still get their
			// tags.
			try {
				// Locale.ENGLISH keeps the digits ASCII. For example, managed building 12 gives
				// building_12 and manager_building_12, both true. A resident building with unit 34
				// gives its building_ tag plus unit_34 mapped to the role's value.
				buildingTags.put(String.format(Locale.ENGLISH, "building_%d",
						building.getBuildingId()), true);

				if (building.isManager()) {
					managerTags.put(String.format(Locale.ENGLISH, "manager_building_%d",
							building.getBuildingId()), true);
				}
				else if (building.getResidentUnitId() != null) {
					unitTags.put(String.format(Locale.ENGLISH, "unit_%d",
									building.getResidentUnitId()),
							building.getResidentRole().getValue());
				}
			}
			catch (Exception ignored) {}
		}

		OneSignal.getTags(new OneSignal.GetTagsHandler() {
			@Override
			public void tagsAvailable(JSONObject currentTags) {
				JSONArray keys = currentTags.names();
				// names() is null when there are no tags
				if (keys != null) {
					for (int i = 0; i < keys.length(); i++) {
						String tag = null;
						try {
							tag = keys.getString(i);
						} catch (Exception ignored) {}

						if (tag == null)
							continue;

						// Only the three building prefixes are deleted, so client_id and any other
						// tags survive. manager_building_ needs its own check because it does not
						// start with building_.
						if (tag.startsWith("building_") || tag.startsWith("manager_building_") ||
								tag.startsWith("unit_"))
							OneSignal.deleteTag(tag);
					}
				}

				// Tags present both before and after are deleted and then sent again in the same
				// pass.
				OneSignal.sendTags(managerTags);
				OneSignal.sendTags(buildingTags);
				OneSignal.sendTags(unitTags);
				}
			});
	}


}
