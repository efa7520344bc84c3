/*
 * Pairs an ActionType with the ExpenseInfo_Web it concerns; both values are set only by the
 * constructor and read back through the getters.
 */
package com.quatalor.app.app.events;

import com.quatalor.app.service.webservice_domain.ExpenseInfo_Web;

public class ExpenseEvent {
    private ActionType action;
    private ExpenseInfo_Web expense;

    public ExpenseEvent(ActionType action, ExpenseInfo_Web expense) {
        this.action = action;
        this.expense = expense;
    }

    public ActionType getAction() {
        return action;
    }

    public ExpenseInfo_Web getExpense() {
        return expense;
    }
}
