package com.lorrivex.camera.for_.xiaomi.mi11.model;

import android.net.Uri;

public class UriInfo {
	public Uri uri;
	public int position;
	/** 1 for an image, 3 for a video (the MediaStore media types). */
	public int type;
}
