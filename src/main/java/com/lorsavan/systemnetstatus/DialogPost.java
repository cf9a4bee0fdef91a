/*
 * Shows one survey station's data and the user posts about it, and lets a registered user publish
 * a new post with a monument state, pictures and coordinates, with a GNSS stake-out panel to help.
 * onCreateView reads the arguments and wires the views, then starts a worker thread that fetches
 * the station through NDIGK and the posts through fetchPosts, builds HTML from them and loads it
 * into WebViews on the UI thread. One local BroadcastReceiver, registered in onResume and removed
 * in onPause, moves the dialog between states through progressControl. It also fills in the poster
 * identity from the user-check replies and starts or stops location updates when the stake-out
 * page reports that it has loaded. Publishing runs on a worker thread: sendFiles uploads the
 * pictures and records their server names in pickssent, then postThePost sends the JSON and
 * broadcasts its result.
 */
package com.lorsavan.systemnetstatus;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A non-cancelable dialog whose state lives in plain fields. Worker threads and UI callbacks both
 * read and write these fields, for example monlat, addloc and listPosts.
 */
public class DialogPost extends DialogFragment {
    private CardView cvStation,cvPosts,cvStakeOut;
    private WebView vwStation,vwPosts,vwStakeOut;
    private ProgressBar progressBar;
    private TextView progressTxt;
    /**
     * Each WebView that runs local pages gets its own client and a JavaScript bridge exposed to
     * page scripts under the name Android. The posts page script in htmltop calls
     * Android.getFileContents to inject its bundled libraries.
     */
    private WebViewClientPost vwClientPosts;
    private WebViewClientStakeOut vwClientStakeOut;
    private JavaScriptInterfacePost vwJSinterfacePost;
    private JavaScriptInterfaceStakeOut vwJSinterfaceStakeOut;

    private AppCompatSpinner monstateSpinner;
    private ArrayAdapter monastateAdapter;
    private CardView cvNewPost;
    private Button btPost,btCreatePost;
    private EditText etThePost;
    private TextView tvPicsList;
    private ImageButton imbutClose,imbutAddPics,imbutMoreQuestions,imbutNav,imbutStake,imbutPasteCoords;

    /**
     * Station id taken from the "stnid" argument. It stays -1 when the argument is missing or is
     * not an integer, and is still passed to the fetches and the upload.
     */
    private int stnid=-1;
    /**
     * Set to true by any failed network step in postThePost, sendFiles or fetchPosts. fetchPosts
     * checks it between reads and stops collecting bytes once it is set.
     */
    private boolean allstop=false;
    private List<Byte> listJsonBytesStations =new ArrayList<>();
    /**
     * Raw bytes of the posts response, stored one boxed Byte at a time and turned into a byte
     * array only after the whole stream has been read.
     */
    private List<Byte> listJsonBytesPosts =new ArrayList<>();
    /**
     * Filled by fetchPosts on the worker thread. progressControl reads it to decide whether the
     * posts card is shown.
     */
    private List<GGAPI_Post> listPosts =new ArrayList<>();
    /**
     * Server-side file names that sendFiles gives to the uploaded pictures. They become the
     * "pictures" array of the post JSON, and the list is cleared at the start of each upload.
     */
    private List<String> pickssent=new ArrayList<>();

    /**
     * Each action gets its own filter, but onResume registers all of them with the same receiver,
     * which then dispatches on the action string.
     */
    private IntentFilter flpostsLoaded =new IntentFilter("com.lorsavan.systemnetstatus.POSTS_LOADED");
    private IntentFilter flpostSendingStatus =new IntentFilter("com.lorsavan.systemnetstatus.POST_SENDING_STATUS");
    private IntentFilter fiDoExist =new IntentFilter("com.lorsavan.systemnetstatus.SPIDER_I_DO_EXIST_IN");
    private IntentFilter fsbcUserStatusReceived =new IntentFilter("com.lorsavan.systemnetstatus.SPIDER_USER_DATA_RECEIVED");
    private IntentFilter fscoutUserStatusReceived =new IntentFilter("com.lorsavan.systemnetstatus.SCOUT_USER_DATA_RECEIVED");
    private IntentFilter fsbcConnectionStatus =new IntentFilter("com.lorsavan.systemnetstatus.SBCAPI_CONNETIONSTATUS");
    private IntentFilter fprogressBarUpdate =new IntentFilter("com.lorsavan.systemnetstatus.PROGRESS_BAR_UPDATE");
    private IntentFilter fstakeoutLoaded =new IntentFilter("com.lorsavan.systemnetstatus.STAKEOUT_LOADED");

    /**
     * Poster identity. It stays empty until a user-data broadcast fills it in and is copied
     * unchanged into the post JSON.
     */
    private String posterusername="",posterfirstname="",posterlastname="";
    /**
     * Set only on the Scout path, once the account's email is verified. It adds a "mobreg" flag to
     * the post's moreprops object.
     */
    private boolean mobreg=false;

    private String monmethod="";
    /**
     * 777 marks a coordinate that is not known yet. The nav button and the post builder skip any
     * pair still holding it. monlat and monlon come from the station; the current* values come
     * from the latest GPS fix.
     */
    private double monlat=777,monlon=777,currentlat=777,currentlon=777,currentellh=777;
    /**
     * Localized strings are cached in onCreateView because the location listener builds its
     * stake-out text from them on every fix.
     */
    private String satrow="",strnosol="",meters="",northText="",southText="",westText="",eastText="",sat="",acctxt="",bmcoordsadd="";
    private LocationManager locationManager;
    /**
     * Only one of these two is registered: the GpsStatus listener below Android N and the
     * GnssStatus callback from N on. stopPosUpdate and onPause remove whichever one matches the
     * running SDK.
     */
    protected GpsStatus.Listener mGpsStatusListener;
    protected GnssStatus.Callback gnssStatusCallBack;
    private double acc=0;


