/*
 * Singleton holding the current game role's id, server, name and level as strings; they can be set
 * together or one by one, and clearRoleInfo resets all four to empty strings. getCommonUrlParams
 * turns them into a query-string fragment.
 */
package com.lanlalix.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class User {
    private static User m_instance = null;
    /**
     * Empty until set, so before setRoleInfo the fragment is
     * "uid=&serverid=&rolename=&rolelevel=".
     */
    private String mRoleId = "";
    private String mServerId = "";
    private String mRoleName = "";
    private String mRoleLevel = "";

    public static synchronized User getInstance() {
        if(m_instance == null) {
            synchronized (User.class) {
                if(m_instance == null) {
                    m_instance = new User();
                }
            }
        }
        return m_instance;
    }

    private User() {

    }

    public String getRoleId() {
        return mRoleId;
    }

    public void setRoleId(String id) {
        mRoleId = id;
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String id) {
        mServerId = id;
    }

    public String getRoleName() {
        return mRoleName;
    }

    public void setRoleName(String name) {
        mRoleName = name;
    }

    public String getRoleLevel() {
        return mRoleLevel;
    }

    public void setRoleLevel(String level) {
        mRoleLevel = level;
    }

    public void setRoleInfo(String roleId, String serverId, String roleName, String roleLevel) {
        mRoleId = roleId;
        mServerId = serverId;
        mRoleName = roleName;
        mRoleLevel = roleLevel;
    }

    public void clearRoleInfo() {
        mRoleId = "";
        mServerId = "";
        mRoleName = "";
        mRoleLevel = "";
    }

    /**
     * Only the role name is URL-encoded, as UTF-8; the other values go in as stored. Role 42 on
     * server 3 named "Bob Lee" at level 10 gives uid=42&serverid=3&rolename=Bob+Lee&rolelevel=10.
     * If encoding fails, the raw name is used.
     */
    public String getCommonUrlParams() {
        String roleName = mRoleName;
        try {
            roleName = URLEncoder.encode(mRoleName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return String.format("uid=%s&serverid=%s&rolename=%s&rolelevel=%s", mRoleId, mServerId, roleName, mRoleLevel);
    }
}
