/*
 * Pairs an ActionType with the UnitInfo_Web it concerns; both values are set only by the
 * constructor and read through getters.
 */
package com.quatalor.app.app.events;

import com.quatalor.app.service.webservice_domain.UnitInfo_Web;

public class UnitEvent {
    private ActionType action;
    private UnitInfo_Web unit;

    public UnitEvent(ActionType action, UnitInfo_Web unit) {
        this.action = action;
        this.unit = unit;
    }

    public ActionType getAction() {
        return action;
    }

    public UnitInfo_Web getUnit() {
        return unit;
    }
}