    /**
     * LocalBroadcastManager delivers to this receiver on the main thread, so it can touch views
     * directly. It is registered in onResume and unregistered in onPause, so it only acts while
     * the dialog is resumed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorsavan.systemnetstatus.POSTS_LOADED".equals(action))
            {
                progressControl(ProgressState.SHOWSTNINFO);

            }

            // The stake-out page has loaded, so its JavaScript functions can now be called. Device
            // mode clears the page and starts GPS updates; map mode stops GPS and shows the
            // crosshair coordinates instead.
            if ("com.lorsavan.systemnetstatus.STAKEOUT_LOADED".equals(action))
            {
                cvStakeOut.setVisibility(View.VISIBLE);
                // The scroll is posted so that it runs after the newly visible card has been laid
                // out; scrolling right away would stop short of the card.
                svmain.post(new Runnable() {
                    public void run() {
                        svmain.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
                if (coordsFromDev) {
                    vwStakeOut.loadUrl("javascript:sats('')");
                    vwStakeOut.loadUrl("javascript:hidestake(0)");
                    vwStakeOut.loadUrl("javascript:dangermsghide(0)");
                    startPosUpdates(true);
                }
                else
                    if (coordsFromMap) {
                        stopPosUpdate();
                        // The US locale makes the decimal separator a dot inside the JavaScript
                        // string literal. With six fraction digits, 50.4501234 prints as
                        // 50.450123.
                        NumberFormat numberFormat = NumberFormat.getNumberInstance(new Locale("en", "US"));
                        numberFormat.setMaximumFractionDigits(6);
                        String coords=("B: "+numberFormat.format(bcrosshair)+" L: "+numberFormat.format(lcrosshair));
                        vwStakeOut.loadUrl("javascript:stakeout('"+coords+"')");
                        vwStakeOut.loadUrl("javascript:dangermsghide(1)");
                        vwStakeOut.loadUrl("javascript:dangermsghide('"+bmcoordsadd+"')");
                        vwStakeOut.loadUrl("javascript:acc('З карти')");
                        vwStakeOut.loadUrl("javascript:paintbyaccuracy(2)");
                    }
            }
            // The SBC service confirmed that the user exists, so the new-post form is shown and
            // the user's data is requested silently. The reply arrives as
            // SPIDER_USER_DATA_RECEIVED.
            if ("com.lorsavan.systemnetstatus.SPIDER_I_DO_EXIST_IN".equals(action)) {
                progressControl(ProgressState.NEWPOST);
                sbcAPI.reset();
                sbcAPI.fetchUserData(Const.REPORT_SILENT);
            }
            if ("com.lorsavan.systemnetstatus.POST_SENDING_STATUS".equals(action)) {
                // On success the dialog closes, a toast confirms the post and TB_SYNC is
                // broadcast. On failure the form comes back with its contents, so the user can
                // retry.
                boolean status=intent.getBooleanExtra("postingstatus", false);
                if (status) {
                    dismiss();
                    Toast toast=Toast.makeText(context, context.getString(R.string.dialog_post_yourpostispublished), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                    LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("com.lorsavan.systemnetstatus.TB_SYNC"));
                }
                else {
                    progressControl(ProgressState.NEWPOST);
                    Toast toast=Toast.makeText(context, context.getString(R.string.dialog_post_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
            }

            if ("com.lorsavan.systemnetstatus.SPIDER_USER_DATA_RECEIVED".equals(action))
            {

                // The SBC user record is a colon-separated string that must have exactly four
                // parts. Its first three become username, first name and last name, and the fourth
                // is ignored. For example "u:f:l:x" gives u, f and l; any other count leaves
                // userIsPoster false.
                String[] creds=sbcAPI.getUserForDGMpost().split(":");

                if (creds.length==4)
                {
                    userIsPoster=true;
                    posterusername=creds[0];
                    posterfirstname=creds[1];
                    posterlastname=creds[2];
                }
            }
            if ("com.lorsavan.systemnetstatus.SCOUT_USER_DATA_RECEIVED".equals(action))
            {
                // The Scout path requires a non-empty username and "xname" and a verified email.
                // posterlastname is not touched here and keeps its previous value.
                JSONObject creds=scoutAPI.getCreds();
                posterusername=creds.optString("username","");
                posterfirstname=creds.optString("xname","");
                boolean veridfied=creds.optBoolean("emailVerified",false);
                if (!posterusername.isEmpty()&&!posterfirstname.isEmpty()&&veridfied)
                {
                    userIsPoster=true;
                    mobreg=true;

                }
            }



            if ("com.lorsavan.systemnetstatus.PROGRESS_BAR_UPDATE".equals(action))
            {
                // sendFiles sends these updates from its worker thread. The primary bar shows the
                // current file's percent and the secondary bar shows how far through the file list
                // the upload is. The null check skips updates that arrive while the views are not
                // set.
                if (progressBar != null && progressTxt != null)
                {
                    progressBar.setProgress(intent.getIntExtra("progressvalue",0));
                    progressBar.setSecondaryProgress(intent.getIntExtra("progressvalue2",0));
                    progressTxt.setText(intent.getStringExtra("progresstext"));
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    private ScrollView svmain;
    private ScoutAPI scoutAPI;
    private SBCAPI sbcAPI;
    private double bcrosshair,lcrosshair;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_post, container, false);
        // getArguments must be non-null here. A missing crosshair pair reads as 0.0 per
        // Bundle.getDouble, which does not match the sentinel that the paste button checks for.
        String stnidstr=getArguments().getString("stnid");
        bcrosshair = getArguments().getDouble("bcrosshair");
        lcrosshair = getArguments().getDouble("lcrosshair");

        // Back presses and outside touches cannot close the dialog. It closes only through the
        // close button or a successful post.
        setCancelable(false);

        getDialog().setCanceledOnTouchOutside(false);

        if (stnidstr!=null)
        {
            try
            {
                // For example "12" gives 12, while "abc" or "" throws and falls back to -1.
                stnid=Integer.valueOf(stnidstr);
            }
            catch (Exception ex)
            {
                stnid=-1;
            }
        }
        imbutClose=view.findViewById(R.id.dialog_post_btclose);
        cvStation=view.findViewById(R.id.dialog_post_cvstation);
        cvPosts=view.findViewById(R.id.dialog_post_cvpost);
        cvStakeOut=view.findViewById(R.id.dialog_post_cvstakeout);
        vwStation=view.findViewById(R.id.dialog_post_vwstation);
        vwPosts=view.findViewById(R.id.dialog_post_vwposts);
        vwStakeOut=view.findViewById(R.id.dialog_post_vwstakeout);
        progressBar=view.findViewById(R.id.dialog_post_progressbar);
        progressTxt=view.findViewById(R.id.dialog_post_progresstxt);
        btPost=view.findViewById(R.id.dialog_post_btpost);
        // The application context is given to the clients and bridges, so they do not hold on to
        // the activity.
        vwClientPosts=new WebViewClientPost(getActivity().getApplicationContext());
        vwPosts.setWebViewClient(vwClientPosts);
        vwPosts.getSettings().setJavaScriptEnabled(true);
        vwJSinterfacePost=new JavaScriptInterfacePost(getActivity().getApplicationContext());
        vwPosts.addJavascriptInterface(vwJSinterfacePost,"Android");

        vwClientStakeOut=new WebViewClientStakeOut(getActivity().getApplicationContext());
        vwStakeOut.setWebViewClient(vwClientStakeOut);
        vwStakeOut.getSettings().setJavaScriptEnabled(true);
        vwJSinterfaceStakeOut=new JavaScriptInterfaceStakeOut(getActivity().getApplicationContext());
        vwStakeOut.addJavascriptInterface(vwJSinterfaceStakeOut,"Android");
        cvNewPost=view.findViewById(R.id.dialog_post_cvnewpost);
        btCreatePost=view.findViewById(R.id.dialog_post_btnewpost);
        monstateSpinner=view.findViewById(R.id.dialog_post_spmonstate);
        etThePost=view.findViewById(R.id.dialog_post_etthesuperpost);
        tvPicsList=view.findViewById(R.id.dialog_post_tvpicslist);
        imbutAddPics=view.findViewById(R.id.dialog_post_ibaddpics);
        svmain=view.findViewById(R.id.dialog_post_svmain);
        satrow="";
        // These are read once here, while the fragment is attached, because the location listener
        // runs later and needs the text.
        strnosol=getString(R.string.gs_nosolution);
        meters=getString(R.string.gs_meters);
        northText=getString(R.string.gs_n);
        southText=getString(R.string.gs_s);
        westText=getString(R.string.gs_w);
        eastText=getString(R.string.gs_e);
        sat=getString(R.string.gs_sat);
        acctxt=getString(R.string.gs_acc);
        bmcoordsadd=getString(R.string.gs_benchmarkcoordsadd);
        imbutAddPics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Opens a picker for one or more images. The result returns to onActivityResult
                // under REQUEST_SELECT_IMAGES and is appended to picsuris.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                startActivityForResult(Intent.createChooser(intent,"Select Picture"), Const.REQUEST_SELECT_IMAGES);
            }
        });

        imbutNav=view.findViewById(R.id.dialog_post_nav);
        imbutNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("Nav button");
                // Does nothing until the worker thread has set the station's coordinates, which
                // happens only when at least one station was returned. It then opens a map view
                // intent with the station as the destination.
                if (monlat==777||monlon==777)
                    return;
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://maps.google.com/maps?daddr="+monlat+","+monlon));
                startActivity(intent);
            }
        });

        imbutStake=view.findViewById(R.id.dialog_post_stake);
        imbutStake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Device mode: stakeouton lets the NEWPOST state show the stake-out card. The rest
                // happens in the receiver once the page broadcasts STAKEOUT_LOADED.
                coordsFromMap=false;
                coordsFromDev=true;
                stakeouton=true;
                vwStakeOut.loadUrl("file:///android_asset/stakeout.html");
                vwStakeOut.setVisibility(View.VISIBLE);
            }
        });
        imbutPasteCoords=view.findViewById(R.id.dialog_post_pastecoords);
        imbutPasteCoords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pair (Const.outofanyplannet, 182) means no crosshair was picked.
                // startPosUpdates also writes this pair, so after device mode has started, map
                // mode needs a fresh pick.
                if (bcrosshair==Const.outofanyplannet||lcrosshair==182)
                {
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.gs_pickcoords), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                coordsFromMap=true;
                coordsFromDev=false;
                vwStakeOut.loadUrl("file:///android_asset/stakeout.html");
                vwStakeOut.setVisibility(View.VISIBLE);
            }
        });

        imbutMoreQuestions=view.findViewById(R.id.dialog_post_spmorequestions);
        imbutMoreQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    Toast toast = Toast.makeText(getActivity(), getString(R.string.gen_notimplemented), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
            }
        });
        btPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // userIsPoster is set only by the two user-data broadcasts. Until one of them has
                // arrived, posting is refused with a toast.
                if (!userIsPoster)
                {
                    Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.gs_onlyforsnetusers), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // The UPLOAD state is shown on the UI thread first. The network work then runs on
                // a separate thread, because Android rejects network calls on the main thread.
                progressControl(ProgressState.UPLOAD);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed upload is reported through the same POST_SENDING_STATUS
                        // broadcast as a failed post, so the receiver restores the form. With no
                        // pictures, or after a successful upload, the post itself is built and
                        // sent.
                        int tpicsended=sendFiles(picsuris,stnid);//0 - не была пикч, 1 ок 2 не ок
                        if (tpicsended==2)
                        {
                            Context context=getActivity();
                            if (context!=null) {
                                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
                                Intent intent = new Intent("com.lorsavan.systemnetstatus.POST_SENDING_STATUS");

                                intent.putExtra("postingstatus", false);
                                manager.sendBroadcast(intent);
                            }
                        }
                        else
                        {

                            String monstate="found_rtkable";
                            // Maps the spinner position to the server's state code, which depends
                            // on the order of entries in R.array.nonstate. Position 0 is notfound,
                            // 1 found_notrtkable, 2 found_rtkable, and any other position
                            // notvisited.
                            switch (monstateSpinner.getSelectedItemPosition())
                            {
                                case 0:
                                    monstate="notfound";
                                    break;
                                case 1:
                                    monstate="found_notrtkable";
                                    break;
                                case 2:
                                    monstate="found_rtkable";
                                    break;
                                default:
                                    monstate="notvisited";
                                    break;
                            }
                            // The post body. Nickname, rsvd1, rsvd2 and stationmorequestions are
                            // always sent empty, and pictures lists the names that sendFiles gave
                            // the uploads.
                            JSONObject object = new JSONObject();
                            try
                            {

                                object.put("posterusername", posterusername);
                                object.put("posternickname", "");
                                object.put("posterfirstname", posterfirstname);
                                object.put("posterlastname", posterlastname);
                                object.put("stationid", stnid);
                                object.put("thepost", etThePost.getText().toString());
                                JSONArray picarr=new JSONArray();
                                for (int i = 0; i < pickssent.size(); i++) {
                                    picarr.put(pickssent.get(i));
                                }
                                object.put("pictures", picarr);
                                object.put("monstate", monstate);
                                object.put("stationmorequestions", new JSONObject());
                                JSONObject mobprops=new JSONObject();

                                if (mobreg)
                                    mobprops.put("mobreg",true);
                                // Coordinate choice in order: a GPS fix, but only for stations
                                // whose method allows it (addloc); then a map crosshair pick;
                                // otherwise zeros. For example, with addloc false and a pick at
                                // 50.45, 30.52, the post gets lat 50.45, lon 30.52, ellht 0 and
                                // bmbl "from map".
                                if (currentlat!=777&&currentlon!=777&&addloc)
                                {
                                    object.put("lat",currentlat);
                                    object.put("lon",currentlon);
                                    object.put("ellht",currentellh);
                                    mobprops.put("bmbl","from gnssrx");
                                }
                                else
                                if (bcrosshair!=Const.outofanyplannet&&lcrosshair!=182)
                                {
                                    object.put("lat",bcrosshair);
                                    object.put("lon",lcrosshair);
                                    object.put("ellht",0);
                                    mobprops.put("bmbl","from map");
                                }
                                else
                                {
                                    object.put("lat", 0.0);
                                    object.put("lon", 0.0);
                                    object.put("ellht", 0.0);
                                }
                                object.put("rsvd1", "");
                                object.put("rsvd2", new JSONArray());
                                object.put("moreprops", mobprops);
                                // The current time is formatted with milliseconds in a fixed US
                                // locale, so the digits never depend on the device language.
                                object.put("postdate", (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)).format(new Date()));
                            }
                            catch (JSONException e)                    {

                                // A JSONException is only logged, and the object is still sent
                                // with whatever fields were added before it.
                                System.out.println("DialogPost Error1:" + e);
                            }
                            // postThePost broadcasts its own result, which the receiver turns into
                            // dismissal or a retry.
                            postThePost(stnid,object.toString());

                        }
                    }}).start();

            }});
        imbutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        btCreatePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The registration type picks which service checks the user: 0 asks SBC and 1 asks
                // Scout. With any other value no check runs, so userIsPoster stays false and Post
                // is refused.
                int currentReg=new UserManager(getActivity().getApplicationContext()).getCurrentUserRegistration();
                if (currentReg==0)
                {
                    sbcAPI=new SBCAPI(getActivity().getApplicationContext());
                    sbcAPI.checkUser(Const.REPORT_SILENT);
                }
                else
                    if (currentReg==1)
                    {
                        scoutAPI=new ScoutAPI(getActivity().getApplicationContext());
                        scoutAPI.checkUser(Const.REPORT_SILENT);
                    }
                progressControl(ProgressState.NEWPOST);
                // Opening the spinner at once prompts for the monument state first.
                monstateSpinner.performClick();
                // progressControl does not change currentProgressState, so this assignment is what
                // switches the location listener from stake-out distances to showing the fix
                // coordinates.
                currentProgressState=ProgressState.NEWPOST;

            }
        });


        // The spinner entries come from the R.array.nonstate resource, and their order must match
        // the position mapping in the Post handler.
        monastateAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.nonstate, R.layout.spinner_item);
        monastateAdapter.setDropDownViewResource(R.layout.spinner_dropdownitem);
        monstateSpinner.setAdapter(monastateAdapter);

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Shown before the worker starts, so the station and posts cards stay hidden until data
        // arrives.
        progressControl(ProgressState.DOWNLOAD);
        // Taken here, so the worker still has it when the dialog is closed before the download ends.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Fetches the station and then the posts, one after the other on this thread. Only
                // the posts result decides between the error text and the loaded view; an empty
                // station list just leaves the station view and coordinates unset.
                NDIGK ndigk=new NDIGK(activity);
                ndigk.fetchStation(stnid);
                List<NDIGK_GeodeticStation> stations=ndigk.getStations();

                boolean postdnld=fetchPosts(stnid);
                String htmlallposts="";
                if (!postdnld)
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            progressTxt.setText(activity.getString(R.string.gs_errorgettingdata));
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    return;
                }
                else
                {
                    // Only the first station returned is used. addloc is true when its method
                    // matches one of two specific method names, ignoring case. It decides whether
                    // the post may carry device coordinates and whether the stake-out and paste
                    // buttons appear in the form.
                    if (stations.size()>0)
                    {
                        monlat=stations.get(0).getB();
                        monlon=stations.get(0).getL();
                        monmethod=stations.get(0).getMethod();

                        if (monmethod.equalsIgnoreCase("картометричний метод")  || monmethod.equalsIgnoreCase("навігаційний метод"))
                            addloc=true;
                        else
                            addloc=false;

                    }
                    // The page is the fixed head and scripts, then each post's HTML in list order,
                    // then the closing tags. With no posts it is just htmltop plus htmlbot.
                    htmlallposts=htmltop;
                    for (int i = 0; i < listPosts.size(); i++)
                    {
                        htmlallposts+=listPosts.get(i).getHTMLpost(activity.getApplicationContext(),true);
                    }
                    htmlallposts+=htmlbot;
                }

                //Здесь значит данные успешно грузаняты и можно в юйай потоке вывести

                final String ffmhtmlallposts=htmlallposts;
                // Only the content is loaded here; the dialog keeps its download state until a
                // POSTS_LOADED broadcast makes the receiver switch to the station view.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (stations.size()>0)
                            vwStation.loadDataWithBaseURL(null,stations.get(0).getDataHTML(activity.getApplicationContext()),"text/html", "utf-8",null);
                        vwPosts.loadDataWithBaseURL(null, ffmhtmlallposts, "text/html", "utf-8", null);

                    }
                });

            }}).start();
        filetoobig=getString(R.string.gs_filetobig);
        return view;
    }
    /**
     * Picked image URIs, kept across several picks until a too-large file clears them all.
     */
    private ArrayList<Uri> picsuris=new ArrayList<>();

