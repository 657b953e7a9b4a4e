/*
 * Continues SDK start-up by calling Init.afterIpInit when the IP check finishes.
 */
package com.lanlalix.sdk;

import com.lanlalix.sdk.util.DeviceUtil;

final class InitIpListener implements DeviceUtil.IIpInitListener {
    @Override
    public void onFinish() {
        Init.afterIpInit();
    }
}
