/*
 * Requests a new order number from the pay host for a given SKU, order key and charge type. Shared
 * device and user parameters go in the URL, while the POST body carries the app, channel, stored
 * device id, device type, current account and token. The listener then gets the server's order
 * number on result 0, or else one of three numeric failure codes.
 */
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

public class GenOrder {

    /**
     * onFaild receives 6 when the reply cannot be parsed, 7 when the request itself fails and 8
     * when the server returns a nonzero result.
     */
    public interface iListener {

        void onSuccess(String orderNo);

        void onFaild(int resultCode);
    }

    public static void work(final String skusId, final String orderKey, final String chargeType, final iListener listener) {

        // The URL ends in an ampersand after the common device and user parameters, and the order
        // fields travel in the map instead.
        String url = new StringBuffer()
                .append(HostUtil.getPayHost())
                .append("/createOrder?")
                .append(DeviceUtil.urlComParameters())
                .append("&")
                .append(User.getInstance().getCommonUrlParams())
                .append("&")
                .toString();


        Map<String, String> map = new HashMap<>();
        LanlalixGame sdk = LanlalixGame.getInstance();
        map.put("appid", String.valueOf(sdk.getAppId()));
        map.put("channel", sdk.getChannel());
        map.put("deviceid", Storage.getInstance().getAppData("lanlalix_device_id"));
        map.put("devicetype", DeviceUtil.deviceType());
        map.put("skusid", skusId);
        map.put("orderkey", orderKey);
        map.put("chargetype", chargeType);

        map.put("account", Account.getInstance().getCurrnetAccount());
        map.put("token", Account.getInstance().getCurrentToken());

        VolleyUtil.getInstance().commonPostReq(url, new IHttpListener<String>() {
            @Override
            public void onSuccess(String response) {

                JSONObject json = null;
                try {
                    json = JSON.parseObject(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A null object covers both a swallowed parse exception and a reply that parsed to
                // nothing.
                if (json == null) {
                    Logger.d("gen order error");
                    listener.onFaild(6);
                    return;
                }

                // fastjson's getIntValue yields 0 for a missing field, so a reply without result
                // takes the success path, and orderNo may then be null.
                int result = json.getIntValue("result");

                if (result == 0) {

                    String orderNo = json.getString("orderNo");

                    listener.onSuccess(orderNo);

                } else {

                    listener.onFaild(8);

                }


            }

            @Override
            public void onError() {
                listener.onFaild(7);
            }
        }, map);

    }


}
