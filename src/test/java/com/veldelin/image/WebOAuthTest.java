/*
 * Checks the web sign-in activity against three kinds of callback URL. Each URL is fed to the
 * page's WebViewClient as a redirect, and the test then reads the token stores in
 * SharedPreferences. QQ and Renren are handled on the spot, while Sina needs the local HTTPS
 * server. So the trust-store settings come before that server starts, and the server is stopped in
 * finally.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytarix.share.WeiboOAuthActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import stubs.server.WeiboApiServer;

/** Job 24: the web sign-in page stores the QQ, Renren and Sina tokens its callbacks carry. */
// The JDK's own TLS on both ends: with Robolectric's Conscrypt installed the JDK HTTPS server cannot start a handshake.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebOAuthTest extends AppTest {

    /** Opens the sign-in page and lets the web page redirect to the callback URL. */
    private static WeiboOAuthActivity signIn(String callback) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeiboOAuthActivity.class)
                .putExtra("oauth_url", "https://oauth.example/authorize?client_id=1");
        WeiboOAuthActivity page = startActivity(intent);
        WebView web = page.findViewById(R.id.webView_oauth);
        assertEquals("https://oauth.example/authorize?client_id=1", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Mirrors WebView: a URL the client claims by returning true is never loaded, so
        // onPageStarted only follows when the client declines it.
        if (client.shouldOverrideUrlLoading(web, callback)) return page;
        client.onPageStarted(web, callback, null);
        return page;
    }

    private static SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    // Job 24: QQ, Renren and Sina callbacks each store their token and close the page; Sina's user name comes from the sign-in API.
    @Test
    public void callbacksStoreTokens() throws Exception {
        WeiboOAuthActivity page = signIn("http://oauth.example/qq#access_token=QT1&expires_in=7776000&openid=OP9&name=qqnick");
        // QQ is handled at once: the page is already finishing when signIn returns.
        assertTrue(page.isFinishing());
        assertEquals("QT1", prefs("qq_token_store").getString("qq_oauth_token", null));
        assertEquals("qqnick", prefs("qq_token_store").getString("qq_oauth_username", null));
        assertEquals("OP9", prefs("qq_token_store").getString("qq_oauth_openId", null));

        page = signIn("http://callback.example/renren#access_token=RT2&expires_in=2592000");
        assertTrue(page.isFinishing());
        assertEquals("RT2", prefs("renren_token_store").getString("renren_oauth_token", null));

        // JSSE reads these properties when the default SSL context is first built, so they must be
        // set before any HTTPS call in this JVM for the client to trust the certificate in
        // KEYSTORE.
        System.setProperty("javax.net.ssl.trustStore", WeiboApiServer.KEYSTORE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", WeiboApiServer.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Port 443 is the HTTPS default, so https URLs that name no port reach this server.
        WeiboApiServer weibo = WeiboApiServer.start(443);
        try {
            String token = weibo.issueToken(1750070171L, "微博用户");
            page = signIn("http://oauth.example/#access_token=" + token + "&remind_in=157679999&expires_in=157679999&uid=1750070171");
            // The API calls run on a worker: the callback returns at once and the page closes when the worker posts back.
            assertFalse(page.isFinishing());
            waitFor(page::isFinishing);
            SharedPreferences sina = prefs("sina_token_store");
            assertEquals(token, sina.getString("sina_oauth_token", null));
            assertEquals("微博用户", sina.getString("sina_oauth_username", null));
            // remind_in and expires_in carry the same 157679999, so this check holds whichever of
            // the two the page stores.
            assertEquals("157679999", sina.getString("sina_oauth_expire", null));
            assertEquals(page.getString(R.string.sina_blog_login_ok), ShadowToast.getTextOfLatestToast());

            // A token the API does not know gives no user name: nothing stored, the page still closes.
            page = signIn("http://oauth.example/#access_token=forged&expires_in=1&uid=1750070171");
            waitFor(page::isFinishing);
            assertEquals(token, prefs("sina_token_store").getString("sina_oauth_token", null));

            // A callback without a uid: the user id comes from the API's get_uid.
            String other = weibo.issueToken(2460071L, "另一位");
            page = signIn("http://oauth.example/#access_token=" + other + "&expires_in=157679999");
            waitFor(page::isFinishing);
            // Only the user name is checked: the one issueToken gave for uid 2460071.
            assertEquals("另一位", prefs("sina_token_store").getString("sina_oauth_username", null));
        } finally {
            weibo.stop();
        }
    }
}
