/*
 * Static helpers for the app: classify a launch by comparing the installed version code with the
 * one PreferencesManager stored, map between ISO country codes, English country names and calling
 * codes from the CountryCodes string array, check and normalise phone numbers with libphonenumber,
 * read SIM and network data from TelephonyManager, look up installed packages and their icons, and
 * turn timestamps into epoch milliseconds. The methods share no fields. They do share two things:
 * the JVM default locale, which the country-name lookups set to English, and the stored app
 * version, which checkAppStart overwrites on each call, so a second call in one run returns
 * NORMAL.
 */
package mobile.app.topitup.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import mobile.app.topitup.R;
import mobile.app.topitup.application.PreferencesManager;

public class TopitupUtils {

    public static final String TAG = "topitupUtils";

    /**
     * Keys of the map built by getUserNetworkInfo; each key is present only when its value could
     * be read.
     */
    public static final String USER_NETWORK_INFO_COUNTRY_CODE = "countryCode";
    public static final String USER_NETWORK_INFO_COUNTRY_MNC = "MNC";
    public static final String USER_NETWORK_INFO_COUNTRY_MCC = "MCC";
    public static final String USER_NETWORK_INFO_OPERATOR_NAME = "operatorName";
    public static final String USER_NETWORK_INFO_OPERATOR = "operator";


    /**
     * Determine if its the first time this app has started.
     *
     * @return Whether its the first app start since install, and if not, whether
     * the app has been updated since last start.
     */

