/*
 * Resident login screen inside StartActivity. The typed building code goes to ResidentLoginHelper,
 * and a successful login opens BuildingHomeActivity with the building id under the "BuildingInfo"
 * extra.
 */
package com.quatalor.app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.StringUtils;

public class ResidentLoginFragment extends BaseFragment {

    private StartActivity activity;

    private void initViews(View fragmentView) {
        final EditText buildingCode = fragmentView.findViewById(R.id.building_code);
        TextView buildingCodeTooltip = fragmentView.findViewById(R.id.building_code_tooltip);
        Button login = fragmentView.findViewById(R.id.login);
        DialogHelper.getInstance(activity).applyTypeface(fragmentView, DialogHelper.FontType.IranSansLight);
        buildingCodeTooltip.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));
        login.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IranSansMedium));

        // The tooltip's icon view gets IcoMoon above and shows the building code hint when
        // attached.
        attachTooltipRes(buildingCodeTooltip, R.string.tooltip_building_code_to_enter_as_resident, false);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shows an error dialog and never reaches the helper.
                if ("".equals(buildingCode.getText().toString())) {
                    DialogHelper.getInstance(activity).showNeutralDialogFromResources(getFragmentManager(), -1, R.string.error_enter_building_code, true, true, -1, null);
                } else {
                    // A code that parses as negative makes ResidentLoginHelper.login open its own
                    // numeric input dialog instead of logging in at once.
                    int code = StringUtils.parseInt(buildingCode.getText().toString());
                    ResidentLoginHelper.login(activity, code, new ResidentLoginHelper.LoginCallback() {
                        @Override
                        public void onLoggedIn(Buildings building) {
                            startActivity(new Intent(activity, BuildingHomeActivity.class).putExtra("BuildingInfo", building.getId()));
                        }
                    });
                }
            }
        });

        // Runs after fonts and listeners are set, handing the finished view to the host's intro
        // binding.
        activity.bindIntroView(this, fragmentView);
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Thrown when the host is missing or is not a StartActivity; this screen also hides the
        // toolbar and turns off pull-to-back.
        if (getActivity() != null && getActivity() instanceof StartActivity) {
            activity = (StartActivity) getActivity();
        } else {
            throw new IllegalStateException(ResidentLoginFragment.class.getName() + " belong to " + StartActivity.class.getName());
        }
        setPullToBackEnabled(false);
        setToolbarVisible(false);

        View fragmentView = inflater.inflate(R.layout.fragment_resident_login, container, false);
        initViews(fragmentView);
        return fragmentView;
    }

    @Override
    public String getFragmentName() {
        return "ResidentLogin";
    }
}
