/*
 * Declares the app's data-access contract for buildings, residents, managers, charges, incomes,
 * expenses, units and messages, and hands out one shared implementation of it. getInstance builds
 * a BuildingWebApi on the first call and returns that same object on every later call, so calls
 * such as setCurrentBuilding and getCurrentBuilding all reach one object. A static Gson with one
 * fixed date pattern is exposed through getGson, and UserSession uses it to persist tokens. Most
 * operations return an AbstractWebResult and declare response, app and concurrency exceptions; a
 * subset also declares SQLException.
 */
package com.quatalor.app.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.db_domain.ManagerBuildingOverallInfo;
import com.quatalor.app.service.db_domain.ResidentBuildingOverallInfo;
import com.quatalor.app.service.webservice_domain.APKInfo_Get;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.ActivationResult_Get;
import com.quatalor.app.service.webservice_domain.BuildingInfo_Post;
import com.quatalor.app.service.webservice_domain.BuildingInfo_Web;
import com.quatalor.app.service.webservice_domain.ChargeCalculationInfo_Get;
import com.quatalor.app.service.webservice_domain.ChargesInfo_Get;
import com.quatalor.app.service.webservice_domain.ChargesPdfInfo_Get;
import com.quatalor.app.service.webservice_domain.ChargesPdfInfo_Post;
import com.quatalor.app.service.webservice_domain.ExpenseInfo_Get;
import com.quatalor.app.service.webservice_domain.ExpenseInfo_Post;
import com.quatalor.app.service.webservice_domain.ExpenseInfo_Web;
import com.quatalor.app.service.webservice_domain.IncomeInfo_Get;
import com.quatalor.app.service.webservice_domain.IncomeInfo_Post;
import com.quatalor.app.service.webservice_domain.IncomeInfo_Web;
import com.quatalor.app.service.webservice_domain.LoginResident_Post;
import com.quatalor.app.service.webservice_domain.LoginUnitResident_Post;
import com.quatalor.app.service.webservice_domain.ManagerInfo_Get;
import com.quatalor.app.service.webservice_domain.ManagerInfo_Post;
import com.quatalor.app.service.webservice_domain.ManagerInfo_Web;
import com.quatalor.app.service.webservice_domain.Message_Web;
import com.quatalor.app.service.webservice_domain.Messages_Get;
import com.quatalor.app.service.webservice_domain.Messages_Post;
import com.quatalor.app.service.webservice_domain.PayInfo_Get;
import com.quatalor.app.service.webservice_domain.ResidentRole;
import com.quatalor.app.service.webservice_domain.SubscriptionResult_Get;
import com.quatalor.app.service.webservice_domain.TransactionsInfo_Get;
import com.quatalor.app.service.webservice_domain.UnitBillInfo_Get;
import com.quatalor.app.service.webservice_domain.UnitChargeInfo_Get;
import com.quatalor.app.service.webservice_domain.UnitInfo_Get;
import com.quatalor.app.service.webservice_domain.UnitInfo_Post;
import com.quatalor.app.service.webservice_domain.UnitInfo_Web;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutionException;

