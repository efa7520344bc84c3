/*
 * Shows the intro screen inside StartActivity with the toolbar hidden and pull-to-back turned off,
 * and lets the activity's bindIntroView bind the inflated content.
 */
package com.quatalor.app.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatalor.app.old.R;

public class StartFragment extends BaseFragment {
	private StartActivity activity;
	
	private void initViews(View view) {
		activity.bindIntroView(this, view);
	}

	@Override
	public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Throws when hosted elsewhere, because bindIntroView exists only on StartActivity.
		if (getActivity() != null && getActivity() instanceof StartActivity) {
			activity = (StartActivity) getActivity();
		} else {
			throw new IllegalStateException(StartFragment.class.getName() + " belong to " + StartActivity.class.getName());
		}
		setPullToBackEnabled(false);
		setToolbarVisible(false);
		View view = inflater.inflate(R.layout.fragment_start, container, false);
		initViews(view);
		return view;
	}

	@Override
	public String getFragmentName() {
		return "Start";
	}
}
