/*
 * Opens the payment screen, optionally driven by a short link in the launching intent. On first
 * creation it lists buildings in the background. Once that is done, a link for the expected host
 * is decoded into a unit id and a role and matched against those buildings. A match stores the
 * building id in the intent and shows PayFragment. No match, or a failure while decoding, hands
 * the link to another app and closes.
 */
package com.quatalor.app.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.ResidentRole;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;

import org.hashids.Hashids;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class PayActivity extends BaseDrawerActivity {

	/**
	 * Lists the buildings off the main thread when a link was given; the link is handled in
	 * onBuildingsListed. A failed listing gives null, which matches no unit.
	 */
	private AsyncTaskRunner buildingsLoader = new AsyncTaskRunner() {
		@Override
		protected BaseTask createTask() {
			return new BaseTask<List<Buildings>>(PayActivity.this, -1, buildingsLoader, false) {
				@Override
				public List<Buildings> doWork() throws ResponseException, AppException, InterruptedException, SQLException, ExecutionException {
					return getIntent().getData() != null ? BackendService.getInstance(PayActivity.this).listBuildings() : null;
				}

				@Override
				public void onTaskCancel() {
				}

				@Override
				public void onResult(List<Buildings> buildings) {
					onBuildingsListed(buildings);
				}
			};
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity keeps its restored fragment, so the link is not processed again.
		if (savedInstanceState == null)
			buildingsLoader.execute();
	}

	private void onBuildingsListed(List<Buildings> buildings) {
		// Starts true so that an exception thrown before the match result is set, such as a null
		// list or a short decoded array, ends in the browser path.
		boolean shouldOpenBrowser = true;
		try {
			Uri data = getIntent().getData();
			if (data != null && "http".equals(data.getScheme()) && "shortlink.example".equals(data.getHost())) {

				// substring(1) drops the leading slash, so a path of /abc gives abc.
				String encodedPayData = data.getPath().substring(1);
				Hashids decoder = new Hashids("HASHIDS_SALT_PLACEHOLDER");
				long[] decodedData = decoder.decode(encodedPayData);

				// The decoded array must hold at least two numbers, unit id first and role second;
				// fewer throws, and the catch below swallows it.
				int unitRemoteId = (int) decodedData[0];
				ResidentRole role = ResidentRole.getResidentRole((int) decodedData[1]);

				boolean unitRemoteIdFound = false;

				// The loop does not stop at a match, so when several buildings match, the last
				// one's id is kept.
				for (Buildings building : buildings) {

					if (building.getResidentUnitId() != null &&
							building.getResidentUnitId() == unitRemoteId &&
							building.getResidentRole().equals(role)) {
                    	getIntent().putExtra("BuildingInfo", building.getId());
						unitRemoteIdFound = true;
					}
				}

				shouldOpenBrowser = !unitRemoteIdFound;
			} else {
				// No link, or a link with another scheme or host, shows PayFragment directly.
				shouldOpenBrowser = false;
			}
		} catch (Exception ignored) {}

		if (shouldOpenBrowser) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, getIntent().getData());
				List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
				String browserPackageName = null;
				// Takes the first activity outside "com.quatalor.app.old", so the link doesn't
				// resolve back here. If none is found, the package stays null and the choice is
				// left open.
				for (ResolveInfo info : resolveInfoList) {
					if (!info.activityInfo.packageName.equals("com.quatalor.app.old")) {
						browserPackageName = info.activityInfo.packageName;
						break;
					}
				}
				intent.setPackage(browserPackageName);
				startActivity(intent);
			}
			catch (Exception ignored) {}
			// The activity closes whether or not the browser could be started.
			finish();
		} else {
			addFragment(new PayFragment(), false);
		}
	}

}
