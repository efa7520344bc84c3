/*
 * Pairs an ActionType with the IncomeInfo_Web it concerns; both values are set only by the
 * constructor and read through the getters.
 */
package com.quatalor.app.app.events;

import com.quatalor.app.service.webservice_domain.IncomeInfo_Web;

public class IncomeEvent {
    private ActionType action;
    private IncomeInfo_Web income;

    public IncomeEvent(ActionType action, IncomeInfo_Web income) {
        this.action = action;
        this.income = income;
    }

    public ActionType getAction() {
        return action;
    }

    public IncomeInfo_Web getIncome() {
        return income;
    }
}
