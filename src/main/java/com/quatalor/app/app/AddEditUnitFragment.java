/*
 * Shows a form that adds a unit to the host UnitsActivity's building, or edits one passed in as a
 * "UnitInfo" JSON argument. createContentView parses that argument, builds the views with
 * initViews, then fills them with populateFields in edit mode. Two buttons open the contact
 * picker, and onActivityResult writes the chosen phone number into the landlord or tenant field,
 * matching request codes 1 and 2. Saving runs saveTask straight from the button or the menu item.
 * The task reads every field, normalizes phone numbers, charges and PayaIds, and calls addUnit or
 * updateUnit. The empty-unit checkbox and the building's fixed-charge setting control which tenant
 * and charge rows are visible.
 */
package com.quatalor.app.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.rey.material.widget.CheckBox;
import com.quatalor.app.data.BackendService;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.old.R;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.UnitInfo_Post;
import com.quatalor.app.service.webservice_domain.UnitInfo_Web;
import com.quatalor.app.service.webservice_domain.UnitType;
import com.quatalor.app.util.AsyncTaskRunner;
import com.quatalor.app.util.BaseTask;
import com.quatalor.app.util.DialogHelper;
import com.quatalor.app.util.DialogHelper.FontType;
import com.quatalor.app.util.PhoneNumberFormatter;
import com.quatalor.app.util.StringUtils;
import com.quatalor.app.widgets.SimpleListAdapter;
import com.quatalor.app.widgets.ThousandsSeparatorWatcher;
import com.wrapp.floatlabelededittext.FloatLabeledEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class AddEditUnitFragment extends BaseFragment {

    /**
     * Host activity, cast and stored in createContentView. It is used for context, the content
     * resolver, the building and popOrExit.
     */
    private UnitsActivity activity;

    /**
     * Null in add mode and non-null in edit mode. It decides the id sent, the backend call used,
     * and whether populateFields runs.
     */
    private UnitInfo_Web unitInfo;

    /**
     * Read before initViews, which uses isFixedCharge to show the charge rows, and sent with every
     * add or update.
     */
    private Buildings building;

    private EditText titleField;
    private EditText floorField;
    private EditText areaField;
    private EditText residentsField;
    private EditText parkingField;
    private Spinner typeSpinner;
    private EditText landlordName;
    private EditText landlordNumber;
    private EditText landlordFixedCharge, tenantFixedCharge;
    private EditText landlordPayaId, tenantPayaId;
    private CheckBox emptyCheckBox;
    private FloatLabeledEditText tenantNameParent;
    private EditText tenantName;
    private LinearLayout tenantNumberParent;
    private EditText tenantNumber;
    private RelativeLayout tenantFixedChargeParent;
    private RelativeLayout tenantPayaIdParent;

    /**
     * Runner that builds a fresh BaseTask from createTask each time. Nothing is checked before it
     * runs, so whatever the fields hold is sent.
     */
    private AsyncTaskRunner saveTask = new AsyncTaskRunner() {

        @Override
        public BaseTask createTask() {

            return new BaseTask<AbstractWebResult<UnitInfo_Post>>(activity, R.string.save_unit, saveTask) {

                @Override
                public AbstractWebResult<UnitInfo_Post> doWork() throws ResponseException, AppException, InterruptedException, ExecutionException {

                    // A blank PayaId is sent as null rather than as an empty string. The tenant
                    // PayaId below is handled the same way.
                    String landlordPayaIdStr = landlordPayaId.getText().toString();
                    landlordPayaIdStr = StringUtils.isEmpty(landlordPayaIdStr) ? null : landlordPayaIdStr;

                    String tenantPayaIdStr = tenantPayaId.getText().toString();
                    tenantPayaIdStr = StringUtils.isEmpty(tenantPayaIdStr) ? null : tenantPayaIdStr;

                    //Parsing landlord number
                    String landlordNumberStr = PhoneNumberFormatter.getInstance().format(landlordNumber.getText().toString());

                    // If the formatter returns an empty result, the raw text is sent instead. So
                    // an entry it cannot format goes as typed, and an empty field stays empty.
                    landlordNumberStr = StringUtils.isEmpty(landlordNumberStr) ? landlordNumber.getText().toString() : landlordNumberStr;

                    //Parsing tenant number
                    String tenantNumberStr = PhoneNumberFormatter.getInstance().format(tenantNumber.getText().toString());

                    tenantNumberStr = StringUtils.isEmpty(tenantNumberStr) ? tenantNumber.getText().toString() : tenantNumberStr;

                    // The id is -1 for a new unit, as in the manager form. The charge fields have
                    // their commas stripped, so "1,250,000" is sent as "1250000".
                    UnitInfo_Web unit = new UnitInfo_Web(
                            unitInfo != null ? unitInfo.getId() : -1,
                            titleField.getText().toString(),
                            landlordName.getText().toString(),
                            tenantName.getText().toString(),
                            StringUtils.parseNumber(floorField.getText().toString()),
                            StringUtils.parseNumber(areaField.getText().toString()),
                            StringUtils.parseNumber(residentsField.getText().toString()),
                            StringUtils.parseNumber(parkingField.getText().toString()),
                            0,
                            emptyCheckBox.isChecked(),
                            (UnitType) typeSpinner.getSelectedItem(),
                            landlordPayaIdStr,
                            tenantPayaIdStr,
                            landlordFixedCharge.getText().toString().replace(",", ""),
                            tenantFixedCharge.getText().toString().replace(",", ""),
                            landlordNumberStr,
                            tenantNumberStr,
                            null);

                    // An existing unit is saved; otherwise one is added.
                    if (unitInfo != null)
                        return BackendService.getInstance(activity).updateUnit(building, unit);
                    else
                        return BackendService.getInstance(activity).addUnit(building, unit);
                }

                @Override
                public void onResult(AbstractWebResult<UnitInfo_Post> result) {

                    // A null result shows nothing and keeps the form open.
                    if (result != null) {
                        // The server's message is shown whatever the status. The snackbar and
                        // popOrExit follow only when the status is true.
                        if (result.getResponse().getMessage() != null)
                            DialogHelper.getInstance(activity).showNeutralDialog(getFragmentManager(), result.getResponse().getMessage().getTitle(),
                                    result.getResponse().getMessage().getText(), true, true, null, null);

                        // When the status is false, the form stays open with the user's input, so
                        // the user can correct it and save again.
                        if (result.getResponse().getStatus()) {
                            //All saving was successful
                            DialogHelper.getInstance(activity).makeSnackbar(activity, R.string.unit_info_saved_successfully, Snackbar.LENGTH_LONG).show();
                            activity.popOrExit();
                        }
                    }
                }

                @Override
                public void onTaskCancel() {
                }
            };
        }
    };

    /**
     * Queries the picked contact's URI for the phone data column and returns the first row's
     * value. It returns null if the resolver gives no cursor or the cursor has no rows. The cursor
     * is closed in the finally block, including when a row is returned.
     */
    private String getPickedPhoneNumber(Intent intent) {
        //Retrieving the selected number
        // getData() method will have the Content Uri of the selected contact
        Uri uri = intent.getData();

        //Query the content uri
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DATA
        };

        // The URI comes from the picker result, so only the one selected entry is read.
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // column index of the phone number
                    int column = cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.DATA);

                    return cursor.getString(column);
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Copies unitInfo into the form in edit mode. It runs after initViews, so it overrides the
     * Residential default on the type spinner. Optional text fields are set only when they hold
     * text, which keeps the layout's empty state otherwise.
     */
    private void populateFields() {
        // Passes the unit's title to setTitle, so edit mode shows the unit's name.
        setTitle(unitInfo.getTitle());

        titleField.setText(unitInfo.getTitle());

        floorField.setText(String.valueOf(unitInfo.getFloor()));

        areaField.setText(String.valueOf(unitInfo.getArea()));

        residentsField.setText(String.valueOf(unitInfo.getResidents()));

        parkingField.setText(String.valueOf(unitInfo.getParking()));

        DialogHelper.getInstance(activity).selectSpinnerItem(typeSpinner, unitInfo.getType());

        if (!StringUtils.isEmpty(unitInfo.getLandlordName()))
            landlordName.setText(unitInfo.getLandlordName());

        // The first regex removes a leading 98 or +98, which may have one separator before it and
        // up to two after it. Leading zeros are then stripped and a single 0 is added in front.
        // For example, "+98 9121234567" becomes "9121234567" and then "09121234567". The tenant
        // number below goes through the same steps.
        if (!StringUtils.isEmpty(unitInfo.getLandlordNumber()))
            landlordNumber.setText("0" + unitInfo.getLandlordNumber()
                    .replaceAll("^[- .\\(\\)]?((98)|(\\+98)){1}[- .\\(\\)]{0,2}", "").replaceAll("^0+", ""));

        if (!StringUtils.isEmpty(unitInfo.getLandlordFixedCharge()))
            landlordFixedCharge.setText(unitInfo.getLandlordFixedCharge());

        if (!StringUtils.isEmpty(unitInfo.getLandlordPayaId()))
            landlordPayaId.setText(unitInfo.getLandlordPayaId());

        // The checkbox listener is already attached at this point. When this changes the box to
        // checked, the tenant rows are hidden just as if the user had ticked it.
        emptyCheckBox.setChecked(unitInfo.isEmpty());

        if (!StringUtils.isEmpty(unitInfo.getTenantName()))
            tenantName.setText(unitInfo.getTenantName());

        if (!StringUtils.isEmpty(unitInfo.getTenantNumber()))
            tenantNumber.setText("0" + unitInfo.getTenantNumber()
                    .replaceAll("^[- .\\(\\)]?((98)|(\\+98)){1}[- .\\(\\)]{0,2}", "").replaceAll("^0+", ""));

        if (!StringUtils.isEmpty(unitInfo.getTenantFixedCharge()))
            tenantFixedCharge.setText(unitInfo.getTenantFixedCharge());

        if (!StringUtils.isEmpty(unitInfo.getTenantPayaId()))
            tenantPayaId.setText(unitInfo.getTenantPayaId());
    }

    /**
     * Finds every view, sets fonts and adapters, and wires the listeners. It must run after
     * activity and building are set, because it reads building.isFixedCharge.
     */
    private void initViews(View view) {

        //Title input view and it's tooltip
        titleField = (EditText) view.findViewById(R.id.title);

        TextView titleTooltip = (TextView) view.findViewById(R.id.title_tooltip);
        //End: Title input view and it's tooltip

        //Floor
        floorField = (EditText) view.findViewById(R.id.floor);
        //End: Floor

        //Area
        areaField = (EditText) view.findViewById(R.id.area);
        //End: Area

        //Residents
        residentsField = (EditText) view.findViewById(R.id.residents);
        //End: Residents

        //Parking
        parkingField = (EditText) view.findViewById(R.id.parking);
        //End: Parking

        //Type
        typeSpinner = (Spinner) view.findViewById(R.id.type);

        TextView typeCaret = (TextView) view.findViewById(R.id.type_caret);
        //End: Type

        //Landlord name
        landlordName = (EditText) view.findViewById(R.id.landlord_name);
        //End: Landlord name

        //Landlord number and it's tooltip
        landlordNumber = (EditText) view.findViewById(R.id.landlord_number);

        Button takeLandlordNumber = (Button) view.findViewById(R.id.take_landlord_number);

        TextView landlordNumberTooltip = (TextView) view.findViewById(R.id.landlord_number_tooltip);
        //End: Landlord number and it's tooltip

        //Landlord fixed charges
        RelativeLayout landlordFixedChargeParent = (RelativeLayout) view.findViewById(R.id.landlord_fixed_charge_parent);

        landlordFixedCharge = (EditText) view.findViewById(R.id.landlord_fixed_charge);
        //End: Landlord fixed charges

        //Landlord PayaId and it's tooltip
        landlordPayaId = (EditText) view.findViewById(R.id.landlord_paya_id);

        TextView landlordPayaIdTooltip = (TextView) view.findViewById(R.id.landlord_paya_id_tooltip);
        //End: Landlord PayaId and it's tooltip

        //Empty unit checkbox and it's tooltip
        emptyCheckBox = (CheckBox) view.findViewById(R.id.empty_check_box);

        TextView emptyTextView = (TextView) view.findViewById(R.id.empty_text_view);

        TextView emptyTooltip = (TextView) view.findViewById(R.id.empty_tooltip);
        //End: Empty unit checkbox and it's tooltip

        //Tenant name
        tenantNameParent = (FloatLabeledEditText) view.findViewById(R.id.tenant_name_parent);
        tenantName = (EditText) view.findViewById(R.id.tenant_name);
        //End: Tenant name

        //Tenant number and it's tooltip
        tenantNumberParent = (LinearLayout) view.findViewById(R.id.tenant_number_parent);

        tenantNumber = (EditText) view.findViewById(R.id.tenant_number);

        TextView tenantNumberTooltip = (TextView) view.findViewById(R.id.tenant_number_tooltip);

        Button takeTenantNumber = (Button) view.findViewById(R.id.take_tenant_number);
        //End: Tenant number and it's tooltip

        //Tenant fixed charges
        tenantFixedChargeParent = (RelativeLayout) view.findViewById(R.id.tenant_fixed_charge_parent);

        tenantFixedCharge = (EditText) view.findViewById(R.id.tenant_fixed_charge);
        //End: Tenant fixed charges

        //Tenant PayaId and it's tooltip
        tenantPayaIdParent = (RelativeLayout) view.findViewById(R.id.tenant_paya_id_parent);

        tenantPayaId = (EditText) view.findViewById(R.id.tenant_paya_id);

        TextView tenantPayaIdTooltip = (TextView) view.findViewById(R.id.tenant_paya_id_tooltip);
        //End: Tenant PayaId and it's tooltip

        //Save button
        Button save = (Button) view.findViewById(R.id.save);
        //End: Save button

        DialogHelper.getInstance(activity).applyTypeface(view, FontType.IranSansLight);

        titleTooltip.setTypeface(DialogHelper.getInstance(activity).getTypeface(FontType.IcoMoon));  //Tooltip for title
        typeCaret.setTypeface(DialogHelper.getInstance(activity).getTypeface(FontType.IcoMoon));   //The caret of type spinner
        landlordNumberTooltip.setTypeface(DialogHelper.getInstance(activity).getTypeface(FontType.IcoMoon)); //Tooltip for landlord number
        takeLandlordNumber.setTypeface(DialogHelper.getInstance(activity).getTypeface(FontType.IcoMoon));
        landlordPayaIdTooltip.setTypeface(DialogHelper.getInstance(activity).getTypeface(FontType.IcoMoon)); //Tooltip for landlord PayaId
        emptyTooltip.setTypeface(DialogHelper.getInstance(activity).getTypeface(FontType.IcoMoon));  //Tooltip of empty unit
        tenantNumberTooltip.setTypeface(DialogHelper.getInstance(activity).getTypeface(FontType.IcoMoon)); //Tooltip of tenant number
        takeTenantNumber.setTypeface(DialogHelper.getInstance(activity).getTypeface(FontType.IcoMoon));
        tenantPayaIdTooltip.setTypeface(DialogHelper.getInstance(activity).getTypeface(FontType.IcoMoon)); //Tooltip of tenant paya id

        // Attached to both charge fields. The save task removes commas from these fields before
        // sending.
        new ThousandsSeparatorWatcher(landlordFixedCharge);
        new ThousandsSeparatorWatcher(tenantFixedCharge);

        // Lists every UnitType in enum order, labelled with its display title for the current
        // activity.
        typeSpinner.setAdapter(new SimpleListAdapter<UnitType>(Arrays.asList(UnitType.values())) {
            @Override
            public CharSequence getItemText(UnitType unitType) {
                return unitType.getDisplayingTitle(activity);
            }
        });

        // Default type for a new unit. populateFields replaces it in edit mode.
        DialogHelper.getInstance(activity).selectSpinnerItem(typeSpinner, UnitType.Residential);

        // The charge rows are made visible only for fixed-charge buildings. Otherwise they keep
        // their state from the layout.
        if (building.isFixedCharge()) {
            //Show the fixed charge section
            landlordFixedChargeParent.setVisibility(View.VISIBLE);
            tenantFixedChargeParent.setVisibility(View.VISIBLE);
        }

        attachTooltipRes(titleTooltip, R.string.tooltip_unit_title, false);
        attachTooltipRes(landlordNumberTooltip, R.string.tooltip_unit_number, false);
        attachTooltipRes(landlordPayaIdTooltip, R.string.tooltip_unit_paya_id, false);
        attachTooltipRes(emptyTooltip, R.string.tooltip_empty_unit, false);
        attachTooltipRes(tenantNumberTooltip, R.string.tooltip_unit_number, false);
        attachTooltipRes(tenantPayaIdTooltip, R.string.tooltip_unit_paya_id, false);

        // Tapping the label toggles the checkbox, which then runs the visibility listener below.
        emptyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                emptyCheckBox.toggle();
            }
        });

        // Checked means an empty unit, so the tenant name, number, PayaId and (for fixed-charge
        // buildings) fixed charge rows are hidden. Unchecking shows them again. Hidden fields keep
        // their text and are still sent on save.
        emptyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                int visibility = (isChecked) ? View.GONE : View.VISIBLE;

                tenantNameParent.setVisibility(visibility);
                tenantNumberParent.setVisibility(visibility);

                // The tenant charge row is toggled only here, so in a building without fixed
                // charges it is never made visible.
                if (building.isFixedCharge()) {
                    //Toggle the tenant fixed charge section
                    tenantFixedChargeParent.setVisibility(visibility);
                }

                tenantPayaIdParent.setVisibility(visibility);
            }
        });

        takeLandlordNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system picker limited to phone entries. The result comes back to
                // onActivityResult with the request code given here.
                Intent pickContact = new Intent(Intent.ACTION_PICK);

                pickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

                //Request code 1: landlord number
                startActivityForResult(pickContact, 1);
            }
        });

        takeTenantNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickContact = new Intent(Intent.ACTION_PICK);

                pickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

                //Request code 2: tenant number
                startActivityForResult(pickContact, 2);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveTask.execute();
            }
        });
    }

    /**
     * The "UnitInfo" argument decides the mode. The order matters: activity and building first,
     * then the views, then the existing values.
     */
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // This fragment needs a UnitsActivity host for getBuildings and popOrExit, so any other
        // host fails fast here.
        if (getActivity() == null || !(getActivity() instanceof UnitsActivity))
            throw new IllegalStateException(AddEditUnitFragment.class.getName() + " belong to " + UnitsActivity.class.getName());

        activity = (UnitsActivity) getActivity();

        // Reset on each view creation, so a missing or empty "UnitInfo" argument always means add
        // mode.
        unitInfo = null;

        building = activity.getBuildings(true);

        Bundle bundle = getArguments();

        if (bundle != null) {
            String jsonUnitInfo = bundle.getString("UnitInfo");

            if (!StringUtils.isEmpty(jsonUnitInfo))
                unitInfo = BackendService.getGson().fromJson(jsonUnitInfo, UnitInfo_Web.class);
        }

        View v = inflater.inflate(R.layout.fragment_add_edit_unit, container, false);

        initViews(v);

        // In edit mode the existing values are filled in only after initViews has built and wired
        // the views.
        if (unitInfo != null)
            populateFields();

        return v;
    }

    @Override
    public int getTitleResId() {

        return R.string.activity_title_add_unit;
    }

    /**
     * A single save action that runs the same task as the Save button.
     */
    @Override
    public List<MenuItem> getMenuItems() {

        List<MenuItem> menuItems = new ArrayList<>();

        menuItems.add(new MenuItem() {
            @Override
            public void onClick() {

                saveTask.execute();
            }

            @Override
            public CharSequence getHint() {
                return getString(R.string.save);
            }

            @Override
            public CharSequence getIcon() {

                return "\uf26b";
            }
        });

        return menuItems;
    }

    /**
     * Handles only successful picks with request code 1 or 2, and returns without calling super
     * for them. Every other code, and any cancelled or failed pick, is passed to super. A pick
     * that yields no number leaves the field unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check whether the result is ok
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // The picked text is written as it is. Formatting happens only when the save task
                // runs.
                String phoneNo = getPickedPhoneNumber(data);

                if (!StringUtils.isEmpty(phoneNo))
                    landlordNumber.setText(phoneNo);
                return;
            }
            if (requestCode == 2) {
                String phoneNo = getPickedPhoneNumber(data);

                if (!StringUtils.isEmpty(phoneNo))
                    tenantNumber.setText(phoneNo);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getFragmentName() {
        return "AddEditUnit";
    }
}
