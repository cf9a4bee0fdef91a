package com.lorsavan.systemnetstatus;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Lets the user choose which tracks are shown: realtime connections, NMEA logs or XML logs. The
 * radio button's id is the stored track type (Settings.saveTrackType); then the tracks are fetched
 * again as by the toolbar's sync.
 */
public class DialogTrackType extends DialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_tracktype, container, false);
        final Settings settings = new Settings(getActivity());
        RadioGroup group = v.findViewById(R.id.dialog_tracktype_group);
        group.check(settings.getTrackType());
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                settings.saveTrackType(checkedId);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(Const.tbSync));
                dismiss();
            }
        });
        return v;
    }
}
