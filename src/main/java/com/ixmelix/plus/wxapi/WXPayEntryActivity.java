/*
 * Receives WeChat Pay SDK callbacks and forwards the payment outcome to the inherited result page.
 * onCreate builds the API with the configured pay app id and passes it the launch intent, and
 * onNewIntent passes later intents, so the SDK calls onReq or onResp. onResp turns a pay
 * response's errCode into a JSON code and message for redirectPage.
 */
package com.ixmelix.plus.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.alvedor.jmq.mobileapp.GlobalConfig;
import net.alvedor.jmq.mobileapp.activity.PayResultActivity;

import org.json.JSONObject;

public class WXPayEntryActivity extends PayResultActivity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        wxApi = WXAPIFactory.createWXAPI(this, GlobalConfig.INSTANCE.getPayInstance().getPayAppId(), false);
        try{
            Intent intent = getIntent();
            wxApi.handleIntent(intent, this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent rather than the launch one.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.i("pay request", req.toString());
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type are ignored.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            try {
                JSONObject data = new JSONObject();
                if (resp.errCode == 0) { // 成功
                    data.put("code", 0);
                    data.put("message", "success");
                } else if(resp.errCode == -1) { // 错误
                    data.put("code", 1);
                    data.put("message", "failed");
                } else if(resp.errCode == -2) { // 用户取消
                    data.put("code", 2);
                    data.put("message", "cancel");
                }
                // Any other errCode still redirects, with the empty object {}; for example,
                // errCode -2 sends {"code":2,"message":"cancel"}.
                redirectPage("pay_result", data.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
