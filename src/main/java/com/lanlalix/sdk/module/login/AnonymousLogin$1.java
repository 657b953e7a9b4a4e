package com.lanlalix.sdk.module.login;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanlalix.harbingers.gp.R;
import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.i.IHttpListener;
import com.lanlalix.sdk.util.Storage;
import com.orhanobut.logger.Logger;

/**
 * Handles the anonymous login reply, setting the shared finish flag before every callback.
 */
class AnonymousLogin$1 implements IHttpListener<String> {

    final AnonymousLogin outer;


    final ILoginUserListener cb;
    final String deviceID;

    AnonymousLogin$1(AnonymousLogin outer, ILoginUserListener cb, String deviceID) {
        this.outer = outer;


        this.cb = cb;
        this.deviceID = deviceID;
    }

    public void onSuccess(String response) {
        // A reply arriving after stop, or after a result was already reported, is ignored.
        if(outer.isFinish){
            return;
        }
        JSONObject json = null;
        try {
            json = JSON.parseObject(response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Codes: 6 for an unreadable reply, 7 for a transport error, 8 for a nonzero result.
        if (json == null) {
            Logger.d("login faild!!backend response error!!");
            outer.isFinish = true;
            cb.onFaild(6);
            return;
        }

        int result = json.getIntValue("result");

        if (result == 0) {

            // The account and role ids are stored before the callback, and binding later reads
            // them back from storage.
            String aid = json.getLong("aid").toString();
            Storage.getInstance().setAppData("lanlalix_account_id", aid, true);
            String uid = json.getLong("uid").toString();
            Storage.getInstance().setAppData("lanlalix_role_id", uid, true);
            boolean isNew = json.getIntValue("isNew") == 1;
            String token = json.getString("token");
            // The display name is the localized anonymous string, while the account type passed is
            // the literal "anonymous".
            String m_accountType = LanlalixGame.getInstance().getContext().getString(R.string.anonymous);


            JSONObject serverInfoJSON = json.getJSONObject("serverInfo");
            String socketAddress = serverInfoJSON.getString("ip");
            int port = serverInfoJSON.getIntValue("socketPort");
            String zone = serverInfoJSON.getString("zone");
            String serverName = serverInfoJSON.getString("name");
            int serverId = serverInfoJSON.getIntValue("serverId");
            int serverState = serverInfoJSON.getIntValue("state");
            JSONArray roleArray = serverInfoJSON.getJSONArray("userInfo");
            LoginUserData data = new LoginUserData(aid, uid, "anonymous", isNew, token, m_accountType, deviceID, socketAddress, port, zone, serverName, serverId, serverState, roleArray.toJSONString());
            // Finish is set before the callback, so a stop made from inside it reports no
            // interrupt as well.
            outer.isFinish = true;
            cb.onSuccess(data);

        } else {
            outer.isFinish = true;
            cb.onFaild(8);
        }

    }

    public void onError() {

        if(outer.isFinish){
            return;
        }
        outer.isFinish = true;
        Logger.d("login faild!!http error!!");
        cb.onFaild(7);
    }
}
