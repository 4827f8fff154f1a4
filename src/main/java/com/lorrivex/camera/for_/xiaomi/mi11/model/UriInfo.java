package com.lorrivex.camera.for_.xiaomi.mi11.model;

import android.net.Uri;

public class UriInfo {
	public Uri uri;
	public int position;
}
