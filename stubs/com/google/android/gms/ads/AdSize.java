/*
 * Stand-in for the ads SDK's banner size (an ad service, not rebuilt here). The app only keeps a
 * reference to one.
 */
package com.google.android.gms.ads;

public class AdSize {
}
