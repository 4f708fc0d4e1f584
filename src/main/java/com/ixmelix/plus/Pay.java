/*
 * Implements PayInstance on top of the WeChat SDK. init must run before pay, because it creates
 * the API handle that pay uses. Each pay call copies the order's fields into a PayReq and sends
 * it. Only the first order registers its app id, and getPayAppId returns that id afterwards, or an
 * empty string before any order.
 */
package com.ixmelix.plus;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.alvedor.jmq.mobileapp.api.PayInstance;
import net.alvedor.jmq.mobileapp.api.PayOrder;

public class Pay implements PayInstance {

    private IWXAPI wxApi;
    /**
     * Set after the first registration, so later orders with a different app id are sent without
     * registering again and leave payAppId unchanged.
     */
    private boolean isRegister = false;

    private String payAppId = "";

    @Override
    public void init(Context appContext) {
        wxApi = WXAPIFactory.createWXAPI(appContext, null);
        Log.i("init", "pay");
    }

    @Override
    public void pay(PayOrder order) {
        // The app id only becomes known with the first order
        if (!isRegister) {
            payAppId = order.appId;
            wxApi.registerApp(order.appId);
            isRegister = true;
        }
        PayReq req = new PayReq();
        req.appId = order.appId;
        req.partnerId = order.partnerId;
        req.prepayId = order.prepayId;
        req.packageValue = order.packageStr;
        req.nonceStr = order.nonceStr;
        req.timeStamp = order.timestamp;
        req.sign = order.sign;
        wxApi.sendReq(req);
    }

    @Override
    public String getPayAppId() {
        return payAppId;
    }
}
