/*
 * Wraps Android runtime permission requests in a builder. The caller sets one permission with
 * withPermission, a success Runnable and a denied Runnable, optionally a permanent-deny Runnable,
 * and then calls request. Below API 23 success runs at once; otherwise only ungranted permissions
 * are requested under code 98, possibly after a rationale dialog. The host must pass its
 * onRequestPermissionsResult to this helper, which runs at most one listener and then clears them
 * all, so the listeners must be set again before the next request.
 */
package com.talrivo.anyvideodownloader.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private String[] permissions;

    private AlertDialog.Builder rationaleBuilder;
    private Runnable successListener;
    private Runnable deniedListener;
    private Runnable permanentDenyListener;
    private Activity activity;
    /**
     * Used in place of activity whenever activity is null, for the context, the permission checks
     * and the requests.
     */
    private Fragment fragment;

    /**
     * String resource id for the rationale's positive button; it is reset to 0 together with the
     * builder.
     */
    private int rationaleButtonText;
    private int rationaleButtonColor = 0;


    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    @SuppressLint("NewApi")
    private void requestPermissionsOrRationale(String[] deniedPermissions) {
        // The rationale is shown only when a builder is set and the platform advises a rationale
        // for every denied permission; one permission without that advice sends the plain request.
        if (rationaleBuilder != null && shouldShowRationaleForAll(deniedPermissions)) {
            showRationale(deniedPermissions);
        } else {
            requestPermissions(deniedPermissions);
        }
    }

    @SuppressLint("NewApi")
    private void handleSinglePermission(String permission) {
        // Permanent denial takes priority and skips the denied listener; if no permanent-deny
        // listener is set, neither listener runs.
        if (isPermanentlyDenied(permission)) {
            notifyPermanentDenied();
        }else {
            deniedListener.run();
        }
        clearListeners();
    }

    private boolean shouldShowRationaleForAll(String[] deniedPermissions) {
        for (String permission : deniedPermissions) {
            if (isPermanentlyDenied(permission)) return false;
        }
        return true;
    }

    private Context getAvailableContext() {
        return activity == null ? fragment.getContext() : activity;
    }

    private void showRationale(final String[] deniedPermissions) {
        rationaleBuilder.setPositiveButton(rationaleButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The request is made only after the user confirms the rationale; closing the
                // dialog any other way makes no request and runs no listener.
                requestPermissions(deniedPermissions);
            }
        });

        AlertDialog dialog = rationaleBuilder.create();
        dialog.show();

        // The colour is applied after show, because the AlertDialog only returns its buttons once
        // it has been shown; a value of 0 leaves the theme colour.
        if (rationaleButtonColor != 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(rationaleButtonColor);
        }
    }

    private boolean isPermissionMissing(String permission) {
        return activity == null ? ContextCompat.checkSelfPermission(fragment.getContext(), permission) != PackageManager.PERMISSION_GRANTED :
                ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    private void checkAndRequest() {
        if (isMarshmallowOrLater()) {
            requestUngranted();
        } else {
            successListener.run();
        }
    }

    @SuppressLint("NewApi")
    private void requestPermissions(String[] deniedPermissions) {
        if (activity == null) {
            fragment.requestPermissions(deniedPermissions, 98);
        } else {
            activity.requestPermissions(deniedPermissions, 98);
        }
    }

    @SuppressLint("NewApi")
    private boolean isPermanentlyDenied(String permission) {
        if (activity == null) {
            return !fragment.shouldShowRequestPermissionRationale(permission);
        }

        return !activity.shouldShowRequestPermissionRationale(permission);
    }

    private void requestUngranted() {
        String[] deniedPermissions = getUngrantedPermissions();
        // When every permission is already granted, no request is made and success runs
        // synchronously inside request().
        if (deniedPermissions.length > 0) {
            requestPermissionsOrRationale(deniedPermissions);
        } else {
            successListener.run();
        }
    }

    private boolean hasListeners() {
        // The permanent-deny listener is optional and is not checked here.
        return successListener != null && deniedListener != null;
    }

    private boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private String[] getUngrantedPermissions() {
        List<String> deniedPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (isPermissionMissing(permission)) {
                deniedPermissions.add(permission);
            }
        }

        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    private void notifyPermanentDenied() {
        if (permanentDenyListener != null) {
            permanentDenyListener.run();
        }
    }

    private void clearListeners() {
        deniedListener = null;
        successListener = null;
        if (rationaleBuilder != null) {
            rationaleBuilder = null;
            rationaleButtonText = 0;
        }
        if (permanentDenyListener != null) {
            permanentDenyListener = null;
        }
    }

    public PermissionHelper setSuccessListener(Runnable successListener) {
        this.successListener = successListener;
        return this;
    }

   public PermissionHelper setDeniedListener(Runnable deniedListener) {
        this.deniedListener = deniedListener;
        return this;
    }


    public PermissionHelper withPermission(String permission) {
        // Replaces any earlier set with a single permission; both the request and the result
        // handling read this array.
        this.permissions = new String[]{permission};
        return this;
    }


    public void request() {
        if (!hasListeners()) throw new RuntimeException("permissionSuccessListener or " +
                "permissionDeniedListener have null reference. You must realize onSuccess and " +
                "onDenied methods");

        checkAndRequest();
    }

    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This reads the current grant state of the requested permissions rather than the arrays,
        // which an interrupted request leaves empty, and reports only the first permission still
        // missing. Results for other request codes are not this helper's.
        if (requestCode == 98) {
            for (String permission : this.permissions) {
                if (isPermissionMissing(permission)) {
                    handleSinglePermission(permission);
                    return;
                }
            }

            // Success runs only when every permission in the stored set is now granted.
            successListener.run();
            clearListeners();
        }
    }


    public void openAppSettings() {
        Context context = getAvailableContext();

        Intent intent = new Intent();
        // The package URI targets this app's own details screen, where the user can grant a
        // permission after a permanent denial.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public PermissionHelper setPermanentDenyListener(Runnable permanentDenyListener) {
        this.permanentDenyListener = permanentDenyListener;
        return this;
    }
}
