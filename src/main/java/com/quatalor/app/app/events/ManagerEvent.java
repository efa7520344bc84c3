/*
 * Pairs an ActionType with the ManagerInfo_Web it concerns; both values are set only by the
 * constructor and read back through the getters.
 */
package com.quatalor.app.app.events;

import com.quatalor.app.service.webservice_domain.ManagerInfo_Web;

public class ManagerEvent {
    private ActionType action;
    private ManagerInfo_Web manager;

    public ManagerEvent(ActionType action, ManagerInfo_Web manager) {
        this.action = action;
        this.manager = manager;
    }

    public ActionType getAction() {
        return action;
    }

    public ManagerInfo_Web getManager() {
        return manager;
    }
}
