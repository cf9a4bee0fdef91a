/*
 * Inflates the information screen and sets its version line to the version label string, a space
 * and the build's version name.
 */
package com.lorsavan.systemnetstatus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The information screen: the app's name, its version and a short help text.
 */
public class FragmentSettings extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        TextView version = view.findViewById(R.id.settings_version);
        // BuildConfig.VERSION_NAME is generated by the build, so this line follows the app's
        // version without any change here.
        version.setText(getString(R.string.settings_version) + " " + BuildConfig.VERSION_NAME);
        return view;
    }
}
