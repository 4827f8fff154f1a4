/*
 * Public holder for a string key and value, with an int kind that starts at 0.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.model;

public class KeyValueInfo {
	public String key;
	public String value;
	public int kind = 0;
}
