package com.lanlalix.sdk.module.billing.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanlalix.sdk.Account;
import com.lanlalix.sdk.LanlalixGame;
import com.lanlalix.sdk.User;
import com.lanlalix.sdk.i.IHttpListener;
import com.lanlalix.sdk.util.DeviceUtil;
import com.lanlalix.sdk.util.HostUtil;
import com.lanlalix.sdk.util.Storage;
import com.lanlalix.sdk.util.VolleyUtil;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a Google Play purchase to the pay host and reports the outcome with a code, a consumable
 * flag and a retry flag.
 */
public class SendToServer {

    public interface iListener {

        void onSuccess();

        void onFaild(int code, boolean consumable, boolean retry);
    }


    public static void gpWork(String orijson, String gpOrderId, String signature, String orderId, String price, String currency, final iListener listener) {

        // Unlike order creation, no trailing "&" follows the common parameters here.
        String url = new StringBuffer()
                .append(HostUtil.getPayHost())
                .append("/google?")
                .append(DeviceUtil.urlComParameters())
                .append("&")
                .append(User.getInstance().getCommonUrlParams())
                .toString();


        Map<String, String> map = new HashMap<>();
        LanlalixGame sdk = LanlalixGame.getInstance();
        map.put("appid", String.valueOf(sdk.getAppId()));
        map.put("channel", sdk.getChannel());
        map.put("deviceid", Storage.getInstance().getAppData("lanlalix_device_id"));
        map.put("account", Account.getInstance().getCurrnetAccount());

        // The server gets the raw purchase JSON, its order id and its signature.
        map.put("orijson", orijson);
        map.put("orderid", orderId);
        map.put("signature", signature);


        VolleyUtil.getInstance().commonPostReq(url, new IHttpListener<String>() {
            @Override
            public void onSuccess(String response) {


                JSONObject json = null;
                try {
                    json = JSON.parseObject(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A null object covers both a swallowed parse error and a reply that parsed to
                // nothing; it reports 6 with consumable false and retry true.
                if (json == null) {
                    Logger.d("gen order error");
                    listener.onFaild(6, false, true);
                    return;
                }

                int result = json.getIntValue("result");

                if (result == 0) {


                    listener.onSuccess();

                } else {

                    // Server result 6 maps to code 8 with the retry flag set.
                    if (result == 6) {

                        listener.onFaild(8, false, true);
                    } else if (result == 6) {

                        listener.onFaild(20, true, false);
                    } else {
                        // Any other nonzero result reports 19 with consumable true and retry
                        // false.
                        listener.onFaild(19, true, false);
                    }


                }
            }

            @Override
            public void onError() {
                // Transport errors report 7 with the same flags as an unreadable reply.
                listener.onFaild(7, false, true);

            }
        }, map);

    }
}
