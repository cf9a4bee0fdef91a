/*
 * Hosts the app's single screen: a toolbar, a navigation drawer and a content frame. loadFragment
 * swaps one fragment at a time into that frame and gives it a tag, and onCreateOptionsMenu uses
 * the tag to pick which toolbar actions to show. The drawer header edits the stored user list
 * through UserManager, switching between a spinner, an add and an edit layout tracked by
 * UserActionsMode. The chosen drawer item id is saved to the SPNAME preferences and reloaded in
 * onCreate. Toolbar actions go out as local broadcasts, and while the activity is resumed a local
 * receiver turns status messages into snackbars or toasts.
 */
package com.lorsavan.systemnetstatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

/**
 * MainActivity is the main view the user sees the whole time while using the app.
 * The user navigates through the app by using the navigation menu:
 *   - select the different modes such as network status, tracking, settings, DGM, etc
 *   - enter the NRRS user information, also selecting the user (i.e. Spider / Scout client)
 */

public class MainActivity extends AppCompatActivity {
    private DrawerLayout           drawer_lo;

    /**
     * Guards the back-callback registration in onCreate so this instance registers it at most
     * once.
     */
    private boolean backCallbackRegistered = false;

    private FragmentManager        fragMan;
    private TextView               tbtitle;
    private FrameLayout            anyFragCOntainer;

    /**
     * Name of the private preference file that holds the "lastFragment" key written by
     * saveCurrentFragment and read in onCreate.
     */
    public static final String SPNAME = "spMain";
    /**
     * Holds a drawer menu item resource id, not an index, so it can be passed straight to
     * setCheckedItem and compared against the R.id cases.
     */
    private int lastFragment;

    //bradcast receiver messages
    private IntentFilter statusmessage   =new IntentFilter("com.lorsavan.systemnetstatus.SBCAPI_CONNETIONSTATUS");
    /**
     * Each filter matches one action string, and onResume registers all six with the same
     * receiver.
     */
    private IntentFilter gpsposmessage   =new IntentFilter("com.lorsavan.systemnetstatus.GPS_POS_STATUS");
    private IntentFilter fsbcconnect     =new IntentFilter("com.lorsavan.systemnetstatus.TB_SYNC");
    private IntentFilter fstartfetchparse=new IntentFilter("com.lorsavan.systemnetstatus.PROCESSING_INTERNET_START");
    private IntentFilter fendfetchparse  =new IntentFilter("com.lorsavan.systemnetstatus.PROCESSING_INTERNET_END");
    private IntentFilter fanymessage     =new IntentFilter("com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");

    private NavigationView drawer_navview= null;
    /**
     * The toolbar menu items are looked up once per onCreateOptionsMenu call and kept so their
     * visibility can be set per fragment tag.
     */
    private MenuItem mclndsta=null;
    private MenuItem mclndend=null;
    private MenuItem mzoom=null;
    private MenuItem mipos=null;
    private MenuItem misync=null;
    private MenuItem miset=null;

    /**
     * The cached snackbar is reused by showsnackb while it is still on screen, so a new message
     * replaces the text of the visible one instead of stacking a second bar.
     */
    private CoordinatorLayout macl=null;
    private Snackbar sbar=null;

    private ImageButton butEdit=null;
    private ImageButton butAdd=null;
    private ImageButton butDone=null;
    private ImageButton butDelOrCansel=null;
    private ImageButton butRegUser=null;
    private RelativeLayout loutAddCansel=null;
    private RelativeLayout loutEditDel=null;
    private Spinner usersSpinner=null;
    /**
     * Backing list shared with usersSpinnerAdapter; reloadUsers changes it in place and then calls
     * notifyDataSetChanged, so the adapter must keep pointing at this same list object.
     */
    private ArrayList<String> usersSpinnerArray=new ArrayList<>();
    private ArrayAdapter usersSpinnerAdapter=null;

    private Spinner regsystemsSpinner=null;
    /**
     * Order matters: entry 0 and entry 1 are the registration system positions passed to
     * UserManager and read back with getCurrentUserRegistration.
     */
    private ArrayList<String> regsystemSpinnerArray=new ArrayList<>();
    private ArrayAdapter regsystemSpinnerAdapter=null;

    private EditText etuname;
    private EditText etpass;

