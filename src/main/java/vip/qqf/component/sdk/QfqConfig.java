/*
 * Mutable, unsynchronized holder of the WeChat settings; its one shared instance lives in
 * QfqManager and is read by the WeChat entry activity when it builds its API and OAuth URLs.
 */
package vip.qqf.component.sdk;

/** The SDK's settings. */
public class QfqConfig {
    private boolean wxLoginEnabled;
    private String wxAppId;
    private String wxAppSecret;
    /**
     * Defaults to WeChat's public API, and tests point it at a local server; keep it without a
     * trailing slash, since paths starting with "/" are appended to it.
     */
    private String wxApiUrl = "https://api.weixin.qq.com";

    /** Whether the SDK's own WeChat login handles WeChat's results, rather than the app's binding. */
    public boolean isWxLoginEnabled() {
        return wxLoginEnabled;
    }

    public void setWxLoginEnabled(boolean wxLoginEnabled) {
        this.wxLoginEnabled = wxLoginEnabled;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public void setWxAppId(String wxAppId) {
        this.wxAppId = wxAppId;
    }

    public String getWxAppSecret() {
        return wxAppSecret;
    }

    public void setWxAppSecret(String wxAppSecret) {
        this.wxAppSecret = wxAppSecret;
    }

    /** The base URL of WeChat's OAuth API. */
    public String getWxApiUrl() {
        return wxApiUrl;
    }

    public void setWxApiUrl(String wxApiUrl) {
        this.wxApiUrl = wxApiUrl;
    }
}
