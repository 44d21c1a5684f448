/*
 * Maps numeric answer codes from the registration, login, device and server endpoints to localized
 * string resources. It also chooses and stores the interface language under "pref_language" in the
 * default shared preferences, and derives device identifiers. Each nested Thread subclass builds a
 * POST form, hashes the password with CustomTools.getMD5String and sends the form through
 * HttpTools to a path from WebApi. It then hands the raw answer back on the main thread, either to
 * a delegate or as a toast. Callers build a task, call setParams, then start(); the form fields
 * and endpoint change with substrings of the app's package name. Account holds parsed account
 * data, including a digit string of permission flags read from its end.
 */
package com.lib.constants;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.app.lgtlogin.CheckLoginTaskComplete;
import com.app.lgtregistration.R;
import com.app.lgtregistration.ThreadComplete;
import com.google.gson.Gson;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Connection {

    /**
     * Values for the optional fifth argument of TaskAddDeviceThread.setParams; only an exact match
     * with IMEI_CHECK turns on the IMEI check request.
     */
    public static final String IMEI_NO_CHECK = "nocheck";
    public static final String IMEI_CHECK = "check";

    /**
     * Each check is a separate if, so the result comes from the one code that matches exactly,
     * ignoring case. An unknown code such as "1009" returns an empty string. A null answer throws
     * NullPointerException at the first comparison.
     */
    public static String TranslateRegistrationCode(Context context, String anws) {
        String text="";
        if (anws.equalsIgnoreCase("1000")) {
            text = context.getString(R.string.registration_answ_1000);
        }
        if (anws.equalsIgnoreCase("1001")) {
            text = context.getString(R.string.registration_answ_1001);
        }
        if (anws.equalsIgnoreCase("1002")) {
            text = context.getString(R.string.registration_answ_1002);
        }
        if (anws.equalsIgnoreCase("1003")) {
            text = context.getString(R.string.registration_answ_1003);
        }
        if (anws.equalsIgnoreCase("1004")) {
            text = context.getString(R.string.registration_answ_1004);
        }
        if (anws.equalsIgnoreCase("1005")) {
            text = context.getString(R.string.registration_answ_1005);
        }
        if (anws.equalsIgnoreCase("1006")) {
            text = context.getString(R.string.registration_answ_1006);
        }
        if (anws.equalsIgnoreCase("1007")) {
            text = context.getString(R.string.registration_answ_1007);
        }
        if (anws.equalsIgnoreCase("1008")) {
            text = context.getString(R.string.registration_answ_1008);
        }
        // An empty answer selects its own resource instead of falling through to the empty
        // default.
        if (anws.equals("")) {
            text = context.getString(R.string.registration_confirm_answ_empty);
        }
        return text;
    }

    /**
     * Only the five listed codes map to text; any other answer yields an empty string, which
     * callers get back unchanged.
     */
    public static String TranslateConfirmCode(Context context, String anws){
        String text="";
        if(anws.equalsIgnoreCase("1000")) text=context.getString(R.string.registration_confirm_answ_1000);
        if(anws.equalsIgnoreCase("1001")) text=context.getString(R.string.registration_confirm_answ_1001);
        if(anws.equalsIgnoreCase("1002")) text=context.getString(R.string.registration_confirm_answ_1002);
        if(anws.equalsIgnoreCase("1003")) text=context.getString(R.string.registration_confirm_answ_1003);
        if(anws.equalsIgnoreCase("1004")) text=context.getString(R.string.registration_confirm_answ_1004);
        return text;
    }

    /**
     * Same lookup as the other Translate methods, with four codes; anything else returns an empty
     * string.
     */
    public static String TranslateConfirmNewCode(Context context, String anws){
        String text="";
        if(anws.equalsIgnoreCase("1000")) text=context.getString(R.string.registration_confirm_new_code_answ_1000);
        if(anws.equalsIgnoreCase("1001")) text=context.getString(R.string.registration_confirm_new_code_answ_1001);
        if(anws.equalsIgnoreCase("1002")) text=context.getString(R.string.registration_confirm_new_code_answ_1002);
        if(anws.equalsIgnoreCase("1003")) text=context.getString(R.string.registration_confirm_new_code_answ_1003);
        return text;
    }


    /**
     * Codes 1000 to 1004 map to their resource strings; all other answers produce an empty string.
     */
    public static String TranslateCheckCodeConfirmation(Context context, String anws){
        String text="";
        if(anws.equalsIgnoreCase("1000")) text=context.getString(R.string.registration_check_confirmation_answ_1000);
        if(anws.equalsIgnoreCase("1001")) text=context.getString(R.string.registration_check_confirmation_answ_1001);
        if(anws.equalsIgnoreCase("1002")) text=context.getString(R.string.registration_check_confirmation_answ_1002);
        if(anws.equalsIgnoreCase("1003")) text=context.getString(R.string.registration_check_confirmation_answ_1003);
        if(anws.equalsIgnoreCase("1004")) text=context.getString(R.string.registration_check_confirmation_answ_1004);
        return text;
    }

    /**
     * Exact-match lookup, except for one code that is tested with contains and returns the
     * server's whole answer as the message.
     */
    public static String TranslateAddDeviceAnswer(Context context, String anws){
        String text="";
        if(anws.equalsIgnoreCase("1000")) text=context.getString(R.string.adddevice_answ_1000);
        if(anws.equalsIgnoreCase("1001")) text=context.getString(R.string.adddevice_answ_1001);
        if(anws.equalsIgnoreCase("1002")) text=context.getString(R.string.adddevice_answ_1002);
        if(anws.equalsIgnoreCase("1003")) text=context.getString(R.string.adddevice_answ_1003);
        if(anws.equalsIgnoreCase("1004")) text=context.getString(R.string.adddevice_answ_1004);
        // Any answer containing the substring "1005", for example "1005: extra text", is passed
        // through verbatim. None of the later exact checks can match such a longer string, so it
        // is not overwritten.
        if(anws.contains("1005")) text=anws;
        if(anws.equalsIgnoreCase("1006")) text=context.getString(R.string.adddevice_answ_1006);
        if(anws.equalsIgnoreCase("1007")) text=context.getString(R.string.adddevice_answ_1007);
        if(anws.equalsIgnoreCase("1008")) text=context.getString(R.string.adddevice_answ_1008);
        if(anws.equalsIgnoreCase("1010")) text=context.getString(R.string.adddevice_answ_1010);
        return text;
    }



    /**
     * Used by TaskConfirmServerThread to turn the server's answer into toast text; unmapped
     * answers give an empty toast message.
     */
    public static String TranslateConfirmServerCode(Context context, String anws){
        String text="";
        if(anws.equalsIgnoreCase("1000")) text=context.getString(R.string.server_confirm_answ_1000);
        if(anws.equalsIgnoreCase("1001")) text=context.getString(R.string.server_confirm_answ_1001);
        if(anws.equalsIgnoreCase("1002")) text=context.getString(R.string.server_confirm_answ_1002);
        if(anws.equalsIgnoreCase("1003")) text=context.getString(R.string.server_confirm_answ_1003);
        if(anws.equalsIgnoreCase("1004")) text=context.getString(R.string.server_confirm_answ_1004);
        return text;
    }

    /**
     * Decode login confirmation answer code.
     * @param context - context of Activity or Service.
     * @param anws - answer code from server.
     * @return error description.
     */
    public static String TranslateConfirmLoginCode(Context context, String anws){

        // Code "1000" has no entry here, so it returns an empty string like any unknown code. The
        // two 11xx codes map to the IMEI-related login messages.
        String text="";
        if(anws.equalsIgnoreCase("1001")) text=context.getString(R.string.login_confirm_answ_1001);
        if(anws.equalsIgnoreCase("1002")) text=context.getString(R.string.login_confirm_answ_1002);
        if(anws.equalsIgnoreCase("1003")) text=context.getString(R.string.login_confirm_answ_1003);
        if(anws.equalsIgnoreCase("1004")) text=context.getString(R.string.login_confirm_answ_1004);
        if(anws.equalsIgnoreCase("1103")) text=context.getString(R.string.login_incorrect_imei);
        if(anws.equalsIgnoreCase("1105")) text=context.getString(R.string.login_disabled_imei);
        if(anws.equals("")) text=context.getString(R.string.login_confirm_answ_empty);
        return text;
    }

    /**
     * Set the application locale from the stored preference, or from the system language if none is stored.
     *
     * @param handle - Activity handle to call from Main Activity.
     */
    public static int initLocale(Activity handle) {
        // Reads the stored number first; only when the key is missing, the value does not parse,
        // or it is zero or negative does setDefaultLocale pick and store a language from the
        // system.
        if (PreferenceManager.getDefaultSharedPreferences(handle.getApplicationContext()).contains("pref_language")) {
            try {
                int langNumber = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(handle.getApplicationContext())
                        .getString("pref_language", "1"));
                // Numbers above 4 still count as valid here: setLocale falls back to English, but
                // the stored number is returned. For example, "7" applies "en" and returns 7.
                if (langNumber > 0) {
                    setLocale(handle, langNumber);
                    return langNumber;
                } else
                    return setDefaultLocale(handle);
            } catch (NumberFormatException e) {
                return setDefaultLocale(handle);
            }
        } else // no application preferences - set phone default language as application
        {
            return setDefaultLocale(handle);
        }
    }


    /**
     * Change language of interface application.
     *
     * @param act   - activity handle to change language.
     * @param langN - language number (digit of array of language options).
     */
    public static void setLocale(Activity act, int langN) {
        // Numbers outside 1 to 4 keep the initial "en".
        String lang = "en";
        switch (langN) {
            case 1: // English
                lang = "en";
                break;
            case 2: // Russian
                lang = "ru";
                break;
            case 3: // Spanish
                lang = "es";
                break;
            case 4: // Estonian
                lang = "et";
                break;
        }
        Locale myLocale = new Locale(lang);
        // Setting the JVM default as well as the resource configuration makes later
        // Locale-dependent formatting use the chosen language.
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        // Replaces the base context's configuration in place, so only resources loaded after this
        // call appear in the new language; views already inflated keep their text.
        act.getBaseContext().getResources().updateConfiguration(config, act.getBaseContext().getResources()
                .getDisplayMetrics());
    }

    /**
     * Derives the language number from the system locale, stores it and applies it, so the next
     * initLocale takes the stored-preference path.
     */
    public static int setDefaultLocale(Activity act) {
        SharedPreferences s_p = PreferenceManager.getDefaultSharedPreferences(act);
        String lang_code_string = "";
        // API 24 and later expose a locale list, and its first entry is the primary system
        // language; older versions only have the single deprecated locale field.
        if (Build.VERSION.SDK_INT >= 24) {
            lang_code_string = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            lang_code_string = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        int langNumber;
        String lang_code = "ru";
        // Belarusian and Ukrainian systems also get Russian. For example, a system language of
        // "uk" stores "2" and applies "ru".
        if (lang_code_string.equals("ru") || lang_code_string.equals("be") || lang_code_string.equals("uk")) {
            lang_code = "ru";
            Logger.v("SetDefaultLocale", "Value rus", false);
            langNumber = 2;
        } else {
            if (lang_code_string.equals("es")) {
                lang_code = "es";
                Logger.v("SetDefaultLocale", "Value spain", false);
                langNumber = 3;
            } else//es
            {
                if (lang_code_string.equals("et"))//est
                {
                    lang_code = "et";
                    Logger.v("SetDefaultLocale", "Value estonian", false);
                    langNumber = 4;
                } else //en
                {
                    lang_code = "en";
                    Logger.v("SetDefaultLocale", "Value en", false);
                    langNumber = 1;
                }
            }
        }
        // commit writes synchronously, so the stored number is in place before the configuration
        // changes and before the method returns.
        s_p.edit().putString("pref_language", String.valueOf(langNumber)).commit();
        Locale myLocale = new Locale(lang_code);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        act.getBaseContext().getResources().updateConfiguration(config, act.getBaseContext().getResources().getDisplayMetrics());
        return langNumber;
    }


    /**
     * Reads the stored number without changing it. A value that does not parse keeps the default 1
     * and returns "en", while a parsed number outside 1 to 4, such as "0", returns an empty
     * string.
     */
    public static String getCurrentLocale(Context con) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
        int langN = 1;
        try {
            langN = Integer.valueOf(settings.getString("pref_language", "1"));
        } catch (NumberFormatException e) {
        }
        switch (langN) {
            case 1: // English
                return "en";
            case 2: // Russian
                return "ru";
            case 3: // Spanish
                return "es";
            case 4: // Estonian
                return "et";
        }
        return "";
    }


    /**
     * Decode error from Tparam server api.
     *
     * @param con    - context od app.
     * @param errors - error code.
     * @return - string with error description.
     */
    public static String getTparamError(Context con, int errors) {
        String er = "";
        // Codes missing from this switch, including 1013 to 1015 and anything outside the range,
        // fall to the default network-error message.
        switch (errors) {
            case 1001:
                er = con.getString(R.string.tracker_error_1001);
                break;
            case 1002:
                er = con.getString(R.string.tracker_error_1002);
                break;
            case 1003:
                er = con.getString(R.string.tracker_error_1003);
                break;
            case 1004:
                er = con.getString(R.string.tracker_error_1004);
                break;
            case 1005:
                er = con.getString(R.string.tracker_error_1005);
                break;
            case 1006:
                er = con.getString(R.string.tracker_error_1006);
                break;
            case 1007:
                er = con.getString(R.string.tracker_error_1007);
                break;
            case 1008:
                er = con.getString(R.string.tracker_error_1008);
                break;
            case 1009:
                er = con.getString(R.string.tracker_error_1009);
                break;
            case 1010:
                er = con.getString(R.string.tracker_error_1010);
                break;
            case 1011:
                er = con.getString(R.string.tracker_error_1011);
                break;
            case 1012:
                er = con.getString(R.string.tracker_error_1012);
                break;
            case 1016:
                er = con.getString(R.string.tracker_error_1016);
                break;
            case 1017:
                er = con.getString(R.string.tracker_error_1017);
                break;
            case 1018:
                er = con.getString(R.string.tracker_error_1018);
                break;
            case 1019:
                er = con.getString(R.string.tracker_error_1019);
                break;
            case 1033:
                er = con.getString(R.string.tracker_error_1033);
                break;
            case 1034:
                er = con.getString(R.string.tracker_error_1034);
                break;
            case 1035:
                er = con.getString(R.string.tracker_error_1035);
                break;
            case 1036:
                er = con.getString(R.string.tracker_error_1036);
                break;
            default:
                er = con.getString(R.string.adddevice_network_error);
                break;
        }
        return er;
    }


    /**
     * Get IMEI of the device if telephony and permission are available, otherwise the Wi-Fi MAC address if Wi-Fi is connected.
     *
     * @param context - calling context.
     * @return IMEI or Wi-Fi MAC address of the device.
     */

    public static String getImei(Context context) {
        // Starts empty, so this value is returned when the catch block runs before any assignment.
        String imei = "";
        try {
            // The telephony branch needs both the hardware feature and the READ_PHONE_STATE
            // permission, as checked by CustomTools. Otherwise the Wi-Fi MAC address is used when
            // connected, and an empty string when not.
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                    && CustomTools.check_permission(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return tm.getDeviceId();

            } else {
                if (checkWifiOnAndConnected(context)) {
                    WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                    imei = wifiInfo.getMacAddress();
                    // Colons are stripped so the MAC address has the same shape as a device ID.
                    // For example, "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
                    return imei.replaceAll(":", "");
                } else {
                    return "";
                }
            }
        } catch (NullPointerException ex) {
        }
        return imei;
    }

    public static boolean checkWifiOnAndConnected(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            // WifiInfo reports a network ID of -1 when the adapter is on but not joined to a
            // configured network.
            if (wifiInfo.getNetworkId() == -1) {

                return false; // Not connected to an access point
            }

            return true; // Connected to an access point
        } else {
            return false; // Wi-Fi adapter is OFF
        }
    }

    /**
     * Returns Settings.Secure.ANDROID_ID. When it is null or empty, it returns a readable
     * substitute built from the manufacturer, the model and the Android release, prefixed with
     * "err_".
     */
    public static String getDeviceId(Context context){
        String err_id = null;
        String dev_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        if (dev_id == null || dev_id.isEmpty()){
            err_id = "err_" + Build.MANUFACTURER +" " + Build.MODEL + "_Android "+Build.VERSION.RELEASE;
            Logger.d("DeviceID","Device id is null. Set error id: "+err_id, true);
            return err_id;
        }

        Logger.d("DeviceID", "Device id is " + ((dev_id.isEmpty()) ? "empty" : "valid"), true);
        return dev_id;
    }

    /**
     * Task to register a device.
     */
    public static class TaskAddDeviceThread extends Thread {

		/**
		 * Used both for the package-name checks and for the HTTP call.
		 */
		private final Context context;
		private String login;
		private String password;
		private String imei;
		private String pay_state;
		/**
		 * Set only by the activity constructor; the result is delivered through this reference
		 * only while the activity is still reachable and not finishing.
		 */
		private WeakReference<Activity> mainActivityWeakRef = null;
		/**
		 * Stays false unless setParams runs in the package variant that reads the fifth argument
		 * and that argument equals IMEI_CHECK.
		 */
		private boolean checkImei = false;
		/**
		 * Set only by the service constructor; it makes run() post the result through a
		 * main-Looper Handler instead of an activity.
		 */
		private boolean isServiceRun = false;
		/**
		 * Called from the main thread with the raw server answer, which may be null; it must be
		 * assigned before start(), because both delivery paths call it without a null check.
		 */
		public ThreadComplete delegate = null;

		/**
		 * Service form: there is no activity, so the result goes through the main Looper.
		 */
		public TaskAddDeviceThread(Context context) {
			this.context = context;
			this.isServiceRun = true;
		}

		/**
		 * Activity form: the activity is held weakly, so the thread does not keep a finished
		 * activity alive.
		 */
		public TaskAddDeviceThread(Context context, Activity mainAc) {
			this.context = context;
			this.mainActivityWeakRef = new WeakReference<>(mainAc);
		}

		/**
		 * Load and set starting params by the services or main process.
		 *
		 * @param paramSet arrays of need params
		 */
		public void setParams(String... paramSet) {
			try {
				// Expected order is login, password, imei and pay state, plus an optional
				// IMEI-check flag. A shorter non-empty array throws ArrayIndexOutOfBoundsException
				// after the earlier fields are set; that is caught and logged. An empty array
				// leaves every field unchanged.
				if (paramSet.length > 0) {
					login = paramSet[0];
					password = paramSet[1];
					imei = paramSet[2];
					pay_state = paramSet[3];
					if(context.getPackageName().contains("realtimetracker")){
						// A null or empty fifth argument leaves checkImei at its current value.
						if(paramSet[4] != null && paramSet[4].length() != 0){
							checkImei = paramSet[4].equals(com.lib.constants.Connection.IMEI_CHECK);
						}

					}

				}
			} catch (IndexOutOfBoundsException ex) {
				Logger.v(this.getName(), "Error of load params with error " + ex.getMessage(), false);
			}
		}


		@Override
		public void run() {
			super.run();
			// The password is sent only as an MD5 string produced by CustomTools, never as plain
			// text.
			String psmd5 = CustomTools.getMD5String(password);
			final String response;
			Map<String, String> postValues = new HashMap<>();
			if (context.getPackageName().contains("realtimetracker")) {
				// In this package variant the credentials are left out when login is empty, so the
				// request can identify the device by IMEI alone.
				if (login.length() != 0) {
					postValues.put("username", login);
					postValues.put("passmd", psmd5);
				}
			} else {
				postValues.put("username", login);
				postValues.put("passmd", psmd5);
			}
			postValues.put("dev", "6");
			postValues.put("imei", imei);
			postValues.put("pay", pay_state);
			if (context.getPackageName().contains("realtimetracker")) {
				// The checkimei action is added only when the flag is set and an IMEI is present.
				if (checkImei && imei.length() != 0) {
					postValues.put("act", "checkimei");
				}

			}

			postValues.put("v", "2");
			if (context.getPackageName().contains("realtimetracker")) {
				// The endpoint depends on the package variant: one path for the tracker app and a
				// registration path for every other app.
				response = HttpTools.get_https_post_response(context, WebApi.getParamPhpPath(context), postValues);
			} else {
				response = HttpTools.get_https_post_response(context, WebApi.getRegDevicePhpPath(context), postValues);
			}
			// The activity reference is re-read for each check, because it can be cleared at any
			// time; a finishing activity gets no callback.
			if (mainActivityWeakRef != null && mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing()) {
				mainActivityWeakRef.get().runOnUiThread(() -> delegate.processFinish(response));
			}
			// Not exclusive with the activity branch: the service constructor leaves the weak
			// reference null, so only this path runs for it.
			if (isServiceRun) {
				(new Handler(Looper.getMainLooper())).post(() -> delegate.processFinish(response));
			}
		}

    }

    /**
     * Task to check user login.
     */
    public static class TaskLoginConfirmThread extends Thread {

        /**
         * Used for the package checks, the device ID lookup and the request.
         */
        private final Context context;
        private String login;
        private String password;
        public CheckLoginTaskComplete delegate = null;
        /**
         * Sent as "firstlogin"="1" only in the viewer package variant.
         */
        private boolean firstLogin = false;
        /**
         * Sent as "gapass" only when non-empty, and only in the viewer package variant.
         */
        private String gaPassword = "";

        public TaskLoginConfirmThread(Context context) {
            this.context = context;
        }
        public TaskLoginConfirmThread(Context context, boolean first_login) {
            this.context = context;
            this.firstLogin = first_login;
        }
        public TaskLoginConfirmThread(Context context, boolean first_login, String ga) {
            this.context = context;
            this.firstLogin = first_login;
            this.gaPassword = ga;
        }


        /**
         * Returns this so calls can be chained, for example new
         * TaskLoginConfirmThread(ctx).setParams(login, pass).start(). The first two arguments are
         * login and password; extra arguments are ignored.
         */
        public TaskLoginConfirmThread setParams(String... paramSet) {
            try {
                if (paramSet.length > 0) {
                    login = paramSet[0];
                    password = paramSet[1];
                }
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
            return this;
        }


        @Override
        public void run() {
            super.run();
            Logger.d("TaskLoginConfirm", "Task start.", false);
            // Hashed before the request, like the other tasks.
            final String psmd5 = CustomTools.getMD5String(password);
            final String response;
            Map<String, String> postValues = new HashMap<>();
            postValues.put("login", login);
            postValues.put("passmd", psmd5);
            // The tgst tag names the calling app. If the package name matched several substrings,
            // the later put would replace the earlier tgst value in the HashMap.
            if (context.getPackageName().contains("LiveGPSTracker")) {
                postValues.put("tgst", "lgta");
                postValues.put("tgsv", "12");
            }
            if (context.getPackageName().contains("rtt.viewer")) {
                postValues.put("tgst", "mda");
                postValues.put("tgsv", "12");
                if (firstLogin)
                    postValues.put("firstlogin", "1");
                if (gaPassword.length() != 0)
                    postValues.put("gapass", gaPassword);
            }
            if (context.getPackageName().contains("realtimetracker")) {
                postValues.put("tgst", "rtt");
                postValues.put("tgsv", "12");
            }

            // The ANDROID_ID, or its "err_" substitute from getDeviceId, identifies this
            // installation to the server.
            String id = getDeviceId(context);
            postValues.put("appid", id);
            response = HttpTools.get_https_post_response(context, WebApi.getCheckUserPhpPath(context), postValues);
            (new Handler(Looper.getMainLooper())).post(() -> {
                // A null answer skips the delegate, but the finish log line is still written;
                // delegate must be set before start() when an answer is expected.
                if (response != null) {
                    delegate.checkLoginProcessFinish(response);
                }
                Logger.d("TaskLoginConfirm", "Task finish.", false);
            });
        }


    }
    /**
     * Task to confirm server.
     */
    public static class TaskConfirmServerThread extends Thread {

        /**
         * Used for the request and for showing the toast on the main thread.
         */
        private final Context context;
        private String hostname;
        private String user;
        private String password;

        public TaskConfirmServerThread(Context context) {
            this.context = context;
        }


        /**
         * Expects hostname, user and password, in that order, and returns this for chaining. A
         * short array is caught and its stack trace is printed.
         */
        public TaskConfirmServerThread setParams(String... paramSet) {
            try {
                if (paramSet.length > 0) {
                    hostname = paramSet[0];
                    user = paramSet[1];
                    password = paramSet[2];
                }
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
            return this;
        }


        @Override
        public void run() {
            super.run();
            String psmd5 = CustomTools.getMD5String(password);
            final String response;
            Map<String, String> postValues = new HashMap<>();
            postValues.put("hostname", hostname);
            postValues.put("username", user);
            postValues.put("passmd", psmd5);
            // The raw answer is shown to the user through TranslateConfirmServerCode; nothing is
            // returned to the caller.
            response = HttpTools.get_https_post_response(context, WebApi.getCheckServerPhpPath(context), postValues);
            (new Handler(Looper.getMainLooper())).post(() -> {
                if (response != null) {
                    CustomTools.ShowToast(context,
                            TranslateConfirmServerCode(context, response));
                }
            });
        }


    }

	/**
	 * Object account.
	 */
	public static class Account {
		/**
		 * Plain data holder for the parsed account answer; every field starts at zero or empty, so
		 * missing JSON keys keep those defaults.
		 */
		private double tarpay = 0.0;
		private int result = 0;
		private int tarfree = 0;
		private int tarid = 0;
		private double tarcost = 0.0;
		private String tarname = "";
		private double balance = 0.0;
		private String vlt = "";
		private String cc = "";
		private String rst = "";
		private int cdev = 0;
		/**
		 * Stored as a number; this class itself never reads it except through the getter.
		 */
		private int checkimei = 0;
		// Digit flags, counted from the end: 1 - pin enabled, 2 - account denied,
		// 3 - links (1 - denied, 2 - read only), 4 - tracker control denied, 5 - settings denied.
		private String apppass = "";

		public double getTarpay() {
			return tarpay;
		}

		public void setTarpay(double tarpay) {
			this.tarpay = tarpay;
		}

		/**
		 * Left-pads the stored string with zeros to nine characters and keeps the padded value.
		 * For example, "101" becomes "000000101". This padding is what lets the flag checks below
		 * index up to five places from the end without going out of range.
		 */
		public String getApppass() {
			if(apppass.length() < 9){
				int summa;
				String aps = "";
				summa = 9 - apppass.length();
				for(int i = 0; i < summa; i++){
					aps+="0";
				}
				apppass = aps + apppass;
			}
        	return apppass;
        }
        public void setApppass(String responsecode) {
            this.apppass = responsecode;
        }

        public int getResult() {
            return result;
        }
        public void setResult(int responsecode) {
            this.result = responsecode;
        }

        public int getTarfree() {
            return tarfree;
        }
        public void setTarfree(int responsecode) {
            this.tarfree = responsecode;
        }

        public int getTarid() {
            return tarid;
        }
        public void setTarid(int responsecode) {
            this.tarid = responsecode;
        }

        public double getTarcost() {
            return tarcost;
        }
        public void setTarcost(double responsecode) {
            this.tarcost = responsecode;
        }

        public String getTarname() {
            return tarname;
        }
        public void setTarname(String responsecode) {
            this.tarname = responsecode;
        }

        public double getBalance() {
            return balance;
        }
        public void setBalance(double responsecode) {
            this.balance = responsecode;
        }

        public String getVlt() {
            return vlt;
        }
        public void setVlt(String responsecode) {
            this.vlt = responsecode;
        }

        public String getCountry() {
            return cc;
        }
        public void setCountry(String responsecode) {
            this.cc = responsecode;
        }

        public String getRst() {
            return rst;
        }
        public void setRst(String responsecode) {
            this.rst = responsecode;
        }

        public int getCdev() {
            return cdev;
        }
        public void setCdev(int responsecode) {
            this.cdev = responsecode;
        }

        public int getCheckimei() {
            return checkimei;
        }
        public void setCheckimei(int responsecode) {
            this.checkimei = responsecode;
        }

        /**
         * Deep copy made by serializing to JSON with Gson and parsing it back, so the copy shares
         * no state with the original; only fields Gson can serialize are carried over.
         */
        @Override
        public Account clone() {
            String tmp = new Gson().toJson(this);
            return new Gson().fromJson(tmp, Account.class);
        }

        /**
         * Utilite decimal format. Separator .
         * @param decimalVal - double value of the number
         * @return a string that represents the number
         */
        public static String format(double decimalVal) {
            // Starts from the default locale's symbols but forces '.' as the decimal separator.
            // The "0.00" pattern always gives two decimals and no grouping, so 3.456 becomes
            // "3.46" and 1234.5 becomes "1234.50".
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            symbols.setDecimalSeparator('.');
            DecimalFormat decimalFormat = new DecimalFormat("0.00", symbols);
            return decimalFormat.format(decimalVal);
        }

		/**
		 * Check if pin -code is enabled.
		 *
		 * @return true if pin enabled else false.
		 */
		public boolean isPinEnabled() {
			// Reads the last digit of the padded flag string. For "000000101" that digit is '1',
			// so this returns true.
			if (getApppass() != null && !getApppass().isEmpty()) {
				char[] tmps = getApppass().toCharArray();
				if (tmps != null && tmps[getApppass().length() - 1] == '1') {
					return true;
				}
			}
			return false;
		}

		/**
		 * Check if account is denied.
		 *
		 * @return true if account is denied else false.
		 */
		public boolean isAccountDenied() {
			// Second digit from the end; for "000000101" it is '0', so the account is not denied.
			if (getApppass() != null && !getApppass().isEmpty()) {
				char[] tmps = getApppass().toCharArray();
				if (tmps != null && tmps[getApppass().length() - 2] == '1') {
					return true;
				}
			}
			return false;
		}

		/**
		 * Check if content links are disable.
		 *
		 * @return true if links are disabled.
		 */
		public boolean isLinksDenied() {
			// Third digit from the end, where '1' means links are denied. For "000000101" it is
			// '1', so this returns true.
			if (getApppass() != null && !getApppass().isEmpty()) {
				char[] tmps = getApppass().toCharArray();
				if (tmps != null && tmps[getApppass().length() - 3] == '1') {
					return true;
				}
			}
			return false;
		}

        /**
         * Method for check if user allowed to edit content links, histories etc.
         *
         * @return true if user hasn't permission to edit.
         */
        public boolean isLinksReadOnly() {
            // Same digit as isLinksDenied, but the value '2' means read-only, so the two methods
            // can never both return true.
            if (getApppass() != null && !getApppass().isEmpty()) {
                char[] tmps = getApppass().toCharArray();
                if (tmps != null && tmps[getApppass().length() - 3] == '2') {
                    return true;
                }
            }
            return false;
        }


        /**
         * If user doesn't have permissions for control the tracker
         * disable the button which send SMS request
         * @return true - control tracker is denied, false - allowable.
         */
        public boolean isTrackerControlDenied() {
            // Fourth digit from the end; only the value '1' denies tracker control.
            if (getApppass() != null && !getApppass().isEmpty()) {
                char[] tmps = getApppass().toCharArray();
                if (tmps != null && tmps[getApppass().length() - 4] == '1') {
                    return true;
                }
            }
            return false;
        }

		/**
		 * If user hasn't permission to access settings - switch on main pin locked.
		 * @return true - settings locked.
		 */
		public boolean isSettingsDenied() {
			// Fifth digit from the end; padding to nine characters keeps this index valid even for
			// short stored strings.
			if (getApppass() != null && !getApppass().isEmpty()) {
				char[] tmps = getApppass().toCharArray();
				if (tmps != null && tmps[getApppass().length() - 5] == '1') {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Task to get json user account info
	 */
	public static class TaskAccountInfoThread extends Thread {


		/**
		 * Used for package checks, preferences and the requests.
		 */
		private final Context context;
		private String login;
		private String password;
		/**
		 * Sent as "lang"; callers can pass getCurrentLocale's result here.
		 */
		private String locale;
        /**
         * Only filled in the tracker package variant; it stays empty otherwise, so no imei field
         * is sent.
         */
        private String imei = "";
        public CheckLoginTaskComplete delegate = null;


		public TaskAccountInfoThread(Context context) {
			this.context = context;
		}


		/**
		 * Expects login, password and locale, plus the IMEI in the tracker variant. A short array
		 * is caught silently, leaving the remaining fields null or at their defaults.
		 */
		public TaskAccountInfoThread setParams(String... paramSet) {
			try {
				if (paramSet.length > 0) {
					login = paramSet[0];
					password = paramSet[1];
					locale = paramSet[2];
					if (context.getPackageName().contains("realtimetracker")) {
						imei = paramSet[3];
					}
				}
			} catch (IndexOutOfBoundsException ex) {

			}
			return this;
		}

		@Override
		public void run() {
			String psmd5 = CustomTools.getMD5String(password);


			// Before fetching account info, the tracker variant checks registration. When
			// "reg_state" is missing (read as -1) or at most 0, it posts the credentials to the
			// registration-confirm path. An answer of "1001" stores 0 there.
			if (context.getPackageName().contains("realtimetracker")) {
				Map<String, String> postValues1 = new HashMap<>();
				postValues1.put("username", login);
				postValues1.put("passmd", psmd5);
				SharedPreferences s_p = PreferenceManager.getDefaultSharedPreferences(context);
				if (s_p.getInt("reg_state", -1) <= 0) {
					if (HttpTools.get_https_post_response(context, WebApi.getRegConfirmPhpPath(context), postValues1)
							.equalsIgnoreCase("1001")) {
						// commit writes synchronously, so the stored state is in place before the
						// account-info request below.
						s_p.edit().putInt("reg_state", 0).commit();
					}
				}
			}

			Map<String, String> postValues = new HashMap<>();
			postValues.put("login", login);
			postValues.put("passmd", psmd5);
			postValues.put("lang", locale);
			// The app tag tells the server which client is asking; other packages send no app
			// field.
			if (context.getPackageName().contains("rtt.viewer")) {
				postValues.put("app", "mda");
			}
			if (context.getPackageName().contains("realtimetracker")) {
				postValues.put("app", "rtt");
				if (imei.length() != 0) {
					postValues.put("imei", imei);
				}
			}


			// The version marker sent with every account-info request, matching the add-device
			// request.
			postValues.put("v", "2");

			// Runs on this worker thread. The answer, possibly null, is posted unchanged to the
			// main thread, and the delegate is skipped only when it was never set.
			final String response = HttpTools.get_https_post_response(context, WebApi.getRttInfoPhpPath(context), postValues);
			(new Handler(Looper.getMainLooper())).post(() -> {
				if (delegate != null) delegate.checkLoginProcessFinish(response);
			});
		}
	}




}
