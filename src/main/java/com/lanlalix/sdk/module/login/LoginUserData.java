/*
 * Holds the result of a login or account switch: account and role ids, account type, token and
 * display name, plus the game server to connect to and the raw user info JSON.
 */
package com.lanlalix.sdk.module.login;

public class LoginUserData {
    public String aid;
    public String uid;
    public String accountType;
    /**
     * The account switch path passes false.
     */
    public boolean isNew;
    public String token;
    public String displayName;
    public String deviceId;
    public String ip;
    public int port;
    public String zone;
    public String serverName;
    public int serverId;
    public int serverState;
    /**
     * JSON array text; SwitchAccount fills it from serverInfo.userInfo.
     */
    public String userInfoJson;

    /**
     * -1 marks port, serverId and serverState as unset, as empty strings do for the text fields.
     */
    public LoginUserData() {
        aid = "";
        uid = "";
        accountType = "";
        isNew = false;
        token = "";
        displayName = "";
        deviceId = "";
        ip = "";
        port = -1;
        zone = "";
        serverName = "";
        serverId = -1;
        serverState = -1;
        userInfoJson = "";
    }

    /**
     * Chains to the no-argument constructor first, so the server fields keep their unset defaults.
     */
    public LoginUserData(String aid, String uid, String accountType, boolean isNew, String token, String displayName, String deviceId) {
        this();
        this.aid = aid;
        this.uid = uid;
        this.accountType = accountType;
        this.isNew = isNew;
        this.token = token;
        this.displayName = displayName;
        this.deviceId = deviceId;
    }

    /**
     * Sets every field directly without this(), so nothing is defaulted and null arguments stay
     * null.
     */
    public LoginUserData(String aid, String uid, String accountType, boolean isNew, String token, String displayName,
                         String deviceId, String ip, int port, String zone, String serverName, int serverId, int serverState,
                         String userInfoJson) {
        this.aid = aid;
        this.uid = uid;
        this.accountType = accountType;
        this.isNew = isNew;
        this.token = token;
        this.displayName = displayName;
        this.deviceId = deviceId;
        this.ip = ip;
        this.port = port;
        this.zone = zone;
        this.serverName = serverName;
        this.serverId = serverId;
        this.serverState = serverState;
        this.userInfoJson = userInfoJson;
    }
}
