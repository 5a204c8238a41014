/*
 * WeChat's app starts this activity with a sign-in result; onCreate passes the intent to the
 * WeChat SDK, which calls back onReq or onResp. A success goes to a worker thread that calls the
 * OAuth API twice and then posts back to the main thread. Any other result picks its hook at once.
 * Each hook ends in exactly one LoginManager notification.
 */
package vip.qqf.component.wx;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import qfq.sdk.common.storage.SpUtils;
import qfq.sdk.core.login.LoginManager;
import vip.qqf.component.sdk.QfqConfig;
import vip.qqf.component.sdk.QfqManager;

/**
 * The SDK's WeChat entry: receives WeChat's sign-in result, fetches the user's info from WeChat's
 * OAuth API on success, and hands the outcome to one of four hooks, then finishes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = QfqManager.getInstance().getConfig().getWxAppId();
        // On false, the activity finishes here; on true, the onReq or onResp callback finishes it.
        if (!WXAPIFactory.createWXAPI(this, appId, false).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat carry no sign-in result, so the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Only an ERR_OK response is cast to read its code; the exchange runs off the main
            // thread because Android forbids network calls there.
            String code = ((SendAuth.Resp) resp).code;
            new Thread(() -> {
                Runnable hook = fetchUserInfo(code);
                // The hook is chosen on the worker thread but run on the main thread, with
                // finish() after it, so the activity stays alive until the result has been
                // handled.
                runOnUiThread(() -> {
                    hook.run();
                    finish();
                });
            }).start();
            // Returning here keeps the finish() below from closing the activity before the worker
            // thread is done.
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            onLoginCancel();
        } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            onLoginDenied();
        } else {
            onLoginFailed(resp.errStr);
        }
        finish();
    }

    /** Trades the auth code for a token, then the token for the user's info; returns the hook to run. */
    private Runnable fetchUserInfo(String code) {
        QfqConfig config = QfqManager.getInstance().getConfig();
        try {
            JSONObject token = get(config.getWxApiUrl() + "/sns/oauth2/access_token?appid="
                    + config.getWxAppId() + "&secret=" + config.getWxAppSecret() + "&code=" + code
                    + "&grant_type=authorization_code");
            // The token reply's access_token and openid feed the userinfo request; a reply missing
            // either throws JSONException, which the catch turns into an onLoginFailed hook.
            JSONObject info = get(config.getWxApiUrl() + "/sns/userinfo?access_token="
                    + token.getString("access_token") + "&openid=" + token.getString("openid"));
            return () -> onUserInfoReceived(info);
        } catch (IOException | JSONException e) {
            return () -> onLoginFailed(e.getMessage());
        }
    }

    /**
     * Issues a GET, parses the body as JSON and treats any non-zero errcode as an IOException;
     * optInt gives 0 when errcode is absent, so normal replies pass. For example,
     * {"errcode":40029,"errmsg":"invalid code"} throws "WeChat error 40029: invalid code".
     */
    private static JSONObject get(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (json.optInt("errcode") != 0) {
                throw new IOException("WeChat error " + json.optInt("errcode") + ": " + json.optString("errmsg"));
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }

    public void onLoginCancel() {
        LoginManager.getInstance().notifyLoginResult(false);
    }

    public void onLoginDenied() {
        LoginManager.getInstance().notifyLoginResult(false);
    }

    public void onLoginFailed(String message) {
        Log.w(TAG, "WeChat login failed: " + message);
        LoginManager.getInstance().notifyLoginResult(false);
    }

    /** Saves the user's openid and info, then signs in with them. */
    public void onUserInfoReceived(JSONObject info) {
        // optString gives "" when openid is absent, and that empty value is saved, so login() then
        // reports false; apply() has already updated the in-memory preferences that login() reads.
        SpUtils.putString(getApplicationContext(), "login_wx_openid", info.optString("openid"));
        SpUtils.putString(getApplicationContext(), "login_wx_info_detail", info.toString());
        QfqManager.getInstance().login(getApplicationContext());
    }
}
