/*
 * Drives the login flow end to end under Robolectric against the local StubServer: options menu
 * login and logout, form validation, failures, remembered passwords, social binding, registration,
 * the share prompt, HTTP GET helpers and auto-login. Activities are chained as the system would
 * chain them. next peeks the started intent to check its class and then builds the activity from
 * it, and handBack delivers a finished activity's result code and intent to its starter. AppTest's
 * waitFor polls the main looper while background tasks talk to the server, and app state kept in
 * static fields is reset before each test.
 */
package com.hj.bbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.hj.bbc.login.AES;
import com.hj.bbc.login.HttpUtil;
import com.hj.bbc.login.PrefUtil;
import com.hj.bbc.login.URLSpan;
import com.hj.bbc.ui.AboutActivity;
import com.hj.bbc.ui.BindActivity;
import com.hj.bbc.ui.LoginActivity;
import com.hj.bbc.ui.RegisterActivity;
import com.umeng.fb.UMFeedbackService;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

public class AccountTest extends AppTest {

    @Before
    public void freshAccount() throws Exception {
        // login.PrefUtil keeps its SharedPreferences in a static field; each test has a new app
        Field spf = PrefUtil.class.getDeclaredField("spf");
        spf.setAccessible(true);
        // Nulling the static preferences handle makes PrefUtil fetch them again from the current
        // test's application instead of a previous one.
        spf.set(null, null);
        ConstantData.bookClickId = 0;
        server.account("alice", "secret1").account("bob", "secret2");
    }

    /** The activity started last from the given one, built as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Peeking leaves the intent queued for the class check; getNextStartedActivity then
        // consumes it, so a later call sees the next started activity.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static EditText field(Activity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /** The field a user's tap has focused (Robolectric's window keeps no focus of its own). */
    private static void focus(Activity a, int id) {
        shadowOf(a).setCurrentFocus(a.findViewById(id));
    }

    /** Fills the form and taps 登录, the password field focused as after typing in it. */
    private static void tapLogin(LoginActivity login, String name, String password) {
        field(login, R.id.etLoginUsername).setText(name);
        field(login, R.id.etPwd).setText(password);
        focus(login, R.id.etPwd);
        login.findViewById(R.id.btnLogin).performClick();
    }

