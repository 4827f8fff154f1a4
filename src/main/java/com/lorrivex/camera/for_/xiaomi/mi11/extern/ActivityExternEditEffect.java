/*
 * External edit screen passing navFunction nav_decoration light_effect to the edit fragment.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.extern;

public class ActivityExternEditEffect extends ActivityExternEditBase {
	@Override
	protected String getNavFunction() {
		return "nav_decoration light_effect";
	}
}
