/*
 * Shows the signed-in user's account details from two services, each in its own card with a
 * WebView, and drives every step through local broadcasts. onCreateView builds the two API objects
 * and finds the views. onResume registers one receiver for all filters and then sends itself
 * TB_SYNC, which starts a user check on whichever service the current registration names. Later
 * broadcasts either restart the fetch (hiding the card) or deliver data, which is rendered as HTML
 * into the matching WebView. onPause unregisters the receiver, so broadcasts are handled only
 * while the fragment is resumed.
 */
package com.lorsavan.systemnetstatus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentUserDetails#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentUserDetails extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public FragmentUserDetails() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentUserDetails.
     */
    public static FragmentUserDetails newInstance(String param1, String param2) {
        // The values go into the arguments Bundle rather than fields, because Android restores
        // arguments when it recreates the fragment and onCreate reads them back from there.
        FragmentUserDetails fragment = new FragmentUserDetails();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor, and then both
        // params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    /**
     * Each filter matches one action string, and onReceive compares against the same literals, so
     * renaming an action means changing both places.
     */
    private IntentFilter ftbSync = new IntentFilter("com.lorsavan.systemnetstatus.TB_SYNC");
    private IntentFilter fSpiderUserDataReceived = new IntentFilter("com.lorsavan.systemnetstatus.SPIDER_USER_DATA_RECEIVED");
    private IntentFilter fSpiderIdoExistIn = new IntentFilter("com.lorsavan.systemnetstatus.SPIDER_I_DO_EXIST_IN");
    /**
     * The card and WebView fields stay null until onCreateView assigns them; the receiver
     * dereferences them without checks.
     */
    private CardView spiderCV = null ;
    private WebView spiderWV = null ;

    private IntentFilter fScoutUserDataReceived = new IntentFilter("com.lorsavan.systemnetstatus.SCOUT_USER_DATA_RECEIVED");
    private IntentFilter fScoutIdoExistIn = new IntentFilter("com.lorsavan.systemnetstatus.SCOUT_I_DO_EXIST_IN");
    private CardView scoutCV = null ;
    private WebView scoutWV = null ;

    private SBCAPI spiderAPI;
    private ScoutAPI scoutAPI;
    private String blankpage = "<!DOCTYPE html><html><head><meta charset=utf-8 /></head><body></body></html>";

    /**
     * A single receiver serves all filters and branches on the action. LocalBroadcastManager
     * delivers on the main thread, so the handlers may touch views directly.
     */
    private BroadcastReceiver aLocalBroadcastRx = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ct, Intent i) {
            String action = i.getAction();
            if ("com.lorsavan.systemnetstatus.TB_SYNC".equals(action)) {
                // A status message goes out first, so the user sees a connecting notice before the
                // service check starts.
                Intent ii = new Intent("com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
                ii.putExtra("amesage", ct.getString(R.string.sbc_connecting));
                LocalBroadcastManager.getInstance(ct).sendBroadcast(ii);

                // The registration is read afresh on every sync, so a change of account takes
                // effect on the next TB_SYNC. Any value other than 0 or 1 starts no check.
                int curUserReg = new UserManager(
                        getActivity().getApplicationContext()).getCurrentUserRegistration();
                switch (curUserReg) {
                    case 0: // registered in SBC
                        spiderAPI.checkUser(Const.REPORT_TOSNACKBAR);
                        break;
                    case 1: // registered in GG Scout
                        scoutAPI.checkUser(Const.REPORT_TOSNACKBAR);
                        break;
                    default:
                        break;
                }
            }

            if ("com.lorsavan.systemnetstatus.SPIDER_I_DO_EXIST_IN".equals(action)) {
                // The card is hidden and the API state reset before a new fetch, so stale data
                // stays out of view until a SPIDER_USER_DATA_RECEIVED broadcast shows the card
                // again.
                spiderCV.setVisibility(View.GONE);
                spiderAPI.reset();
                spiderAPI.fetchUserData(Const.REPORT_TOSNACKBAR);
            }

            if ("com.lorsavan.systemnetstatus.SPIDER_USER_DATA_RECEIVED".equals(action)) {
                spiderCV.setVisibility(View.VISIBLE);
                // The HTML comes whole from the API object and is loaded with a null base URL.
                spiderWV.loadDataWithBaseURL(null,
                        spiderAPI.getAllUserData(getActivity().getApplicationContext()),
                        "text/html", "utf-8", null);
            }

            if ("com.lorsavan.systemnetstatus.SCOUT_USER_DATA_RECEIVED".equals(action)) {
                scoutCV.setVisibility(View.VISIBLE);
                scoutWV.loadDataWithBaseURL(null,
                        scoutAPI.getAllUserData(getActivity().getApplicationContext()),
                        "text/html", "utf-8", null);
            }
        }
    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_details, container, false);

        // API objects and views are created per inflated view. The receiver needs them, so it is
        // registered only later, in onResume.
        spiderAPI = new SBCAPI(getActivity().getApplicationContext());
        spiderCV = view.findViewById(R.id.spidercv);
        spiderWV = view.findViewById(R.id.spiderwv);

        scoutAPI = new ScoutAPI(getActivity().getApplicationContext());
        scoutCV = view.findViewById(R.id.scoutcv);
        scoutWV = view.findViewById(R.id.scoutwv);

        return view;
    }



    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // All five filters are registered before TB_SYNC is sent. Sending it earlier would reach
        // no receiver, and no refresh would start when the fragment resumes.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(aLocalBroadcastRx, ftbSync);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(aLocalBroadcastRx, fSpiderIdoExistIn);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(aLocalBroadcastRx, fSpiderUserDataReceived);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(aLocalBroadcastRx, fScoutIdoExistIn);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .registerReceiver(aLocalBroadcastRx, fScoutUserDataReceived);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .sendBroadcast(new Intent("com.lorsavan.systemnetstatus.TB_SYNC"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // One unregister call removes this receiver from every filter it was registered with.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                .unregisterReceiver(aLocalBroadcastRx);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
