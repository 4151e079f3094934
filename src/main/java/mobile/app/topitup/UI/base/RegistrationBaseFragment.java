package mobile.app.topitup.UI.base;

import android.support.v4.app.Fragment;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Base of the registration fragments, with the phone number helpers they share.
 */
public class RegistrationBaseFragment extends Fragment {

    /**
     * Formats a stored number in international form for reading, e.g. "00447123456789" with
     * country code "GB" gives "+44 7123 456789". The stored form starts with "00"
     * (TopitupUtils.validatePhoneNumber), which is read as "+" so that it parses whatever the
     * region's own international prefix is. A number that does not parse is returned as given.
     */
    protected String getInternationalFormattedNumber(String msisdn, String countryCode) {
        if (msisdn == null || msisdn.isEmpty()) {
            return msisdn;
        }
        String number = msisdn.replaceAll(" ", "").replaceAll("-", "");
        if (number.startsWith("00")) {
            number = "+" + number.substring(2);
        }
        String region = countryCode == null ? "" : countryCode.toUpperCase(Locale.ENGLISH);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, region);
            return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return msisdn;
    }
}