    /**
     * Every fix refreshes the accuracy and the current coordinates. What the page shows depends on
     * currentProgressState: before the new-post form opens, it is the north and east distance to
     * the station; after that, the fix's own coordinates.
     */
    LocationListener locationListener = new LocationListener()
    {
        public void onLocationChanged(Location location)
        {
            NumberFormat numberFormat = NumberFormat.getNumberInstance(new Locale("en", "US"));
            numberFormat.setMaximumFractionDigits(0);
            vwStakeOut.loadUrl("javascript:hidestake(1)");
            acc= location.getAccuracy();
            currentlat= location.getLatitude();
            currentlon= location.getLongitude();
            currentellh=location.getAltitude();
            String sacc;
            // Accuracy above 1 m is shown in whole meters, and 1 m or less with three decimals.
            // For example 4.7 shows as "5" and 0.42 as "0.420".
            if (acc>1) {
                numberFormat.setMaximumFractionDigits(0);
                sacc=numberFormat.format(acc);
            }
            else {
                numberFormat.setMaximumFractionDigits(3);
                numberFormat.setMinimumFractionDigits(3);
                sacc=numberFormat.format(acc);
            }
            vwStakeOut.loadUrl("javascript:acc('"+sacc+meters+"')");
            vwStakeOut.loadUrl("javascript:paintbyaccuracy("+acc+")");

            double dn;
            double de;
            // Both the station and the fix go through projprojEquirectangular, and dval1 and dval2
            // are read as the northing and easting. dn and de are then station minus device, so a
            // positive dn means the station lies north.
            if (currentProgressState!=ProgressState.NEWPOST) {
                dn = monlat - currentlat;
                de = monlon - currentlon;
                nativeGeodesyMethods geodesyMethods = new nativeGeodesyMethods();
                geodesyMethods.projprojEquirectangular(monlat, monlon);

                double mony = geodesyMethods.dval1;
                double monx = geodesyMethods.dval2;
                geodesyMethods.projprojEquirectangular(location.getLatitude(), location.getLongitude());

                double mobily = geodesyMethods.dval1;
                double mobilex = geodesyMethods.dval2;

                dn = mony - mobily;
                de = monx - mobilex;

                String gotostakeN = dn > 0 ? northText : southText;
                String gotostakeE = de > 0 ? eastText : westText;

                // Distances above 9.999 m are shown in whole meters, and smaller ones with three
                // decimals. Grouping commas become spaces. For example dn -12.6 and de 3.14159
                // give the south text with " 13", then the east text with " 3.142", each followed
                // by the meters label; 1234.4 would show as "1 234".
                if (Math.abs(dn)>9.999)numberFormat.setMaximumFractionDigits(0);
                else {
                    numberFormat.setMaximumFractionDigits(3);
                    numberFormat.setMinimumFractionDigits(3);
                }
                String gotodn=numberFormat.format(Math.abs(dn)).replace(","," ");
                gotostakeN+=(" "+gotodn+meters+" ");

                if (Math.abs(de)>9.999)numberFormat.setMaximumFractionDigits(0);
                else  {
                    numberFormat.setMaximumFractionDigits(3);
                    numberFormat.setMinimumFractionDigits(3);
                }
                String gotode=numberFormat.format(Math.abs(de)).replace(","," ");
                gotostakeE+=(" "+gotode+meters);

                String rt=gotostakeN+gotostakeE;
                vwStakeOut.loadUrl("javascript:stakeout('"+rt+"')");
            }
            else
            if (currentProgressState==ProgressState.NEWPOST)
            {

                // In the new-post state the fix is shown with six decimals as B and L, the value
                // that the Post handler will attach when addloc allows it.
                numberFormat.setMaximumFractionDigits(6);
                numberFormat.setMinimumFractionDigits(6);
                String coords=("B: "+numberFormat.format(currentlat)+" L: "+numberFormat.format(currentlon));
                vwStakeOut.loadUrl("javascript:stakeout('"+coords+"')");
                vwStakeOut.loadUrl("javascript:dangermsghide(1)");
                vwStakeOut.loadUrl("javascript:dangermsghide('"+bmcoordsadd+"')");
            }

        }
        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }
        public void onProviderEnabled(String provider) {
        }
        public void onProviderDisabled(String provider) {
        }
    };


    /**
     * Resetting to the 777 sentinel keeps the Post handler from attaching a stale fix after the
     * user switches to map coordinates.
     */
    private void stopPosUpdate()
    {
        currentlat=777;
        currentlon=777;
        if (locationManager!=null)
        {
            locationManager.removeUpdates(locationListener);
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N) {
                locationManager.removeGpsStatusListener(mGpsStatusListener);
            }
            else {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallBack);
            }

        }
    }
    private boolean coordsFromMap=false;
    private boolean coordsFromDev=false;
    /**
     * Clears any crosshair pick, so a post made in device mode cannot fall back to map
     * coordinates. Any problem, such as missing permission or GNSS turned off, is written into the
     * page's accuracy field instead of starting updates.
     */
    private void startPosUpdates(boolean fromDevice)
    {

        bcrosshair=Const.outofanyplannet;
        lcrosshair=182;
        currentlat=777;
        currentlon=777;
        boolean error=false;
        boolean hasLocationPermission = PermitCheck.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getActivity());
        if (hasLocationPermission) {
            error = false;
        }
        else {
            error = true;
            vwStakeOut.loadUrl("javascript:sats('')");
            vwStakeOut.loadUrl("javascript:acc('"+getString(R.string.gen_grantallpermissions)+"')");
        }
        if (!error)
        {
            boolean gpsEnabled=false;
            if (locationManager!=null&&locationListener!=null) {
                try {
                    // isProviderEnabled can throw on some devices, and any exception counts as
                    // GNSS turned off.
                    gpsEnabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }
                catch (Exception e) {}
            }
            error=!gpsEnabled;
            if (error) {
                vwStakeOut.loadUrl("javascript:sats('')");
                vwStakeOut.loadUrl("javascript:acc('"+getString(R.string.gen_enablegnss)+"')");
                return;
            }
        }
        if (!error) {
            vwStakeOut.loadUrl("javascript:sats('?? : ')");
            vwStakeOut.loadUrl("javascript:acc('" + strnosol + "')");
            // A zero minimum interval and a 0.001 m minimum distance ask the provider for every
            // fix it produces.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0L,
                    0.001f,
                    locationListener);

            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N) {
                mGpsStatusListener = new GpsStatus.Listener() {
                    @Override
                    public void onGpsStatusChanged(int event) {
                        // Before Android N, only the satellites used in the fix are counted, on
                        // each satellite-status event; any other event type resets the display to
                        // 0.
                        int satellites=0;
                        if (event!=GpsStatus.GPS_EVENT_SATELLITE_STATUS)
                        {

                            satellites=0;
                        }
                        else
                        if (locationManager!=null)
                        {
                            GpsStatus gpsStatus = locationManager.getGpsStatus(null);

                            Iterable<GpsSatellite> gpsSatellites = gpsStatus.getSatellites();
                            for (GpsSatellite satellite : gpsSatellites) {
                                if (satellite.usedInFix()) {
                                    satellites++;
                                }
                            }


                        }
                        satrow=satellites+" : ";
                        vwStakeOut.loadUrl("javascript:sats('"+satrow+"')");
                    }
                };
                locationManager.addGpsStatusListener(mGpsStatusListener);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    gnssStatusCallBack = new GnssStatus.Callback() {
                        @Override
                        public void onSatelliteStatusChanged(GnssStatus status) {
                            if (locationManager==null)
                                return;
                            // From Android N on, the number shown is every satellite in the status
                            // report, not only those used in the fix.
                            int len = status.getSatelliteCount();
                            for (int i = 0; i < len; i++) {
                                status.getCn0DbHz(i);
                            }
                            satrow=len+" : ";
                            vwStakeOut.loadUrl("javascript:sats('"+satrow+"')");
                        }
                    };
                    locationManager.registerGnssStatusCallback(gnssStatusCallBack);
                }
            }
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A multi-select result arrives in ClipData and a single pick in getData. Both are
        // appended to the URIs already picked.
        if (resultCode == Activity.RESULT_OK && requestCode == Const.REQUEST_SELECT_IMAGES) {


                ClipData clipData = data.getClipData();

                if (clipData != null)
                {
                    for (int i = 0; i < clipData.getItemCount(); i++)
                    {
                        Uri uri = clipData.getItemAt(i).getUri();
                        picsuris.add(uri);

                    }

                }
                else {
                    Uri uri = data.getData();
                    if (uri != null)
                        picsuris.add(uri);

                }
            boolean pictoobig=false;
            int tobpos=0;
            for (int i = 0; i < picsuris.size(); i++) {
                int fsize=getFileSize(picsuris.get(i));

                // The limit is 25 MiB, that is 26,214,400 bytes. The first file over it is named
                // in a toast and the whole list is cleared, including earlier picks. A size that
                // cannot be read counts as 0 and passes.
                if (fsize > 25 * 1024 * 1024) {
                    pictoobig=true;
                    tobpos=i;
                    break;
                }
            }

                if (pictoobig)
                {
                    Toast toast = Toast.makeText(getActivity(), getFileName(picsuris.get(tobpos))+" "+ getString(R.string.gs_filetobig), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    picsuris.clear();
                }
            }
        }



    /**
     * Head of the posts page: styles for the post blocks and a loading animation given as inline
     * image data. Its script injects the bundled libraries through the Android bridge. When jQuery
     * is present, it lazily loads each element's data-pathtofile image, corrects its orientation
     * onto a canvas and replaces the loading bar inside the element whose id is data-uid.
     */
    private String htmltop="<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"user-scalable=no, width=device-width, initial-scale=1, maximum-scale=1\">"+
            "<style>"+
            ".post_header {    font-size: 16px; "+
            "    color:#155724;background-color:#d4edda;"+
            "    text-align: left; "+
            "    padding-left: 10px; "+
            "    padding-top: 5px; "+
            "    padding-bottom: 3px; "+
            "    border-radius: 3px; "+
            "} "+
            ".halfbreak {"+
            "    padding-bottom: 3px; "+
            "} "+
            ".post_body {"+
            "    font-size: 17px; "+
            "    text-align: left; "+
            "}"+
            ".favcolor{"+
            "     color: gray;"+
            "}"+
            ".piccontainer {"+
            "   width:100%;"+
            "   height:auto;"+
            "   display:block;"+
            "}"+
            ".piccanvas {"+
            "    width:100%;"+
            "    height:auto;"+
            "    display:block;  "+
            "    overflow: scroll;"+
            "}"+
            ".progbar {"+
            "     width: 100%;"+
            "    height:100px;"+
            "    display:block;"+
            "    background-repeat: no-repeat;"+
            "    background-position: 50% 50%;"+
            "    background-image: url('data:image/gif;base64,R0lGODlhMAAwAKUAACQmJJSWlMzOzGRmZOzq7Dw+PLSytNze3PT29DQ2NJSSlMTCxNTW1HR2dCwuLKyqrPTy9FRSVOTm5Pz+/MzKzCwqLNTS1GxqbOzu7ERGRLS2tOTi5Pz6/Dw6PMTGxNza3Hx6fKyurP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAACH/C05FVFNDQVBFMi4wAwEAAAAh+QQICQAAACwAAAAAMAAwAAAG/kCRcEgsDjkQwgEi1AQ0FqZxSq0KORKGZ8GVCEGASqVweXitaCNCy20vzmCAXJ4AHdLptVvD5cPlFYCADRt4UxMSFG18bm9CDYFzYXMdIRyGQxMffY18fl+SkpEVIAiYIhwCewuMbX+RoZMADROnqaydfX+xoRkfeJqmqAJbuI27grAAvle1VBMMCx7CExasxRoeAgfCFAoDHaJhzKgWv1QSbdNXxKwCGMJFEwQGEZLkHNaOaoqMFMKpPEhwZoXDgw4V8OnjEm9ItEbrREy4hIlAg3P5jC1gUAQBJ2MRT125stCYFCEPG3HhKJJINY1tWIpAsMUTrmwUWwqhuehm/sR0KrvoLAI06JmFNqURHIqqn7FsAlDVVHmG6ZCiEDlg2OOBT0irM2t2HbsAA4GPbaKCJaLK6AGu2e6sHbKhz1g+BzAc2LtXwt6Tc/X2HYxhruHDLfVu2Lt4MeC1EA40liwZQ92gcg1fVnkAKCNGag3r+9xlay4POcHyXFQMA4eprfatPQsTp4iSIJcOndDW5wK16TwVEwr2bGxXO4c/RW11tcZs8R5mayRT58tW06tDgOvhq04EuLkUJhJtOpeIExqm4cAAoKpsfKontxsRvEDdUzgQ2II+pXchRdWXEgUSpEYEAgQooo4wCLRVlTzRoBeeBxZwI4ReFgzXCnoCbDCA3xHt7TQaTPts0tNH6H2Y32ga4nKGdKy58Z8VL12DFnEp2QiTfGiwt4pd2bxYGzYbqVgFImIZhdKJ9A001BpTXRPkkjaaFyJYELBxDJUyXmkYAhK0w8p45XUngATqIYYAmBKM5xcGrrUUBAAh+QQICQAAACwAAAAAMAAwAIUkJiSUlpTMzszs6uxkYmS0srTc3tw8Pjz09vSUkpR0dnQ0NjTU1tTEwsSsqqz08vRsamzk5uT8/vzMyswsKizU0tTs7uxkZmTk4uRUUlT8+vx8enw8Ojzc2tzExsSsrqz///8AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAG/kCQcEgsDjWPgeEhVA4eGqN0Sj1GGJ6GNiJkaBseRiRaLRsR2O+XC/KqtQyE2YxWF7R3dgf/bsTnUhIRE18FWWpsbg13d18eERKAQxJ7i2+GhomLHlkemF8MkZIaAnaeh1tdpqiGfpJCpJuomwUWqrKbah5yZpS8pIeYnGCahcOYArYgGryBXrtCEhW6YAIGvBYGAp24AtgXG2RGEY6/pYsCEc1FCBGlWQXeQhYQABQfUgiEjRO8CNsWRFURlEUeCAQXACg8wIaIonLR1tH5A8JCQnsKFbDjYwmMxFdCHlxUSMFeB4d9QIEsoiFhyZIKAWwYgiAYLU4fX1ngELMn/oAFbMi1AgOmQMOVQz689AnAgZBpxgwJEIgUVgamCgksCzYsy9GqQgpgJKmQwwMLlzwZBDtkAE+mFCoMwIPKgwC2RSQQGAsTQAEDxjYZwFskgU+YCbIZMBBhcWMmhIcwSEC5MuUGkTNrXpkNw2LPniFnfmAAdOnSFjCkbDBYs+qUjDk2uqsZaqNGEdCm9SAOb83VFjTAw9XgK9i5llrFkwP1WCeqVSWc03LKrhCh1TcZXzn39jFlv4ka6tR7ZXjqspq5GZ+LAVtpdNm7H/JglUe8sdAbUiYZVzxlEpRXBgIdmENXGGc4Z5AGFTwCnRQaRNAJL9IRBc041F1YhxYTj4wxBQIDTHffMqUYNYUEz1BomyMVXDOPAQ3awaE/DBjw4BEMQIaAbbOkAkIlHOlCYU4QrmcTbrcM9Ql1RJ7IIzWLKPMQe/BkMR8gGjyUSyuPqNJIlfLdOBAGVR5SZTG5oPeIgICgASYqaNIFR5OSuMlVcV6aGQZ/kbWzDTxSOpIOnXhJYIEFuV1nwKFiVhEEACH5BAgJAAAALAAAAAAwADAAhCQmJJSWlMzOzOzq7GRmZLSytNze3FRWVPT29DQ2NJSSlNTW1HR2dMTCxKyqrPTy9OTm5Pz+/Dw+PMzKzCwqLNTS1Ozu7GxqbOTi5Pz6/Dw6PNza3Hx6fMTGxKyurP///wX+4CeOZDlmz2A8ojo8mSnP9AktXaND4qI3nQUkViuaELjfj/fxKXULhNGIVBZ0V+YG+2xEp7IIZPIr5JRMZ+N6/XUgEfAosl0/zeb0upPr4H8LcXIZAlZ+Zzs9hohmXnIihHuIewUWipJ7Sh1SRnSchGd4fEB6ZaN4ApYfEYJhPpsiERWaQAIGnBYGAn2YApxIGzQQbp+FawIQnEcQhTkFviJVDUwlCGRtE7+7Fq00YjnQH9JAyiNqxLHlVF/iTm0L1Vx25I8ykZk6LOZdgPUlsnf8GBiBIBQlPurqZXB2piGnYY2AAClAzd+IYVgOJfowy5QZAd0srjKmg6GADwv+M/KqKFIERIZ9MlgI+CyhyIKTGlkYkNHNyZYmfERcYsDUnoFASxTtacZALgMGIECVqi/piAdQo051arWr15a5MEAVK7Zq1wUK0qpN2wADvwZIvSoAQLcu3QAY27T52TUCAbt2K3Ux04GI1QEaAFBQzJiCgJRsRk3zWgAwXQoaLHU81SekRQQHGAMm4PIgQ5YWCyy2DMBBtIaYCgO1IEH0ZQAJMOzD1AheSwR/7a5mQOLBInpAH1ywTCEYCaGnUsUyPAXBBlzBF1MgXo1zuAwV3ng2kQFCH04PggPQoNsERoTR1EwYMgPBAJLI01Og4NoVcoDzAFHBLSLkEp4VOmR1I0J6DFBXQgYL6INAR0MtIUId8miCnlk1QNiTHW2UEtEfJdnkDYWThKLKOYRJ1NsjHhqSyRuKtMFQi4HUEwEGMJW0Ryn4SPSGg3IgcSMiQH7IDlBGhpKDHhHxsYAqXiHAzCkr+pTMVyZEYIEFEKgi1ZfjFRECACH5BAgJAAAALAAAAAAwADAAhSQmJJSWlMzOzGRmZOzq7ERGRLSytNze3DQ2NPT29JSSlMTCxNTW1HR2dCwuLPTy9FRWVOTm5Dw+PPz+/MzKzCwqLKyqrNTS1GxqbOzu7ExKTLS2tOTi5Dw6PPz6/MTGxNza3Hx6fP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAb+QJFwSCwOPQ/C4SFUEh4eo3RKPUYYn4U2ImRoFx9GJFotGxPY75cr8qq1jITZjFZvtHc2CP9exOdSExEUX3dvbG4Ld4ZaHxETgEMTe4pviwuIlYWafpCRHgJ2nFtdm5ZwkUKgo5obenhZih8bsR9yZpO3oLGMa6WFsbC3E2SBXrZCExeysAIHtxkHAsG0tAK6FwxUEV/IIruKAhm3ZxGh3bd1mFIJhIYUutOPuBFZ3sroRon5IsSpaOmWadJGJAEfTd5SFfHghtYXJkP2vSGoUNIyRoYoJshyadGHYhVFbAQmTAi3PqRCEjlpap0IgZUMffCkMhnHPgK+3TxUswj+S0N3PmawMwsMuZ4ig73JQODgl5xIiXi5JCvCAaK0DkQlcrWRmgPRDog9YHXJ1iEPxqoFe7at20jROIiVKxfi2bR0D9DNwAHlAq1t+6Ike9AQ1LMCgW4Zeurj2ZEkF2TwcLMXm6hNR9GKAvPgzKgTzsXMApWbRzWXazbt5SupKFkgK0LmRItcQ6V+euLDmIWiiAdYPyRU6ClB5y8ZikwNdu+oGQIhAK+qlrsIZFrejDuiScWDBQkACoBIlmj4EJbZE1EYE4iAAQgVAMgvwEFIgnOpiUw4Nuw4mAvPCEGBAgN0IB8A8cWnAWChMcDdQn+IlBgrbDRwIIIXzjdePw9vdpcYNZVUmOGIFdCXCj7MUChEA/GNmGEIsVXB0Guy0CKiiwdWEIJdgAjCEW4phXBhghh2YEGMgKCxUzWOrNhihhU0UB9SD6TBkwgWypcgAiFs+Jg5vCSHZYIdDGABAW8VlEAEEYhpgAIbXMAjIEEAACH5BAgJAAAALAAAAAAwADAAhSQmJJSWlMzOzOzq7GRmZLSytFRWVNze3DQ2NPT29JSSlMTCxNTW1HR2dCwuLKyqrPTy9OTm5Dw+PPz+/MzKzCwqLNTS1Ozu7GxqbLS2tOTi5Dw6PPz6/MTGxNza3Hx6fKyurP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAb+wJBwSCwOOZDBASJUDiAco3RKPUYYnYU2ImRoFx1GJFotGxPY75cb8qq1jITZjFZntHe2B/9exOdSExEUX3dvbG4Ld4ZaHRETgEMTe4pviwuIlYWafpCRHAJ2nFtdm5ZwkUKgo5oZenhZih0ZsR1yZpO3oLGMa6WFsbC3E2SBXrZCExaysAIHtxcHAsG0tAK6FgxUEV/IIbuKAhe3ZxGh3bd1mFIJhIYUutOPuBFZ3sroRon5IcSpaOmWadJGJAEfTd5SFeHghtYXJkP2vSGoUNIyRoYoJshyaVGHYhVDbAQmTAi3PqRCEjlpal0IgZUMdfCkMhnHPgK+3TxUswj+S0N3Pl6wMwsMuZ4ig725MODgl5xIiXi5JCvCAaK0DkQlcrWRmgPRDog9YHXJ1iEQxqoFe7at20jRNIiVKxfi2bR0D9C9oAHlAq1t+6Ike9AQ1LMCgW4Zeurj2ZEkF1zgcLMXm6hNR9GKAvPgzKgTzsXMApWbRzWXazbt5SupKFkgK0LmRItcQ6V+euLDmIViCAhYOyRUmaDzlwtFpgbzlgD5pz/fQlXLXQQyLW8XMGwAEVsKh3pGkyUaPoQldgwAAFQwUGCyd3NqmJ9LTWTCsXQE0usHsIGAAsDRWKDUO8MIwABNRjAEDXoVqOegfiAIQUlLjQyDYBUQ5Leffg1rAlCAEImJItNRdBDQ4IkbpvfhS5s4NFEqHDTQYYr6rXiRJUVlcKBCHICwAY01ggiMi2DME5IGMqaHYoMP/EIkHCSG5MEHCKTYZAgTMgPdWQM8QMAGFTBZynViRNkWBBYUoIAFTRwwgHsKBQEAIfkECAkAAAAsAAAAADAAMACEJCYklJaUzM7M7OrsZGZkREZEtLK03N7c9Pb0NDY01NbUlJKUxMLErKqs9PL0dHZ05Obk/P78PD48zMrMLCos1NLU7O7sVFZU5OLk/Pr8PDo83NrcxMbErK6sfHp8////Bf7gJ45kOWbOcDiiOjiZKc/0CSkco0OiojMcBSRWK5oQuN+P9/EpdQqE0YhUGnRX5gb7ZESnsghk8jPklEwn43r9cSAR8CiyXT/N5vSak+PgfwpxchkCVn5nOz2GiGZeciKEe4h7BhaKkntKHFJGdJyEZ3h8QHplo3gClh8RgmE+myIRFZpAAgecFgcCfZgCnEgbNBBun4VrAhCcRxCFOQa+IlUMTCUIZG0Tv7sWrTRiOdAf0kDKI2rEseVUX+JObQrVXHbkjzKRmTos5l2A9SWyd/wcGIEgFCU+6uplcHamIadhjYAAMUDN34hhWA4l+jDLlBkB3SyuMqaDoYAPC/4z8qooUgREhn0yWAj4LKHIgpMaWRiQ0c3JliZ8RFxywNSegUBLFO1p5kCuAwcgQJWqL+kIB1CjTnVqtavXlgwWiB0rFt5XrBgOpF1rIQCAt3DfLvj6YWmXAwbivqUAgACRrh3nZRHAtzBcDQO8FuxZ0oIDDXr3GvCK0SgsApHfXvjb8l4jZ2YbZAZAoYNVnhE/M4GQAK5hABpUicywqJEyD6MpeOCskOQTsyI28CVNHIAEDEkjNdJZ4kHkAsFQ8i6CYMMnNTmAjxgAuTB0SBXehLQ3oE8xSTYbDNeAHGXgCUNmIBhABh1KJyxP4P7ufl7JCreIkEt4ZdiHRCA0IGrwQHQZBCbPRnUw9tkn45VARIP+pTbNJalNAoscABnyRCkqMaadERlEaEYoh+jRBkNlIPhIBhiIWNKGTRilEhw3nbPcG5dYxg5QFiQxiYsNBWFTSwgwE4oq2CGzZFcIWGABBKpIZWWFRYQAACH5BAgJAAAALAAAAAAwADAAhSQmJJSWlMzOzGRiZOzq7ERGRLSytNze3PT29DQ2NJSSlNTW1HR2dMTCxKyqrPTy9FRWVOTm5Pz+/Dw+PMzKzCwqLNTS1GRmZOzu7ExKTOTi5Pz6/Dw6PNza3Hx6fMTGxKyurP///wAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAb+wJBwSCwONw/C4SFUEh4bo3RKPUYWn4Y2IlxoG59FJFotGxHY75cb8qq1C4TZjFYbtHd2B/9uxOdSEhEUXwZZamxuDXd3Xx8REoBDEnuLb4aGiYsfWR+YXwuRkhsCdp6HW12mqIZ+gKKkm6ibBhiqsptqH3J0HgdCpIeYnGCahcSYArYhEqJSGx4ABR1CEha6YAIHvBgHAp24Arxo1FMgFQDSGkIIpYsCEbxnEaVZBuLsbmxFERzp6Bl+MfuGwRkVQVnwhaijZZcRBujSpZtWTd4cNOPcNFpQpEPEiAAqFFgnSUqdVpssMpDIMp0HMiWPXDuWhaOQCAlAsuRAIGb+EQT2wLXi5aBlyJAOfBqJcAyRkAFH/6WDAFMpMHd4TgkI8cCf0QpJrRYhkAvcB1I6I/IU+1PYKUMYDEiVOqAq2xAzG4JpEEFBVJYK7hbRkGvYgQYKEitObEEwkQcHIkc4MPnAMseYM5fspiFy585MMkP+fOAzBsJ9GgjEjLoPZT6WGmzNPLNRowgY+hg6ixlo6gYYNtjDxRczWUut7smZiayTQasSsILZPZvpsKD7xJK1jWyZ7727wdiN+V3vbnkam7sSay1reJtCHqwCY1FpLPMfLqsKf2+ZhPFVINABL/ftBt8QQAWl0AYWPPLcMxF0wkt0ezm0VEMWMtQABWOOTIEAAdJZGIsB2REhgRcWthcbGBZsI0Q3DdqhBQUZHfDgEQuEhkBts6QSQiWw6TJhfVRskB4ft92C0icNEVmFiijptcgyiuAS1HqAGHnJlY/sh997Nz6pQVCHYHdLLno9AuBFaQyzxplZweEkeVi4VVwbaHKygH6CIUBPd2d+AM+cjkmAAQa43WRZQT4FAQAh+QQICQAAACwAAAAAMAAwAIUkJiSUlpTMzszs6uxkZmS0srQ8Pjzc3tz09vQ0NjSUkpTEwsTU1tR0dnQsLiysqqz08vTk5uT8/vzMyswsKizU0tTs7uxsamy0trRUUlTk4uT8+vw8OjzExsTc2tx8enysrqz///8AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAG/sCQcEgsDiEVTKAiHBwGkI1xSq0OBw+CwQEAPISMhbjDiEitaOPhk+h2KV6hR0wXMxDpdKQBf7vjIWEYYoN0d3lTGyAcbn1/X4F0GB11Cx0REohDCB99jn+AcwuTo6WGmZoIBKCgcJBhlYSmDJpCEASffl2Qc4O+sR14aRIewrd/jq5gsYQdk8ISZ1MSYcG2q8gcBAoeth4ClJOkCwLCGxW0VBF01iEQF28ZBRrSRAgRAnXtCBViEVMIJpiaYIwAhwcQhkVw1k5CvjHCiMDSZ2xArQ2HQiCAVSjdJlmm2tUqIqFfrIRDJsbyOFJISVm/PCIIV8pXh3otZzKzJGzd/s5/LYussyluAVCTNcegCjpkw8NYAkJsoFkJKFMiPsUxvGmhTlGRV4XoZGZhAEg6UcMWEcSwUIQDXhkeUFsEbiwMESwc2Lv37QGUdG3xHXzAQuDDiFvq1bCXMWPAgSEccDx5sgUNO+cixszsQFaQaQ+bLOS2a6VBNw+PbSbGwtSkdKyqNWuqmRSkIDssvepQ0ihKaYf+riObqdlCVcVS8v0b58jVyJ+lZF2HZcuX0SmxhBB3Etig/MiuHQ7RZcQ8GM3lK2pd43Lvwvhd2k1lwwBKDSd+F+KTp9iJE5hBBQIDCMROfA8VNwQ1/oXwUiUdVHCAMHpVsFxtDQnAAH1EaKQn1mi1+SOHV8w1xGF9o134C1AcSXJhg4g8OA5yIkbi4lkLtGcFRiQ2MwmLIc6Y44lWSLAQecnZGGQH8zG1EVVaATncOBmFBQEDL9ao0hhVBnYPOIQYFol3AkRwXmIa3ZMXf4W51lIQADtNUzZhM1hnWkxjWGRoK2svZE5kV0hPTW1xb0Y2dEd0TTdEQURDTmdoMHRFZWJUUmF4UFdRWmJJU3hhOVZYeUtK');"+
            "}"+
            "</style></head>"+
            "<body><font size=\"3\" color=\"grey\">"+
            "<script type=\"text/javascript\">var s = document.createElement('script');s.innerHTML = Android.getFileContents('jquery/jquery-3.4.1.min.js');document.head.appendChild(s);" +
            "var s2 = document.createElement('script');s2.innerHTML = Android.getFileContents('jquery/jquery.lazy.min.js');document.head.appendChild(s2);" +
            "var s3 = document.createElement('script');s3.innerHTML = Android.getFileContents('zoom/hammer.min.js');document.head.appendChild(s3);" +

            "var s4 = document.createElement('script');s4.innerHTML = Android.getFileContents('imageload/load-image.all.min.js');document.head.appendChild(s4);var jqloaded = false; if(typeof $ != \"undefined\")   jqloaded = true;" +

            " if(jqloaded) {" +
            "$(document).ready(function() { $('.lazy').lazy({"+
            "afterLoad: function(element) {},"+
            "exifAwareLoader: function (element)" +
            " {"+
            "loadImage("+
            "    element.data(\"pathtofile\")"+
            ","+
            "    function (img, data) {"+
            "    if (img.type === \"error\") {}"+
            "    else {"+
            "    img.className = \"piccanvas\";"+
            "    $(\"#\"+element.data(\"uid\")).find('.progbar').remove();"+
            "    $(img).appendTo(\"#\"+element.data(\"uid\"));"+
            "}"+
            "},"+
            "{"+
            "    orientation: true,"+
            "    canvas: true"+
            "});"+
            "}});});}"+
            "</script>";
    private String htmlbot="</body></html>";

    /**
     * Written only by the create-post handler and read by the location listener; progressControl
     * leaves it unchanged.
     */
    private ProgressState currentProgressState=ProgressState.SHOWSTNINFO;
    private enum ProgressState
    {
        DOWNLOAD,UPLOAD,SHOWSTNINFO,NEWPOST
    }
    private String filetoobig;

    private boolean addloc=false,stakeouton=false, userIsPoster=false;
    /**
     * Sends the post JSON as UTF-8 with 5-second connect and read timeouts. Only HTTP 200 counts
     * as success, so any other code fails. The result is broadcast as POST_SENDING_STATUS if the
     * fragment is still attached, so the receiver can close the dialog or restore the form.
     */
    private boolean postThePost(int stnid,String json)
    {

        boolean success=false;
        OutputStream os = null;
        HttpURLConnection conn = null;
        try
        {

            conn = (HttpURLConnection) new URL("http://stations.example:3034/api/Posts").openConnection();
            conn.setConnectTimeout(5000);//in milliseconds
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            os = conn.getOutputStream();
            os.write(json.getBytes("UTF-8"));
            os.flush();
            if (conn.getResponseCode()==HttpURLConnection.HTTP_OK)
            {
                success=true;

            }
            else {
                success=false;
                allstop=true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            success=false;
            allstop=true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            success=false;
            allstop=true;
        }
        finally
        {
            if (os != null) try
            {
                os.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                success=false;
                allstop=true;
            }
            if (conn != null) conn.disconnect();
        }

        // After the dialog is closed getActivity returns null, and the status is then dropped.
        Context context=getActivity();
        if (context!=null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
            Intent intent = new Intent("com.lorsavan.systemnetstatus.POST_SENDING_STATUS");
            intent.putExtra("postingstatus", success);
            manager.sendBroadcast(intent);
        }
        return success;
    }
    /**
     * Sends all pictures in one multipart request, each named stationid_timestamp_index plus the
     * source extension. For example, station 12's second .jpg becomes "12_<yyyyMMddHHmmss>_1.jpg".
     * Returns 0 with no pictures, 1 when the server answers 200, and 2 on any other answer or any
     * error.
     */
    private int sendFiles(ArrayList<Uri> uris,int stnid)//0 - не была пикч, 1 ок 2 не ок
    {
        int countfiles = uris.size();
        if (countfiles<1)
            return 0;
        pickssent.clear();
        boolean success=false;
        HttpURLConnection httpUrlConnection = null;
        DataOutputStream outputStream = null;
        String boundary = "========================";
        try {

            httpUrlConnection = (HttpURLConnection) new URL("http://stations.example:3034/api/FileStores/postpics/upload").openConnection();
            httpUrlConnection.setConnectTimeout(5000);
            httpUrlConnection.setReadTimeout(5000);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setUseCaches(false);
            // Chunked streaming sends the body in pieces, so large images are not buffered in
            // memory first.
            httpUrlConnection.setChunkedStreamingMode(1024);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            outputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
            StringBuffer sb = new StringBuffer();
            String strsendingfiles=getString(R.string.gs_uploadingfiles);
            Context context=getActivity();
            if (context!=null)
            {
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
                for (int i = 0; i < countfiles; i++)
                {
                    String pfile=stnid+"_"+(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime()))+"_"+i+getFileExtension(uris.get(i));
                    int filesize=getFileSize(uris.get(i));
                    // A size that reads as 0 is set to 1, so the percent calculation below never
                    // divides by zero.
                    if (filesize==0)
                        filesize=1;
                    pickssent.add(pfile);
                    sb.append("--");
                    sb.append(boundary);
                    sb.append("\r\n");
                    sb.append("Content-Disposition: form-data; name=\"\"; filename=\"" + pfile+"\"");

                    sb.append("\r\n");
                    sb.append("Content-Type: application/octet-stream");
                    sb.append("\r\n");
                    sb.append("\r\n");
                    outputStream.writeBytes(sb.toString());
                    outputStream.flush();
                    sb.setLength(0);

                    InputStream inputStream = null;

                    try {
                        inputStream = getActivity().getContentResolver().openInputStream(uris.get(i));
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        int totbytesRead;
                        // The count starts at 1, so the percent is slightly ahead of the bytes
                        // actually read. For example, a 2048-byte file shows 50 after its first
                        // 1024-byte block, and the secondary value for file index 1 of 4 is 25.
                        totbytesRead = 1;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                            totbytesRead += bytesRead;
                            Intent intent = new Intent("com.lorsavan.systemnetstatus.PROGRESS_BAR_UPDATE");

                            intent.putExtra("progressvalue", (int) (totbytesRead*100L/filesize));
                            intent.putExtra("progressvalue2", i*100/countfiles);

                            intent.putExtra("progresstext",strsendingfiles+" "+(i+1)+"/"+countfiles);
                            manager.sendBroadcast(intent);

                        }
                    } catch (Exception ex) {
                        allstop=true;
                        // The error is rethrown after setting allstop, so the outer catch ends the
                        // whole upload with result 2 instead of skipping the file.
                        throw ex;
                    }
                    finally
                    {
                        if (inputStream != null) try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    outputStream.writeBytes("\r\n");
                }
            }
            outputStream.writeBytes("--");
            outputStream.writeBytes(boundary);
            outputStream.writeBytes("--");
            outputStream.close(); // ends the body before the response is read; closing it only afterwards fails with "closed"
            if (httpUrlConnection.getResponseCode()==HttpURLConnection.HTTP_OK)
            {
                success=true;
            }
            else {
                success=false;
                allstop=true;
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
            success=false;
            allstop=true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            success=false;
            allstop=true;
        }
        finally
        {

            try
            {
                if (outputStream != null)
                    outputStream.close();
                if (httpUrlConnection != null)
                    httpUrlConnection.disconnect();
            }
            catch (Exception ex)
            {
                success=false;
            }
        }

        if (success)
            return 1;
        else
            return 2;
    }

    /**
     * Asks the server for the posts whose stationid matches, using a URL-encoded filter. For
     * station 12 the filter is {"where": {"stationid":12}}. The body must be a JSON array; each
     * element is parsed into a GGAPI_Post and appended to listPosts. Returns true only when status
     * 200, reading and parsing all succeed.
     */
    private boolean fetchPosts(int stationid)
    {
        InputStream is = null;
        boolean rezult=false;
        HttpURLConnection conn = null;
        try
        {

            String filter="{\"where\": {"+
                    "\"stationid\":"+stationid+
                    "}}";
            String srvurl="http://stations.example:3034/api/Posts?filter="+URLEncoder.encode(filter, "UTF-8");
            conn = (HttpURLConnection) new URL(srvurl).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode()==HttpURLConnection.HTTP_OK)
            {
                is = conn.getInputStream();
                int read = 0;
                byte[] bytes = new byte[4096];

                while ((read = is.read(bytes, 0, bytes.length)) != -1)
                {
                    // Once allstop is set, reading stops; the partial text then normally fails to
                    // parse, and the method returns false.
                    if (allstop) {
                        break;
                    }
                    for (int h=0;h<read;h++)
                    {
                        listJsonBytesPosts.add(bytes[h]);
                    }
                }
                byte[] bytesnew = new byte[listJsonBytesPosts.size()];
                for (int k=0; k < bytesnew.length; k++)
                {
                    bytesnew[k] = listJsonBytesPosts.get(k).byteValue();
                }
                // new String without a charset uses the platform default, which is UTF-8 on
                // Android.
                String jsonStr = new String(bytesnew);
                JSONArray posts=new JSONArray(jsonStr);
                int countposts=posts.length();
                for (int k=0;k<countposts;k++)
                {
                    GGAPI_Post gapost=new GGAPI_Post();
                    gapost.parse(posts.getJSONObject(k));
                    listPosts.add(gapost);
                }
                rezult=true;
            }
            else {
                rezult=false;
                allstop=true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            rezult=false;
            allstop=true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            rezult=false;
            allstop=true;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e) {

                }
            }
            if (conn != null) conn.disconnect();
        }
        return rezult;
    }




    @Override
    public void onStop() {
        super.onStop();
        System.out.println("DialogPost ON STOP");


    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("DialogPost ON RESUME");
        // Every action is bound to the same receiver, so one unregisterReceiver call in onPause
        // removes them all.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, flpostsLoaded);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, flpostSendingStatus);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, fiDoExist);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, fsbcConnectionStatus);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, fsbcUserStatusReceived);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, fscoutUserStatusReceived);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, fprogressBarUpdate);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, fstakeoutLoaded);
        // onActivityResult runs before onResume, so this label shows the new pick count right
        // after the picker returns. For example, three picks show the "selected" text followed by
        // 3.
        if (picsuris.size()<=0)
            tvPicsList.setText(getText(R.string.gs_nopics_selected));
        else
            tvPicsList.setText(getText(R.string.gs_pics_selected1)+" "+ picsuris.size());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops GPS and the satellite listener while the dialog is paused. Unlike stopPosUpdate,
        // it keeps the last fix, so a later post can still use it.
        if (locationManager!=null)
        {
            locationManager.removeUpdates(locationListener);
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.N) {
                locationManager.removeGpsStatusListener(mGpsStatusListener);
            }
            else {
                locationManager.unregisterGnssStatusCallback(gnssStatusCallBack);

            }
        }

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);

    }
    /**
     * Only opens the URI's stream and closes it again with try-with-resources; failures are logged
     * and nothing is returned.
     */
    private void processDataUri(Uri uri)
    {

        try (InputStream stream = getActivity().getContentResolver().openInputStream(uri))
        {
            if (stream == null)
            {
                return;
            }

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * A content URI is named by its DISPLAY_NAME column. Any other scheme, or a missing name,
     * falls back to the last path segment, so "/storage/pics/a.jpg" gives "a.jpg".
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }
    /**
     * Reads the provider's SIZE column. Both a null size and any failure return 0, and
     * onActivityResult and sendFiles both treat 0 as an unknown size.
     */
    public int getFileSize(Uri uri){
        Cursor returnCursor = getActivity().getContentResolver().query(uri, null, null, null, null, null);
        try {
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            return !returnCursor.isNull(sizeIndex)?returnCursor.getInt(sizeIndex):0;
        }
        catch (Throwable ex)
        {
            return 0;
        }
        finally {
            returnCursor.close();
        }
    }

    /**
     * Returns the display name from its last dot on, dot included, so "photo.jpg" gives ".jpg". A
     * name without a dot makes substring(-1) throw, and that case, a detached fragment or any
     * other failure all give "unknown".
     */
    public String getFileExtension(Uri uri){
        if (getActivity()==null)
            return "unknown";
        Cursor returnCursor = getActivity().getContentResolver().query(uri, null, null, null, null, null);
        String extention="unknown";
        try {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            String s=returnCursor.getString(nameIndex);
            int dotpos=s.lastIndexOf(".");
            extention=s.substring(dotpos);
        }
        catch (Exception ex)
        {}
        catch (Throwable ex)
        {

        }
        finally {
            returnCursor.close();
        }
        return extention;
    }


    /**
     * Reads the display name and size of the URI's first row without keeping either value.
     */
    public void dumpImageMetaData(Uri uri) {

        Cursor cursor = getActivity().getContentResolver()
                .query(uri, null, null, null, null, null);

        try {
            // moveToFirst() returns false if the cursor has 0 rows.
            if (cursor != null && cursor.moveToFirst()) {

                cursor.getString(
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                // If the size is unknown, the value stored is null.
                if (!cursor.isNull(sizeIndex)) {
                    cursor.getString(sizeIndex);
                }

            }
        } finally {
            cursor.close();
        }
    }


    /**
     * Decodes the whole image at full size through a read-only file descriptor, which is closed
     * after decoding.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getActivity().getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }
    /**
     * Sets the bar and its caption directly, so it must run on the UI thread.
     */
    private void updateProgressBar(int progress,String txt)
    {

        progressBar.setProgress(progress);
        progressTxt.setText(txt);

    }
    /**
     * Switches which cards, WebViews, buttons and progress views are visible for the given state.
     * SHOWSTNINFO hides the posts card when there are no posts. NEWPOST shows the stake-out and
     * paste buttons only when addloc is true, and the stake-out card only after stake-out was
     * started. UPLOAD uses a determinate bar for the sendFiles progress broadcasts.
     */
    private void progressControl(ProgressState progressState)
    {
        switch (progressState)
        {
            case SHOWSTNINFO:
                vwStation.setVisibility(View.VISIBLE);
                vwPosts.setVisibility(View.VISIBLE);
                cvStation.setVisibility(View.VISIBLE);
                if (listPosts.size()<=0)
                    cvPosts.setVisibility(View.GONE);
                else
                    cvPosts.setVisibility(View.VISIBLE);
                cvStakeOut.setVisibility(View.GONE);
                progressTxt.setText("");
                progressBar.setVisibility(View.GONE);
                progressTxt.setVisibility(View.GONE);
                btCreatePost.setVisibility(View.VISIBLE);
                imbutStake.setVisibility(View.VISIBLE);
                imbutNav.setVisibility(View.VISIBLE);
                imbutPasteCoords.setVisibility(View.GONE);
                break;
            case DOWNLOAD:
                cvStakeOut.setVisibility(View.GONE);
                cvStation.setVisibility(View.GONE);
                cvPosts.setVisibility(View.GONE);
                vwStation.setVisibility(View.GONE);
                vwPosts.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                btCreatePost.setVisibility(View.GONE);
                progressTxt.setText(getString(R.string.gs_loadingstationdata));
                progressTxt.setVisibility(View.VISIBLE);
                imbutStake.setVisibility(View.GONE);
                imbutNav.setVisibility(View.GONE);
                imbutPasteCoords.setVisibility(View.GONE);
                break;
            case NEWPOST:
                cvStation.setVisibility(View.GONE);
                cvPosts.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                progressTxt.setText("");
                progressTxt.setVisibility(View.GONE);
                btCreatePost.setVisibility(View.GONE);
                btPost.setVisibility(View.VISIBLE);
                cvNewPost.setVisibility(View.VISIBLE);
                imbutNav.setVisibility(View.GONE);
                if (addloc)
                {
                    if (stakeouton)
                    cvStakeOut.setVisibility(View.VISIBLE);
                    imbutStake.setVisibility(View.VISIBLE);
                    imbutPasteCoords.setVisibility(View.VISIBLE);
                }
                else {
                    imbutStake.setVisibility(View.GONE);
                    vwStakeOut.setVisibility(View.GONE);
                    imbutPasteCoords.setVisibility(View.GONE);
                }
                break;
            case UPLOAD:
                cvStakeOut.setVisibility(View.GONE);
                cvStation.setVisibility(View.GONE);
                cvPosts.setVisibility(View.GONE);
                vwStation.setVisibility(View.GONE);
                vwPosts.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(false);
                btCreatePost.setVisibility(View.GONE);
                progressTxt.setText("");
                progressTxt.setVisibility(View.VISIBLE);
                cvNewPost.setVisibility(View.GONE);
                btPost.setVisibility(View.GONE);
                imbutStake.setVisibility(View.GONE);
                imbutNav.setVisibility(View.GONE);
                imbutPasteCoords.setVisibility(View.GONE);
                break;
        }

    }
}
