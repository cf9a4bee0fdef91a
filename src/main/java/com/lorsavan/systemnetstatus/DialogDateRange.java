/*
 * Fills two date pickers from the stored range and, on OK, writes the picked days back as epoch
 * milliseconds, then broadcasts the sync action so the tracks are fetched again. Both days are
 * read and written in the device's default time zone. A single day picked for both start and end
 * covers that whole day. Closing the dialog any other way stores nothing.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

/**
 * Lets the user pick the first and the last day of the tracks. The range is stored as "longsdate"
 * (start of the first day) and "longedate" (23:59:59.999 of the last day) in
 * FragmentTracking.SP_NAME, where GGAPI reads it; then the tracks are fetched again as by the
 * toolbar's sync.
 */
public class DialogDateRange extends DialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_daterange, container, false);
        final SharedPreferences sp = getActivity().getSharedPreferences(FragmentTracking.SP_NAME, Context.MODE_PRIVATE);
        final DatePicker start = v.findViewById(R.id.dialog_daterange_start);
        final DatePicker end = v.findViewById(R.id.dialog_daterange_end);
        // With no stored range, both pickers open on today, because the current time is the
        // default for a missing key.
        showDay(start, sp.getLong("longsdate", System.currentTimeMillis()));
        showDay(end, sp.getLong("longedate", System.currentTimeMillis()));

        v.findViewById(R.id.dialog_daterange_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor edit = sp.edit();
                // The start is saved at 00:00:00.000 and the end at 23:59:59.999. Picking 5 March
                // for both therefore gives a range that holds every moment of 5 March.
                edit.putLong("longsdate", dayAt(start, 0, 0, 0, 0));
                edit.putLong("longedate", dayAt(end, 23, 59, 59, 999));
                // commit, unlike apply, finishes the write before it returns, so the range is
                // stored before the sync broadcast goes out.
                edit.commit();
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(Const.tbSync));
                dismiss();
            }
        });
        return v;
    }

    /**
     * Shows the calendar day of millis in the default time zone and drops the time of day.
     */
    private static void showDay(DatePicker picker, long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns the picker's day at the given time as epoch milliseconds. Calendar.set with six
     * fields keeps the current millisecond from getInstance, so the millisecond must be set
     * separately.
     */
    private static long dayAt(DatePicker picker, int hour, int minute, int second, int millisecond) {
        Calendar cal = Calendar.getInstance();
        cal.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth(), hour, minute, second);
        cal.set(Calendar.MILLISECOND, millisecond);
        return cal.getTimeInMillis();
    }
}
