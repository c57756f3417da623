/*
 * Plain data holder naming a filter, the folder holding its files, and its category; the
 * no-argument constructor leaves all three null for the setters to fill.
 */
package com.draviria.tracker.bean;

/**
 * 滤镜实体类
 *
 */
public class KwFilter {
	String name;//滤镜名
	String dir;//存放滤镜相关文件的文件夹
	
	String category;//种类
	
	
	public KwFilter() {}
	
	public KwFilter(String name, String dir, String category) {
		this.name = name;
		this.dir = dir;
		this.category = category;
	}
	
	public String getCategory() {
		return category;
	}
	public String getDir() {
		return dir;
	}
	public String getName() {
		return name;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	
}