    private LoginActivity openLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Hands a finished activity's result back to the one that started it for a result. */
    private static void handBack(Activity from, Intent request, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(from).receiveResult(request, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // Idling lets any work posted by onActivityResult run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A WebView as on a device: called off the main thread it throws. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Used through @Config on one test, so a loadUrl issued from a background thread fails
            // that test instead of passing silently.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("WebView called on " + Thread.currentThread().getName());
            }
            super.loadUrl(url);
        }
    }

    private String contact() {
        // Menu.FIRST + 4 opens feedback, after which the feedback contact map holds the account
        // entry read here.
        shadowOf(main).clickMenuItem(Menu.FIRST + 4);
        return UMFeedbackService.getContactMap().get("账号");
    }

    @Test
    public void menuLoginFeedbackAndQuit() {
        startShelf();
        shadowOf(main).clickMenuItem(Menu.FIRST);
        AboutActivity about = next(main, AboutActivity.class);
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
        Dialog shown = ShadowDialog.getLatestDialog();
        shadowOf(main).clickMenuItem(Menu.FIRST + 1);
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("未登录", contact());
        // Starting the shelf posts one statistic; logging in later posts a second one that carries
        // the user parameter.
        waitFor(() -> server.posts(StubServer.STATISTIC_PATH).size() == 1);   // 启动时的统计

        main.openOptionsMenu();
        // Goes through the opened options menu so main.menu is filled, and its Menu.FIRST + 2 item
        // title can be checked as it flips between the login and logout labels.
        main.menu.performIdentifierAction(Menu.FIRST + 2, 0);
        // Captured before next() consumes it, because handBack needs this same request intent.
        Intent request = shadowOf(main).peekNextStartedActivity();
        LoginActivity login = next(main, LoginActivity.class);
        tapLogin(login, "alice", "secret1");
        waitFor(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("alice", PrefUtil.getUserName(login));
        handBack(main, request, login);
        assertTrue(ConstantData.hasLogin);
        assertEquals("注销", main.menu.findItem(Menu.FIRST + 2).getTitle().toString());
        waitFor(() -> server.posts(StubServer.STATISTIC_PATH).size() == 2);
        assertTrue(server.posts(StubServer.STATISTIC_PATH).get(1).contains("&user=alice&"));
        assertEquals("alice", contact());

        // With a user logged in, the same item logs out at once with a toast and opens no
        // LoginActivity.
        main.menu.performIdentifierAction(Menu.FIRST + 2, 0);
        assertEquals("已注销", ShadowToast.getTextOfLatestToast());
        assertFalse(ConstantData.hasLogin);
        assertEquals("登录", main.menu.findItem(Menu.FIRST + 2).getTitle().toString());
        assertEquals("未登录", contact());
        assertEquals("<html><body><p>OK</p></body></html>", main.getHttpPostResponse("phone", "mac"));
    }

    @Test
    public void validationMessages() {
        LoginActivity login = openLogin();
        // Each row is user name, password and expected toast; 61 characters is one past the 60
        // allowed, and none of these rows may reach the server.
        String[][] cases = {{"", "x", "请输入用户名"}, {"alice", "", "请输入密码"},
                {"a".repeat(61), "x", "用户名应为1到60个字符"}, {"alice", "p".repeat(61), "密码应为1到60个字符"}};
        for (String[] c : cases) {
            tapLogin(login, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(server.posts(StubServer.LOGIN_PATH).isEmpty());
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordThenNoServer() {
        LoginActivity login = openLogin();
        // A wrong password gets the server's mismatch toast; after server.stop() the correct
        // password gets the network failure toast, and no user name is stored.
        tapLogin(login, "alice", "wrong");
        waitFor(() -> "用户名和密码不匹配".equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
        tapLogin(login, "alice", "secret1");
        waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertEquals("", PrefUtil.getUserName(login));
    }

    @Test
    public void rememberedPasswordAndCompletion() throws Exception {
        LoginActivity login = openLogin();
        CheckBox remember = (CheckBox) login.findViewById(R.id.login_remember_info);
        // With remember unchecked, only the user name comes back on the next open, and the
        // checkbox stays unchecked.
        remember.setChecked(false);
        tapLogin(login, "alice", "secret1");
        waitFor(login::isFinishing);
        login = openLogin();
        assertEquals("alice", field(login, R.id.etLoginUsername).getText().toString());
        assertEquals("", field(login, R.id.etPwd).getText().toString());
        remember = (CheckBox) login.findViewById(R.id.login_remember_info);
        assertFalse(remember.isChecked());
        remember.setChecked(true);
        tapLogin(login, "bob", "secret2");
        waitFor(login::isFinishing);

        // With remember checked, the password is stored under userPwd as hex AES ciphertext, so
        // the raw preference must differ from the password and decrypt back to it.
        String cipher = login.getSharedPreferences("hj_login_pre", 0).getString("userPwd", "");
        assertNotEquals("secret2", cipher);
        assertEquals("secret2", AES.decryptHexStr(cipher, "AES_KEY_PLACEHLD"));
        login = openLogin();
        assertEquals("bob", field(login, R.id.etLoginUsername).getText().toString());
        assertEquals("secret2", field(login, R.id.etPwd).getText().toString());
        ListAdapter names = ((AutoCompleteTextView) login.findViewById(R.id.etLoginUsername)).getAdapter();
        // The name field's completion lists both accounts that logged in, in login order.
        assertEquals(2, names.getCount());
        assertEquals("alice", names.getItem(0));
        assertEquals("bob", names.getItem(1));
    }

    @Test
    @Config(shadows = DeviceWebView.class)
    public void qqUnboundBindsThenWeiboBoundLogsIn() throws Exception {
        LoginActivity login = openLogin();
        focus(login, R.id.etLoginUsername);
        login.findViewById(R.id.logQQ).performClick();
        // The platform check runs in the background, so the test waits until LoginActivity starts
        // BindActivity for the unbound id.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent request = shadowOf(login).peekNextStartedActivity();
        String check = server.posts(StubServer.BIND_CHECK_PATH).get(0);
        assertTrue(check.contains("plat=qq") && check.contains("uid=qq-openid-YOUR_QQ_APP_ID"));
        BindActivity bind = next(login, BindActivity.class);
        waitFor(() -> server.posts(StubServer.BIND_PAGE_PATH).size() == 1);
        assertTrue(server.posts(StubServer.BIND_PAGE_PATH).get(0).contains("platform=qq"));
        WebView page = (WebView) bind.findViewById(R.id.webView);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        URI loaded = new URI(shadowOf(page).getLastLoadedUrl());
        // The bind page's query has to carry the returned openid inside resultjson.
        assertTrue(loaded.getQuery().contains("resultjson={\"openid\":\"qq-openid-YOUR_QQ_APP_ID\""));
        // Simulates the page reaching the success address, whose uname and uid become the stored
        // user name and user id.
        shadowOf(page).getWebViewClient().onPageStarted(page,
                "http://bind.vendor.example/outapp/binds/bind/success.aspx?uname=carol&uid=20001", null);
        handBack(login, request, bind);
        assertTrue(login.isFinishing());
        // -2 is the default when the result extra is missing, so only a set LOGIN_VERIFY_SUCCESS
        // passes.
        assertEquals(LoginActivity.LOGIN_VERIFY_SUCCESS, shadowOf(login).getResultIntent().getIntExtra("result", -2));
        assertEquals("carol", PrefUtil.getUserName(login));
        assertEquals("20001", PrefUtil.getUserId(login));

        // Registering the second platform's uid as bound makes the next tap log in directly, with
        // no BindActivity in between.
        server.bound("sina", "wb-uid-YOUR_WEIBO_APP_KEY", 20002, "dave");
        LoginActivity again = openLogin();
        focus(again, R.id.etLoginUsername);
        again.findViewById(R.id.logSina).performClick();
        waitFor(again::isFinishing);
        assertEquals(LoginActivity.LOGIN_VERIFY_SUCCESS, shadowOf(again).getResultIntent().getIntExtra("result", -2));
        assertEquals("dave", PrefUtil.getUserName(again));
    }

    @Test
    public void registerHandsBackUserNameAndForgotPasswordLinks() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.btnRegist).performClick();
        Intent request = shadowOf(login).peekNextStartedActivity();
        RegisterActivity register = next(login, RegisterActivity.class);
        WebView page = (WebView) register.findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains(StubServer.REGISTER_PATH));
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The success address carries the user name percent-encoded; %40 decodes to the @ expected
        // later in the login field.
        client.onPageStarted(page, "http://pass.acmelearn.example/signup/mobile/Success.aspx?username=erin%40mail", null);
        // true means the WebViewClient handles the back address itself instead of letting the
        // WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://pass.acmelearn.example/signup/mobile/Success.aspx?back"));
        handBack(login, request, register);
        assertEquals("erin@mail", field(login, R.id.etLoginUsername).getText().toString());
        assertEquals("", field(login, R.id.etPwd).getText().toString());

        TextView forgot = (TextView) login.findViewById(R.id.tvForgetPWD);
        ((Spanned) forgot.getText()).getSpans(0, 1, URLSpan.class)[0].onClick(forgot);
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://pass.learnsite.example/uc/getpwd", browser.getDataString());
    }

    @Test
    public void loginFromBookDialogContinuesDownload() {
        startShelf();
        book(3).getBookImageView().performClick();
        book(3).getDownloadButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the dialog shown for a download while logged out; its positive button starts
        // LoginActivity for a result.
        confirmDialog();
        Intent request = shadowOf(main).peekNextStartedActivity();
        LoginActivity login = next(main, LoginActivity.class);
        tapLogin(login, "alice", "secret1");
        waitFor(login::isFinishing);
        handBack(main, request, login);
        assertTrue(ConstantData.hasLogin);
        waitFor(() -> server.posts(StubServer.STATISTIC_PATH).size() == 2);
        // After login the download dialog comes back, and confirming it downloads book 3 until its
        // status reaches 1.
        confirmDialog();
        waitFor(() -> status(3) == 1);

        // 注销后从菜单再登录：不再下载那本书
        shadowOf(main).clickMenuItem(Menu.FIRST + 2);
        assertFalse(ConstantData.hasLogin);
        shadowOf(main).clickMenuItem(Menu.FIRST + 2);
        request = shadowOf(main).peekNextStartedActivity();
        login = next(main, LoginActivity.class);
        tapLogin(login, "alice", "secret1");
        waitFor(login::isFinishing);
        Dialog shown = ShadowDialog.getLatestDialog();
        handBack(main, request, login);
        assertTrue(ConstantData.hasLogin);
        // No new dialog after this login shows that the pending download was dropped at logout.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void twentiethStartOffersToShare() {
        // 19 stored opens make this start the 20th; the share dialog must appear, and the counter
        // must be reset to 0 afterwards.
        RuntimeEnvironment.getApplication().getSharedPreferences("DownloadSettings", 0)
                .edit().putInt("openTimes", 19).commit();
        startShelf();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && main.getString(R.string.shareToFriends)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        confirmDialog();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent itself as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.shareTo), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, main.getSharedPreferences("DownloadSettings", 0).getInt("openTimes", -1));
    }

    @Test
    public void getHelpersKeepTheAddressQuery() {
        // Both GET helpers must merge the extra ver parameter into CHECK_URL's own query and still
        // get back the response that names the package set by server.latest.
        server.latest(2, "");
        Map<String, String> extra = Collections.singletonMap("ver", "1");
        assertTrue(HttpUtil.httpByGet2String(ConstantData.CHECK_URL, extra, null, null).contains("/a_en_bbc_2.apk"));
        assertTrue(new String(HttpUtil.httpByGet2Bytes(ConstantData.CHECK_URL, extra, null)).contains("/a_en_bbc_2.apk"));
    }

    @Test
    public void autoLoginGivesTheVerifyState() {
        LoginActivity login = openLogin();
        tapLogin(login, "alice", "secret1");
        waitFor(login::isFinishing);
        // -2 is a sentinel: the callback overwrites it with the verify state, and waitFor polls
        // until that happens.
        int[] state = {-2};
        login.new AutoLoginTask(r -> state[0] = r, login).execute(Integer.valueOf(LoginActivity.AUTO_LOGIN_NET));
        waitFor(() -> state[0] != -2);
        assertEquals(LoginActivity.LOGIN_VERIFY_SUCCESS, state[0]);
    }
}
