package com.lorrivex.camera.for_.xiaomi.mi11.model;

public class ItemInfo {
	private String name;
	private String title;
	private int count;
	/** The path of a file in the folder, shown as the folder's picture. */
	private String path;
	public int index;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
