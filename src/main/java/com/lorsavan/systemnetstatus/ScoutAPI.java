/*
 * Wraps the Scout server's user REST endpoints over HTTP with JSON bodies: logging in, fetching
 * the current user's profile, creating an account, requesting a verification email and requesting
 * a password reset. Each network method checks connectivity first, opens a fresh HttpURLConnection
 * with 10-second timeouts and maps the outcome to an int status instead of throwing. Two fields
 * carry state between calls: getUserData fills creds, which getAllUserData later renders as an
 * HTML table, and createScoutUser stores the new account id that sendConfirmationEmail puts in its
 * URL. checkUser runs the fetch, with one re-login, on a background thread and reports through
 * local broadcasts.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ScoutAPI {

    /**
     * Id returned by the last successful createScoutUser; it stays 0 until then, and
     * sendConfirmationEmail builds its URL from it, so account creation must come first.
     */
    private int newregistrationid = 0;
    private Context context;
    /**
     * Last profile JSON received by getUserData with a 200 status; null until then, and a failed
     * fetch leaves the previous value in place.
     */
    private JSONObject creds;

    public ScoutAPI(Context co) {
        this.context = co;
    }

    /**
     * Leaves context null, while every network method and checkUser read the field, so only
     * getCreds and getAllUserData, which takes its own Context, suit an instance built this way.
     */
    public ScoutAPI() {
    }

    public JSONObject getCreds() {
        return creds;
    }

    /**
     * Returns true at once, before any request finishes; the real outcome arrives later as
     * broadcasts. reportType is only echoed back in the status intent so receivers can tell which
     * caller asked.
     */
    public boolean checkUser(int reportType) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());

                // The first attempt uses whatever token is already stored; a 401 means it was
                // rejected, which triggers a single login and retry.
                int logstat = getUserData();

                // Token rejected: log in again and retry
                if (logstat == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // The return value of login is ignored; the retried getUserData status alone
                    // decides which broadcasts follow.
                    login();
                    logstat = getUserData();
                }

                // All data received
                if (logstat == HttpURLConnection.HTTP_OK) {
                    Intent intent = new Intent("com.lorsavan.systemnetstatus.SCOUT_USER_DATA_RECEIVED");
                    localBroadcastManager.sendBroadcast(intent);
                    intent = new Intent("com.lorsavan.systemnetstatus.SBCAPI_CONNETIONSTATUS");
                    intent.putExtra("reporttype", reportType);
                    intent.putExtra("status", context.getString(R.string.sbc_rx_gotalluserdata));
                    localBroadcastManager.sendBroadcast(intent);
                }

                // Wrong uname or password
                if (logstat == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A second 401 after a fresh login is reported as wrong credentials. Other
                    // results such as no network or CONECT_ERR_ABNORMAL send no broadcast at all.
                    Intent intent = new Intent("com.lorsavan.systemnetstatus.SBCAPI_CONNETIONSTATUS");
                    intent.putExtra("reporttype", reportType);
                    intent.putExtra("status", context.getString(R.string.sbc_wrong_uname_or_pass));
                    localBroadcastManager.sendBroadcast(intent);
                }

            }
        });
        thread.start();
        return true;
    }

    /**
     * Posts the stored username and password and, on a 200 reply, saves the token and user id from
     * the response through UserManager. Returns CONECT_NONET, CONECT_ERR_USERCREDS, the HTTP
     * status of the request, or CONECT_ERR_ABNORMAL when an exception occurs or the streams cannot
     * be closed.
     */
    public int login() {

        // No Net
        if (!BasicTools.internetOk(context))
            return Const.CONECT_NONET;

        // Get creds
        UserManager um = new UserManager(context);
        JSONObject storedCreds = um.getCurrentUserCreds();
        if (storedCreds == null)
            return Const.CONECT_ERR_USERCREDS;

        // Get username and password
        String uname = storedCreds.optString("un", "");
        // Missing keys become empty strings, so the request is still sent and the server, not this
        // code, rejects blank credentials.
        String password = storedCreds.optString("pw", "");

        // Setup upload json
        JSONObject jsun = new JSONObject();
        try {
            jsun.put("username", uname);
            jsun.put("password", password);
        } catch (Exception ex) {
            return Const.CONECT_ERR_USERCREDS; // Login failed
        }

        // Init
        int checkDone = 0; // 1 - no errors
        HttpURLConnection con = null;
        OutputStream os = null;
        InputStream is = null;
        URL url;
        int luStatus = HttpURLConnection.HTTP_OK;

        // Connect / Login
        try {

            // Login to Scout
            url = new URL("http://scout-server.example:3034/api/Users/login");
            // No network I/O happens until getOutputStream; the request properties must be set
            // before it or the connection rejects them.
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            os = con.getOutputStream();
            os.write(jsun.toString().getBytes("UTF-8"));
            os.flush();
            os.close();

            // Check response code
            try {
                // If getResponseCode throws, the response message text decides: exactly "OK" is
                // treated as 200 and anything else as 400.
                luStatus = con.getResponseCode();
            } catch (Exception ex) {
                if (con.getResponseMessage().equals("OK"))
                    luStatus = HttpURLConnection.HTTP_OK;
                else luStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            }
            if (luStatus == HttpURLConnection.HTTP_OK) {
                // Reads the whole body in 4 KB chunks into a list of boxed bytes, then copies it
                // into a byte array sized to the total, e.g. a 5,000-byte reply arrives as 4,096
                // plus 904 bytes.
                List<Byte> rxData = new ArrayList<>();
                is = con.getInputStream();
                byte[] buffer = new byte[1024 * 4];
                int buffLen = 0;
                while ((buffLen = is.read(buffer, 0, buffer.length)) != -1) {
                    for (int i = 0; i < buffLen; i++) {
                        rxData.add(buffer[i]);
                    }
                }
                // Convert to byte[] format
                byte[] rxDataOut = new byte[rxData.size()];
                for (int index = 0; index < rxDataOut.length; index++) {
                    rxDataOut[index] = rxData.get(index);
                }
                // Decodes with the platform default charset rather than an explicit one.
                String jsunStr = new String(rxDataOut);

                // Parse jsun
                JSONObject loginCompleteJsun = new JSONObject(jsunStr);
                um.errorReportSilent();
                // The id field of the login reply is stored as the token and userId as the numeric
                // user id; absent fields become "" and 0 via the opt getters.
                um.update(uname, "", loginCompleteJsun.optString("id"), loginCompleteJsun.optInt("userId"), 1);
            }
            // Reached for any status, not only 200, so a 401 from the server is returned as 401
            // rather than as an abnormal error.
            checkDone = 1;
        } catch (IOException ex) {
            System.out.println("login() ex1");
            ex.printStackTrace();
        } catch (Exception ex) {
            System.out.println("login)_ ex2");
            ex.printStackTrace();
        }

        // Release streams and connection
        boolean closed = false;
        // If closing either stream throws, closed stays false and the method reports
        // CONECT_ERR_ABNORMAL even when the login itself succeeded.
        try {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            closed = true;
        } catch (IOException ex) {
        }
        if (con != null) {
            con.disconnect();
        }
        if (checkDone == 1 && closed)
            return luStatus; // HTTP status of the login request
        else
            return Const.CONECT_ERR_ABNORMAL; // Login failed. No internet / server
    }

    // Loads the current user's profile into creds; returns the HTTP status or an error code
    public int getUserData() {

        // No Net ?
        if (!BasicTools.internetOk(context))
            return Const.CONECT_NONET;

        InputStream is = null;
        HttpURLConnection con = null;
        URL url;

        // Get registration data
        UserManager userManager = new UserManager(context);
        // Without stored credentials this returns CONECT_ERR_ABNORMAL, not CONECT_ERR_USERCREDS as
        // login does.
        JSONObject storedCreds = userManager.getCurrentUserCreds();
        if (storedCreds == null)
            return Const.CONECT_ERR_ABNORMAL;

        // Try connect to Scout
        try {
            // Falls back to id 0 and an empty token when the keys are missing, which yields a
            // request the server can refuse with 401.
            int uid = storedCreds.optInt("id", 0);
            String tk = storedCreds.optString("ut", "");
            // The access token travels as a query parameter of the URL rather than in a header.
            url = new URL("http://scout-server.example:3034/api/Users/" + uid + "?access_token=" + tk);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");

            // Check response code
            int luStatus = HttpURLConnection.HTTP_OK;
            try {
                luStatus = con.getResponseCode();
            } catch (Exception ex) {
                if (con.getResponseMessage().equals("OK"))
                    luStatus = HttpURLConnection.HTTP_OK;
                else luStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            }
            if (luStatus == HttpURLConnection.HTTP_OK) {

                // Read response
                List<Byte> rxData = new ArrayList<>();
                is = con.getInputStream();
                byte[] buffer = new byte[1024 * 4];
                int buffLen = 0;
                while ((buffLen = is.read(buffer, 0, buffer.length)) != -1) {
                    for (int i = 0; i < buffLen; i++) {
                        rxData.add(buffer[i]);
                    }
                }

                // Convert to byte[] format
                byte[] rxDataOut = new byte[rxData.size()];
                for (int index = 0; index < rxDataOut.length; index++) {
                    rxDataOut[index] = rxData.get(index);
                }

                // Build jsun
                String jsunStr = new String(rxDataOut);
                // A body that is not a JSON object throws here and is caught below, so the method
                // returns CONECT_ERR_ABNORMAL and creds keeps its old value.
                this.creds = new JSONObject(jsunStr);
            }
            // Any non-200 status, such as 401 for an expired token, is passed straight back so
            // checkUser can decide whether to log in again.
            return luStatus;

        } catch (IOException ex) {
            System.out.println("getUserData() ex1");
            ex.printStackTrace();
            return Const.CONECT_ERR_ABNORMAL; // Internet/server error
        } catch (Exception ex) {
            System.out.println("getUserData() ex2");
            ex.printStackTrace();
            return Const.CONECT_ERR_ABNORMAL; // General error
        } finally {

            // Runs after either return above; closing the input stream and disconnecting never
            // changes the returned value.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }

            if (con != null) {
                con.disconnect();
            }

        }
    }

    // Create scout account
    public int createScoutUser(String jsun) {

        // Check internet status
        if (!BasicTools.internetOk(context))
            return 0;

        // Init
        URL url;
        HttpURLConnection con = null;
        OutputStream os = null;
        InputStream is = null;
        // Result code: 0 for no network, an exception or an unhandled status; 1 when the username
        // is taken; 2 when the email is taken; 3 when the account was created.
        int paramCheck = 0;

        // Send request
        try {

            // Setup http connection
            url = new URL("http://scout-server.example:3034/api/Users");
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");

            // Post request
            os = con.getOutputStream();
            // The caller supplies the complete JSON account body; this method only encodes it as
            // UTF-8 bytes.
            os.write(jsun.getBytes("UTF-8"));
            os.flush();
            os.close();

            // Check response code
            int luStatus = HttpURLConnection.HTTP_OK;
            try {
                luStatus = con.getResponseCode();
            } catch (Exception ex) {
                if (con.getResponseMessage().equals("OK"))
                    luStatus = HttpURLConnection.HTTP_OK;
                else luStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            }

            // Reg ok
            if (luStatus == HttpURLConnection.HTTP_OK) {

                // Read response
                List<Byte> rxData = new ArrayList<>();
                is = con.getInputStream();
                byte[] buffer = new byte[1024 * 4];
                int buffLen = 0;
                while ((buffLen = is.read(buffer, 0, buffer.length)) != -1) {
                    for (int i = 0; i < buffLen; i++) {
                        rxData.add(buffer[i]);
                    }
                }

                // Convert to byte[] format
                byte[] rxDataOut = new byte[rxData.size()];
                for (int index = 0; index < rxDataOut.length; index++) {
                    rxDataOut[index] = rxData.get(index);
                }

                // Build jsun
                String jsunStr = new String(rxDataOut);
                JSONObject jsunCloud = new JSONObject(jsunStr);
                // The new id is kept for sendConfirmationEmail; a reply without an id stores 0.
                newregistrationid = jsunCloud.optInt("id");
                paramCheck = 3;
            }

            // Account exist
            if (luStatus == 422) {
                // A 422 reply carries its body on the error stream, not the input stream, which
                // would throw for this status.
                List<Byte> rxData = new ArrayList<>();
                is = con.getErrorStream();
                // Same chunked read and copy into a byte array as the success branch above.
                byte[] buffer = new byte[1024 * 4];
                int buffLen = 0;
                while ((buffLen = is.read(buffer, 0, buffer.length)) != -1) {
                    for (int i = 0; i < buffLen; i++) {
                        rxData.add(buffer[i]);
                    }
                }

                // Convert to byte[] format
                byte[] rxDataOut = new byte[rxData.size()];
                for (int index = 0; index < rxDataOut.length; index++) {
                    rxDataOut[index] = rxData.get(index);
                }

                // Build jsun
                String jsunStr = new String(rxDataOut);
                JSONObject json = new JSONObject(jsunStr);
                // getJSONObject throws if the error object is absent; the exception is caught
                // below and the result stays 0.
                json = json.getJSONObject("error");
                String err = json.optString("message");
                // Matches by substring of the server's message; a 422 with any other message
                // leaves the result at 0.
                if (err.contains("User already exists"))
                    paramCheck = 1; // Username exist
                else if (err.contains("Email already exists"))
                    paramCheck = 2; // Email exist
            }

        } catch (IOException ex) {
            System.out.println("createScoutUser() ex1");
            ex.printStackTrace();
        } catch (Exception ex) {
            System.out.println("createScoutUser() ex2");
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
        // Returned after the finally block releases the streams and connection, so cleanup
        // failures never change the code.
        return paramCheck;
    }

    // Sending confirm email to user
    public int sendConfirmationEmail() {

        // Check internet
        if (!BasicTools.internetOk(context))
            return 0;

        // Set iv
        int opStatus = 0;
        // Both flags are only ever set to 1 together, in the finally block below.
        int confirmed = 0;

        HttpURLConnection con = null;
        try {

            // Send request to cloud
            URL url = new URL("http://scout-server.example:3034/api/Users/" + newregistrationid + "/verify");
            // POSTs with no body to the verify endpoint of the account created last; with no prior
            // successful createScoutUser the id in the path is 0.
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");

            // 204 means the confirmation email was sent
            int luStatus = 0;
            try {
                luStatus = con.getResponseCode();
            } catch (Exception ex) {
                if (con.getResponseMessage().equals("OK"))
                    luStatus = HttpURLConnection.HTTP_OK;
                else luStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            } finally {
                // Runs whether or not getResponseCode threw; the fallback only yields 200 or 400,
                // so that path never counts as success.
                if (luStatus == HttpURLConnection.HTTP_NO_CONTENT) {
                    opStatus = 1;
                    confirmed = 1;
                }
            }

        } catch (IOException ex) {
            System.out.println("sendConfirmationEmail() ex1");
            ex.printStackTrace();
        } catch (Exception ex) {
            System.out.println("sendConfirmationEmail() ex2");
            ex.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        // operation ok
        if (opStatus == 1 && confirmed == 1)
            return 2;

        if (opStatus == 1 && confirmed == 0)
            return 1;

        return 0;
    }

    // Inform user about password reset instructions
    public int sendPasswordResetInstructions(String jsun) {

        // Check internet
        if (!BasicTools.internetOk(context))
            return 0;

        HttpURLConnection con = null;
        // Starts at 1, which stays as the result if the request fails before a status is read; 0
        // is kept for no network, so callers can tell the two apart.
        int statusCode = 1;
        try {

            // Send request to cloud
            URL url = new URL("http://scout-server.example:3034/api/Users/reset");
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");

            // Post request
            OutputStream os = con.getOutputStream();
            os.write(jsun.getBytes("UTF-8"));
            os.flush();
            os.close();

            // Get result
            try {
                // On success this is the raw HTTP status, so 204, 404 or 400 come back unchanged
                // for the caller to interpret.
                statusCode = con.getResponseCode();
            } catch (Exception ex) {

                // Not found
                if (con.getResponseMessage().equals("Not Found")) {
                    statusCode = HttpURLConnection.HTTP_NOT_FOUND;
                }

                else if (con.getResponseMessage().equals("No Content"))
                    statusCode = HttpURLConnection.HTTP_NO_CONTENT;

                // token - bad request
                else if (con.getResponseMessage().equals("Bad Request")) {
                    statusCode = HttpURLConnection.HTTP_BAD_REQUEST;
                }

                else {
                    // Any unrecognised response message is reported as 404, the same as an unknown
                    // user.
                    statusCode = HttpURLConnection.HTTP_NOT_FOUND;
                }

            }

        } catch (IOException ex) {
            System.out.println("sendPasswordResetInstructions() ex1");
            ex.printStackTrace();
        } catch (Exception ex) {
            System.out.println("sendPasswordResetInstructions() ex2");
            ex.printStackTrace();
        } finally {

            if (con != null) {
                con.disconnect();
            }
        }

        // get status
        return statusCode;
    }


    /**
     * Renders the cached profile in creds as a complete HTML page; creds must already hold data
     * from a successful getUserData. The Context parameter shadows the field and supplies all
     * label strings.
     */
    public String getAllUserData(Context context) {

        String usname = "";
        String usphone = "";
        String useml = "";
        String usemvermess = "";
        String mcompany = "";
        String maddress = "";

        // Hex colour without the leading #, which the style rule below adds.
        String headColor = "e5e7e9";
        String headTextColor = "grey";

        String topPart = "" +
                "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "<meta charset=\"utf-8\"/>" +
                "<style type=\"text/css\">.stn_header {" +
                "    color:" + headTextColor + ";" +
                "    background-color: #" + headColor + ";" +
                "    font-size: 16px; " +
                "    text-align: left; " +
                "    padding-left: 10px; " +
                "    padding-top: 5px; " +
                "    padding-bottom: 5px; " +
                "    border-radius: 3px " +
                "} td {" +
                "    padding-left:4px;" +
                "    border-radius: 2px;" +
                "}" +
                "</style>" +
                "</head>" +
                "<body>";

        // The header and table are opened here and closed by midBottom, so the rows built below
        // must sit between them.
        String midTop = "<h4 class=\"stn_header\">" + context.getString(R.string.sbc_registration_scout) + "</h4>" +
                "<font size=\"3\" color=\"grey\">" +
                "<table style=\"width:100%\">";

        String midBottom = "</table>" +
                "</body>" +
                "</html>";

        // User details
        usname = TextUtils.htmlEncode(creds.optString("xname"));
        // Each value is HTML-escaped before insertion, so markup in profile fields shows as text;
        // missing keys become empty strings.
        usphone = TextUtils.htmlEncode(creds.optString("xphone"));
        useml = TextUtils.htmlEncode(creds.optString("email"));
        boolean usemver = creds.optBoolean("emailVerified");
        usemvermess = "";
        if (usemver) {
            usemvermess = "" +
                    "<tr" +
                    " bgcolor=\"#d4efdf\"><td>" +
                    context.getString(R.string.reg_userdet_emailvirified) +
                    "</td><td>" +
                    context.getString(R.string.reg_userdet_emver_yes) +
                    "</td></tr>";
        } else {
            usemvermess = "" +
                    "<tr" +
                    " bgcolor=\"#fadbd8\"><td>" +
                    context.getString(R.string.reg_userdet_emailvirified) +
                    "</td><td>" +
                    context.getString(R.string.reg_userdet_emver_no) +
                    "</td></tr>";
        }

        // Company and address live in an optional nested object; without it both stay empty and
        // their rows are dropped.
        JSONObject json = creds.optJSONObject("xmore");
        if (json != null) {
            mcompany = TextUtils.htmlEncode(json.optString("company"));
            maddress = TextUtils.htmlEncode(json.optString("address"));
        }

        // Build body
        String usDataSect = "";
        // ---------------
        String name = "<tr><td>" + context.getString(R.string.reg_userdet_name) + "</td><td>";
        String rowEnd = "</td></tr>";
        String company = "<tr><td>" + context.getString(R.string.reg_userdet_company) + "</td><td>";
        String address = "<tr><td>" + context.getString(R.string.reg_userdet_address) + "</td><td>";
        String phone = "<tr><td>" + context.getString(R.string.reg_userdet_phone) + "</td><td>";
        String email = "<tr><td>" + context.getString(R.string.reg_userdet_email) + "</td><td>";

        // An empty value drops the whole row, label included, by replacing the row with the empty
        // value; e.g. no phone means no phone row.
        if (!usname.isEmpty())
            name = name + usname + rowEnd;
        else name = usname;
        if (!mcompany.isEmpty())
            company = company + mcompany + rowEnd;
        else company = mcompany;
        if (!maddress.isEmpty())
            address = address + maddress + rowEnd;
        else address = maddress;
        if (!usphone.isEmpty())
            phone = phone + usphone + rowEnd;
        else phone = usphone;
        if (!useml.isEmpty())
            email = email + useml + rowEnd;
        else email = useml;

        // Row order is name, phone, email, verification status, company, address; the verification
        // row is always present, green when verified and red otherwise.
        usDataSect = name + phone + email + usemvermess + company + address;

        return topPart + midTop + usDataSect + midBottom;
    }

}
