/*
 * Implements the backend service against a remote HTTP API, a local database and the user session.
 * Every remote call goes through sendRequest, which builds an Ion request with shared headers,
 * basic authentication and a 25-second timeout, blocks the calling thread until the answer
 * arrives, and runs checkStatus before handing back the parsed result. Manager-level calls
 * authenticate with the manager token kept in UserSession, while building-level calls use the
 * token stored on the Buildings object. After a successful write, many methods also update
 * DatabaseHelper or UserSession and then post an add, edit or delete event on the default EventBus
 * so that listeners can refresh.
 */
package com.quatalor.app.data;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.quatalor.app.app.events.ActionType;
import com.quatalor.app.app.events.BuildingEvent;
import com.quatalor.app.app.events.ExpenseEvent;
import com.quatalor.app.app.events.IncomeEvent;
import com.quatalor.app.app.events.ManagerEvent;
import com.quatalor.app.app.events.UnitEvent;
import com.quatalor.app.exception.AppException;
import com.quatalor.app.exception.ResponseException;
import com.quatalor.app.notification.OneSignalHelper;
import com.quatalor.app.service.db_domain.Buildings;
import com.quatalor.app.service.db_domain.ManagerBuildingOverallInfo;
import com.quatalor.app.service.db_domain.ResidentBuildingOverallInfo;
import com.quatalor.app.service.webservice_domain.APKInfo_Get;
import com.quatalor.app.service.webservice_domain.AbstractWebResult;
import com.quatalor.app.service.webservice_domain.ActivationResult_Get;
import com.quatalor.app.service.webservice_domain.BuildingInfo_Get;
import com.quatalor.app.service.webservice_domain.BuildingInfo_Post;
import com.quatalor.app.service.webservice_domain.BuildingInfo_Web;
import com.quatalor.app.service.webservice_domain.BuildingsInfo_Get;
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
import com.quatalor.app.service.webservice_domain.ManagerBuildingOverallInfo_Get;
import com.quatalor.app.service.webservice_domain.ManagerInfo_Get;
import com.quatalor.app.service.webservice_domain.ManagerInfo_Post;
import com.quatalor.app.service.webservice_domain.ManagerInfo_Web;
import com.quatalor.app.service.webservice_domain.Message_Web;
import com.quatalor.app.service.webservice_domain.Messages_Get;
import com.quatalor.app.service.webservice_domain.Messages_Post;
import com.quatalor.app.service.webservice_domain.PayInfo_Get;
import com.quatalor.app.service.webservice_domain.ResidentBuildingOverallInfo_Get;
import com.quatalor.app.service.webservice_domain.ResidentRole;
import com.quatalor.app.service.webservice_domain.SubscriptionResult_Get;
import com.quatalor.app.service.webservice_domain.TransactionsInfo_Get;
import com.quatalor.app.service.webservice_domain.UnitBillInfo_Get;
import com.quatalor.app.service.webservice_domain.UnitChargeInfo_Get;
import com.quatalor.app.service.webservice_domain.UnitInfo_Get;
import com.quatalor.app.service.webservice_domain.UnitInfo_Post;
import com.quatalor.app.service.webservice_domain.UnitInfo_Web;
import com.quatalor.app.util.AppPreferences;
import com.quatalor.app.util.FileUtils;
import com.quatalor.app.util.RequestHeaders;
import com.quatalor.app.util.StringDecoder;
import com.quatalor.app.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Each public method overrides BackendService. Callers get either the raw AbstractWebResult, and
 * must check it for null and read its status flag themselves, or a value built from the local
 * database.
 */
public class BuildingWebApi extends BackendService
{
    /**
     * Decoded once when the class loads. Together with apiPassword it goes out as HTTP basic
     * authentication on every request. This is separate from the per-call token parameter.
     */
    private static final String apiUsername = StringDecoder.decode("RzAsK1AeSw==\n");
    private static final String apiPassword = StringDecoder.decode("FWwyNLZ6mCIHYvzUdBhRRHy6UR6LlcMZP0KbMhBNFuzDMI1iEDSqDTBLKfKdL9KpMlxUT4DSQ6VJ\nMIYi\n");
    /**
     * Used for Ion, DatabaseHelper, UserSession, AppPreferences and system services, and held for
     * as long as this object lives.
     */
    private Context context;

    /**
     * Protected, so instances are created from this package or from subclasses.
     */
    protected BuildingWebApi(Context context)
    {
        this.context = context;
    }

    /**
     * Sends one request and blocks until it answers. The key, when given, goes out as the "token"
     * parameter; callers pass null for the login and users endpoints, which are called before any
     * token exists. The HTTP status and the update headers are copied onto the parsed result, and
     * checkStatus runs before anything is returned. A failure the Response carries is thrown as an
     * ExecutionException. Null is returned only when Ion yields no Response at all.
     */
    private <T> AbstractWebResult<T> sendRequest(@NonNull HttpMethod method, @NonNull String apiName, @Nullable Map<String, Object> params, @Nullable Map<String, List<String>> listParams, @Nullable String key, @NonNull TypeToken<AbstractWebResult<T>> typeToken) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        // A fresh map is made only when the caller passes none. When the caller does pass a map,
        // that same map gains the token entry below.
        if (params == null)
            params = new HashMap<String, Object>();

        // The token travels as an ordinary parameter, so it lands in the JSON body for POST and
        // PUT and in the query string for GET and DELETE.
        if (key != null)
            params.put("token", key);

        Builders.Any.B request;
        // The base comes from the api.base.url system property when it is set, otherwise from the
        // built-in default. apiName is concatenated with no separator, so "buildings/7/units" is
        // appended directly to the base.
        request = Ion.with(context).load(method.toString(), System.getProperty("api.base.url", "https://api.service.example/v1/") + apiName);

        request.addHeaders(RequestHeaders.getHeaders(context));

        // 25 * 1000 gives 25000 milliseconds for the whole request.
        request.setTimeout(25 * 1000);

        request.basicAuthentication(apiUsername, apiPassword);