public abstract class BackendService {
    /**
     * Holds the shared implementation once it is created; nothing here resets it, so the context
     * from the first getInstance call is the one the implementation receives.
     */
    private static BackendService instance;
    /**
     * Built once in the static initializer, so every caller of getGson gets the same configured
     * instance, including UserSession when it reads and writes its token JSON.
     */
    private static final Gson gson;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Dates are written and parsed as year-month-day, a literal T, hours-minutes-seconds, then
        // a time-zone token from SimpleDateFormat's z pattern letter.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
        gson = gsonBuilder.create();
    }

    /**
     * Protected, so only subclasses can create instances; callers obtain the shared object through
     * getInstance.
     */
    protected BackendService() {
    }

    public static Gson getGson() {
        return gson;
    }

    /**
     * The first call creates the implementation; later calls return that same object and ignore
     * their context argument.
     */
    public static BackendService getInstance(Context context) {
        if (instance == null) {
            // Passing the application context keeps the long-lived singleton from holding on to
            // the activity or other short-lived context the caller gave.
            instance = new BuildingWebApi(context.getApplicationContext());
        }
        return instance;
    }

    public abstract void clearCache();

    public abstract void saveBuilding(@NonNull Buildings building) throws SQLException;

    /**
     * Unlike saveBuilding, the building here is nullable, so passing null is part of the contract.
     */
    public abstract void setCurrentBuilding(@Nullable Buildings building);

    public abstract boolean isAuthenticated();

    /**
     * Not annotated, so the contract does not promise a non-null building; setCurrentBuilding
     * explicitly accepts null.
     */
    public abstract Buildings getCurrentBuilding();

    /**
     * Local store only: forgets a resident building and its resident token. No request is sent.
     */
    public abstract void logoutResident(@NonNull Buildings building) throws SQLException;

    /**
     * Declares only SQLException, so callers need not handle ResponseException, AppException or
     * the concurrency exceptions here, unlike refreshResidentBuilding, which returns the same
     * overview type.
     */
    public abstract
    ResidentBuildingOverallInfo
    loadResidentOverview(@NonNull Buildings building)
            throws
            SQLException;

    /**
     * The unit id, title and role parameters are the same three values a UserSession ResidentToken
     * keeps alongside its token and building id.
     */
    public abstract
    AbstractWebResult<LoginUnitResident_Post>
    loginResidentUnit(@NonNull Buildings building,
                      int unitId,
                      @NonNull String unitTitle,
                      @NonNull ResidentRole residentRole)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            SQLException,
            ExecutionException;

    /**
     * Returns AbstractWebResult with no type argument, so there is no typed payload to read, as
     * with the other raw-typed operations such as the deletes and sendTicket.
     */
    public abstract
    AbstractWebResult
    settleUnitCharge(
            @NonNull Buildings building,
            int unitId,
            int chargeId)
            throws
            ResponseException, AppException, InterruptedException,
            ExecutionException;

    /**
     * Keyed by a mobile number string rather than a building, the same kind of value UserSession's
     * ManagerToken stores.
     */
    public abstract
    AbstractWebResult<SubscriptionResult_Get>
    checkSubscription(@NonNull String mobileNumber) throws
            ResponseException, AppException, InterruptedException,
            ExecutionException;

    /**
     * Pairs with refreshManagerBuilding the way loadResidentOverview pairs with
     * refreshResidentBuilding: both return the same overview type, but this one declares only
     * SQLException.
     */
    public abstract
    ManagerBuildingOverallInfo
    loadManagerOverview(@NonNull Buildings building)
            throws
            SQLException;

    public abstract
    ManagerBuildingOverallInfo
    refreshManagerBuilding(@NonNull Buildings building)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            SQLException,
            ExecutionException;

    public abstract
    AbstractWebResult<ActivationResult_Get>
    activate(@NonNull String activationCode)
            throws
            ResponseException, AppException, InterruptedException,
            ExecutionException;

    public abstract
    ResidentBuildingOverallInfo
    refreshResidentBuilding(@NonNull Buildings building)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            SQLException,
            ExecutionException;

    /**
     * Takes the BuildingInfo_Web form rather than the stored Buildings type and returns a
     * BuildingInfo_Post result; updateBuilding has the same shape.
     */
    public abstract
    AbstractWebResult<BuildingInfo_Post>
    createBuilding(@NonNull BuildingInfo_Web building) throws
            ResponseException,
            AppException,
            InterruptedException,
            SQLException,
            ExecutionException;

    /**
     * Unlike createBuilding and updateBuilding, which take BuildingInfo_Web, this takes a stored
     * Buildings object and returns an untyped result.
     */
    public abstract
    AbstractWebResult
    deleteBuilding(@NonNull Buildings building)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            SQLException,
            ExecutionException;

    /**
     * Lookup is by the string unique id, not the numeric building code used by loginResident.
     */
    public abstract Buildings findBuilding(String uniqueId)
            throws
            SQLException;

    /**
     * Returns the web result as the first element of an android.util.Pair and a Buildings as the
     * second, so callers unpack both from one call.
     */
    public abstract
    Pair<AbstractWebResult<LoginResident_Post>, Buildings>
    loginResident(int buildingCode) throws
            ResponseException,
            AppException,
            InterruptedException,
            SQLException,
            ExecutionException;

    /**
     * Returns a plain list rather than a wrapped web result, yet declares the response, app and
     * concurrency exceptions of the web operations plus SQLException.
     */
    public abstract List<Buildings> listBuildings()
            throws
            ResponseException,
            AppException,
            InterruptedException,
            SQLException,
            ExecutionException;

    /**
     * Takes no arguments; every other fetch here needs a building, apart from fetchMessages, whose
     * building may be null.
     */
    public abstract
    AbstractWebResult<APKInfo_Get>
    fetchApkInfo()
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult<BuildingInfo_Post>
    updateBuilding(@NonNull BuildingInfo_Web building)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            SQLException,
            ExecutionException;

    public abstract
    AbstractWebResult<ChargesInfo_Get>
    fetchCharges(@NonNull Buildings building)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    /**
     * This Get variant takes only the building; postChargesPdf is the Post counterpart, with a
     * debtorsOnly flag and a different result type.
     */
    public abstract
    AbstractWebResult<ChargesPdfInfo_Get>
    fetchChargesPdf(@NonNull Buildings building)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    /**
     * The debtorsOnly flag is passed through to the request as given.
     */
    public abstract
    AbstractWebResult<ChargesPdfInfo_Post>
    postChargesPdf(@NonNull Buildings building,
                   boolean debtorsOnly)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    /**
     * The insertBill flag is the only input besides the building, and the result is untyped;
     * fetchChargeCalculation is the call that returns a typed calculation payload.
     */
    public abstract
    AbstractWebResult
    requestChargeCalculation(@NonNull Buildings building,
                             boolean insertBill)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    /**
     * Unit id, role id and index are primitive ints, so none can be left out or null; callers must
     * supply all three.
     */
    public abstract
    AbstractWebResult<UnitBillInfo_Get>
    fetchUnitBill(@NonNull Buildings building,
                  int unitId,
                  int roleId,
                  int index)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult<UnitChargeInfo_Get>
    fetchUnitCharges(@NonNull Buildings building,
                     int unitId)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult<TransactionsInfo_Get>
    fetchTransactions(@NonNull Buildings building)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult<IncomeInfo_Get>
    fetchIncomes(@NonNull Buildings building)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult<ExpenseInfo_Get>
    fetchExpenses(@NonNull Buildings building)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    /**
     * Scoped to one unit through unitId, unlike fetchIncomes and fetchExpenses, which take only
     * the building.
     */
    public abstract
    AbstractWebResult<PayInfo_Get>
    fetchPayments(@NonNull Buildings building,
                  int unitId)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult<UnitInfo_Get>
    fetchUnits(@NonNull Buildings building)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult<ManagerInfo_Get>
    fetchManagers(@NonNull Buildings building)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    /**
     * Both arguments are nullable, and the unit id is a boxed Integer so it can be left out,
     * unlike the primitive int unit ids elsewhere.
     */
    public abstract
    AbstractWebResult<Messages_Get>
    fetchMessages(@Nullable Buildings building,
                  @Nullable Integer unitId)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult<ChargeCalculationInfo_Get>
    fetchChargeCalculation(@NonNull Buildings building)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    /**
     * Takes the LastCalculateInfo nested in ChargeCalculationInfo_Get, the payload type
     * fetchChargeCalculation returns, together with a title, percentFines as a float, deadline as
     * an int and an SMS flag.
     */
    public abstract
    AbstractWebResult
    announceCharges(@NonNull Buildings building,
                    ChargeCalculationInfo_Get.LastCalculateInfo lastCalculateInfo,
                    String title,
                    float percentFines,
                    int deadline,
                    boolean sendSms)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    /**
     * Identifies the calculation by the same LastCalculateInfo value that announceCharges takes,
     * not by a numeric id.
     */
    public abstract
    AbstractWebResult
    deleteChargeCalculation(@NonNull Buildings building,
                            ChargeCalculationInfo_Get.LastCalculateInfo lastCalculateInfo)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    /**
     * The building may be null here, unlike most operations. The email is also optional.
     */
    public abstract
    AbstractWebResult
    sendTicket(@Nullable Buildings building,
               int unitId,
               @NonNull String title,
               @NonNull String content,
               @Nullable String email)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    /**
     * Income, expense, manager and unit each have the same trio: update and add take the web form
     * and return a typed Post result, while delete takes the same form and returns an untyped
     * result.
     */
    public abstract
    AbstractWebResult<IncomeInfo_Post>
    updateIncome(@NonNull Buildings building,
                 @NonNull IncomeInfo_Web income)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult<IncomeInfo_Post>
    addIncome(@NonNull Buildings building,
              @NonNull IncomeInfo_Web income)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult
    deleteIncome(@NonNull Buildings building,
                 @NonNull IncomeInfo_Web income)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult<ExpenseInfo_Post>
    updateExpense(@NonNull Buildings building,
                  @NonNull ExpenseInfo_Web expense)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult<ExpenseInfo_Post>
    addExpense(@NonNull Buildings building,
               @NonNull ExpenseInfo_Web expense)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult
    deleteExpense(@NonNull Buildings building,
                  @NonNull ExpenseInfo_Web expense)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult<ManagerInfo_Post>
    updateManager(@NonNull Buildings building,
                  @NonNull ManagerInfo_Web manager)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult<ManagerInfo_Post>
    addManager(@NonNull Buildings building,
               @NonNull ManagerInfo_Web manager)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult
    deleteManager(@NonNull Buildings building,
                  @NonNull ManagerInfo_Web manager)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    /**
     * Unlike deleteMessage, which takes a Message_Web, this takes the subject and body as two
     * non-null strings and returns a Messages_Post result.
     */
    public abstract
    AbstractWebResult<Messages_Post>
    sendMessage(@NonNull Buildings building,
                @NonNull String subject,
                @NonNull String content)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult
    deleteMessage(@NonNull Buildings building,
                  @NonNull Message_Web message)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult<UnitInfo_Post>
    updateUnit(@NonNull Buildings building,
               @NonNull UnitInfo_Web unit)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult<UnitInfo_Post>
    addUnit(@NonNull Buildings building,
            @NonNull UnitInfo_Web unit)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;

    public abstract
    AbstractWebResult
    deleteUnit(@NonNull Buildings building,
               @NonNull UnitInfo_Web unit)
            throws
            ResponseException,
            AppException,
            InterruptedException,
            ExecutionException;
}
