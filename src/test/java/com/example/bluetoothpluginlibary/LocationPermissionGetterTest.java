/*
 * Checks LocationPermissionGetter against a fresh AppCompatActivity. When fine location is already
 * granted, checkLocationPermission returns true and requests nothing. Otherwise it requests the
 * permission with its own request code, or first shows a rationale dialog whose positive button
 * makes the request. onRequestPermissionsResult logs its success line under certain conditions
 * only, and the last test pins down which.
 */
package com.example.bluetoothpluginlibary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionGetterTest {
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private Activity activity;
    private LocationPermissionGetter getter;

    @Before
    public void activity() {
        // A new activity per test keeps granted permissions and recorded requests from carrying
        // over.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        getter = new LocationPermissionGetter(activity);
    }

    @Test
    public void grantedNeedsNoRequest() {
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        assertTrue(getter.checkLocationPermission());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void notGrantedIsRequested() {
        assertFalse(getter.checkLocationPermission());
        assertEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The request must use the class constant, the same code the result handler checks.
        assertEquals(LocationPermissionGetter.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void rationaleDialogComesFirst() {
        // With a rationale flagged, the getter must show the dialog instead of requesting straight
        // away.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        assertFalse(getter.checkLocationPermission());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the request is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    private static long grantLogs() {
        // Matches the getter's success log line word for word, so changing that text breaks these
        // tests.
        return ShadowLog.getLogsForTag("Unity").stream().filter(log -> log.msg.equals("Du hast alle Rechte die du brauchst")).count();
    }

    @Test
    public void resultIsLoggedOnlyForAGrantedLocationRequest() {
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // The result says granted but the app does not hold the permission, so nothing is logged.
        getter.onRequestPermissionsResult(LocationPermissionGetter.MY_PERMISSIONS_REQUEST_LOCATION, new String[]{LOCATION}, granted);
        assertEquals(0, grantLogs());
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        // Request code 1 is not the location code and is ignored.
        getter.onRequestPermissionsResult(1, new String[]{LOCATION}, granted);
        // Empty grant results are ignored even though the permission is now held.
        getter.onRequestPermissionsResult(LocationPermissionGetter.MY_PERMISSIONS_REQUEST_LOCATION, new String[]{LOCATION}, new int[0]);
        assertEquals(0, grantLogs());
        // Only the right code, a granted result and a held permission together log the line, once.
        getter.onRequestPermissionsResult(LocationPermissionGetter.MY_PERMISSIONS_REQUEST_LOCATION, new String[]{LOCATION}, granted);
        assertEquals(1, grantLogs());
    }
}
