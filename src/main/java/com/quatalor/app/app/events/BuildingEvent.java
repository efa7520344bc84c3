/*
 * Pairs an ActionType with the Buildings record it concerns; both values are set only by the
 * constructor and read back through getters.
 */
package com.quatalor.app.app.events;

import com.quatalor.app.service.db_domain.Buildings;

public class BuildingEvent {
    private ActionType action;
    private Buildings building;

    public BuildingEvent(ActionType action, Buildings building) {
        this.action = action;
        this.building = building;
    }

    public Buildings getBuilding() {
        return building;
    }

    public ActionType getAction() {
        return action;
    }
}
