/*
 * External edit screen passing navFunction nav_face_edit to the edit fragment.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.extern;

public class ActivityExternBeautyEdit extends ActivityExternEditBase {
	@Override
	protected String getNavFunction() {
		return "nav_face_edit";
	}
}
