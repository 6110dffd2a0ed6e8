/*
 * Holds one video's URL, title, author, duration and thumbnail as public fields with accessors,
 * and implements Serializable so a whole instance can go through Java serialization.
 */
package com.talrivo.anyvideodownloader.model;

import java.io.Serializable;

public class VideoInfo implements Serializable {
	public String url;
	public String title;
	public String author;
	public int duration;
	public String thumbnail;
	
	public int getDuration() {
		return duration;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getThumbnail() {
		return thumbnail;
	}
	
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
