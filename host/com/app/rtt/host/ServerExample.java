/*
 * Calls the library's server tasks one after another against the local server: the login check,
 * the account info, adding a device, then loading a help article, and prints each answer. Each
 * task is started, its delegate stores the output in answer[0], and idleUntil runs the main looper
 * until that slot is filled. The slot is cleared before each next task, so an earlier answer is
 * not mistaken for the new one.
 */
package com.app.rtt.host;

import android.app.Application;

import com.google.gson.Gson;
import com.lib.constants.Connection;
import com.lib.instructions.HtmlLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.TrackingServer;

/**
 * README example: the library's server calls against the stand-in tracking server, each result
 * printed. Run: mvn -q test -Dtest=ServerExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ServerExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TrackingServer server = Session.start(app);
        // A one-element array lets the delegate lambdas write the result, since a local captured
        // by a lambda must be effectively final.
        String[] answer = new String[1];

        Connection.TaskLoginConfirmThread login = new Connection.TaskLoginConfirmThread(app).setParams("demo", "demo123");
        login.delegate = output -> answer[0] = output;
        login.start();
        Screens.idleUntil(() -> answer[0] != null);
        System.out.println("Login demo: " + answer[0]);

        answer[0] = null;
        Connection.TaskAccountInfoThread info = new Connection.TaskAccountInfoThread(app).setParams("demo", "demo123", "en");
        info.delegate = output -> answer[0] = output;
        info.start();
        Screens.idleUntil(() -> answer[0] != null);
        // The account answer is JSON, which Gson maps onto Connection.Account.
        Connection.Account account = new Gson().fromJson(answer[0], Connection.Account.class);
        System.out.println("Account: " + account.getTarname() + ", balance " + Connection.Account.format(account.getBalance())
                + " " + account.getVlt() + ", devices " + account.getCdev() + ", pin " + account.isPinEnabled());

        answer[0] = null;
        Connection.TaskAddDeviceThread add = new Connection.TaskAddDeviceThread(app);
        add.setParams("demo", "demo123", "356938035643858", "0");
        add.delegate = output -> answer[0] = output;
        add.start();
        Screens.idleUntil(() -> answer[0] != null);
        // The raw answer is printed next to the message TranslateAddDeviceAnswer makes of it.
        System.out.println("Add device: " + answer[0] + " " + Connection.TranslateAddDeviceAnswer(app, answer[0]));

        HtmlLoader loader = new HtmlLoader(app, HtmlLoader.HELP_RTT, false, "");
        // The help page is loaded and parsed directly on the test thread, without polling.
        System.out.println("Help article:\n" + loader.parseToHtml(loader.loadUrl(loader.getRootUrl(), "")));
        server.stop();
    }
}
