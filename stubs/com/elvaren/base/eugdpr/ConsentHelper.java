/*
 * Stand-in for the maker's EU GDPR consent service (which asks the ads SDK's consent server where
 * the user is). Here the device's own country settings decide whether GDPR applies, and the answer
 * the user gave is kept in SharedPreferences; no network is used.
 */
package com.elvaren.base.eugdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.elvaren.base.util.log.Logger;
import com.google.ads.consent.ConsentStatus;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps the user's consent status and tells whether the GDPR consent question applies to this
 * device (its SIM, network or locale country lies in the EEA or the UK).
 */
public final class ConsentHelper {

    private static final String PREF_FILE = "eugdpr_consent";
    private static final String KEY_STATUS = "consent_status";

    /** EU member states, the other EEA states and the United Kingdom (ISO 3166 alpha-2). */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB"));

    /** The answer of the last {@link #check(Context)}; null until one has run in this process. */
    private static volatile Boolean applicable;

    private ConsentHelper() {
    }

    /** Works out, from the device's country settings, whether the consent question applies. */
    public static void check(Context context) {
        String country = countryOf(context);
        applicable = isGdprCountry(country);
        Logger.d("ConsentHelper", "country=" + country + " applicable=" + applicable
                + " status=" + getStatus(context));
    }

    /** Whether GDPR consent applies here; before any check, the default locale's country decides. */
    public static boolean isApplicable() {
        Boolean checked = applicable;
        if (checked != null) {
            return checked;
        }
        return isGdprCountry(Locale.getDefault().getCountry());
    }

    public static void setConsentStatus(Context context, ConsentStatus status) {
        prefs(context).edit()
                .putString(KEY_STATUS, (status == null ? ConsentStatus.UNKNOWN : status).name())
                .apply();
    }

    /** True when the user agreed to personalised use. */
    public static boolean isConsented(Context context) {
        return getStatus(context) == ConsentStatus.PERSONALIZED;
    }

    /** Withdraws a given consent or gives a withdrawn one; returns the consent state afterwards. */
    public static boolean toggleConsent(Context context) {
        boolean consented = !isConsented(context);
        setConsentStatus(context, consented ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
        return consented;
    }

    private static ConsentStatus getStatus(Context context) {
        String stored = prefs(context).getString(KEY_STATUS, ConsentStatus.UNKNOWN.name());
        try {
            return ConsentStatus.valueOf(stored);
        } catch (IllegalArgumentException e) {
            return ConsentStatus.UNKNOWN;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext() != null
                ? context.getApplicationContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                : context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /** SIM country first, then the network's, then the locale's; an empty string when none is known. */
    private static String countryOf(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String sim = tm.getSimCountryIso();
                if (sim != null && sim.length() == 2) {
                    return sim.toUpperCase(Locale.US);
                }
                String network = tm.getNetworkCountryIso();
                if (network != null && network.length() == 2) {
                    return network.toUpperCase(Locale.US);
                }
            }
        } catch (SecurityException e) {
            Logger.d("ConsentHelper", "no telephony country: " + e.getMessage());
        }
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    /** An unknown country counts as applicable, so that consent is asked rather than assumed. */
    private static boolean isGdprCountry(String country) {
        return country == null || country.isEmpty() || GDPR_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }
}
