/*
 * External edit screen passing navFunction nav_filter filter to the edit fragment.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.extern;

public class ActivityExternEditFilter extends ActivityExternEditBase {
	@Override
	protected String getNavFunction() {
		return "nav_filter filter";
	}
}
