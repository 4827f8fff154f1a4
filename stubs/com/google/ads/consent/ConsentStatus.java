/*
 * Stand-in for the ads SDK's consent status (the consent service is not part of this build).
 */
package com.google.ads.consent;

/** The user's answer to the personalised-ads consent question. */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