    /**
     * Decides what the done and delete/cancel header buttons do: USER_ADD creates a record,
     * USER_EDIT changes or deletes the selected one, and USER_SPIN only shows the user list.
     */
    private usermode UserActionsMode;

    // reading fragment sent broadcast messages
    private BroadcastReceiver aLocalBroadcastRx = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the status, any-message and processing-start actions lead to a message here;
            // the other registered actions reach onReceive without producing output.
            if ("com.lorsavan.systemnetstatus.SBCAPI_CONNETIONSTATUS".equals(action)) {
                String cstatus  = intent.getStringExtra("status");
                // A missing extra gives 777, and any value that matches none of the three report
                // constants is shown as a long snackbar by the default branch.
                int ctype = intent.getIntExtra("reporttype",777);
                switch (ctype){
                    case Const.REPORT_SILENT:
                        break;
                    case Const.REPORT_TOSNACKBAR:
                        showsnackb(cstatus,Snackbar.LENGTH_LONG);
                        break;
                    case Const.REPORT_TOTOAST:
                        Toast t=Toast.makeText(context,cstatus,Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER, 0, 0);
                        t.show();
                        break;
                    default:
                        showsnackb(cstatus,Snackbar.LENGTH_LONG);
                        break;
                }
            }

            if ("com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE".equals(action)) {
                String msg = intent.getStringExtra("amesage");
                // A missing "duration" extra gives Snackbar.LENGTH_LONG. A
                // positive value is a custom length in milliseconds and also gets a close action
                // in showsnackb.
                int dur = intent.getIntExtra("duration",Snackbar.LENGTH_LONG);
                showsnackb(msg,dur);
            }

            if ("com.lorsavan.systemnetstatus.PROCESSING_INTERNET_START".equals(action)) {
                // Reads the text from the "whatmsg" extra and follows the same duration rules as
                // the any-message branch above.
                String msg = intent.getStringExtra("whatmsg");
                int dur = intent.getIntExtra("duration",Snackbar.LENGTH_LONG);
                showsnackb(msg,dur);
            }

