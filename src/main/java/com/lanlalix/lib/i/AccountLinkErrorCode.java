/*
 * Integer codes that PluginFirebase passes to IAccountLinkListener.onError to say why linking
 * stopped.
 */
package com.lanlalix.lib.i;

public class AccountLinkErrorCode {
    public static final int LINK_ERROR_ANONYMOUS = 1;
    public static final int LINK_ERROR_ALREADY_LINKED = 2;
    public static final int LINK_ERROR_LINK_FAILED = 3;
    public static final int LINK_ERROR_NOT_INIT = 4;
}
