package com.beltatra.unity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** This class is responsible for getting the fine location permission for the app. When running the
 * discovery mode for bluetooth devices in android it is mandatory to have the coarse/fine location
 * granted to the app.
 */
public class LocationPermissionGetter {

    /**
     * Results with any other request code are ignored in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private Context context;

    /**
     * Despite the parameter name, the context is cast to an Activity when requesting, so it must
     * be one.
     */
    LocationPermissionGetter(Context applicationContext){
        context = applicationContext;
    }

    /**
     * Requests the fine location permission if it is not granted yet.
     * @return true if the permission is already granted
     */
    public boolean checkLocationPermission() {
        // Returns false whenever a request was started; the answer only arrives later through
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity)context,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The user denied before, so an explanation is shown first. The request starts
                // only from the positive button; dismissing the dialog starts none.
                new AlertDialog.Builder(context)
                        .setTitle("Hallo Titel")
                        .setMessage("Ich hätte gerne GPS")
                        .setPositiveButton("Kriegst Du!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions((Activity)context,
                                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION );
                            }
                        })
                        .create()
                        .show();
            } else {
                // No explanation needed: the system dialog is requested at once.
                ActivityCompat.requestPermissions((AppCompatActivity)context,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }
    /**
     * Takes the arguments of the activity's permission callback. It only logs a grant and reports
     * nothing back.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
            if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An empty grantResults means the request was cancelled and is treated as not
                    // granted.
                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        Log.i("Unity", "Du hast alle Rechte die du brauchst");
                    }
                }
            }
        }
}
