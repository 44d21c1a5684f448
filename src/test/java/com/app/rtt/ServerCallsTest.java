/*
 * Runs the account server calls and the help-page loader against the local TrackingServer that
 * Session.start launches before each test. Each background task gets a delegate that writes its
 * answer into a one-element array, and Screens.idleUntil runs the loop until that slot is filled,
 * so every test reads the result in line. Answers are checked raw and after the
 * Connection.Translate helpers turn codes into text. The HtmlLoader tests load an article and pass
 * it through parseToHtml, checking the markup, the copy kept in preferences and the replacement of
 * the domain and mail address.
 */
package com.app.rtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.preference.PreferenceManager;

import com.app.rtt.host.Screens;
import com.app.rtt.host.Session;
import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.customtools.WebApi;
import com.lib.instructions.HtmlLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private Application app;
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is kept so that tests can stop it early to check what the calls give back
        // with nothing answering.
        server = Session.start(app);
    }

    @After
    public void tearDown() {
        // Some tests have already stopped the server themselves, so this is a second stop on it.
        server.stop();
    }

    private String login(String login, String password) {
        // A lambda cannot assign a local, so the answer goes into this slot; null means no answer
        // yet.
        String[] answer = new String[1];
        Connection.TaskLoginConfirmThread task = new Connection.TaskLoginConfirmThread(app).setParams(login, password);
        task.delegate = output -> answer[0] = output;
        task.start();
        // An empty answer is not null, so the wait also ends when no server replies.
        Screens.idleUntil(() -> answer[0] != null);
        return answer[0];
    }

    /**
     * The right credentials give 1000, a wrong password 1001 and an unknown login 1002. The
     * numeric login gives a code whose text is the login_disabled_imei string.
     */
    @Test
    public void loginAnswersByCode() {
        assertEquals("1000", login("demo", "demo123"));
        String wrong = login("demo", "nope");
        assertEquals("1001", wrong);
        assertEquals("Wrong password.", Connection.TranslateConfirmLoginCode(app, wrong));
        assertEquals("1002", login("nobody", "demo123"));
        assertEquals(app.getString(com.app.lgtregistration.R.string.login_disabled_imei),
                Connection.TranslateConfirmLoginCode(app, login("356938035643833", "demo123")));
    }

    @Test
    public void noServerGivesTheEmptyAnswersText() {
        // Stopping the server before the call makes the task hand back an empty string, which
        // translates to the empty-answer text.
        server.stop();
        String answer = login("demo", "demo123");
        assertEquals("", answer);
        assertEquals(app.getString(com.app.lgtregistration.R.string.login_confirm_answ_empty),
                Connection.TranslateConfirmLoginCode(app, answer));
    }

    @Test
    public void accountInfoCarriesTheAppPassFlags() {
        String[] answer = new String[1];
        Connection.TaskAccountInfoThread task = new Connection.TaskAccountInfoThread(app).setParams("demo", "demo123", "en");
        task.delegate = output -> answer[0] = output;
        task.start();
        Screens.idleUntil(() -> answer[0] != null);
        // The answer is JSON, and Gson maps it onto Account so that the tariff, device count and
        // flags can be read.
        Connection.Account account = new Gson().fromJson(answer[0], Connection.Account.class);
        assertEquals(1000, account.getResult());
        assertEquals("Premium", account.getTarname());
        assertEquals(3, account.getCdev());
        // For the demo account the pin is on and settings are denied, while the account and links
        // are allowed.
        assertTrue(account.isPinEnabled());
        assertTrue(account.isSettingsDenied());
        assertFalse(account.isAccountDenied());
        assertFalse(account.isLinksDenied());
    }

    private String addDevice(String imei) {
        String[] answer = new String[1];
        Connection.TaskAddDeviceThread task = new Connection.TaskAddDeviceThread(app);
        task.setParams("demo", "demo123", imei, "0");
        task.delegate = output -> answer[0] = output;
        task.start();
        Screens.idleUntil(() -> answer[0] != null);
        // The translated text is returned, so the test compares messages rather than codes.
        return Connection.TranslateAddDeviceAnswer(app, answer[0]);
    }

    @Test
    public void addDeviceRegistersItOnce() {
        // The first add succeeds, the same IMEI again gives the 1002 text and a second IMEI gives
        // the 1004 text.
        assertEquals("The device has been added.", addDevice("356938035643858"));
        assertEquals(app.getString(com.app.lgtregistration.R.string.adddevice_answ_1002), addDevice("356938035643858"));
        assertEquals(app.getString(com.app.lgtregistration.R.string.adddevice_answ_1004), addDevice("356938035643866"));
    }

    @Test
    public void confirmServerShowsTheCodesText() {
        // This task has no delegate, and its result is shown only as a toast, so the test waits
        // for a toast and reads its text.
        new Connection.TaskConfirmServerThread(app).setParams("mapservice.example", "demo", "demo123").start();
        Screens.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The server is confirmed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpArticleIsRenderedAsHtml() {
        // Hosting is off and no replacement domain is given, so server addresses stay as they are.
        HtmlLoader loader = new HtmlLoader(app, HtmlLoader.HELP_RTT, false, "");
        // An empty second argument means the page is loaded with no article to go back to.
        String html = loader.parseToHtml(loader.loadUrl(loader.getRootUrl(), ""));
        assertTrue(html.contains("<b>Getting started</b><br>Open the map"));
        assertTrue(html.contains("<li>Журнал событий</li>"));
        assertTrue(html.contains("<a href=\"https://mapservice.example/support\">support</a>"));
        // A sub-page without its own back link gets one to the article it was opened from.
        String back = loader.getRootUrl().replace("t=895", "t=896");
        // The article id in the URL is changed twice, once for the back target and once for the
        // sub-page.
        String sub = loader.parseToHtml(loader.loadUrl(loader.getRootUrl().replace("t=895", "t=897"), back));
        assertTrue(sub.contains("<a href=\"goback:" + back + "\">"));
    }

    @Test
    public void tariffArticleIsCachedAndLosesItsHeader() {
        HtmlLoader loader = new HtmlLoader(app, HtmlLoader.HELP_MD_TARIFF, false, "");
        String first = loader.loadUrl(loader.getRootUrl(), "");
        server.stop();
        // A new loader returns the same text while the server is down, so the cached copy lives in
        // preferences, not in the loader.
        assertEquals(first, new HtmlLoader(app, HtmlLoader.HELP_MD_TARIFF, false, "").loadUrl(loader.getRootUrl(), ""));
        String html = loader.parseToHtml(first);
        // Parsing drops the TARIFFS header and the "Перейти" text but keeps the bold tariff lines.
        assertFalse(html.contains("TARIFFS"));
        assertTrue(html.contains("Free: <b>one device</b><br>"));
        assertFalse(html.contains("Перейти"));
        // With no cached copy and no server, the tariff page is empty rather than a crash.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("help_tariff_data").commit();
        // Only a body element is expected here.
        assertTrue(loader.parseToHtml(loader.loadUrl(loader.getRootUrl(), "")).contains("<body"));
    }

    @Test
    public void hostingReplacesTheServersAddressesAndMail() {
        String domain = WebApi.getDomain(app);
        HtmlLoader loader = new HtmlLoader(app, HtmlLoader.HELP_RTT, true, "gps.example");
        String html = loader.parseToHtml("Write to support@mapservice.example or see " + domain + " now");
        // The mail address is removed outright, which leaves two spaces, and the server's domain
        // becomes the hosting domain.
        assertTrue(html.contains("Write to  or see gps.example now"));
    }
}
