/*
 * Plain holder for one menu entry's caption, icon resource and id; the caption starts empty and
 * both ints start at -1 until set.
 */
package com.nordetra.android.mobilesz;

/**
 * 自定义菜单的一项
 */
public class CustomMenuItem {
	private String caption = "";
	private int imageResourceId = -1;
	private int id = -1;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public int getImageResourceId() {
		return imageResourceId;
	}

	public void setImageResourceId(int imageResourceId) {
		this.imageResourceId = imageResourceId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
