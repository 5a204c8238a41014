/*
 * Process-wide entry point that owns the one shared QfqConfig and turns the saved WeChat sign-in
 * into a result for LoginManager's listener; login() only reads what the WeChat entry activity
 * saved, so it must run after those keys are written.
 */
package vip.qqf.component.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import qfq.sdk.common.storage.SpUtils;
import qfq.sdk.core.login.LoginManager;

public final class QfqManager {
    private static final String TAG = "QfqManager";
    private static final QfqManager INSTANCE = new QfqManager();

    private final QfqConfig config = new QfqConfig();

    private QfqManager() {
    }

    public static QfqManager getInstance() {
        return INSTANCE;
    }

    public QfqConfig getConfig() {
        return config;
    }

    /**
     * Signs in with the saved WeChat openid and user info. No account server exists here: a saved
     * non-empty openid is the signed-in account.
     */
    public void login(Context context) {
        String openid = SpUtils.getString(context, "login_wx_openid");
        String info = SpUtils.getString(context, "login_wx_info_detail");
        // SpUtils returns "" for a missing key, so a never-saved openid and one saved as "" both
        // fail; the listener is then told false rather than skipped.
        boolean success = !TextUtils.isEmpty(openid);
        if (success) {
            Log.i(TAG, "signed in as " + openid + ": " + info);
        }
        LoginManager.getInstance().notifyLoginResult(success);
    }
}
