/*
 * Runs SDK start-up in two steps: it waits for the device IP check, then posts device details to
 * the backend init endpoint. The response supplies a device id and country to store, plus the
 * purchasable item list used to set up Pay before Account is initialised. Each failure path shown
 * reports onInitFinish(false). true is reported only when the response parses and contains a pay
 * array.
 */
package com.lanlalix.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanlalix.sdk.i.IHttpListener;
import com.lanlalix.sdk.module.billing.Sku;
import com.lanlalix.sdk.util.DeviceUtil;
import com.lanlalix.sdk.util.HostUtil;
import com.lanlalix.sdk.util.Java2C;
import com.lanlalix.sdk.util.Storage;
import com.lanlalix.sdk.util.VolleyUtil;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

@Java2C
public class Init {
    /**
     * afterIpInit runs from InitIpListener once DeviceUtil finishes its IP check, so
     * DeviceUtil.getIp is read only after that check.
     */
    public static void init() {
        DeviceUtil.checkIp(new InitIpListener());
    }

    public static void afterIpInit() {
        // Read before the request so the callback can tell a first launch, with no stored device
        // id, from a returning device.
        final String deviceId = Storage.getInstance().getAppData("lanlalix_device_id");
        final String accountType = Storage.getInstance().getAppData("lanlalix_account_type");
        StringBuffer url = new StringBuffer().append(HostUtil.getHost()).append("/init?");
        Map<String, String> params = new HashMap<>();
        params.put("ip", DeviceUtil.getIp());
        params.put("appid", String.valueOf(LanlalixGame.getInstance().getAppId()));
        params.put("devicetype", DeviceUtil.deviceType());
        params.put("supportgoogle", DeviceUtil.isSupportGoogleService(LanlalixGame.getInstance().getContext()) ? "1" : "0");
        // Example: on first launch the stored id is null, so a locally generated id is sent with
        // newdevice "1"; later launches send the stored id with newdevice "0".
        if (null == deviceId) {
            params.put("deviceid", DeviceUtil.getSimpleUniqueId());
            params.put("newdevice", "1");
        } else {
            params.put("deviceid", deviceId);
            params.put("newdevice", "0");
        }
        VolleyUtil.getInstance().commonPostReq(url.toString(), new IHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                JSONObject json = null;
                try {
                    json = JSON.parseObject(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A parse exception is only printed and leaves json null, so a response that does
                // not parse ends here as a failed init.
                if (null == json) {
                    Logger.d("init sdk faild!!backend response error!!");
                    LanlalixGame.getInstance().onInitFinish(false);
                    return;
                }
                String tmpDeviceId = json.getString("deviceId");
                String fromCn = String.valueOf(json.getInteger("fromcn"));
                // A new device stores the server's device id and country and is marked anonymous,
                // then all of it is persisted with one saveAppData call.
                if (null == deviceId) {
                    Storage.getInstance().setAppData("lanlalix_device_id", tmpDeviceId, false);
                    Storage.getInstance().setAppData("lanlalix_country", fromCn, false);
                    Storage.getInstance().setAppData("lanlalix_account_type", Account.ACCOUNT_TYPE_ANONYMOUS, false);
                    Storage.getInstance().saveAppData();
                } else {
                    // For a known device, only anonymous accounts take the server's device id and
                    // country; other account types keep their stored values.
                    if (accountType.equals(Account.ACCOUNT_TYPE_ANONYMOUS)) {
                        Storage.getInstance().setAppData("lanlalix_country", fromCn, false);
                        Storage.getInstance().setAppData("lanlalix_device_id", tmpDeviceId, false);
                        Storage.getInstance().setAppData("lanlalix_country", fromCn, false);
                        Storage.getInstance().saveAppData();
                    }
                }
                // check pay config
                String publicKey = json.getString("base64publickey");
                JSONArray array = json.getJSONArray("pay");
                // The device data stored above stays saved even when the pay list is missing and
                // init is reported as failed.
                if (null == array) {
                    LanlalixGame.getInstance().onInitFinish(false);
                    Logger.d("init faild!! pay config parse error");

                } else {
                    // Items are keyed by their id, so a repeated id keeps the last matching entry
                    // in the array.
                    Map<String, Sku.SkuS> sku = new HashMap<>();
                    for (Object obj : array) {
                        JSONObject payConfig = JSON.parseObject(obj.toString());
                        String id = payConfig.getString("id");
                        String gpSkuId = payConfig.getString("gpskuid");
                        String price = payConfig.getString("price");
                        String cnprice = payConfig.getString("cnprice");
                        String currencyCode = payConfig.getString("currencycode");
                        sku.put(id, new Sku.SkuS(id, gpSkuId, price, currencyCode, cnprice));
                    }
                    // Order matters: Pay first, then Account.init, then the success report, so the
                    // game hears of success only after billing and account state are both set up.
                    Pay.getInstance().init(LanlalixGame.getInstance().getContext(), publicKey, sku, LanlalixGame.getInstance().isDebug());
                    Account.getInstance().init();
                    LanlalixGame.getInstance().onInitFinish(true);
                }
            }

            @Override
            public void onError() {
                Logger.d("init faild!!http error!!");
                LanlalixGame.getInstance().onInitFinish(false);
            }
        }, params);
    }
}