            if ("com.lorsavan.systemnetstatus.PROCESSING_INTERNET_END".equals(action)) {
            }

        }

    };

    static {
        // Runs once when the class is first initialised, before any instance exists; if the
        // library cannot be found, loading throws UnsatisfiedLinkError and the activity cannot
        // start.
        System.loadLibrary("nativeGeodesy-lib");
    }

    static public float convertPixelsToDp(float px, Context context){
        // Divides by the density scale, which is densityDpi over the 160 dpi baseline. For
        // example, on a 320 dpi screen the scale is 2, so 100 px becomes 50 dp.
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created from the application context before the view exists. It is used at the end of
        // onCreate to fill the credential fields and the registration spinner for the current
        // user.
        final UserManager umanager = new UserManager(getApplicationContext());
        super.onCreate(null);// saved state not used
        setContentView(R.layout.activity_main);

        if (!backCallbackRegistered) {
            // From API 34 the callback goes to the platform OnBackInvokedDispatcher; older
            // versions use an enabled AndroidX OnBackPressedCallback. Either way, the handler only
            // logs the back event.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                getOnBackInvokedDispatcher()
                    .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> System.out.println("*BACK* GESTURE"));
            else
                getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() { System.out.println("*BACK* PRESS"); }
                });
            backCallbackRegistered = true;
        }

        // add custom toolbar as activity toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar mActionBar=getSupportActionBar();
        // The home button shows the menu icon set on the next line, and onOptionsItemSelected
        // opens the drawer when it is pressed.
        mActionBar.setDisplayHomeAsUpEnabled(true); // enables home key
        mActionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
        mActionBar.setDisplayShowTitleEnabled(false); // The title is managed in a custom textview
        // The title lives in a TextView inside the toolbar layout, and each load method sets it
        // before swapping the fragment.
        tbtitle=toolbar.findViewById(R.id.toolbar_title);
        tbtitle.setText("");

        // status bar fix for API 23 and up
        whiteTheStatusBar();

        drawer_lo = findViewById(R.id.drawer_layout);
        drawer_lo.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View view, float v) {

            }

            @Override
            public void onDrawerOpened(@NonNull View view) {

            }

            @Override
            public void onDrawerClosed(@NonNull View view) {

            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        drawer_navview= findViewById(R.id.drawer_navview);
        drawer_navview.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener(){
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Checks the item, closes the drawer and loads the fragment first, then stores the
                // id so the next onCreate reopens the same screen.
                menuItem.setChecked(true);
                drawer_lo.closeDrawers();
                switch (menuItem.getItemId()){
                    case R.id.drawer_tracking :
                        loadTracking();
                        break;
                    case R.id.drawer_status :
                        loadNetworkStats();
                        break;
                    case R.id.drawer_dgm :
                        loadDGM();
                        break;
                    case R.id.drawer_help:
                        loadHelp();
                        break;
                    case R.id.drawer_user:
                        loadUserDetails();
                        break;
                    // Any item id not listed falls back to the network status screen.
                    default:
                        loadNetworkStats();
                        break;
                }
                lastFragment = menuItem.getItemId();
                saveCurrentFragment();
                return true;
            }
        });
        // Must be set before the restore switch at the end of onCreate, because every load method
        // goes through loadFragment, which uses fragMan.
        fragMan = getSupportFragmentManager();

        View headerView = drawer_navview.getHeaderView(0);

        // drawable header widgets binding to fields
        etuname= headerView.findViewById(R.id.ntrip_username);
        etpass=  headerView.findViewById(R.id.ntrip_password);
        loutAddCansel= headerView.findViewById(R.id.lout_add_canlsel);
        loutEditDel= headerView.findViewById(R.id.lout_edit_del);
        // The header starts in spinner mode: the add/edit buttons are visible and the done/delete
        // pair stays hidden until setUserAddView or setUserEditView switches them.
        loutAddCansel.setVisibility(View.VISIBLE);

        butEdit=headerView.findViewById(R.id.fab_uname_edit);
        butEdit.setOnClickListener(new ImageButton.OnClickListener(){
            public void onClick(View view){
                // The shared delete/cancel button shows a delete icon in edit mode; in add mode
                // butAdd swaps it to a close icon.
                butDelOrCansel.setImageResource(R.drawable.ic_delete_forever_black_24dp);
                setUserEditView();
                UserManager umanager=new UserManager(getApplicationContext());
                // After the edit layout is filled, the registration spinner is set to the saved
                // system of the current user.
                regsystemsSpinner.setSelection(umanager.getCurrentUserRegistration());
            }
        });
        butAdd=headerView.findViewById(R.id.fab_uname_add);
        butAdd.setOnClickListener(new ImageButton.OnClickListener(){
            public void onClick(View view){
                butDelOrCansel.setImageResource(R.drawable.ic_close_black_24dp);
                setUserAddView();
                // A new user starts with the first registration system entry selected.
                regsystemsSpinner.setSelection(0);
            }
        });

        butRegUser=headerView.findViewById(R.id.imbut_register);
        butRegUser.setOnClickListener(new ImageButton.OnClickListener()
        {
            public void onClick(View view)
            {
                setUserSpinnerView();
                drawer_lo.closeDrawers();
                // Closes the drawer and returns to spinner mode before showing the dialog, so
                // cancelling the dialog leaves the header in its normal state.
                if (fragMan == null) return;
                FragmentTransaction mfragTransaction = fragMan.beginTransaction();
                // Removing an earlier dialog with the same tag in the same transaction keeps at
                // most one registration dialog shown, and addToBackStack lets back dismiss it.
                Fragment frag=fragMan.findFragmentByTag("dialogRegistration");
                if (frag != null)
                    mfragTransaction.remove(frag);
                mfragTransaction.addToBackStack(null);
                // Create and show the dialog.
                DialogFragment newFragment = new DialogRegistration();
                newFragment.show(mfragTransaction, "dialogRegistration");
            }
        });

        butDone= headerView.findViewById(R.id.fab_uname_done);
        butDone.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                UserManager mumaneger=new UserManager(getApplicationContext());
                boolean cansave=true;
                // The non-short-circuit | evaluates both checks; if either field is empty, a toast
                // is shown and nothing is saved, so the header stays in add or edit mode for
                // correction.
                if (etuname.getText().toString().isEmpty() | etpass.getText().toString().isEmpty()) {
                    Toast t = Toast.makeText(getApplicationContext(), getString(R.string.users_incorr_norp), Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                    cansave = false;
                }
                boolean saved = false;
                //save the newly added user record
                if (UserActionsMode.equals(usermode.USER_ADD)) {
                    if (cansave) {
                        // The empty string and 0 are fixed values for the third and fourth
                        // parameters of add; the registration system is taken from the spinner
                        // position.
                        saved = mumaneger.add(etuname.getText().toString(), etpass.getText().toString(),"",0, regsystemsSpinner.getSelectedItemPosition());
                    }
                }
                //update existing user record
                else if (UserActionsMode.equals(usermode.USER_EDIT)) {
                    if (cansave) {
                        // Overwrites the record at the spinner's selected position, which matches
                        // the UserManager list index because reloadUsers fills the spinner in
                        // getUserNames order.
                        saved = mumaneger.edit(usersSpinner.getSelectedItemPosition(),etuname.getText().toString(), etpass.getText().toString(), regsystemsSpinner.getSelectedItemPosition());
                    }
                }

                // only leave the edit view once the record was stored
                if (saved) {
                    //hide keyboard
                    View vu = getCurrentFocus();
                    // The soft keyboard is closed only if some view currently has focus, since
                    // hideSoftInputFromWindow needs that view's window token.
                    if (vu != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(vu.getWindowToken(), 0);
                    }
                    // Reloading before switching back to spinner mode means the list already shows
                    // the new or edited name when the spinner layout becomes visible.
                    reloadUsers();
                    setUserSpinnerView();
                }
            }
        });

        // In edit mode this button deletes the selected record; in add mode it acts as cancel and
        // leaves the stored users unchanged. Both paths end in spinner mode with a refreshed list.
        butDelOrCansel= headerView.findViewById(R.id.fab_uname_del);
        butDelOrCansel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                UserManager mumaneger=new UserManager(getApplicationContext());
                //delete user record
                if (UserActionsMode.equals(usermode.USER_EDIT)) {
                    mumaneger.delete(usersSpinner.getSelectedItemPosition());
                }
                else if (UserActionsMode.equals(usermode.USER_ADD)) {
                    ArrayList<String> nams = mumaneger.getUserNames();
                }
                View vu = getCurrentFocus();
                if (vu != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(vu.getWindowToken(), 0);
                }
                reloadUsers();
                setUserSpinnerView();
            }
        });

        usersSpinner= headerView.findViewById(R.id.ntrip_spinner_username);
        // The adapter is bound to usersSpinnerArray; the list is filled later by reloadUsers at
        // the end of onCreate.
        usersSpinnerAdapter = new ArrayAdapter(this,R.layout.spinner_item,usersSpinnerArray);
        usersSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdownitem);
        usersSpinner.setAdapter(usersSpinnerAdapter);

        regsystemSpinnerArray.add(getString(R.string.reg_regsystem_spider));
        regsystemSpinnerArray.add(getString(R.string.reg_regsystem_scout));
        regsystemsSpinner= headerView.findViewById(R.id.registration_system_sp);
        regsystemSpinnerAdapter = new ArrayAdapter(this,R.layout.spinner_item_narrow,regsystemSpinnerArray);
        regsystemSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdownitem_narrow);
        regsystemsSpinner.setAdapter(regsystemSpinnerAdapter);

        // show the credentials of the current user
        String currentUsername = umanager.getUsernameOfCurrentUser();
        String currentPassword = umanager.getPasswordOfCurrentUser();
        etuname.setText(currentUsername);
        etpass.setText(currentPassword);

        UserActionsMode = usermode.USER_SPIN;
        // Shows the registration system of the current user from the start, so the spinner matches
        // the credentials loaded just above.
        regsystemsSpinner.setSelection(umanager.getCurrentUserRegistration());

        usersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                UserManager umanager=new UserManager(getApplicationContext());
                ArrayList<String> nams=umanager.getUserNames();
                int cusers=nams.size();
                // When no users exist, reloadUsers puts a placeholder prompt at position 0; this
                // check stops that placeholder from being stored as the current user.
                if(cusers>0){
                    umanager.setUserCurrent(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        //Restore last fragment
        SharedPreferences msp=getSharedPreferences(SPNAME,MODE_PRIVATE);
        // On first launch there is no stored key, so the network status screen is the default.
        lastFragment=msp.getInt("lastFragment",R.id.drawer_status);
        if (drawer_navview != null) {
            // Marks the restored item as checked in the drawer, so the menu selection matches the
            // fragment shown below.
            if (lastFragment!=0) drawer_navview.setCheckedItem(lastFragment);
        }

        switch(lastFragment){
            case  R.id.drawer_tracking :
                loadTracking();
                break;
            case R.id.drawer_status:
                loadNetworkStats();
                break;
            case R.id.drawer_help:
                loadHelp();
                break;
            case R.id.drawer_dgm:
                loadDGM();
                break;
            case R.id.drawer_user:
                loadUserDetails();
                break;
            // A stored id that matches none of the cases loads the network status screen.
            default:
                loadNetworkStats();
                break;
        }

        // Runs last, after both spinners and their listeners are set up, so setting the selection
        // can update the current user through onItemSelected.
        reloadUsers();
    }

    private void whiteTheStatusBar(){
        // Only from API 23, where the light status bar flag exists, so dark icons can be drawn on
        // a light primary colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.colorPrimary,typedValue,true);
            // colorPrimary is used only when it resolves to a literal colour value; any other
            // resolved type leaves the status bar and the top-line view unchanged.
            if(typedValue.type>=TypedValue.TYPE_FIRST_COLOR_INT & typedValue.type<=TypedValue.TYPE_LAST_COLOR_INT) {
                window.setStatusBarColor(typedValue.data);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                // The thin line under the status bar is shown only when the bar was recoloured, to
                // separate it from the toolbar.
                View tview=findViewById(R.id.tollbar_top_line);
                if(tview!=null){
                    tview.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void reloadUsers(){
        UserManager umanager=new UserManager(getApplicationContext());
        // Does nothing until onCreate has bound the spinner, its list and its adapter.
        if(usersSpinnerArray!=null&usersSpinnerAdapter!=null&usersSpinner!=null) {
            // The current user index is read before the list is cleared and is reapplied with
            // setSelection once the adapter has been notified of the new names.
            int cuser=umanager.getCurrentUser();
            System.out.println("GET CURRENT USER"+cuser);
            usersSpinnerArray.clear();
            int userCount=umanager.getUserNames().size();
            ArrayList<String> nams ;
            if(userCount>0) {
                nams = new ArrayList<>(umanager.getUserNames());
                for(String s: nams){
                    usersSpinnerArray.add(s);
                }
                usersSpinnerAdapter.notifyDataSetChanged();
                usersSpinner.setSelection(cuser);
            }else{
                // With zero users, the list holds a single prompt string and the selection is left
                // as it is; the onItemSelected guard keeps this entry from becoming the current
                // user.
                usersSpinnerArray.add(getString(R.string.sbc_usr_enteruser));
                usersSpinnerAdapter.notifyDataSetChanged();
            }
        }
    }

    private void setUserEditView(){
        UserManager umanager=new UserManager(getApplicationContext());
        butRegUser.setVisibility(View.GONE);
        int userCount=umanager.getUserNames().size();
        // Edit mode needs at least one stored user; otherwise a toast is shown and the done/delete
        // layout is not shown.
        if(userCount>0) {
            loutAddCansel.setVisibility(View.GONE);
            loutEditDel.setVisibility(View.VISIBLE);
            UserActionsMode=usermode.USER_EDIT;
            // The name comes from the spinner's displayed text and the password from UserManager
            // at the same position, so both refer to the record that is selected.
            etuname.setText(usersSpinner.getSelectedItem().toString());
            int at=usersSpinner.getSelectedItemPosition();
            etpass.setText(umanager.getAtPassword(at));
        }else {
            Toast t = Toast.makeText(getApplicationContext(), getString(R.string.users_noone_defined), Toast.LENGTH_LONG);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }
    /**
     * Clears both fields and shows the register button so a new account can be either entered or
     * registered from the dialog.
     */
    private void setUserAddView(){
        etuname.setText("");
        etpass.setText("");
        butRegUser.setVisibility(View.VISIBLE);
        loutAddCansel.setVisibility(View.GONE);
        loutEditDel.setVisibility(View.VISIBLE);
        UserActionsMode=usermode.USER_ADD;
    }
    /**
     * Returns to the list view; the register button visibility is left as it was.
     */
    private void setUserSpinnerView(){
        loutAddCansel.setVisibility(View.VISIBLE);
        loutEditDel.setVisibility(View.GONE);
        UserActionsMode=usermode.USER_SPIN;
    }


    private void loadNetworkStats(){
        tbtitle.setText(R.string.nav_statusnetwork);
        // Each tag passed to loadFragment is what onCreateOptionsMenu checks to choose the visible
        // toolbar actions.
        loadFragment(new FragmentNetworkStatus(),"tag_networkstatus");
    }
    private void loadHelp(){
        tbtitle.setText(R.string.nav_settings);
        // Shows the settings fragment under the "tag_information" tag, which hides every toolbar
        // action.
        loadFragment(new FragmentSettings(),"tag_information");
    }
    private void  loadTracking(){
        tbtitle.setText(R.string.nav_tracking);
        loadFragment(new FragmentTracking(),"tag_tracking");
    }
    private void  loadUserDetails(){
        tbtitle.setText(R.string.nav_statususer);
        loadFragment(new FragmentUserDetails(),"tag_user");
    }
    private void  loadDGM(){
        tbtitle.setText(R.string.nav_dgm);
        loadFragment(new FragmentDGM(),"tag_dgm");
    }

    private void containerBellowToolBar(){
        // ScrollingViewBehavior makes the CoordinatorLayout place the content frame below the
        // AppBarLayout instead of under it.
        anyFragCOntainer =  findViewById(R.id.drawer_contentframe);
        CoordinatorLayout.LayoutParams alayout = (CoordinatorLayout.LayoutParams) anyFragCOntainer.getLayoutParams();
        alayout.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        anyFragCOntainer.requestLayout();
    }
    private void containerBehindToolBar(){
        anyFragCOntainer =  findViewById(R.id.drawer_contentframe);
        CoordinatorLayout.LayoutParams alayout = (CoordinatorLayout.LayoutParams) anyFragCOntainer.getLayoutParams();
        // With no behavior the frame is laid out from the top of the CoordinatorLayout, so it sits
        // behind the toolbar.
        alayout.setBehavior(null);
        anyFragCOntainer.requestLayout();
   }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means status broadcasts become
        // messages only while this activity is in the foreground.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(aLocalBroadcastRx,statusmessage );
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(aLocalBroadcastRx,gpsposmessage );
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(aLocalBroadcastRx,fsbcconnect );
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(aLocalBroadcastRx,fstartfetchparse );
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(aLocalBroadcastRx,fendfetchparse );
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(aLocalBroadcastRx,fanymessage);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // One unregister call removes this receiver from all six filters registered in onResume.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(aLocalBroadcastRx);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reads the fragment currently in the content frame; because loadFragment executes its
        // transaction at once, this is the fragment most recently loaded.
        Fragment showingfragment=fragMan.findFragmentById(R.id.drawer_contentframe);
        getMenuInflater().inflate(R.menu.menu_main, menu);
            mclndsta = menu.findItem(R.id.menucalstart);
            mclndend = menu.findItem(R.id.menucalend);
            mzoom = menu.findItem(R.id.menuzoomext);
            mipos = menu.findItem(R.id.menugetpos);
            misync = menu.findItem(R.id.menusync);
            miset = menu.findItem(R.id.menusettings);

        // With no fragment, or a tag not listed below, the items keep the visibility defined in
        // the menu resource.
        if(showingfragment!=null){
            String tag=showingfragment.getTag();
            System.out.println("BUGHUNT current fragment tag: "+tag);
            if("tag_user".equals(tag)){
                mclndsta.setVisible(false);
                mclndend.setVisible(false);
                mzoom.setVisible(false);
                mipos.setVisible(false);
                misync.setVisible(true);
                miset.setVisible(false);
            }else if("tag_networkstatus".equals(tag)){
                mclndsta.setVisible(false);
                mclndend.setVisible(false);
                mzoom.setVisible(true);
                mipos.setVisible(true);
                misync.setVisible(true);
                miset.setVisible(false);
            }else if("tag_tracking".equals(tag)){
                mclndsta.setVisible(true);
                mclndend.setVisible(true);
                mzoom.setVisible(false);
                mipos.setVisible(false);
                misync.setVisible(true);
                miset.setVisible(true);
            }else if("tag_dgm".equals(tag)){
                mclndsta.setVisible(false);
                mclndend.setVisible(false);
                mzoom.setVisible(false);
                mipos.setVisible(true);
                misync.setVisible(false);
                miset.setVisible(false);
            }else if("tag_information".equals(tag)) {
                mclndsta.setVisible(false);
                mclndend.setVisible(false);
                mzoom.setVisible(false);
                mipos.setVisible(false);
                misync.setVisible(false);
                miset.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        System.out.println("BUGHUNT onOptionsItemSelected()"+item.getItemId());
        switch(item.getItemId()){
            case android.R.id.home:
                        // The home button uses the menu icon set in onCreate, so it opens the
                        // drawer from the start edge.
                        drawer_lo.openDrawer(GravityCompat.START);
                        return true;
            case R.id.menugetpos:
                        // Each toolbar action is sent as a local broadcast with no extras, for the
                        // shown fragment to act on.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lorsavan.systemnetstatus.REQUEST_POS"));
                        return true;
            case R.id.menusync:
                        // The activity's own receiver is also registered for this action while
                        // resumed, but onReceive has no branch for it.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lorsavan.systemnetstatus.TB_SYNC"));
                        return true;
            case R.id.menuzoomext:
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lorsavan.systemnetstatus.TB_ZOOM_OUT"));
                        return true;
            case R.id.menucalstart:
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lorsavan.systemnetstatus.TB_SELECT_START_DATE"));
                        return true;
            case R.id.menucalend:
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lorsavan.systemnetstatus.TB_SELECT_END_DATE"));
                        return true;
            case R.id.menusettings:
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lorsavan.systemnetstatus.TB_SETTINGS"));
                        return true;
            default:
                        return super.onOptionsItemSelected(item);
        }
    }

    // Helper functions
    private void loadFragment(Fragment fragment,String tag) {
        // Every fragment gets an empty, non-null arguments bundle before it is attached.
        fragment.setArguments(new Bundle());

        FragmentTransaction afragTransaktion = fragMan.beginTransaction();
        // replace removes whatever fragment is in the content frame, so only one of the drawer
        // screens is attached at a time. The transaction is not added to the back stack.
        afragTransaktion.replace(R.id.drawer_contentframe,fragment,tag);
        afragTransaktion.commit();

        // Applies the commit synchronously, so the new fragment and its tag can be found with
        // findFragmentById right after this method returns.
        fragMan.executePendingTransactions();
    }

    private void saveCurrentFragment(){
        SharedPreferences mspvar=getSharedPreferences(SPNAME,MODE_PRIVATE);
        SharedPreferences.Editor edit=mspvar.edit();
        edit.putInt("lastFragment",lastFragment);
        // commit writes the preference synchronously and returns whether the write succeeded; the
        // result is not checked here.
        edit.commit();
    }

    /**
     * The three header states: SPIN shows the user list, ADD enters a new record and EDIT changes
     * or deletes the selected one.
     */
    private enum usermode {USER_SPIN,USER_ADD,USER_EDIT}
    private void showsnackb(String txt,int duration){
            // A new snackbar and its action are built only when none exists or the last one is no
            // longer shown. If one is visible, only the duration and text below change, and it
            // keeps its current action.
            if(macl==null||sbar==null||!sbar.isShown()) {
                macl=findViewById(R.id.mainactivity_coordlayout);
                // Created with empty text and a long duration, which are both overwritten at the
                // end of the method before show.
                sbar = Snackbar.make(macl, "", Snackbar.LENGTH_LONG);
                View snackbarView = sbar.getView();
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setMaxLines(4);
                CoordinatorLayout.LayoutParams lprs = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
                // Adds 20 px to the left, right and bottom margins so the bar floats above the
                // screen edges, and allows up to four lines of text.
                lprs.setMargins(20+lprs.leftMargin,lprs.topMargin,20+lprs.rightMargin,20+lprs.bottomMargin);
                snackbarView.setLayoutParams(lprs);

                // The action is chosen by matching the exact text of known string resources: the
                // permissions message gets a button that opens this app's settings page.
                if (txt.equals(getApplicationContext().getString(R.string.gen_grantallpermissions))) {
                    sbar.setAction(getString(R.string.gen_grantbutton), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                }
                else if (txt.equals(getApplicationContext().getString(R.string.gen_enablegnss))) {
                    sbar.setAction(getString(R.string.gen_enablegps), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
                }
                else if (duration>0){
                    sbar.setAction(getString(R.string.gen_close), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sbar.dismiss();
                        }
                    });
                }
                else{
                    // Clears any action so a newly built bar shows text only.
                    sbar.setAction(null, null);
                }
            }
            sbar.setDuration(duration);
            sbar.setText(txt);
            sbar.show();
    }

}
