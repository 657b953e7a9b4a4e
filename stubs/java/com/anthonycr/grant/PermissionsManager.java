package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the permission helper library com.anthonycr.grant (not served). It checks which
 * permissions are granted and asks the system for the rest; the activity hands the system's
 * answer to notifyPermissionsChange. Each request ends in exactly one call of its action:
 * onGranted once all are granted, or onDenied for the first one refused.
 */
public class PermissionsManager {
    private static final int REQUEST_CODE = 1;
    private static PermissionsManager instance;

    private final List<Request> mPending = new ArrayList<>();

    private static class Request {
        final Set<String> waiting;
        final PermissionsResultAction action;
        String refused;

        Request(Set<String> waiting, PermissionsResultAction action) {
            this.waiting = waiting;
            this.action = action;
        }
    }

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    public void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions,
                                                        PermissionsResultAction action) {
        Set<String> missing = new LinkedHashSet<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        synchronized (this) {
            mPending.add(new Request(missing, action));
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    public void notifyPermissionsChange(String[] permissions, int[] results) {
        List<Request> answered = new ArrayList<>();
        synchronized (this) {
            Iterator<Request> it = mPending.iterator();
            while (it.hasNext()) {
                Request request = it.next();
                for (int i = 0; i < permissions.length && i < results.length; i++) {
                    if (!request.waiting.contains(permissions[i])) {
                        continue;
                    }
                    if (results[i] != PackageManager.PERMISSION_GRANTED) {
                        request.refused = permissions[i];
                        break;
                    }
                    request.waiting.remove(permissions[i]);
                }
                if (request.refused != null || request.waiting.isEmpty()) {
                    it.remove();
                    answered.add(request);
                }
            }
        }
        // Called outside the lock, so an action may start a new request.
        for (Request request : answered) {
            if (request.refused != null) {
                request.action.onDenied(request.refused);
            } else {
                request.action.onGranted();
            }
        }
    }
}
