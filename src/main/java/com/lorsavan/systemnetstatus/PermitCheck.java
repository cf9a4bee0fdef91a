/*
 * Checks runtime permissions for an Activity. On API levels below M both checks return true, since
 * permissions were granted at install time there. checkPermission picks a request code by
 * permission. It either requests the permission or broadcasts a message asking the user to grant
 * it, and returns true only when already granted. checkLocatePermission does the same for fine
 * location with a caller-given code and no broadcast. Any request's outcome arrives later in the
 * activity's result callback, not as the return value.
 */
package com.lorsavan.systemnetstatus;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PermitCheck {

    /**
     * Only OK leads to a true result; ASKED_NEVER and NOTGRANTED both give false.
     */
    private enum Tristate {
            ASKED_NEVER,
            NOTGRANTED,
            OK
        }

    public static boolean checkPermission(String Permission_string, Activity actv){
        // The code is 1 for fine location, 2 for external storage and 0 for any other permission.
        int REQUEST_PERMISSION = 0;

        Tristate permitState = Tristate.NOTGRANTED;
        //request code by permission
       if ( Manifest.permission.ACCESS_FINE_LOCATION.equals(Permission_string)) REQUEST_PERMISSION = 1;
       if ( Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(Permission_string)) REQUEST_PERMISSION = 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ActivityCompat.checkSelfPermission(actv, Permission_string) != PackageManager.PERMISSION_GRANTED)) {
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after the user chose not to be asked again. In both cases this branch broadcasts
                // a message instead of requesting.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(actv, Permission_string) ) {
                    permitState = Tristate.ASKED_NEVER;
                    //ask the user to grant the permissions
                    Intent intent = new Intent("com.lorsavan.systemnetstatus.JUST_ANY_MESSAGE");
                    // The broadcast goes out under the action JUST_ANY_MESSAGE with the text under
                    // "amesage"; the listener must use those names.
                    intent.putExtra("amesage", actv.getApplicationContext().getString(R.string.gen_grantallpermissions));
                    LocalBroadcastManager.getInstance(actv.getApplicationContext()).sendBroadcast(intent);
                } else {
                    // Only this branch leaves permitState at NOTGRANTED, so the method returns
                    // false while the system dialog is pending.
                    askPermission(Permission_string,REQUEST_PERMISSION,actv);
                }
            } else permitState = Tristate.OK;

        } else {
            permitState = Tristate.OK;
        }
        if ( permitState == Tristate.OK) return true;
        return false;
    }
    public static void askPermission( String Permisson_string, int REQUEST_PERMISSION, Activity actv ) {
        // Shows the system dialog for a single permission; the code comes back in the activity's
        // result callback.
        ActivityCompat.requestPermissions(actv, new String[]{Permisson_string}, REQUEST_PERMISSION);
    }

    /**
     * When the permission is missing on API M or later, both branches request it with the caller's
     * code and return false. True means it was already granted or the device is below M.
     */
    public static boolean checkLocatePermission( int REQUEST_PERMISSION , Activity actv) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(
                    actv, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        actv, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    System.out.println("SHOULD_REQUEST_PERMISSION");
                    ActivityCompat.requestPermissions(
                            actv, new String[]
                                    {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
                    // False here means the request is in flight, not that it was denied.
                    return false;
                } else {
                    System.out.println("SHOULD_NOT_RENEVER_GET_TRIGGERED");
                    if ((ActivityCompat.checkSelfPermission(
                            actv, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                        ActivityCompat.requestPermissions(
                                actv,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                REQUEST_PERMISSION);
                        return false;
                    }
                }
            }
        }
        return true;
    }


}
