package com.anthonycr.grant;

/**
 * Stand-in for the permission helper library com.anthonycr.grant (not served): the answer to one
 * permission request. Exactly one of the two is called, once.
 */
public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
