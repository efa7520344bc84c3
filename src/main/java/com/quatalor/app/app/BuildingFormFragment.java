/*
 * Shows the add-or-edit building form inside BuildingsActivity and saves it through
 * BackendService. createContentView reads an optional JSON "BuildingInfo" argument into building,
 * inflates the layout, wires the views, and fills them only when a building was passed. The save
 * button and the toolbar item both call save, which rejects an empty title and otherwise runs
 * saveTask. The task reads the fields when it runs and calls updateBuilding or createBuilding
 * depending on whether building is set. On a successful response it shows a snackbar, leaves the
 * screen and may show a hint once. The IBAN checkbox decides which optional fields are visible and
 * whether name and IBAN are sent.
 */
package com.quatalor.app.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rey.material.widget.CheckBox;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.BuildingInfo_Post;
import com.quatalor.app.service.webservice_domain.BuildingInfo_Web;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.StringUtils;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class BuildingFormFragment extends BaseFragment {

    /**
     * Set in createContentView and used by saveTask as its context and for popOrExit, so saving
     * can only start after the view has been created.
     */
    private BuildingsActivity activity;
    /**
     * Null in create mode; when set, its id is reused for the update request, and its presence
     * alone selects update over create.
     */
    private BuildingInfo_Web building;

    private EditText titleInput, addressInput, ibanInput, firstNameInput, lastNameInput;
    private CheckBox fixedChargeCheckBox, ibanCheckBox;
    private RelativeLayout ibanParent, ibanLayout;
    private TextView convertIbanLink;
    private FloatLabeledEditText firstNameParent, lastNameParent;

    /**
     * Builds a fresh BaseTask for each run and hands the runner itself to it along with the
     * save_building label.
     */
    private AsyncTaskRunner saveTask = new AsyncTaskRunner() {
        @Override
        protected BaseTask createTask() {
            return new BaseTask<AbstractWebResult<BuildingInfo_Post>>(activity, R.string.save_building, saveTask) {

                @Override
                public AbstractWebResult<BuildingInfo_Post> doWork() throws ResponseException, AppException, InterruptedException, SQLException, ExecutionException {
                    // Name and IBAN are sent only while ibanCheckBox is ticked; otherwise they go
                    // as null, even if the hidden inputs still hold text from earlier.
                    String firstName = ibanCheckBox.isChecked() ? firstNameInput.getText().toString() : null;
                    String lastName = ibanCheckBox.isChecked() ? lastNameInput.getText().toString() : null;
                    String iban = ibanCheckBox.isChecked() ? ibanInput.getText().toString() : null;
                    // A new building goes out with id -1; an edited one keeps its own id, so
                    // updateBuilding receives the existing id. The fixed-charge flag is read from
                    // its checkbox each time.
                    BuildingInfo_Web buildingInfo = new BuildingInfo_Web((building != null ? building.getId() : -1), titleInput.getText().toString(), addressInput.getText().toString(), null, firstName, lastName, iban, fixedChargeCheckBox.isChecked());
                    if (building != null)
                        return BackendService.getInstance(activity).updateBuilding(buildingInfo);
                    else
                        return BackendService.getInstance(activity).createBuilding(buildingInfo);
                }

                @Override
                public void onResult(AbstractWebResult<BuildingInfo_Post> result) {
                    // A server message is shown whether or not the status is true, so a successful
                    // save can show both that dialog and the snackbar.
                    if (result != null && result.getResponse() != null) {
                        if (result.getResponse().getMessage() != null) {
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(), true, true, null, null);
                        }
                        if (result.getResponse().getStatus()) {
                            DialogHelper.getInstance(activity).makeSnackbar(activity, R.string.building_info_saved_successfully, Snackbar.LENGTH_LONG).show();
                            // The hint below is formatted with the title still held in titleInput,
                            // for example "Tower A" if that was typed.
                            activity.popOrExit();
                            // The hint keeps appearing after each successful save until its click
                            // listener clears this preference.
                            if (AppPreferences.getInstance(activity).isHintGoToBuilding()) {
                                DialogHelper.getInstance(activity).showHintDialog(getFragmentManager(), getString(R.string.hints_title),
                                        String.format(getString(R.string.hint_go_to_building), titleInput.getText().toString()),
                                        false, true, null, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AppPreferences.getInstance(activity).setHintGoToBuilding(false);
                                            }
                                        });
                            }
                        }
                    }

                }

                // Cancelling does nothing, so the form keeps everything the user entered.
                @Override
                public void onTaskCancel() {

                }
            };
        }
    };

    private void save() {
        // Only the title is required, and the check is on length, so a title of only spaces
        // passes; address and IBAN may be empty.
        if (titleInput.getText().length() == 0) {
            DialogHelper.getInstance(activity).showNeutralDialogFromResources(getFragmentManager(), -1, R.string.error_title_cant_be_empty, true, true, -1, null);
        } else {
            saveTask.execute();
        }
    }

    /**
     * Needs building to be non-null and the views to be bound; createContentView calls it only
     * after initViews and only in edit mode.
     */
    private void populateFields() {
        setTitle(building.getTitle());
        titleInput.setText(building.getTitle());
        addressInput.setText(building.getAddress());
        fixedChargeCheckBox.setChecked(building.isFixedCharge());
        // A stored IBAN ticks the checkbox, which fires the listener set in initViews and reveals
        // the IBAN and name fields. The checkbox row itself is then hidden, so the box cannot be
        // unticked. If the IBAN is empty, the stored first and last names are not loaded either.
        if (!StringUtils.isEmpty(building.getIBAN())) {
            ibanCheckBox.setChecked(true);
            ibanParent.setVisibility(View.GONE);
            firstNameInput.setText(building.getFirstName());
            lastNameInput.setText(building.getLastName());
            ibanInput.setText(building.getIBAN());
        }

    }

    /**
     * Binds every view, applies fonts, and sets the listeners that link the checkboxes to the
     * fields they control.
     */
    private void initViews(View view) {
        titleInput = view.findViewById(R.id.title);
        addressInput = view.findViewById(R.id.address);
        fixedChargeCheckBox = view.findViewById(R.id.fixed_charge_check_box);
        TextView fixedChargeTextView = view.findViewById(R.id.fixed_charge_text_view);
        ibanParent = view.findViewById(R.id.enter_iban_check_box_parent);
        ibanCheckBox = view.findViewById(R.id.enter_iban_check_box);
        TextView enterIbanTextView = view.findViewById(R.id.enter_iban_text_view);
        ibanLayout = view.findViewById(R.id.iban_parent);
        ibanInput = view.findViewById(R.id.iban);
        TextView ibanTooltip = view.findViewById(R.id.iban_tooltip);
        convertIbanLink = view.findViewById(R.id.convert_accounting_number_to_iban);
        firstNameParent = view.findViewById(R.id.first_name_parent);
        firstNameInput = view.findViewById(R.id.first_name);
        lastNameParent = view.findViewById(R.id.last_name_parent);
        lastNameInput = view.findViewById(R.id.last_name);

        Button save = view.findViewById(R.id.save);

        DialogHelper.getInstance(activity).applyTypeface(view, DialogHelper.FontType.IranSansLight);
        // The tooltip uses the icon font, so its text is drawn as a glyph rather than as Persian
        // text.
        ibanTooltip.setTypeface(DialogHelper.getInstance(activity).getTypeface(DialogHelper.FontType.IcoMoon));

        // The four IBAN-related views are shown or hidden together; until the box changes, their
        // visibility comes from the layout.
        ibanCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ibanLayout.setVisibility((isChecked ? View.VISIBLE : View.GONE));
                convertIbanLink.setVisibility((isChecked ? View.VISIBLE : View.GONE));
                firstNameParent.setVisibility((isChecked ? View.VISIBLE : View.GONE));
                lastNameParent.setVisibility((isChecked ? View.VISIBLE : View.GONE));
            }
        });

        convertIbanLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the conversion page, taken from a string resource, in whichever app
                // handles ACTION_VIEW for that URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.convert_accounting_number_to_iban_url)));
                startActivity(intent);
            }
        });

        // Tapping the label toggles the box, which gives it the same effect as tapping the box
        // itself.
        fixedChargeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fixedChargeCheckBox.toggle();
            }
        });

        // toggle fires the checked-change listener above, so tapping the label also shows or hides
        // the IBAN fields.
        enterIbanTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ibanCheckBox.toggle();
            }
        });

        attachTooltipRes(ibanTooltip, R.string.tooltip_iban, false);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment works only inside BuildingsActivity, and any other host fails at once.
        if (getActivity() != null && getActivity() instanceof BuildingsActivity) {
            activity = (BuildingsActivity) getActivity();
        } else {
            throw new IllegalStateException(BuildingFormFragment.class.getName() + " belong to " + BuildingsActivity.class.getName());
        }
        // Reset on every view creation, so a view built without the argument starts in create mode
        // rather than keeping an earlier building.
        building = null;
        Bundle args = getArguments();
        if (args != null) {
            // The building arrives as JSON and is parsed with BackendService's Gson; a missing or
            // empty string leaves create mode.
            String jsonOfBuilding = args.getString("BuildingInfo");
            if (!StringUtils.isEmpty(jsonOfBuilding)) {
                building = BackendService.getGson().fromJson(jsonOfBuilding, BuildingInfo_Web.class);
            }
        }
        View v = inflater.inflate(R.layout.fragment_add_edit_building, container, false);
        initViews(v);
        // Must follow initViews, because populateFields writes into the bound views and relies on
        // the IBAN listener already being set.
        if (building != null) populateFields();
        return v;
    }

    @Override
    public List<MenuItem> getMenuItems() {
        // A single toolbar action that goes through the same save as the button, including the
        // title check.
        List<MenuItem> items = new ArrayList<>();

        items.add(new MenuItem() {
            @Override
            public void onClick() {
                save();
            }

            @Override
            public CharSequence getHint() {
                return getString(R.string.save);
            }

            @Override
            public CharSequence getIcon() {
                // Icon glyph string, used with getHint as the toolbar item's content.
                return "\uf26b";
            }
        });


        return items;
    }

    @Override
    public String getFragmentName() {
        // Fixed name for this screen, the same in add and edit mode.
        return "AddEditBuilding";
    }

    @Override
    public int getTitleResId() {
        // The add-building title is returned in both modes; in edit mode populateFields then calls
        // setTitle with the building's own title.
        return R.string.activity_title_add_building;
    }
}
