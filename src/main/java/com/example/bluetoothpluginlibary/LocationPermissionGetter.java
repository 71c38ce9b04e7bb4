/*
 * Requests fine location permission at runtime for the Activity passed in as context.
 * checkLocationPermission returns true at once when the permission is granted. Otherwise it starts
 * a request, first showing an explanation dialog when shouldShowRequestPermissionRationale says
 * so, and returns false before the user answers. The answer comes back under request code 99
 * through onRequestPermissionsResult, which has to be called with it because this class is not an
 * Activity.
 */
package com.example.bluetoothpluginlibary;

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

public class LocationPermissionGetter {

    private Context context;

    /**
     * context has to be an AppCompatActivity, because the request paths cast it to one.
     */
    LocationPermissionGetter(Context context) {
        this.context = context;
    }

    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    public boolean checkLocationPermission() {
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){

            // Shows an explanation dialog to users who have denied the permission
            // before, then the request pops up again.
            if(ActivityCompat.shouldShowRequestPermissionRationale(((AppCompatActivity)context),Manifest.permission.ACCESS_FINE_LOCATION)) {
                // On this path the request is made only when the positive button is tapped;
                // dismissing the dialog makes no request.
                new AlertDialog.Builder(context)
                        .setTitle("Hallo Titel")
                        .setMessage("Ich hätte gerne GPS")
                        .setPositiveButton("Kriegst Du!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(((Activity)context),new String[]{Manifest.permission.ACCESS_FINE_LOCATION},MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        }).create().show();
            }
            else{

                // The app is meant to have the Location Permission inside the Manifest.xml
                // But must ask for the permission manually from the user
                ActivityCompat.requestPermissions(((AppCompatActivity)context),new String[]{Manifest.permission.ACCESS_FINE_LOCATION},MY_PERMISSIONS_REQUEST_LOCATION);
            }
            // false means only that the permission was missing at the time of the call, not that
            // the user refused it.
            return false;
        }
        return true;
    }




        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_LOCATION: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        // The permission is checked again with the system before logging. Nothing
                        // else happens on grant, and a denial passes silently.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {

                            Log.i("Unity", "Du hast alle Rechte die du brauchst");
                        }

                    }
                    return;
                }
            }
        }


    }
