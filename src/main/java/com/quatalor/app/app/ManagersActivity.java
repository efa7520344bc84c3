/*
 * Hosts the manager list and the add/edit manager form.
 */
package com.quatalor.app.app;

import android.os.Bundle;

import com.quatalor.app.data.BackendService;
import com.quatalor.app.old.R;
import com.quatalor.app.service.webservice_domain.ManagerInfo_Web;
import com.quatalor.app.util.DialogHelper;

public class ManagersActivity extends BaseDrawerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Only the first creation adds the list; a recreated activity gets its fragments back from
        // saved state.
        if (savedInstanceState == null)
            addFragment(new ManagersListFragment(), false);
	}

    public void showNewManager() {
        showAddManagerForm(true);
    }

	public void showAddManagerForm(boolean hasAnim) {
		addFragment(new AddEditManagerFragment(), hasAnim);
	}

    public void editManager(ManagerInfo_Web managerInfo) {

		// A non-editable manager only gets an error dialog, and the form never opens.
		if (!managerInfo.isEditable()) {
			DialogHelper.getInstance(this).showNeutralDialogFromResources(getSupportFragmentManager(), -1,
					R.string.error_non_editable_manager_cant_edit, true, true, -1, null);
			return;
		}

        Bundle bundle = new Bundle();
        // The manager is serialized with the shared Gson instance and passed to the form as a
        // string argument.
        bundle.putString("ManagerInfo", BackendService.getGson().toJson(managerInfo));

        AddEditManagerFragment fragment = new AddEditManagerFragment();
        fragment.setArguments(bundle);
        addFragment(fragment, true);
    }
}
