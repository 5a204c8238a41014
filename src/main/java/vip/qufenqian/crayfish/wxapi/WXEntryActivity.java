package vip.qufenqian.crayfish.wxapi;

import android.text.TextUtils;

import org.json.JSONObject;

import qfq.sdk.common.storage.SpUtils;
import qfq.sdk.common.EventReporter;
import qfq.sdk.core.login.LoginManager;
import qfq.sdk.core.ui.ToastUtils;

import vip.qqf.component.sdk.QfqManager;

/**
 * Uses the SDK's own WeChat handling when it is enabled in the config;
 * otherwise handles WeChat binding here.
 */
public class WXEntryActivity extends vip.qqf.component.wx.WXEntryActivity {
    @Override
    public void onLoginCancel() {
        // The config flag is read on each callback. When it is off, every cancel, denial or
        // failure reports false to LoginManager.
        if (QfqManager.getInstance().getConfig().isWxLoginEnabled()) {
            super.onLoginCancel();
        } else {
            LoginManager.getInstance().notifyLoginResult(false);
        }

    }

    @Override
    public void onUserInfoReceived(JSONObject info) {
        if (QfqManager.getInstance().getConfig().isWxLoginEnabled()) {
            super.onUserInfoReceived(info);
        } else {
            // On this path info must not be null. optString returns an empty string when the
            // key is absent, so a missing openid and an empty one both count as a failed binding.
            String openid = info.optString("openid");
            if (TextUtils.isEmpty(openid)) {
                EventReporter.create("wechatLogin")
                        .put("login_state", "微信绑定失败,缺少openid")
                        .report();
                LoginManager.getInstance().notifyLoginResult(false);
                ToastUtils.show(getApplicationContext(), "微信绑定失败");
            } else {
                EventReporter.create("wechatLogin")
                        .put("login_state", "微信绑定获取用户信息成功")
                        .report();
                // These values are saved only when openid is non-empty, and login() runs after
                // both writes.
                SpUtils.putString(getApplicationContext(), "login_wx_openid", openid);
                SpUtils.putString(getApplicationContext(), "login_wx_info_detail", info.toString());
                QfqManager.getInstance().login(getApplicationContext());
            }

        }
    }

    @Override
    public void onLoginDenied() {
        if (QfqManager.getInstance().getConfig().isWxLoginEnabled()) {
            super.onLoginDenied();
        } else {
            LoginManager.getInstance().notifyLoginResult(false);
        }
    }

    @Override
    public void onLoginFailed(String message) {
        if (QfqManager.getInstance().getConfig().isWxLoginEnabled()) {
            super.onLoginFailed(message);
        } else {
            LoginManager.getInstance().notifyLoginResult(false);
            ToastUtils.show(getApplicationContext(), "微信绑定失败");
        }

    }
}