    public static AppStart checkAppStart(Context context) {

        // Stays null when the package lookup throws, so callers must handle a null result.
        AppStart appStart = null;
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The private overload treats a stored -1 as no earlier start.
            int lastVersionCode = PreferencesManager.getInstance(context).getAppVersion();
            int currentVersionCode = pInfo.versionCode;
            // Compare first, then store the current code, so the next call compares against this
            // start's version.
            appStart = checkAppStart(currentVersionCode, lastVersionCode);
            // Update version in preferences
            PreferencesManager.getInstance(context).setAppVersion(currentVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG,
                    "Unable to determine current app version from package manager." +
                            " Defensively assuming normal app start.");
        }
        return appStart;
    }

    /**
     * Picks the start type from the two codes: -1 means nothing was stored, a higher current code
     * means an upgrade, and an equal or lower current code counts as normal. Example: last 5 and
     * current 7 give NEW_VERSION; last 7 and current 5 log a warning and give NORMAL.
     */
    private static AppStart checkAppStart(int currentVersionCode, int lastVersionCode) {
        AppStart appStart;
        if (lastVersionCode == -1) {
            appStart = AppStart.FIRST_TIME;
        } else if (lastVersionCode < currentVersionCode) {
            appStart = AppStart.NEW_VERSION;
        } else if (lastVersionCode > currentVersionCode) {
            Log.w(TAG, "Current version code (" + currentVersionCode
                    + ") is less then the one recognized on last startup (" +
                    lastVersionCode + "). Defensively assuming normal app start.");
            appStart = AppStart.NORMAL;
        } else {
            appStart = AppStart.NORMAL;
        }
        return appStart;
    }

    /**
     * Kinds of launch reported by checkAppStart.
     */
    public enum AppStart {
        FIRST_TIME, NEW_VERSION, NORMAL
    }

    /**
     * Scans the CountryCodes entries for one whose second comma-separated field equals countryCode
     * after trimming both. It returns that entry's first field untrimmed, or the empty string when
     * nothing matches. The match is case-sensitive. Entries with fewer than two fields throw
     * inside the try and are skipped, and a null countryCode is caught the same way, giving the
     * empty string.
     */
    public static String getCountryCallingCode(Context context,String countryCode) {
        String countryCallingCode="";
        String[] entries = context.getResources().getStringArray(R.array.CountryCodes);
        for (String entry : entries) {
            try {
                String[] fields = entry.split(",");
                if (fields[1].trim().equals(countryCode.trim())) {
                    countryCallingCode = fields[0];
                    break;
                }
            }catch (Exception e){
                // malformed entry, skip it
            }
        }
        return countryCallingCode;
    }


    /**
     * Returns the ISO code whose English display name equals countryDisplayName ignoring case, or
     * the empty string on no match.
     */
    public static String getCountryCodeFromDisplayName(String countryDisplayName){
        String countryCode = "";

        // The default locale is English during the lookup, which makes the display names below
        // come out in English, and is then restored.
        Locale defaultLocale = Locale.getDefault();
        Locale.setDefault(Locale.ENGLISH);
        String[] countryCodes = Locale.getISOCountries();

        for (String c : countryCodes) {
            // getDisplayCountry() renders only the country part, in the default locale set above.
            Locale l = new Locale("English", c);
            if(l.getDisplayCountry().equalsIgnoreCase(countryDisplayName)) {
                countryCode = c;
                break;
            }
        }
        Locale.setDefault(defaultLocale);
        return countryCode;
    }

    /**
     * Same name lookup as getCountryCodeFromDisplayName, then resolves the matched ISO code
     * through getCountryCallingCode; the result is empty if either step finds nothing. The JVM
     * default locale is left set to English on return.
     */
    public static String getCountryCallingCodeFromDisplayName(Context context,String countryDisplayName){
        String countryCallingCode = "";

        Locale.setDefault(Locale.ENGLISH);
        String[] countryCodes = Locale.getISOCountries();

        for (String c : countryCodes) {
            Locale l = new Locale("English", c);
            if(l.getDisplayCountry().equalsIgnoreCase(countryDisplayName)) {
                // getISOCountries yields upper-case codes, so CountryCodes entries must use upper
                // case to match here.
                countryCallingCode = getCountryCallingCode(context,c);
                break;
            }
        }
        return countryCallingCode;
    }

    /**
     * Returns one English display name per ISO country code, in getISOCountries order, and leaves
     * the default locale set to English.
     */
    public static ArrayList<String> getCountryNames() {

        Locale.setDefault(Locale.ENGLISH);
        String[] countryCodes = Locale.getISOCountries();
        String countryName;
        ArrayList<String> countries = new ArrayList<>();

        for (String countryCode : countryCodes) {
            Locale l = new Locale("English", countryCode);
            countryName = l.getDisplayCountry();
            countries.add(countryName);
        }

        return countries;
    }


    /**
     * Parses number with the upper-cased country code as the default region, which applies when
     * the number has no leading plus. It returns libphonenumber's validity verdict, and unparsable
     * input gives false.
     */
    public static boolean isValidPhoneNumber(String countryCode,String number){
        boolean returnValue;
       PhoneNumberUtil phoneUtility = PhoneNumberUtil.getInstance();
        try{

            Phonenumber.PhoneNumber pn = phoneUtility.parse(number, countryCode.toUpperCase(Locale.ENGLISH));
            returnValue = phoneUtility.isValidNumber(pn);
        }catch (NumberParseException e) {
           returnValue = false;
            e.printStackTrace();
        }
        return returnValue;
    }




    /**
     * Check the internet connection.
     *
     * @return true if has internet connection else false.
     */
    public static boolean hasInternetConnection(Context context) {
        boolean hasConnection = false;
        ConnectivityManager connectivityManager;
        // Any exception, such as a missing service, leaves the result false.
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // Null means no active network; a network that exists but is not connected also counts
            // as offline.
            if ((info != null) && info.isConnected()) {
                hasConnection = true;
            }
        } catch (Exception ignored) {
        }
        return hasConnection;
    }

    /**
     * Converts the phone number to the "00" + country code + national number form.
     * Numbers without "+" or "00" prefix are parsed with the user's country code.
     * @param number the phone number
     * @return correct formatted phone number
     */
    public static String validatePhoneNumber(Context context,String number){
        String correctNumber = number.replaceAll(" ","").replaceAll("-","");
        // A local number is parsed with the stored user country and rebuilt without a validity
        // check. For example, region GB and input 02012345678 give country code 44 and national
        // number 2012345678, so the result is 00442012345678. A parse failure returns the stripped
        // input.
        if(!correctNumber.startsWith("+") && !correctNumber.startsWith("00")){
                 String countryCode = PreferencesManager.getInstance(context).getUserCountryCode();
                PhoneNumberUtil phoneUtility = PhoneNumberUtil.getInstance();
                try{

                    Phonenumber.PhoneNumber pn = phoneUtility.parse(correctNumber, countryCode.toUpperCase(Locale.ENGLISH));
                    correctNumber = "00" + pn.getCountryCode() + pn.getNationalNumber();
                }catch (NumberParseException e) {
                    e.printStackTrace();
                }

        }else{
            try {
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                correctNumber       = correctNumber.replaceAll(" ","");
                // With no region given, libphonenumber reads the country code only from a +
                // prefix, so 00 is rewritten to +.
                if (correctNumber.startsWith("00")){
                    correctNumber = "+"+correctNumber.substring(2);
                }
                Phonenumber.PhoneNumber phoneNumberProto = phoneNumberUtil.parse(correctNumber, "");
                // An invalid or unparsable number is returned with the + prefix from the rewrite
                // above, not the 00 it came with.
                if (phoneNumberUtil.isValidNumber(phoneNumberProto)){
                    correctNumber = "00"+phoneNumberProto.getCountryCode()+phoneNumberProto.getNationalNumber();
                }
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }
        return correctNumber;
    }



    /**
     * Returns the standard local number, the phone number should be a full international phone number
     * @param number a full international phone number
     * @return phone number that can diled locally
     */
    public static String getRawPhoneNumber(String number){
        String correctNumber = number.replaceAll(" ","").replaceAll("-","");
        // Only + or 00 numbers are converted; anything else comes back with just spaces and dashes
        // removed. Example: "0044 20 1234 5678" becomes "+442012345678" and, if valid,
        // "2012345678", without the leading trunk zero.
        if(correctNumber.startsWith("+") || correctNumber.startsWith("00")){

            try {
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                correctNumber       = correctNumber.replaceAll(" ","");
                if (correctNumber.startsWith("00")){
                    correctNumber = "+"+correctNumber.substring(2);
                }
                Phonenumber.PhoneNumber phoneNumberProto = phoneNumberUtil.parse(correctNumber, "");
                if (phoneNumberUtil.isValidNumber(phoneNumberProto)){
                    // Invalid or unparsable numbers keep the + form produced above.
                    correctNumber = ""+phoneNumberProto.getNationalNumber();
                }
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }
        return correctNumber;
    }
    /**
     * Collects the operator name, the upper-cased SIM country ISO and the MCC+MNC operator string,
     * then splits that string into its first three digits and the rest. It returns null instead of
     * an empty map when nothing could be read.
     */
    public static Map<String, String> getUserNetworkInfo(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Map<String, String> userNetWorkInfo = new HashMap<>();

        if (telephonyManager.getNetworkOperatorName() != null && !telephonyManager.getNetworkOperatorName().isEmpty()) {
            userNetWorkInfo.put(USER_NETWORK_INFO_OPERATOR_NAME, telephonyManager.getNetworkOperatorName());
        }
        if (telephonyManager.getSimCountryIso() != null && !telephonyManager.getSimCountryIso().isEmpty()) {
            userNetWorkInfo.put(USER_NETWORK_INFO_COUNTRY_CODE, telephonyManager.getSimCountryIso().toUpperCase());
        }
        String mcmnc = telephonyManager.getNetworkOperator();
        if (telephonyManager.getNetworkOperator() != null && !telephonyManager.getNetworkOperator().isEmpty()) {
            userNetWorkInfo.put(USER_NETWORK_INFO_OPERATOR, mcmnc);
        }
        if (mcmnc != null) {
            try {
                // Parsing through Integer drops leading zeros: operator "23401" gives MCC "234"
                // and MNC "1". A string of three characters or fewer adds neither key. A
                // non-numeric part is logged and stops parsing, so MNC can be missing while MCC is
                // present.
                if (mcmnc.length() > 3) {
                    userNetWorkInfo.put(USER_NETWORK_INFO_COUNTRY_MCC, String.valueOf(Integer.parseInt(mcmnc.substring(0, 3))));
                    userNetWorkInfo.put(USER_NETWORK_INFO_COUNTRY_MNC, String.valueOf(Integer.parseInt(mcmnc.substring(3))));
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        } else {
            // A null operator string shows a toast about the SIM card, and no MCC or MNC is added.
            Toast.makeText(context, R.string.toast_sim_card_error, Toast.LENGTH_LONG).show();
        }
        if (userNetWorkInfo.size() <= 0) {
            userNetWorkInfo = null;
        }
        return userNetWorkInfo;
    }


    /**
     * Prefers the telephony device id and falls back to the ANDROID_ID secure setting when the id
     * is empty or the call throws, e.g. a null id or a SecurityException.
     */
    public static String getDeviceId(Context context) {
        String  deviceId;
        try{
            deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if(deviceId.isEmpty()){
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }catch(Exception e){
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        }
        return deviceId;

    }

    /**
     * Returns true when getPackageInfo finds targetPackage and false on NameNotFoundException.
     */
    public static boolean isPackageExisted(Context context,String targetPackage) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            info.applicationInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the package's application icon, or null when the package is not installed.
     */
    public static Drawable getPacageLauncherDrawable(Context context, String targetPackage) {
        Drawable mDrawable = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            mDrawable = info.applicationInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return mDrawable;
    }


    /**
     * Returns epoch milliseconds for text in the form date T time with milliseconds followed by Z
     * or a numeric offset, or -1 when parsing fails.
     */
    public static long getMillsFromTimeStamp(String _timeStamp){
        // Replace the "Z" suffix with "+0000" so the Z pattern can parse it
        String givenDateString = _timeStamp.replaceAll("Z", "\\+0000");
        // The pattern requires milliseconds and an offset; input missing either fails to parse and
        // returns -1.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        long timeInMilliseconds = -1;
        try {
            Date mDate = sdf.parse(givenDateString);
            timeInMilliseconds = mDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeInMilliseconds;

    }

    /**
     * Same parsing as getMillsFromTimeStamp with the formatter's zone set to UTC.
     */
    public static long getMillsFromTimeStampUTC(String _timeStamp){
        // Replace the "Z" suffix with "+0000" so the Z pattern can parse it
        String givenDateString = _timeStamp.replaceAll("Z", "\\+0000");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // Every successful parse reads an offset from the text, so that offset decides the instant
        // and the result equals getMillsFromTimeStamp's for the same input.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        long timeInMilliseconds = -1;
        try {
            Date mDate = sdf.parse(givenDateString);
            timeInMilliseconds = mDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeInMilliseconds;

    }
}
