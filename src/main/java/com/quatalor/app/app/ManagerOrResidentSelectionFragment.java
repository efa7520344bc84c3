/*
 * Start screen that lets the user choose between registering as a building manager and logging in
 * as a resident, with each button calling the matching StartActivity method. The view hides the
 * toolbar, disables pull-to-back and is handed to the activity's bindIntroView.
 */
package com.quatalor.app.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quatalor.app.old.R;
import com.quatalor.app.util.DialogHelper;

public class ManagerOrResidentSelectionFragment extends BaseFragment {
    private StartActivity activity;

    private void initViews(View view) {
        Button registerManager = (Button) view.findViewById(R.id.register_manager);
        Button loginResident = (Button) view.findViewById(R.id.login_resident);

        DialogHelper.getInstance(activity).applyTypeface(view, DialogHelper.FontType.IranSansMedium);

        registerManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showManagerRegister();
            }
        });
        loginResident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showResidentLogin();
            }
        });
        // Called after both buttons are wired, giving the activity this fragment and its inflated
        // view.
        activity.bindIntroView(this, view);
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Any host other than StartActivity is rejected, because initViews calls its methods.
        // activity is assigned before initViews runs for the same reason.
        if (getActivity() == null || !(getActivity() instanceof StartActivity)) {
            throw new IllegalStateException(ManagerOrResidentSelectionFragment.class.getName() + " belong to " + StartActivity.class.getName());
        }
        activity = (StartActivity) getActivity();
        setPullToBackEnabled(false);
        setToolbarVisible(false);
        View view = inflater.inflate(R.layout.fragment_manager_or_resident_selection, container, false);
        initViews(view);
        return view;
    }

    @Override
    public String getFragmentName() {
        return "ManagerOrResidentSelection";
    }
}
