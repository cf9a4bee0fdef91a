/*
 * Shows a modal dialog that either registers a new account or asks for password-reset
 * instructions, depending on a switch. onCreateView binds the views, clears field errors as the
 * user types, and starts in registration mode. The register button runs register(), which checks
 * the fields on the UI thread and then does all network and user-list work on a background thread.
 * That thread never touches views directly: it reports through informUserOnUI, hideControls and
 * reloadUsers, which post to the UI thread and do nothing once the fragment has no activity.
 * setMode and setMessageToUser share the view fields and change only visibility, text and colors.
 */
package com.lorsavan.systemnetstatus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class DialogRegistration extends DialogFragment {


    /**
     * Picks which views setMode shows. INFORM, PROCESSING and NOTHING change only the progress bar
     * and the message. ALLDONE also hides the register button, and CHANGEPASS and REGISTER hide or
     * show the non-email input layouts.
     */
    private enum Mode {
        INFORM,
        PROCESSING,
        NOTHING,
        ALLDONE,
        CHANGEPASS,
        REGISTER
    }

    /**
     * Selects the background drawable and text color that setMessageToUser gives the message view.
     */
    private enum Notify {
        WARNING,
        NEUTRAL
    }

    private enum usermode {
        USER_SPIN,
        USER_ADD,
        USER_EDIT
    }

    private Button but_register;
    private ImageButton but_close;
    private TextView informuser_tv;
    private Switch changepass_sw;

    private EditText username_et;
    private EditText passord_et;
    private EditText email_et;
    private EditText phone_et;
    private EditText email2_et;
    private EditText names_et;
    private EditText company_et;
    private EditText address_et;

    private TextInputLayout username_til;
    private TextInputLayout password_til;
    private TextInputLayout email_til;
    private TextInputLayout email2_til;
    private TextInputLayout names_til;
    private TextInputLayout company_til;
    private TextInputLayout address_til;
    private TextInputLayout phone_til;

    private ProgressBar progressbar;

    private int newregistrationid = 0;


    //region --------------------------------------------------------------------------------------------------------------------------- LIFECYCLE ----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return;
    }

    @SuppressLint("SetTextI18n")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment places the returned view in its dialog
        // itself.
        final View view = inflater.inflate(R.layout.dialog_registration, container, false);
        // requestFeature has to run before the dialog gets its content, which happens only after
        // onCreateView returns, so the title bar is dropped here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shapes show instead of the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Together with FLAG_DIM_BEHIND added next, this darkens the activity behind the dialog by
        // 0.6 on a 0 to 1 scale.
        getDialog().getWindow().getAttributes().dimAmount = 0.6f;
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Neither the back key nor a tap outside closes the dialog, so but_close, which calls
        // dismiss(), is the only way out in this code.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        username_til = view.findViewById(R.id.dialog_registration_username_til);
        password_til = view.findViewById(R.id.dialog_registration_password_til);
        email_til = view.findViewById(R.id.dialog_registration_email_til);
        email2_til = view.findViewById(R.id.dialog_registration_email2_til);
        names_til = view.findViewById(R.id.dialog_registration_names_til);
        company_til = view.findViewById(R.id.dialog_registration_company_til);
        address_til = view.findViewById(R.id.dialog_registration_address_til);
        phone_til = view.findViewById(R.id.dialog_registration_phone_til);

        username_et = view.findViewById(R.id.dialog_registration_username_et);
        passord_et = view.findViewById(R.id.dialog_registration_password_et);
        email_et = view.findViewById(R.id.dialog_registration_email_et);
        phone_et = view.findViewById(R.id.dialog_registration_phone_et);
        email2_et = view.findViewById(R.id.dialog_registration_email2_et);
        names_et = view.findViewById(R.id.dialog_registration_names_et);
        company_et = view.findViewById(R.id.dialog_registration_company_et);
        address_et = view.findViewById(R.id.dialog_registration_address_et);


        changepass_sw = view.findViewById(R.id.dialog_registration_switch_changepass);

        // Each watcher clears its field's error as soon as the text changes, so an error left by
        // the last register() attempt disappears once the user starts fixing it.
        username_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                username_til.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passord_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                password_til.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Both email layouts are cleared because a mismatch between the two email fields marks
        // both of them.
        email_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                email_til.setError(null);
                email2_til.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        email2_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                email2_til.setError(null);
                email_til.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        names_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                names_til.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        informuser_tv = view.findViewById(R.id.dialog_registration_tv);
        progressbar = view.findViewById(R.id.dialog_registration_progressbar);
        setMode(Mode.INFORM);

        // Starts in registration mode. This needs progressbar and informuser_tv assigned just
        // above, since setMode returns silently while either is null.
        setMode(Mode.REGISTER);
        setMessageToUser(Notify.WARNING, getString(R.string.reg_noneddtoreg));

        // but_register is assigned only here, after the setMode calls above. Those calls use modes
        // that never touch it, whereas ALLDONE would throw a NullPointerException if used earlier.
        but_register = view.findViewById(R.id.dialog_registration_butregister);
        but_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        but_close = view.findViewById(R.id.dialog_registration_butclose);
        but_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Switching on leaves only the two email fields visible and shows the change-password
        // hint. Switching off shows every registration field again. register() reads the same
        // switch to pick its flow.
        changepass_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    setMode(Mode.CHANGEPASS);
                    setMessageToUser(Notify.NEUTRAL, getString(R.string.reg_changepasshint));
                } else {
                    setMode(Mode.REGISTER);
                    setMessageToUser(Notify.WARNING, getString(R.string.reg_noneddtoreg));
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    //endregion -----------------------------------------------------------------------------------------------------------------------------------------------------------------


    //region ------------------------------------------------------------------------------------------------------------------------------ GUI STUFF -----------------------------------------------------------------------------------------------------------------------------------------------

    private void setMode(Mode mode) {
        // Returns without any change until onCreateView has found the progress bar and message
        // view, so earlier calls are dropped rather than failing.
        if(progressbar == null || informuser_tv == null) return;
        switch (mode) {
            case INFORM:
                progressbar.setVisibility(View.GONE);
                informuser_tv.setVisibility(View.VISIBLE);
                break;
            case PROCESSING:
                progressbar.setVisibility(View.VISIBLE);
                informuser_tv.setVisibility(View.GONE);
                break;
            // INVISIBLE rather than GONE keeps the bar's space in the layout while both the bar
            // and the message are hidden.
            case NOTHING:
                progressbar.setVisibility(View.INVISIBLE);
                informuser_tv.setVisibility(View.GONE);
                break;
            case ALLDONE:
                progressbar.setVisibility(View.GONE);
                informuser_tv.setVisibility(View.VISIBLE);
                but_register.setVisibility(View.INVISIBLE);
                break;
            // Only the email and repeat-email layouts stay visible, matching the two fields that
            // the change-password branch of register() reads.
            case CHANGEPASS:
                username_til.setVisibility(View.GONE);
                password_til.setVisibility(View.GONE);
                phone_til.setVisibility(View.GONE);
                names_til.setVisibility(View.GONE);
                company_til.setVisibility(View.GONE);
                address_til.setVisibility(View.GONE);
                progressbar.setVisibility(View.GONE);
                informuser_tv.setVisibility(View.VISIBLE);
                break;
            case REGISTER:
                username_til.setVisibility(View.VISIBLE);
                password_til.setVisibility(View.VISIBLE);
                phone_til.setVisibility(View.VISIBLE);
                names_til.setVisibility(View.VISIBLE);
                company_til.setVisibility(View.VISIBLE);
                address_til.setVisibility(View.VISIBLE);
                progressbar.setVisibility(View.GONE);
                informuser_tv.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void setMessageToUser(Notify notify, String text) {
        // Does nothing before onCreateView has found the message view, so it is safe to call
        // during setup.
        if(informuser_tv != null) {
            informuser_tv.setText(text);
            switch (notify) {
                case WARNING:
                    informuser_tv.setBackground(getResources().getDrawable(R.drawable.shape_tv_warning));
                    // The colors are opaque ARGB ints, as the leading ff alpha byte shows.
                    informuser_tv.setTextColor(0xffb03a2e);
                    break;
                case NEUTRAL:
                    informuser_tv.setBackground(getResources().getDrawable(R.drawable.shape_tv_neutral));
                    informuser_tv.setTextColor(0xff7b7d7d);
                    break;
            }
        }
    }

    /**
     * Marks a field with the enter-value error, moves focus to it and asks the input method to
     * show the keyboard. SHOW_IMPLICIT lets the system decline that request. When it is called
     * twice in a row, the second field ends up with focus.
     */
    private void errReact(TextInputLayout lay, EditText et) {
        lay.setError(getString(R.string.reg_entervalue));
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Builds the request body for createScoutUser, with the user fields at the top level and
     * company and address nested under xmore. For example, user ann with an empty company yields
     * {"realm":"none","username":"ann",...,"xmore":{"company":"","address":"..."},"emailVerified":false}.
     */
    private String makeCredsJson(String susername, String spassword, String semail, String xname, String xphone, String company, String address) {
        JSONObject json = new JSONObject();
        JSONObject xmore = new JSONObject();
        try {
            json.put("realm", "none");
            json.put("username", susername);
            json.put("password", spassword);
            json.put("email", semail);
            json.put("xname", xname);
            json.put("xphone", xphone);
            xmore.put("company", company);
            xmore.put("address", address);
            json.put("xmore", xmore);
            json.put("emailVerified", false);
        } catch (Exception e) {
        }
        return json.toString();
    }

    //endregion -----------------------------------------------------------------------------------------------------------------------------------------------------------------


    //region ------------------------------------------------------------------------------------------------------------------------------ REGISTER ------------------------------------------------------------------------------------------------------------------------------------------------

    private void register() {
        // Taken here, so the workers below still have it when the dialog is closed before they end.
        final Context context = getActivity().getApplicationContext();
        // Hides both the message and the bar while the fields are checked. A failed check reports
        // only through the field errors set below.
        setMode(Mode.NOTHING);
        // With the switch on, only the two email fields are checked and a reset request is sent.
        // The return at the end of this branch skips the registration path below.
        if(changepass_sw.isChecked()) { //=============================================================================================================== change pass
            final String semail = email_et.getText().toString();
            if (!TextUtils.isEmpty(semail) && Patterns.EMAIL_ADDRESS.matcher(semail).matches()) {
                if(!lathinOnly(semail)) {
                    email_til.setError(getString(R.string.reg_lathinonly));
                    return;
                } else {
                    email_til.setError(null);
                }
            } else {
                errReact(email_til, email_et);
                return;
            }

            String semail2 = email2_et.getText().toString();
            if (!TextUtils.isEmpty(semail2) && Patterns.EMAIL_ADDRESS.matcher(semail2).matches()) {
                // The repeat must equal the first address exactly, including case. On a mismatch
                // both fields are marked, and focus ends on the repeat field because errReact runs
                // on it last.
                if(!semail2.equals(semail)) {
                    errReact(email_til, email_et);
                    errReact(email2_til, email2_et);
                    return;
                } else {
                    email2_til.setError(null);
                }
            } else {
                errReact(email2_til, email2_et);
                return;
            }

            // The progress bar replaces the message until informUserOnUI switches back to INFORM.
            setMode(Mode.PROCESSING);
            Thread changepassT = new Thread(new Runnable() {
                @Override
                public void run() {
                    ScoutAPI scoutAPI = new ScoutAPI(context);
                    // The body is built by joining strings, as {"email":"..."}, around the address
                    // that was checked above.
                    int r = scoutAPI.sendPasswordResetInstructions("{\"email\":\"" + semail + "\"}");
                    // Results 0 and 1 and three HTTP codes each get a message. Only HTTP 204 is
                    // treated as success, and it also hides the register button and the switch.
                    switch (r) {
                        case 0: informUserOnUI(Notify.WARNING, context.getString(R.string.reg_noconnection)); break;
                        case 1: informUserOnUI(Notify.WARNING, context.getString(R.string.reg_abnormalerrhttp)); break;
                        case HttpURLConnection.HTTP_NO_CONTENT: informUserOnUI(Notify.NEUTRAL, context.getString(R.string.reg_passresetinstructions)); hideControls(); break;
                        case HttpURLConnection.HTTP_BAD_REQUEST: informUserOnUI(Notify.WARNING, context.getString(R.string.reg_badrequest)); break;
                        case HttpURLConnection.HTTP_NOT_FOUND: informUserOnUI(Notify.WARNING, context.getString(R.string.reg_noemailused)); break;
                    }
                }
            });
            changepassT.start();
            return;
        }

        // On the registration path, username and password must be non-empty, the email is checked
        // as in the branch above, and names must be non-empty. Phone, company and address are
        // taken as typed and may be empty.
        final String susername = username_et.getText().toString();
        if(TextUtils.isEmpty(susername)) {
            errReact(username_til, username_et);
            return;
        } else {
            if(!lathinOnly(susername)) {
                username_til.setError(getString(R.string.reg_lathinonly));
                return;
            } else {
                username_til.setError(null);
            }
        }

        final String spassword = passord_et.getText().toString();
        if(TextUtils.isEmpty(spassword)) {
            errReact(password_til, passord_et);
            return;
        } else {
            if(!lathinOnly(spassword)) {
                password_til.setError(getString(R.string.reg_lathinonly));
                return;
            } else {
                password_til.setError(null);
            }
        }

        final String semail = email_et.getText().toString();
        if (!TextUtils.isEmpty(semail) && Patterns.EMAIL_ADDRESS.matcher(semail).matches()) {
            if(!lathinOnly(semail)) {
                email_til.setError(getString(R.string.reg_lathinonly));
                return;
            } else {
                email_til.setError(null);
            }
        } else {
            errReact(email_til, email_et);
            return;
        }

        String semail2 = email2_et.getText().toString();
        if (!TextUtils.isEmpty(semail2) && Patterns.EMAIL_ADDRESS.matcher(semail2).matches()) {
            if(!semail2.equals(semail)) {
                errReact(email_til, email_et);
                errReact(email2_til, email2_et);
                return;
            } else {
                email2_til.setError(null);
            }
        } else {
            errReact(email2_til, email2_et);
            return;
        }

        final String snames = names_et.getText().toString();
        if(TextUtils.isEmpty(snames)) {
            names_til.setError(getString(R.string.reg_entervalue));
            errReact(names_til, names_et);
            return;
        } else {
            names_til.setError(null);
        }

        final String sphone = phone_et.getText().toString();
        final String scompany = company_et.getText().toString();
        final String saddress = address_et.getText().toString();

        // From here on, the checked values are final locals captured by the worker, so later edits
        // in the fields do not change what is sent.
        setMode(Mode.PROCESSING);
        Thread runUsers = new Thread(new Runnable() {
            @Override
            public void run() {
                // The steps run in order, and the first one that fails reports and ends the
                // worker. The order is: local user list, username and email checks through SBCAPI,
                // account creation and confirmation email through ScoutAPI, then the local add. So
                // the remote account is created only after both checks pass, and the user is
                // stored locally only after the confirmation-email step.
                UserManager userManager = new UserManager(context);
                userManager.errorReportSilent();
                // The 1 here is the same value passed as the last argument of add below.
                if(userManager.isUserIn(susername, 1)) {
                    informUserOnUI(Notify.WARNING, context.getString(R.string.reg_userinthelist));
                    return;
                }

                SBCAPI sbcAPI = new SBCAPI(context);
                int r = sbcAPI.isUsernameUsed(susername, spassword);
                // Only 0 and 1 stop the worker here; any other return value lets the flow go on to
                // the email check.
                switch (r) {
                    case 0:
                        informUserOnUI(Notify.WARNING, context.getString(R.string.reg_noconnection));
                        return;
                    case 1:
                        informUserOnUI(Notify.WARNING, context.getString(R.string.reg_sbc_usertaken));
                        return;
                }

                r = sbcAPI.isEmailUsed(semail);
                switch (r) {
                    case 0:
                        informUserOnUI(Notify.WARNING, context.getString(R.string.reg_noconnection));
                        return;
                    case 1:
                        informUserOnUI(Notify.WARNING, context.getString(R.string.reg_sbc_emailtaken));
                        return;
                }

                ScoutAPI scoutAPI = new ScoutAPI(context);
                r = scoutAPI.createScoutUser(makeCredsJson(susername, spassword, semail, snames, sphone, scompany, saddress));
                // Case 3 shows a neutral message and then goes on to the confirmation email.
                // Values without a case go on with no message.
                switch (r) {
                    case 0:
                        informUserOnUI(Notify.WARNING, context.getString(R.string.reg_noconnection));
                        return;
                    case 2:
                        informUserOnUI(Notify.WARNING, context.getString(R.string.reg_scout_emailtaken));
                        return;
                    case 1:
                        informUserOnUI(Notify.WARNING, context.getString(R.string.reg_scout_logintaken));
                        return;
                    case 3:
                        informUserOnUI(Notify.NEUTRAL, context.getString(R.string.reg_checkemail));
                }

                r = scoutAPI.sendConfirmationEmail();
                switch (r) {
                    case 0:
                        informUserOnUI(Notify.WARNING, context.getString(R.string.reg_noconnection));
                        return;
                    case 1:
                        informUserOnUI(Notify.WARNING, context.getString(R.string.reg_confemailerr));
                        return;
                }

                // On failure, the message text comes from the UserManager itself through
                // errorGetDescription.
                boolean ok = userManager.add(susername, spassword, "", 0, 1 );
                if(!ok) {
                    informUserOnUI(Notify.WARNING, userManager.errorGetDescription());
                    return;
                }

                // On success the message has two lines. For user ann, the second reads the
                // users_user text, then [ ann ], then the users_added text.
                informUserOnUI(Notify.NEUTRAL, context.getString(R.string.reg_checkemail) + "\n" + context.getString(R.string.users_user) + " [ " + susername + " ] " + context.getString(R.string.users_added));
                // The register button and switch are hidden first. Then the host activity's
                // reloadUsers is called on the UI thread so it can pick up the newly added user.
                hideControls();
                reloadUsers();
            }
        });
        runUsers.start();
    }

    /**
     * Hides the register button and the switch on the UI thread, leaving the close button as the
     * only action. INVISIBLE keeps their space so the layout does not shift.
     */
    private void hideControls() {
        // This check stops a worker that finishes after the dialog has been closed from posting to
        // a detached fragment. Any exception thrown during the check is handled the same way, by
        // returning.
        try {
            if(getActivity() == null) return;
        } catch (Exception e) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                but_register.setVisibility(View.INVISIBLE);
                changepass_sw.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void reloadUsers() {
        try {
            if(getActivity() == null) return;
        } catch (Exception e) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cast requires the dialog to be hosted by MainActivity; any other host would
                // throw a ClassCastException here.
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.reloadUsers();
            }
        });
    }

    /**
     * Worker threads call this to report a result. It switches to INFORM and sets the message on
     * the UI thread, and it drops the report when the fragment has no activity.
     */
    private void informUserOnUI(Notify notify, String text) {
        try {
            if(getActivity() == null) return;
        } catch (Exception e) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMode(Mode.INFORM);
                setMessageToUser(notify, text);
            }
        });
    }

    private boolean lathinOnly(String text) {
        return true;
    }

    //endregion -----------------------------------------------------------------------------------------------------------------------------------------------------------------

}
