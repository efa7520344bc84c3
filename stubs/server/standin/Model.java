// Stand-in for the app's REST server (see the README): the in-memory records it keeps.
package standin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

final class Model {
    private Model() { }

    static final class User {
        int id;
        String number, code;
    }

    /** A token: a manager's (userId) or a resident's (building, unit, role). */
    static final class Session {
        boolean manager;
        int userId, buildingId, unitId, role;
    }

    static final class Building {
        int id, code, ownerId;
        String title, address, description, firstName, lastName, iban;
        boolean fixed;
    }

    static final class Unit {
        int id, buildingId, floor, area, residents, parking, warehouse;
        String title, landlordName, occupantName, landlordNumber, occupantNumber, landlordPaya, occupantPaya, description, type;
        boolean empty;
        long landlordFixed, occupantFixed;
    }

    /** An expense or an income. calcId is null while the item is pending. */
    static final class Item {
        int id, buildingId;
        boolean income, fixed, useFund, editable = true;
        String title, target, type, assign, description, timestamp;
        long value;
        List<Integer> specific;
        Integer calcId;
    }

    static final class Manager {
        int id, buildingId;
        String number, role;
        boolean owner;

        Manager(int id, int buildingId, String number, String role, boolean owner) {
            this.id = id;
            this.buildingId = buildingId;
            this.number = number;
            this.role = role;
            this.owner = owner;
        }
    }

    /** A charge calculation: status "2" until announced, then "3". fixedBilled: the fixed charges are billed. */
    static final class Calc {
        int id, buildingId;
        boolean fixedBilled;
        String status, title, percentFines = "0";
        LocalDate created, announced, due;
    }

    /** One unit's charge for one payer role (1 landlord, 3 tenant) in a calculation. */
    static final class Row {
        int id, calcId, unitId, role;
        long value, fund, finePaid;
        String status = "0";
        LocalDate paidDate;
        final List<Line> lines = new ArrayList<>();

        Row(int id, int calcId, int unitId, int role, long fixedCharge) {
            this.id = id;
            this.calcId = calcId;
            this.unitId = unitId;
            this.role = role;
            this.value = fixedCharge;
            this.fund = fixedCharge;
        }
    }

    /** A bill line: one item's share for a unit (items are frozen once their charge is announced). */
    static final class Line {
        final Item item;
        final long share;

        Line(Item item, long share) {
            this.item = item;
            this.share = share;
        }
    }

    static final class Message {
        int id, buildingId;
        String title, text, sender, timestamp;
    }

    static final class Ticket {
        int id, buildingId, unitId, userId;
        String title, text, email, clientId, timestamp;
    }

    /** A payment: "1" while the invoice waits at the gateway, "9" once settled. */
    static final class Txn {
        int id, buildingId, unitId;
        Integer role;
        long value;
        String paidAt, status, payKey;
        final List<Row> rows = new ArrayList<>();

        Txn(int id, int buildingId, int unitId, Integer role, String status) {
            this.id = id;
            this.buildingId = buildingId;
            this.unitId = unitId;
            this.role = role;
            this.status = status;
        }
    }
}
