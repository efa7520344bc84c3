/*
 * Parses a unit bill response with four parts: the charge it belongs to (Charge), totals (Total),
 * a count (Info) and the bill lines (UnitBillInfo_Web). Gson fills the outer fields and the three
 * inner classes from the keys named in their constants. Total also offers a name-based view:
 * getItemsList lists which of its three amounts are present, and getItemByName fetches one by that
 * same name. This lets callers show only the totals the server sent.
 */
package com.quatalor.app.service.webservice_domain;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UnitBillInfo_Get {

    @SerializedName(PROPERTY_CHARGE)
    private Charge charge;

    public List<UnitBillInfo_Web> getBills() {
        return bills;
    }

    public Info getInfo() {
        return info;
    }

    public Total getTotal() {
        return total;
    }

    public Charge getCharge() {
        return charge;
    }

    @SerializedName(PROPERTY_TOTAL)
    private Total total;

    @SerializedName(PROPERTY_INFO)
    private Info info;

    @SerializedName(PROPERTY_BILLS)
    private List<UnitBillInfo_Web> bills;

    /**
     * The outer keys "bills" and "charge" reuse the names of Total's keys at a different nesting
     * level. Here they hold a list and an object, while in Total they hold strings.
     */
    private static final String PROPERTY_BILLS = "bills";
    private static final String PROPERTY_CHARGE = "charge";
    private static final String PROPERTY_TOTAL = "total";
    private static final String PROPERTY_INFO = "info";

    public class Info {
        public int getTotalCharges() {
            return totalCharges;
        }

        @SerializedName(PROPERTY_TOTAL_CHARGES)
        private int totalCharges;

        private static final String PROPERTY_TOTAL_CHARGES = "total_charges";
    }

    public class Total {
        public String getBalance() {
            return balance;
        }

        public String getBills() {
            return bills;
        }

        public String getCharge() {
            return charge;
        }

        /**
         * Built on the first call and then cached. Names are added in the fixed order bills,
         * charge, balance, skipping any amount that is null. For example, with bills "100", charge
         * null and balance "40", the list is ["bills", "balance"]. Later calls return the same
         * list instance, so a caller that modifies it changes what every later caller sees.
         */
        public List<String> getItemsList() {
            if (itemsList == null) {
                itemsList = new ArrayList<>();
                if(bills!=null)
                    itemsList.add(PROPERTY_BILLS);

                if(charge!=null)
                    itemsList.add(PROPERTY_CHARGE);

                if(balance!=null)
                    itemsList.add(PROPERTY_BALANCE);
            }
            return itemsList;
        }

        /**
         * Accepts the names that getItemsList produces and returns the matching amount; an unknown
         * name returns null. A null key throws NullPointerException, because a switch on a String
         * dereferences it.
         */
        public String getItemByName(String key) {
            switch (key) {
                case PROPERTY_BILLS:
                    return bills;
                case PROPERTY_CHARGE:
                    return charge;
                case PROPERTY_BALANCE:
                    return balance;
                default:
                    return null;
            }
        }

        @SerializedName(PROPERTY_CHARGE)
        private String charge;

        @SerializedName(PROPERTY_BALANCE)
        private String balance;

        @SerializedName(PROPERTY_BILLS)
        private String bills;

        /**
         * Cache for getItemsList; null means the list has not been built yet.
         */
        private List<String> itemsList = null;

        public static final String PROPERTY_BILLS = "bills";
        public static final String PROPERTY_CHARGE = "charge";
        public static final String PROPERTY_BALANCE = "balance";
    }

    /**
     * Identifies the charge the bills belong to: a numeric id, plus a title and a date kept as the
     * strings sent.
     */
    public class Charge {
        public String getDate() {
            return date;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        @SerializedName(PROPERTY_TITLE)
        private String title;

        @SerializedName(PROPERTY_ID)
        private int id;

        @SerializedName(PROPERTY_DATE)
        private String date;

        private static final String PROPERTY_TITLE = "title";
        private static final String PROPERTY_ID = "id";
        private static final String PROPERTY_DATE = "date";
    }
}
