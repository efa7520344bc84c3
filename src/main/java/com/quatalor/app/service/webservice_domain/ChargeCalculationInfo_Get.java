/*
 * Data of a building's charge calculation: title, the latest calculation's id and status, flags
 * for an existing bill, SMS sending and fixed charge, totals as strings and an SMS tip text. Gson
 * fills it through the no-arg constructor. The latest calculation sits in its own nested object
 * under "last_calculate".
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

public class ChargeCalculationInfo_Get {

    /**
     * Inner class read from the "last_calculate" object; id defaults to 0, and status stays null
     * when the key is absent.
     */
    public class LastCalculateInfo {

        private static final String PROPERTY_ID = "id";
        private static final String PROPERTY_STATUS = "status";

        @SerializedName(PROPERTY_ID)
        private int id;
        @SerializedName(PROPERTY_STATUS)
        private CalculateStatus status;

        public LastCalculateInfo() {
        }

        public int getId() {
            return id;
        }

        public CalculateStatus getStatus() {
            return status;
        }
    }

    private static final String PROPERTY_TITLE = "title";
    private static final String PROPERTY_LAST_CALCULATE_INFO = "last_calculate";
    private static final String PROPERTY_HAS_BILL = "has_bill";
    private static final String PROPERTY_CAN_SEND_SMS = "can_send_sms";
    private static final String PROPERTY_FIXED_CHARGE = "fixed_charge";
    private static final String PROPERTY_TOTAL_VALUE = "total_value";
    private static final String PROPERTY_TOTAL_EXPENSES = "total_expenses";
    private static final String PROPERTY_TOTAL_INCOMES = "total_incomes";
    private static final String PROPERTY_SEND_SMS_TIP = "send_sms_tip";

    @SerializedName(PROPERTY_TITLE)
    private String title;
    /**
     * Stays null when the reply has no "last_calculate" object, so getLastCalculateInfo then
     * returns null.
     */
    @SerializedName(PROPERTY_LAST_CALCULATE_INFO)
    private LastCalculateInfo lastCalculateInfo;
    @SerializedName(PROPERTY_HAS_BILL)
    private boolean hasBill;
    @SerializedName(PROPERTY_CAN_SEND_SMS)
    private boolean canSendSMS;
    @SerializedName(PROPERTY_FIXED_CHARGE)
    private boolean fixedCharge;
    /**
     * The totals are kept as the server's strings and are not parsed as numbers here.
     */
    @SerializedName(PROPERTY_TOTAL_VALUE)
    private String totalValue;
    @SerializedName(PROPERTY_TOTAL_EXPENSES)
    private String totalExpenses;
    @SerializedName(PROPERTY_TOTAL_INCOMES)
    private String totalIncomes;
    @SerializedName(PROPERTY_SEND_SMS_TIP)
    private String sendSMSTip;

    public ChargeCalculationInfo_Get() {
    }

    public LastCalculateInfo getLastCalculateInfo() {
        return lastCalculateInfo;
    }

    public String getSendSMSTip() {
        return sendSMSTip;
    }

    public String getTitle() {
        return title;
    }

    public String getTotalExpenses() {
        return totalExpenses;
    }

    public String getTotalIncomes() {
        return totalIncomes;
    }

    public String getTotalValue() {
        return totalValue;
    }

    /**
     * Named without an "is" prefix, unlike the other two boolean getters.
     */
    public boolean canSendSMS() {
        return canSendSMS;
    }

    public boolean isFixedCharge() {
        return fixedCharge;
    }

    public boolean isHasBill() {
        return hasBill;
    }
}