        // POST and PUT send the parameters as a JSON body, all other methods as query parameters
        switch (method)
        {
            case POST:
            case PUT:
                // Each non-null value becomes a JSON property. Booleans stay JSON booleans, but
                // every other type, numbers included, is sent as its toString text. For example, a
                // float of 2.5 goes out as the string "2.5" and a building code of 1234 as "1234".
                JsonObject jsonParam = new JsonObject();
                for (Map.Entry<String, Object> p : params.entrySet())
                {
                    // Null values are skipped, so an optional field left null is left out of the
                    // body entirely rather than sent as JSON null.
                    if (p == null || p.getValue() == null)
                        continue;

                    if (p.getValue() instanceof Boolean)
                        jsonParam.addProperty(p.getKey(), (Boolean) p.getValue());
                    else
                        jsonParam.addProperty(p.getKey(), p.getValue().toString());
                }

                // List parameters are added after the scalar ones and become JSON arrays through
                // the shared Gson. A list whose key matches a scalar key therefore replaces that
                // scalar in the body.
                if (listParams != null)
                {
                    for (Map.Entry<String, List<String>> param : listParams.entrySet())
                    {
                        jsonParam.add(param.getKey(), BackendService.getGson().toJsonTree(param.getValue()));
                    }
                }

                // get() waits for the whole exchange. withResponse keeps the headers and any
                // failure next to the parsed body, which is what the steps below read.
                Response<AbstractWebResult<T>> res = request.setJsonObjectBody(jsonParam).as(typeToken).withResponse().get();
                // The status code and update headers are recorded only when a parsed result and
                // headers both exist. If the body fails to parse, nothing is copied and the
                // exception check below takes over.
                if (res != null && res.getResult() != null && res.getHeaders() != null)
                {
                    res.getResult().setHttpStatusCode(res.getHeaders().code());
                    Headers headers = res.getHeaders().getHeaders();
                    if (headers != null)
                    {
                        // Header values are passed along as received from whatever endpoint
                        // answered, so any result can carry the update fields.
                        res.getResult().setUpdateVersionCode(headers.get("update-version-code"));
                        res.getResult().setUpdateMandatory(headers.get("update-mandatory"));
                    }
                }

                if (res != null)
                {
                    // A failure the Response carries (a body that does not parse) is thrown, not
                    // handed back as a null result.
                    if (res.getException() != null)
                        throw new ExecutionException(res.getException());
                    // checkStatus runs after the exception check, so a 401 or 503 still throws
                    // even though a body was parsed.
                    checkStatus(res.getResult());
                    return res.getResult();
                }
                // Reached only when get() produced no Response. The break then leads to the null
                // return at the end.
                break;

            case DELETE:
            case GET:
            default:
                // For GET and DELETE, each list entry becomes a query parameter repeated once per
                // element under the same name.
                if (listParams != null)
                {
                    request = request.addQueries(listParams);
                }
                // On this path scalar values always go through toString, so a Boolean becomes the
                // text "true" or "false" here, unlike the JSON path above.
                for (Map.Entry<String, Object> p : params.entrySet())
                {
                    if (p == null || p.getValue() == null)
                        continue;

                    request.addQuery(p.getKey(), p.getValue().toString());
                }

                // Same sequence as the POST and PUT branch: wait for the response, copy the status
                // and headers onto the result, then throw or check.
                Response<AbstractWebResult<T>> res1 = request.as(typeToken).withResponse().get();
                if (res1 != null && res1.getResult() != null && res1.getHeaders() != null)
                {
                    res1.getResult().setHttpStatusCode(res1.getHeaders().code());
                    Headers headers = res1.getHeaders().getHeaders();
                    if (headers != null)
                    {
                        res1.getResult().setUpdateVersionCode(headers.get("update-version-code"));
                        res1.getResult().setUpdateMandatory(headers.get("update-mandatory"));
                    }
                }

                if (res1 != null)
                {
                    if (res1.getException() != null)
                        throw new ExecutionException(res1.getException());
                    checkStatus(res1.getResult());
                    return res1.getResult();
                }
                break;
        }

