/*
 * Drawer screen for units. It starts with UnitsListFragment, added only on first creation, and
 * opens AddEditUnitFragment either empty for adding or with a unit for editing.
 */
package com.quatalor.app.app;

import android.os.Bundle;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.service.webservice_domain.UnitInfo_Web;

public class UnitsActivity extends BaseDrawerActivity {


    public void openAddUnit() {
        addFragment(new AddEditUnitFragment(), true);
    }

    /**
     * The unit is passed as JSON from BackendService's Gson under the "UnitInfo" key. The form is
     * added with true, unlike the list's false.
     */
    public void openEditUnit(UnitInfo_Web unit) {
        Bundle args = new Bundle();
        args.putString("UnitInfo", BackendService.getGson().toJson(unit));
        AddEditUnitFragment fragment = new AddEditUnitFragment();
        fragment.setArguments(args);
        addFragment(fragment, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            addFragment(new UnitsListFragment(), false);
    }

}
