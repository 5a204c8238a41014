/*
 * Drives WXEntryActivity end to end: each test registers a user with the local WeChatApiStub,
 * builds the response WeChat's app would send, starts the activity from it and waits for it to
 * finish. It then checks the results collected from LoginManager, the saved preferences,
 * EventReporter log lines and toasts. Tests with wxLoginEnabled false cover the app's binding
 * path; those that enable it cover the SDK's own login.
 */
package vip.qufenqian.crayfish.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import qfq.sdk.common.storage.SpUtils;
import qfq.sdk.core.login.LoginManager;
import vip.qqf.component.sdk.QfqConfig;
import vip.qqf.component.sdk.QfqManager;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /**
     * Every login result in call order; tests assert the whole list, so one extra or missing
     * notification fails them.
     */
    private final List<Boolean> results = new ArrayList<>();
    private Application app;
    private WeChatApiStub wechat;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The stub accepts only this id and secret, so they must match the config set below, or
        // every token request gets an error reply.
        wechat = new WeChatApiStub("wx0123456789", "secret");
        QfqConfig config = QfqManager.getInstance().getConfig();
        // The config belongs to a singleton, so each field is set here rather than left to its
        // defaults.
        config.setWxLoginEnabled(false);
        config.setWxAppId("wx0123456789");
        config.setWxAppSecret("secret");
        config.setWxApiUrl(wechat.url());
        LoginManager.getInstance().setLoginListener(results::add);
    }

    @After
    public void tearDown() {
        wechat.close();
    }

    @Test
    public void bindingSavesTheUserAndSignsIn() throws Exception {
        JSONObject user = new JSONObject().put("openid", "o-alice").put("nickname", "Alice");
        // The stub returns this same JSONObject from /sns/userinfo, so the saved detail must equal
        // its toString.
        returnFromWeChat(authorized(user));

        assertEquals(Arrays.asList(true), results);
        assertEquals("o-alice", SpUtils.getString(app, "login_wx_openid"));
        assertEquals(user.toString(), SpUtils.getString(app, "login_wx_info_detail"));
        assertEquals("wechatLogin {\"login_state\":\"微信绑定获取用户信息成功\"}", lastEvent());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bindingWithoutOpenidFailsAndSavesNothing() throws Exception {
        returnFromWeChat(authorized(new JSONObject().put("nickname", "NoId")));

        assertEquals(Arrays.asList(false), results);
        assertEquals("微信绑定失败", ShadowToast.getTextOfLatestToast());
        assertEquals("", SpUtils.getString(app, "login_wx_openid"));
        assertEquals("", SpUtils.getString(app, "login_wx_info_detail"));
        assertEquals("wechatLogin {\"login_state\":\"微信绑定失败,缺少openid\"}", lastEvent());
    }

    @Test
    public void bindingCancelAndDenialReportFalseWithoutToast() {
        returnFromWeChat(resp(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        returnFromWeChat(resp(BaseResp.ErrCode.ERR_AUTH_DENIED, null));

        assertEquals(Arrays.asList(false, false), results);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void bindingFailuresReportFalseWithToast() {
        // Three failures in turn: a WeChat error result, a code the stub never issued (it answers
        // errcode 40029), and, after close(), a request to a stopped server; authorize still
        // succeeds then, because it only fills a map.
        returnFromWeChat(resp(BaseResp.ErrCode.ERR_COMM, null));
        returnFromWeChat(resp(BaseResp.ErrCode.ERR_OK, "unknown-code"));
        wechat.close();
        returnFromWeChat(authorized(new JSONObject()));

        assertEquals(Arrays.asList(false, false, false), results);
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("微信绑定失败", ShadowToast.getTextOfLatestToast());
        assertEquals("", SpUtils.getString(app, "login_wx_openid"));
    }

    @Test
    public void sdkLoginSavesTheUserAndSignsInWithoutBindingEvent() throws Exception {
        QfqManager.getInstance().getConfig().setWxLoginEnabled(true);
        JSONObject user = new JSONObject().put("openid", "o-bob").put("nickname", "Bob");
        returnFromWeChat(authorized(user));

        assertEquals(Arrays.asList(true), results);
        assertEquals("o-bob", SpUtils.getString(app, "login_wx_openid"));
        assertEquals(user.toString(), SpUtils.getString(app, "login_wx_info_detail"));
        assertTrue(ShadowLog.getLogsForTag("EventReporter").isEmpty());
    }

    @Test
    public void sdkLoginCancelDenialAndFailureReportFalseWithoutToast() {
        QfqManager.getInstance().getConfig().setWxLoginEnabled(true);
        returnFromWeChat(resp(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        returnFromWeChat(resp(BaseResp.ErrCode.ERR_AUTH_DENIED, null));
        returnFromWeChat(resp(BaseResp.ErrCode.ERR_COMM, null));
        returnFromWeChat(resp(BaseResp.ErrCode.ERR_OK, "unknown-code"));

        assertEquals(Arrays.asList(false, false, false, false), results);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private SendAuth.Resp authorized(JSONObject user) {
        // authorize registers the user and returns a fresh code, which the stub will accept only
        // once.
        return resp(BaseResp.ErrCode.ERR_OK, wechat.authorize(user));
    }

    private static SendAuth.Resp resp(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    /**
     * Throws IndexOutOfBoundsException when nothing was logged under the tag, so call it only
     * after a path expected to report.
     */
    private String lastEvent() {
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("EventReporter");
        return events.get(events.size() - 1).msg;
    }

    /** Sends the result as WeChat's app does, starts the activity from it and waits until it finishes. */
    private void returnFromWeChat(SendAuth.Resp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        // Robolectric records the started activity instead of launching it, so
        // getNextStartedActivity returns the intent that send produced.
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // create() runs onCreate, where handleIntent dispatches the response to onResp.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        long deadline = System.currentTimeMillis() + 10_000;
        // Success results finish only after the worker thread posts back; idling the main looper
        // runs that post, and yield gives the worker time. The 10-second deadline keeps a hang
        // from blocking the suite, and the assert below then fails.
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(activity.isFinishing());
    }
}