        // Callers test for this null before reading the response status.
        return null;
    }

    /**
     * Two HTTP statuses are turned into exceptions: 401 becomes AppException, and 503 becomes
     * ResponseException carrying the server's response object. Every other code, other 4xx and 5xx
     * included, passes through, and the caller then decides on the response status flag. A null
     * result is ignored.
     */
    private static void checkStatus(AbstractWebResult result) throws ResponseException, AppException
    {
        if (result != null)
        {
            int httpStatusCode = result.getHttpStatusCode();
            if (httpStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                throw new AppException();
            }
            else if (httpStatusCode == HttpURLConnection.HTTP_UNAVAILABLE)
            {
                throw new ResponseException(result.getResponse());
            }
        }
    }

    /**
     * debtorsOnly is sent as the boolean "debtor".
     */
    @Override
    public AbstractWebResult<ChargesPdfInfo_Post> postChargesPdf(@NonNull Buildings building, boolean debtorsOnly) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        // Same path that fetchChargesPdf reads with GET; this call uses POST.
        String apiName = "buildings/" + building.getId() + "/print/charges";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("debtor", debtorsOnly);
        return sendRequest(HttpMethod.POST, apiName, params, null, building.getToken(), new TypeToken<AbstractWebResult<ChargesPdfInfo_Post>>() { });
    }

    @Override
    public Buildings getCurrentBuilding()
    {
        // Any exception from the database is printed and swallowed. A null return therefore means
        // either that no current building is set or that the lookup failed.
        try
        {
            return DatabaseHelper.getInstance(context).getCurrentBuilding();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void saveBuilding(@NonNull Buildings building) throws SQLException
    {
        // Unlike getCurrentBuilding, a database failure here reaches the caller as SQLException.
        DatabaseHelper.getInstance(context).saveBuilding(building);
    }

    @Override
    public AbstractWebResult<ExpenseInfo_Get> fetchExpenses(@NonNull Buildings building) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        // Checks only the global manager session, not the role on this building. The exception is
        // thrown before any network call.
        if (!isAuthenticated())
            throw new IllegalStateException("User is not subscribed or not a manager!");

        String apiName = "buildings/" + building.getId() + "/expenses";
        return sendRequest(HttpMethod.GET, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<ExpenseInfo_Get>>() { });
    }

    @Override
    public AbstractWebResult<IncomeInfo_Get> fetchIncomes(@NonNull Buildings building) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        if (!isAuthenticated())
            throw new IllegalStateException("User is not subscribed or not a manager!");

        String apiName = "buildings/" + building.getId() + "/incomes";
        return sendRequest(HttpMethod.GET, apiName, null, null,  building.getToken(), new TypeToken<AbstractWebResult<IncomeInfo_Get>>() { });
    }

    @Override
    public AbstractWebResult<APKInfo_Get> fetchApkInfo() throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        // Sent with no token, so it works before any login. The "file" query parameter carries the
        // value "apk".
        String apiName = "service/update_link";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("file", "apk");
        return sendRequest(HttpMethod.GET, apiName, params, null, null, new TypeToken<AbstractWebResult<APKInfo_Get>>() { });
    }

    @Override
    public ManagerBuildingOverallInfo loadManagerOverview(@NonNull Buildings building) throws SQLException
    {
        // Reads only the local database; refreshManagerBuilding is the method that decides when to
        // fetch a fresh copy.
        return DatabaseHelper.getInstance(context).getManagerBuildingOverallInfo(building);
    }

    @Override
    public AbstractWebResult<ManagerInfo_Get> fetchManagers(@NonNull Buildings building) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        // No session check here; access rests entirely on the building's token.
        String apiName = "buildings/" + building.getId() + "/managers";
        return sendRequest(HttpMethod.GET, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<ManagerInfo_Get>>() { });
    }

    @Override
    public AbstractWebResult<Messages_Get> fetchMessages(@Nullable Buildings building, @Nullable Integer unitId) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        // The building's token is used when a building is given. Without a building, the manager
        // token is required, and a missing manager session throws IllegalStateException before any
        // request.
        String token;
        if (building != null)
            token = building.getToken();
        else
        {
            if (!isAuthenticated())
                throw new IllegalStateException("Messages without building just available for managers.");

            token = UserSession.getInstance(context).getManagerToken().getToken();
        }

        // A missing building or unit becomes 0 in the path. For example, a null building with
        // unitId 5 gives "buildings/0/units/5/messages".
        String apiName = "buildings/" + (building != null ? building.getBuildingId() : 0) + "/units/" + (unitId != null ? unitId : 0) + "/messages";
        Map<String, Object> params = new HashMap<String, Object>();
        // The device token goes out as client_id so the server can associate messages with this
        // device.
        params.put("client_id", AppPreferences.getInstance(context).getDeviceToken());
        return sendRequest(HttpMethod.GET, apiName, params, null, token, new TypeToken<AbstractWebResult<Messages_Get>>() { });
    }

    @Override
    public AbstractWebResult<PayInfo_Get> fetchPayments(@NonNull Buildings building, int unitId) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        // Builds the path from getBuildingId and sends the building token.
        String apiName = "buildings/" + building.getBuildingId() + "/units/" + unitId + "/pay";
        return sendRequest(HttpMethod.GET, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<PayInfo_Get>>() { });
    }

    @Override
    public ResidentBuildingOverallInfo loadResidentOverview(@NonNull Buildings building) throws SQLException
    {
        return DatabaseHelper.getInstance(context).getResidentBuildingOverallInfo(building);
    }

    @Override
    public AbstractWebResult<TransactionsInfo_Get> fetchTransactions(@NonNull Buildings building) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        String apiName = "buildings/" + building.getBuildingId() + "/transactions";
        return sendRequest(HttpMethod.GET, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<TransactionsInfo_Get>>() { });
    }

    @Override
    public AbstractWebResult<UnitBillInfo_Get> fetchUnitBill(@NonNull Buildings building, int unitId, int roleId, int index) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        String apiName = "buildings/" + building.getBuildingId() + "/units/" + unitId + "/bills";
        Map<String, Object> params = new HashMap<String, Object>();
        // Both ints go out as query text. For example, roleId 3 and index 2 give role_id=3 and
        // index=2.
        params.put("role_id", roleId);
        params.put("index", index);
        return sendRequest(HttpMethod.GET, apiName, params, null, building.getToken(), new TypeToken<AbstractWebResult<UnitBillInfo_Get>>() { });
    }

    @Override
    public AbstractWebResult<UnitChargeInfo_Get> fetchUnitCharges(@NonNull Buildings building, int unitId) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        String apiName = "buildings/" + building.getId() + "/units/" + unitId + "/charges";
        return sendRequest(HttpMethod.GET, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<UnitChargeInfo_Get>>() { });
    }

    @Override
    public AbstractWebResult<UnitInfo_Get> fetchUnits(@NonNull Buildings building) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        String apiName = "buildings/" + building.getBuildingId() + "/units";
        return sendRequest(HttpMethod.GET, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<UnitInfo_Get>>() { });
    }

    @Override
    public boolean isAuthenticated()
    {
        try
        {
            UserSession.ManagerToken token = UserSession.getInstance(context).getManagerToken();
            // Needs a manager token object with both a non-empty mobile number and a non-empty
            // token. After checkSubscription alone the token is still null, so this stays false
            // until activate stores one.
            return token != null && !StringUtils.isEmpty(token.getMobileNumber()) && !StringUtils.isEmpty(token.getToken());
        }
        catch (Exception e)
        {
            // Any failure while reading the session counts as not authenticated.
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void logoutResident(@NonNull Buildings building) throws SQLException
    {
        // Local only, with no network call. The row is deleted and the resident token removed
        // before the Delete event is posted, so listeners see the building already gone.
        DatabaseHelper.getInstance(context).deleteBuilding(building);
        UserSession.getInstance(context).removeResidentToken(building.getToken());
        EventBus.getDefault().post(new BuildingEvent(ActionType.Delete, building));
    }

    @Override
    public AbstractWebResult requestChargeCalculation(@NonNull Buildings building, boolean insertBill) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        String apiName = "buildings/" + building.getId() + "/calculate";
        Map<String, Object> params = new HashMap<String, Object>();
        // Sent as a JSON boolean. The result is typed Object because no payload is read from it.
        params.put("insert_bill", insertBill);
        return sendRequest(HttpMethod.POST, apiName, params, null, building.getToken(), new TypeToken<AbstractWebResult<Object>>() { });
    }

    @Override
    public AbstractWebResult<Messages_Post> sendMessage(@NonNull Buildings building, @NonNull String title, @NonNull String content) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        String apiName = "buildings/" + building.getId() + "/messages";
        Map<String, Object> params = new HashMap<String, Object>();
        // Sent to the building's messages path with the building token; nothing is stored locally
        // and no event is posted.
        params.put("title", title);
        params.put("text", content);
        return sendRequest(HttpMethod.POST, apiName, params, null, building.getToken(), new TypeToken<AbstractWebResult<Messages_Post>>() { });
    }

    @Override
    public AbstractWebResult sendTicket(@Nullable Buildings building, int unitId, @NonNull String title, @NonNull String content, @Nullable String email) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        String token;
        // Token choice follows fetchMessages: the building's token when a building is given,
        // otherwise the manager token, which must exist.
        if (building != null)
            token = building.getToken();
        else
        {
            if (!isAuthenticated())
                throw new IllegalStateException("Sending ticket without building just available for managers.");

            token = UserSession.getInstance(context).getManagerToken().getToken();
        }

        // A null building becomes 0 in the path, so a manager can send a ticket for unit 0 of
        // building 0.
        String apiName = "buildings/" + (building != null ? building.getBuildingId() : 0) + "/units/" + unitId + "/contact";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("client_id", AppPreferences.getInstance(context).getDeviceToken());
        params.put("title", title);
        params.put("text", content);
        // email is included only when given; a null email is left out rather than sent empty.
        if (email != null) params.put("email", email);
        return sendRequest(HttpMethod.POST, apiName, params, null, token, new TypeToken<AbstractWebResult<Object>>() { });
    }

    @Override
    public void setCurrentBuilding(@Nullable Buildings building)
    {
        try
        {
            // Accepts null. Database failures are printed and swallowed, so the caller cannot tell
            // whether the change was stored.
            DatabaseHelper.getInstance(context).setCurrentBuilding(building);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public AbstractWebResult<LoginUnitResident_Post> loginResidentUnit(@NonNull Buildings building, int unitId, @NonNull String unitTitle, @NonNull ResidentRole role) throws ResponseException, AppException, InterruptedException, SQLException, ExecutionException
    {
        String apiName = "buildings/" + building.getBuildingId() + "/units/" + unitId + "/login";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("client_id", AppPreferences.getInstance(context).getDeviceToken());
        params.put("role_id", role.toString());
        // Sent without a token, because this login is what yields the resident token. client_id
        // and role_id travel in the JSON body.
        AbstractWebResult<LoginUnitResident_Post> loginResponse = sendRequest(HttpMethod.POST, apiName, params, null, null, new TypeToken<AbstractWebResult<LoginUnitResident_Post>>() { });
        // Only a successful status changes local state. A failed login is returned untouched and
        // leaves the building as it was.
        if (loginResponse != null && loginResponse.getResponse().getStatus())
        {
            // The token is stored in the session first so that listBuildings can later rebuild
            // this building from the resident token list. Then the same token, unit and role are
            // copied onto the building, which is saved and announced with an Edit event.
            UserSession.getInstance(context).addResidentToken(loginResponse.getData().getToken(), building.getBuildingId(), unitId, unitTitle, role);
            building.setToken(loginResponse.getData().getToken());
            building.setResidentUnitId(unitId);
            building.setResidentUnitTitle(unitTitle);
            building.setResidentRole(role);
            DatabaseHelper.getInstance(context).saveBuilding(building);
            EventBus.getDefault().post(new BuildingEvent(ActionType.Edit, building));
        }
        return loginResponse;
    }

    @Override
    public AbstractWebResult settleUnitCharge(@NonNull Buildings building, int unitId, int chargeId) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        String apiName = "buildings/" + building.getId() + "/units/" + unitId + "/charges/" + chargeId + "/settle";

        // No parameters besides the token. The result carries no typed payload.
        return sendRequest(HttpMethod.POST, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<Object>>() { });
    }

    @Override
    public AbstractWebResult<SubscriptionResult_Get> checkSubscription(@NonNull String phone) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        // First step of manager sign-up. It posts the phone number and device identifiers without
        // a token, and installation id is requested with true here but with false in activate.
        String apiName = "users";
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("number", phone);
        params.put("client_id", AppPreferences.getInstance(context).getDeviceToken());
        params.put("installation_id", AppPreferences.getInstance(context).getInstallationId(true));
        params.put("activation", "auto");
        AbstractWebResult<SubscriptionResult_Get> response = sendRequest(HttpMethod.POST, apiName, params, null, null, new TypeToken<AbstractWebResult<SubscriptionResult_Get>>() { });
        if (response != null && response.getResponse().getStatus())
        {
            // Stores the user id and phone with a null token. isAuthenticated therefore stays
            // false until activate succeeds.
            UserSession.getInstance(context).setManagerToken(response.getData().getUserId(), phone, null);
        }

        return response;
    }

    @Override
    public ManagerBuildingOverallInfo refreshManagerBuilding(@NonNull Buildings building) throws ResponseException, AppException, InterruptedException, SQLException, ExecutionException
    {
        // The locally stored copy is read first and may be null if nothing was saved yet.
        ManagerBuildingOverallInfo result = loadManagerOverview(building);

        // The stored info is reused for one minute before it is fetched again
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        // For example, at 12:00:30 the limit becomes 11:59:30. A copy stored at 11:59:00 compares
        // before it and is refetched, while one stored at 11:59:45 is returned as is.
        cal.add(Calendar.MILLISECOND, -1 * 60000);
        Date limit = cal.getTime();

        // When the fetch does not succeed, the stale copy, or null, is returned without an error.
        if (result == null || result.getLastUpdate().compareTo(limit) < 0)
        {
            String apiName = "buildings/" + building.getId() + "/info";

            AbstractWebResult<ManagerBuildingOverallInfo_Get> getInfo = sendRequest(HttpMethod.GET, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<ManagerBuildingOverallInfo_Get>>() { });
            // The value saved by DatabaseHelper is what is returned, so the caller receives the
            // stored row with its new update time.
            if (getInfo != null && getInfo.getResponse() != null && getInfo.getResponse().getStatus() && getInfo.getData() != null)
                result = DatabaseHelper.getInstance(context).saveManagerBuildingOverallInfo(ManagerBuildingOverallInfo.create(building, getInfo.getData().getBuildingOverallInfo()));
        }

        return result;
    }

    @Override
    public AbstractWebResult<ActivationResult_Get> activate(@NonNull String code) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        UserSession.ManagerToken token = UserSession.getInstance(context).getManagerToken();
        // activate requires that checkSubscription succeeded earlier and stored the mobile number
        // and user id; otherwise it throws before sending anything.
        if (token == null || StringUtils.isEmpty(token.getMobileNumber()))
            throw new IllegalStateException("Subscribe user before activating!");

        String apiName = "users/" + token.getUserId() + "/activate";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("number", token.getMobileNumber());
        params.put("client_id", AppPreferences.getInstance(context).getDeviceToken());
        // Installation id is requested with false here, unlike checkSubscription, which passes
        // true.
        params.put("installation_id", AppPreferences.getInstance(context).getInstallationId(false));
        params.put("activation_code", code);
        params.put("activation", "auto");
        AbstractWebResult<ActivationResult_Get> response = sendRequest(HttpMethod.POST, apiName, params, null, null, new TypeToken<AbstractWebResult<ActivationResult_Get>>() { });
        if (response != null && response.getResponse().getStatus())
        {
            // Keeps the user id and number and adds the returned token. From this point
            // isAuthenticated returns true.
            UserSession.getInstance(context).setManagerToken(token.getUserId(), token.getMobileNumber(), response.getData().getToken());
        }

        return response;
    }

    @Override
    public ResidentBuildingOverallInfo refreshResidentBuilding(@NonNull Buildings building) throws ResponseException, AppException, InterruptedException, SQLException, ExecutionException
    {
        // A resident building with no unit yet returns null without touching the database or the
        // network.
        if (building.getResidentUnitId() == null)
            return null;

        ResidentBuildingOverallInfo result = loadResidentOverview(building);

        // The stored info is reused for one minute before it is fetched again
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.add(Calendar.MILLISECOND, -1 * 60000);
        Date limit = cal.getTime();

        if (result == null || result.getLastUpdate().compareTo(limit) < 0)
        {
            // The path combines getBuildingId with the resident's unit id, matching what
            // loginResidentUnit stored.
            String apiName = "buildings/" + building.getBuildingId() + "/units/" + building.getResidentUnitId() + "/info";

            AbstractWebResult<ResidentBuildingOverallInfo_Get> getInfo = sendRequest(HttpMethod.GET, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<ResidentBuildingOverallInfo_Get>>() { });
            if (getInfo != null && getInfo.getResponse() != null && getInfo.getResponse().getStatus() && getInfo.getData() != null)
                result = DatabaseHelper.getInstance(context).saveResidentBuildingOverallInfo(ResidentBuildingOverallInfo.create(building, getInfo.getData().getBuildingOverallInfo()));
        }

        return result;
    }

    @Override
    public AbstractWebResult<BuildingInfo_Post> createBuilding(@NonNull BuildingInfo_Web webBuilding) throws ResponseException, AppException, InterruptedException, SQLException, ExecutionException
    {
        if (!isAuthenticated())
            throw new IllegalStateException("User is not subscribed or not a manager!");

        UserSession.ManagerToken token = UserSession.getInstance(context).getManagerToken();
        Map<String, Object> params = new HashMap<String, Object>();
        // title is always sent. Address, description, names and IBAN are sent only when set, and
        // fixed_charge always goes out as a JSON boolean.
        params.put("title", webBuilding.getTitle());
        if (webBuilding.getAddress() != null)
            params.put("address", webBuilding.getAddress());
        if (webBuilding.getDescription() != null)
            params.put("description", webBuilding.getDescription());

        if (webBuilding.getFirstName() != null)
            params.put("first_name", webBuilding.getFirstName());
        if (webBuilding.getLastName() != null)
            params.put("last_name", webBuilding.getLastName());
        if (webBuilding.getIBAN() != null)
            params.put("iban", webBuilding.getIBAN());
        params.put("fixed_charge", webBuilding.isFixedCharge());
        // Posted with the manager token, not a building token, because the building does not exist
        // yet.
        AbstractWebResult<BuildingInfo_Post> result = sendRequest(HttpMethod.POST, "buildings", params, null, token.getToken(), new TypeToken<AbstractWebResult<BuildingInfo_Post>>() { });
        if (result != null && result.getResponse().getStatus())
        {
            // The new building is built from the server's copy with the manager token and the true
            // flag, the same way listBuildings builds manager buildings. It is then saved and
            // announced with an Add event.
            Buildings building = Buildings.create(context, result.getData().getBuildingInfo(), token.getToken(), true);
            DatabaseHelper.getInstance(context).saveBuilding(building);
            EventBus.getDefault().post(new BuildingEvent(ActionType.Add, building));
        }

        return result;
    }

    @Override
    public Pair<AbstractWebResult<LoginResident_Post>, Buildings> loginResident(int buildingCode) throws ResponseException, AppException, InterruptedException, SQLException, ExecutionException
    {
        // building stays null unless login succeeds; the pair gives the caller both the raw result
        // and the saved building.
        Buildings building = null;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("client_id", AppPreferences.getInstance(context).getDeviceToken());
        params.put("building_code", buildingCode);
        // Sent without a token. The building code goes out as text because it is not a Boolean.
        AbstractWebResult<LoginResident_Post> result = sendRequest(HttpMethod.POST, "buildings/login", params, null, null, new TypeToken<AbstractWebResult<LoginResident_Post>>() { });
        if (result != null && result.getResponse().getStatus())
        {
            // Created with an empty token and the false flag used for resident buildings.
            // loginResidentUnit later stores a real token on it.
            building = Buildings.create(context, result.getData().getBuilding(), "", false);
            DatabaseHelper.getInstance(context).saveBuilding(building);
            EventBus.getDefault().post(new BuildingEvent(ActionType.Add, building));
        }

        return new Pair<AbstractWebResult<LoginResident_Post>, Buildings>(result, building);
    }

    @Override
    public AbstractWebResult<ExpenseInfo_Post> addExpense(@NonNull Buildings building, @NonNull ExpenseInfo_Web info) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        if (!isAuthenticated())
            throw new IllegalStateException("User is not subscribed or not a manager!");

        String apiName = "buildings/" + building.getId() + "/expenses";

        // The expense supplies scalar parameters as first and list parameters as second. In the
        // POST body, the lists become JSON arrays.
        Pair<Map<String, Object>, Map<String, List<String>>> dataPair = info.getAddAndEditingParams(building);

        AbstractWebResult<ExpenseInfo_Post> expense = sendRequest(HttpMethod.POST, apiName, dataPair.first, dataPair.second, building.getToken(), new TypeToken<AbstractWebResult<ExpenseInfo_Post>>() { });
        if (expense != null && expense.getResponse().getStatus() && expense.getData() != null)
        {
            // The event carries the server's copy of the expense, not the info passed in, so
            // listeners see any fields the server filled in.
            EventBus.getDefault().post(new ExpenseEvent(ActionType.Add, expense.getData().getExpenseInfo()));
        }

        return expense;
    }

    @Override
    public AbstractWebResult<IncomeInfo_Post> addIncome(@NonNull Buildings building, @NonNull IncomeInfo_Web info) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        if (!isAuthenticated())
            throw new IllegalStateException("User is not subscribed or not a manager!");

        String apiName = "buildings/" + building.getId() + "/incomes";

        // Same split as addExpense: scalar values first, list values second.
        Pair<Map<String, Object>, Map<String, List<String>>> dataPair = info.getAddAndEditingParams(building);

        AbstractWebResult<IncomeInfo_Post> income = sendRequest(HttpMethod.POST, apiName, dataPair.first, dataPair.second, building.getToken(), new TypeToken<AbstractWebResult<IncomeInfo_Post>>() { });
        if (income != null && income.getResponse().getStatus() && income.getData() != null)
        {
            EventBus.getDefault().post(new IncomeEvent(ActionType.Add, income.getData().getIncomeInfo()));
        }

        return income;
    }

    @Override
    public AbstractWebResult<ManagerInfo_Post> addManager(@NonNull Buildings building, @NonNull ManagerInfo_Web webManager) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        String apiName = "buildings/" + building.getId() + "/managers";
        Map<String, Object> params = new HashMap<String, Object>();
        // Number and role go out as text in the body. The Add event below carries the manager as
        // the server returned it.
        params.put("number", webManager.getNumber());
        params.put("role_id", webManager.getManagerRole().toString());
        AbstractWebResult<ManagerInfo_Post> manager = sendRequest(HttpMethod.POST, apiName, params, null, building.getToken(), new TypeToken<AbstractWebResult<ManagerInfo_Post>>() { });
        if (manager != null && manager.getResponse().getStatus())
        {
            EventBus.getDefault().post(new ManagerEvent(ActionType.Add, manager.getData().getManagerInfo()));
        }

        return manager;
    }

    @Override
    public AbstractWebResult<UnitInfo_Post> addUnit(@NonNull Buildings building, @NonNull UnitInfo_Web info) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        if (!isAuthenticated())
            throw new IllegalStateException("User is not subscribed or not a manager!");

        String apiName = "buildings/" + building.getId() + "/units";

        // Units use a single scalar map, so no list parameters are sent.
        Map<String, Object> params = info.getAddAndEditingParams(building);

        AbstractWebResult<UnitInfo_Post> unit = sendRequest(HttpMethod.POST, apiName, params, null, building.getToken(), new TypeToken<AbstractWebResult<UnitInfo_Post>>() { });
        if (unit != null && unit.getResponse().getStatus() && unit.getData() != null)
        {
            EventBus.getDefault().post(new UnitEvent(ActionType.Add, unit.getData().getUnitInfo()));
        }

        return unit;
    }

    @Override
    public AbstractWebResult announceCharges(@NonNull Buildings building, ChargeCalculationInfo_Get.LastCalculateInfo lastCalculateInfo, String title, float percentFines, int deadline, boolean sendSms) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        // The path includes the id of the calculation being announced. In the body, percentFines
        // and deadline go out as text, for example 2.5 becomes "2.5" and 10 becomes "10", while
        // sendSms stays a JSON boolean.
        String apiName = "buildings/" + building.getId() + "/calculate/" + lastCalculateInfo.getId() + "/announce";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("title", title);
        params.put("percent_fines", percentFines);
        params.put("deadline", deadline);
        params.put("send_sms", sendSms);

        return sendRequest(HttpMethod.POST, apiName, params, null, building.getToken(), new TypeToken<AbstractWebResult<Object>>() { });
    }

    @Override
    public void clearCache()
    {
        // Push tags are cleared first, then the database and preferences, and finally the app's
        // stored data.
        OneSignalHelper.clearTags();
        DatabaseHelper.getInstance(context).clearAll();
        AppPreferences.getInstance(context).clearAll();

        // Falls back to deleting the files by hand where the system call is missing or fails
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // On API 19 and above, a false return from clearApplicationUserData falls back to
            // FileUtils.deleteAppData; older releases always use the fallback.
            if (!((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                    .clearApplicationUserData())
                FileUtils.deleteAppData(context);
        }
        else
            FileUtils.deleteAppData(context);
    }

    @Override
    public AbstractWebResult deleteBuilding(@NonNull Buildings building) throws ResponseException, AppException, InterruptedException, SQLException, ExecutionException
    {
        if (!isAuthenticated())
            throw new IllegalStateException("User is not subscribed or not a manager!");

        // Deleting uses the manager token rather than the building's own token.
        UserSession.ManagerToken token = UserSession.getInstance(context).getManagerToken();
        String apiName = "buildings/" + building.getId();

        AbstractWebResult result = sendRequest(HttpMethod.DELETE, apiName, null, null, token.getToken(), new TypeToken<AbstractWebResult<Object>>() { });

        // The local row is deleted only after the server confirms. The Delete event carries the
        // building object that was passed in.
        if (result != null && result.getResponse().getStatus())
        {
            DatabaseHelper.getInstance(context).deleteBuilding(building);
            EventBus.getDefault().post(new BuildingEvent(ActionType.Delete, building));
        }

        return result;
    }

    @Override
    public AbstractWebResult deleteChargeCalculation(@NonNull Buildings building, ChargeCalculationInfo_Get.LastCalculateInfo lastCalculateInfo) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        // Targets the calculation by its id. Nothing local changes and no event is posted.
        String apiName = "buildings/" + building.getId() + "/calculate/" + lastCalculateInfo.getId();
        return sendRequest(HttpMethod.DELETE, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<Object>>() { });
    }

    @Override
    public AbstractWebResult deleteExpense(@NonNull Buildings building, @NonNull ExpenseInfo_Web expense) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        if (!isAuthenticated())
            throw new IllegalStateException("User is not subscribed or not a manager!");

        String apiName = "buildings/" + building.getId() + "/expenses/" + expense.getId();

        // A successful delete returns no item, so the event below carries the caller's expense
        // object.
        AbstractWebResult result = sendRequest(HttpMethod.DELETE, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<Object>>() { });
        if (result != null && result.getResponse().getStatus())
        {
            EventBus.getDefault().post(new ExpenseEvent(ActionType.Delete, expense));
        }

        return result;
    }

    @Override
    public AbstractWebResult deleteIncome(@NonNull Buildings building, @NonNull IncomeInfo_Web income) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        if (!isAuthenticated())
            throw new IllegalStateException("User is not subscribed or not a manager!");

        String apiName = "buildings/" + building.getId() + "/incomes/" + income.getId();

        // Like deleteExpense, the Delete event carries the income passed in.
        AbstractWebResult result = sendRequest(HttpMethod.DELETE, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<Object>>() { });
        if (result != null && result.getResponse().getStatus())
        {
            EventBus.getDefault().post(new IncomeEvent(ActionType.Delete, income));
        }

        return result;
    }

    @Override
    public AbstractWebResult deleteManager(@NonNull Buildings building, @NonNull ManagerInfo_Web manager) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        String apiName = "buildings/" + building.getId() + "/managers/" + manager.getId();

        // No session check here. The Delete event carries the manager object passed in.
        AbstractWebResult result = sendRequest(HttpMethod.DELETE, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<Object>>() { });
        if (result != null && result.getResponse().getStatus())
        {
            EventBus.getDefault().post(new ManagerEvent(ActionType.Delete, manager));
        }

        return result;
    }

    @Override
    public AbstractWebResult deleteMessage(@NonNull Buildings building, @NonNull Message_Web message) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        // Checks the building's own isManager instead of the global session, and rejects
        // non-editable messages. Both checks throw before any request.
        if (!building.isManager())
            throw new IllegalStateException("User is not subscribed or not a manager!");

        if (!message.isEditable())
            throw new IllegalStateException("Non editable messages can't be deleted!");

        String apiName = "buildings/" + building.getId() + "/messages/" + message.getId();

        return sendRequest(HttpMethod.DELETE, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<Object>>() { });
    }

    @Override
    public AbstractWebResult deleteUnit(@NonNull Buildings building, @NonNull UnitInfo_Web unit) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        if (!isAuthenticated())
            throw new IllegalStateException("User is not subscribed or not a manager!");

        String apiName = "buildings/" + building.getId() + "/units/" + unit.getId();

        // The Delete event carries the unit passed in, since the server returns no item.
        AbstractWebResult result = sendRequest(HttpMethod.DELETE, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<Object>>() { });
        if (result != null && result.getResponse().getStatus())
        {
            EventBus.getDefault().post(new UnitEvent(ActionType.Delete, unit));
        }

        return result;
    }

    @Override
    public AbstractWebResult<BuildingInfo_Post> updateBuilding(@NonNull BuildingInfo_Web webBuilding) throws ResponseException, AppException, InterruptedException, SQLException, ExecutionException
    {
        if (!isAuthenticated())
            throw new IllegalStateException("User is not subscribed or not a manager!");

        UserSession.ManagerToken token = UserSession.getInstance(context).getManagerToken();
        // The path uses the id inside webBuilding. The fields follow the same rules as
        // createBuilding, but the request goes out as PUT.
        String apiName = "buildings/" + webBuilding.getId();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("title", webBuilding.getTitle());
        if (webBuilding.getAddress() != null)
            params.put("address", webBuilding.getAddress());
        if (webBuilding.getDescription() != null)
            params.put("description", webBuilding.getDescription());

        if (webBuilding.getFirstName() != null)
            params.put("first_name", webBuilding.getFirstName());
        if (webBuilding.getLastName() != null)
            params.put("last_name", webBuilding.getLastName());
        if (webBuilding.getIBAN() != null)
            params.put("iban", webBuilding.getIBAN());
        params.put("fixed_charge", webBuilding.isFixedCharge());
        AbstractWebResult<BuildingInfo_Post> result = sendRequest(HttpMethod.PUT, apiName, params, null, token.getToken(), new TypeToken<AbstractWebResult<BuildingInfo_Post>>() { });
        if (result != null && result.getResponse().getStatus())
        {
            // The building is rebuilt from the server's answer with the manager token and saved,
            // which updates the local row, and an Edit event is posted.
            Buildings building = Buildings.create(context, result.getData().getBuildingInfo(), token.getToken(), true);
            DatabaseHelper.getInstance(context).saveBuilding(building);
            EventBus.getDefault().post(new BuildingEvent(ActionType.Edit, building));
        }

        return result;
    }

    @Override
    public AbstractWebResult<ExpenseInfo_Post> updateExpense(@NonNull Buildings building, @NonNull ExpenseInfo_Web info) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        if (!isAuthenticated())
            throw new IllegalStateException("User is not subscribed or not a manager!");

        String apiName = "buildings/" + building.getId() + "/expenses/" + info.getId();

        // The same parameter split as addExpense is reused for editing, sent with PUT to the
        // expense's own path.
        Pair<Map<String, Object>, Map<String, List<String>>> dataPair = info.getAddAndEditingParams(building);

        AbstractWebResult<ExpenseInfo_Post> result = sendRequest(HttpMethod.PUT, apiName, dataPair.first, dataPair.second, building.getToken(), new TypeToken<AbstractWebResult<ExpenseInfo_Post>>() { });
        if (result != null && result.getResponse().getStatus() && result.getData() != null)
        {
            EventBus.getDefault().post(new ExpenseEvent(ActionType.Edit, result.getData().getExpenseInfo()));
        }

        return result;
    }

    @Override
    public AbstractWebResult<IncomeInfo_Post> updateIncome(@NonNull Buildings building, @NonNull IncomeInfo_Web info) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        if (!isAuthenticated())
            throw new IllegalStateException("User is not subscribed or not a manager!");

        String apiName = "buildings/" + building.getId() + "/incomes/" + info.getId();
        // Built the same way as in addIncome and sent with PUT to the income's own path.
        Pair<Map<String, Object>, Map<String, List<String>>> dataPair = info.getAddAndEditingParams(building);

        AbstractWebResult<IncomeInfo_Post> result = sendRequest(HttpMethod.PUT, apiName, dataPair.first, dataPair.second, building.getToken(), new TypeToken<AbstractWebResult<IncomeInfo_Post>>() { });
        if (result != null && result.getResponse().getStatus() && result.getData() != null)
        {
            EventBus.getDefault().post(new IncomeEvent(ActionType.Edit, result.getData().getIncomeInfo()));
        }

        return result;
    }

    @Override
    public AbstractWebResult<ManagerInfo_Post> updateManager(@NonNull Buildings building, @NonNull ManagerInfo_Web manager) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        String apiName = "buildings/" + building.getId() + "/managers/" + manager.getId();
        Map<String, Object> params = new HashMap<String, Object>();
        // Only the role is sent, so the manager's number stays as it is on the server.
        params.put("role_id", manager.getManagerRole().toString());
        AbstractWebResult<ManagerInfo_Post> result = sendRequest(HttpMethod.PUT, apiName, params, null, building.getToken(), new TypeToken<AbstractWebResult<ManagerInfo_Post>>() { });
        if (result != null && result.getResponse().getStatus())
        {
            EventBus.getDefault().post(new ManagerEvent(ActionType.Edit, result.getData().getManagerInfo()));
        }

        return result;
    }

    @Override
    public AbstractWebResult<UnitInfo_Post> updateUnit(@NonNull Buildings building, @NonNull UnitInfo_Web info) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        if (!isAuthenticated())
            throw new IllegalStateException("User is not subscribed or not a manager!");

        String apiName = "buildings/" + building.getId() + "/units/" + info.getId();

        // Same single map as addUnit, sent with PUT to the unit's path.
        Map<String, Object> params = info.getAddAndEditingParams(building);

        AbstractWebResult<UnitInfo_Post> result = sendRequest(HttpMethod.PUT, apiName, params, null, building.getToken(), new TypeToken<AbstractWebResult<UnitInfo_Post>>() { });
        if (result != null && result.getResponse().getStatus() && result.getData() != null)
        {
            EventBus.getDefault().post(new UnitEvent(ActionType.Edit, result.getData().getUnitInfo()));
        }

        return result;
    }

    @Override
    public Buildings findBuilding(String buildingKey) throws SQLException
    {
        // Local lookup only; no network call.
        return DatabaseHelper.getInstance(context).findBuilding(buildingKey);
    }

    /**
     * Manager buildings come first, fetched in one call with the manager token. Then there is one
     * GET per stored resident token. A call that reports no success leaves that building out
     * without raising an error; a call that fails throws.
     */
    @Override
    public List<Buildings> listBuildings() throws ResponseException, AppException, InterruptedException, SQLException, ExecutionException
    {
        List<Buildings> result = new ArrayList<Buildings>();

        if (isAuthenticated())
        {
            UserSession.ManagerToken token = UserSession.getInstance(context).getManagerToken();
            // Sent only when a manager session exists. Each returned building is created with the
            // manager token and the true flag.
            AbstractWebResult<BuildingsInfo_Get> managerBuildings = sendRequest(HttpMethod.GET, "buildings", null, null, token.getToken(), new TypeToken<AbstractWebResult<BuildingsInfo_Get>>() { });
            if (managerBuildings != null && managerBuildings.getResponse().getStatus())
            {
                for (BuildingInfo_Web building : managerBuildings.getData().getBuildingsInfo())
                {
                    result.add(Buildings.create(context, building, token.getToken(), true));
                }
            }
        }

        // Each resident token triggers its own GET to that building's path, so N stored tokens
        // mean N requests.
        List<UserSession.ResidentToken> residentTokens = UserSession.getInstance(context).getResidentTokens();
        if (residentTokens != null)
        {
            for (UserSession.ResidentToken token : residentTokens)
            {
                String apiName = "buildings/" + token.getBuildingId();
                AbstractWebResult<BuildingInfo_Get> residentBuilding = sendRequest(HttpMethod.GET, apiName, null, null, token.getToken(), new TypeToken<AbstractWebResult<BuildingInfo_Get>>() { });
                if (residentBuilding != null && residentBuilding.getResponse().getStatus())
                {
                    Buildings building = Buildings.create(context, residentBuilding.getData().getBuildingInfo(), token.getToken(), false);
                    // Unit, title and role come from the stored token rather than the server,
                    // because the building payload does not supply them here.
                    building.setResidentUnitId(token.getResidentUnitId());
                    building.setResidentUnitTitle(token.getResidentUnitTitle());
                    building.setResidentRole(token.getResidentRole());
                    result.add(building);
                }
            }
        }

        // The combined list is saved in one call. For example, one manager building plus two
        // resident tokens, one of which reports failure, saves and returns two buildings.
        DatabaseHelper.getInstance(context).saveBuildings(result);

        return result;
    }

    @Override
    public AbstractWebResult<ChargeCalculationInfo_Get> fetchChargeCalculation(@NonNull Buildings building) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        String apiName = "buildings/" + building.getId() + "/calculate";
        // Read by announceCharges and deleteChargeCalculation callers, which take the last
        // calculation's id from its info.
        return sendRequest(HttpMethod.GET, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<ChargeCalculationInfo_Get>>() { });
    }

    @Override
    public AbstractWebResult<ChargesInfo_Get> fetchCharges(@NonNull Buildings building) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        String apiName = "buildings/" + building.getId() + "/charges";
        return sendRequest(HttpMethod.GET, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<ChargesInfo_Get>>() { });
    }

    @Override
    public AbstractWebResult<ChargesPdfInfo_Get> fetchChargesPdf(@NonNull Buildings building) throws ResponseException, AppException, InterruptedException, ExecutionException
    {
        String apiName = "buildings/" + building.getId() + "/print/charges";
        // The same path postChargesPdf uses with POST.
        return sendRequest(HttpMethod.GET, apiName, null, null, building.getToken(), new TypeToken<AbstractWebResult<ChargesPdfInfo_Get>>() { });
    }

    /**
     * The constant names are passed to Ion through toString, so they must match the HTTP verbs
     * exactly.
     */
    private enum HttpMethod
    {
        GET,
        POST,
        PUT,
        DELETE
    }
}
