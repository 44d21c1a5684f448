/*
 * Checks under Robolectric that Connection turns login code "1001" into the app's
 * login_confirm_answ_1001 string, and that this string reads "Wrong password." in the test's
 * default resources.
 */
package com.app.rtt;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lib.constants.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void loginCodeIsTranslatedWithTheAppsString() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(com.app.lgtregistration.R.string.login_confirm_answ_1001),
                Connection.TranslateConfirmLoginCode(context, "1001"));
        assertEquals("Wrong password.", Connection.TranslateConfirmLoginCode(context, "1001"));
    }
}
