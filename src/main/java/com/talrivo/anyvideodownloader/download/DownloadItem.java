package com.talrivo.anyvideodownloader.download;

/**
 * One queued download. The download screen's handler writes state (0 or 1), size and percent
 * through these setters. Nothing here computes them.
 */
public class DownloadItem {
	int state;
	int size;
	int percent;
	String url;
	String fileName;

	public String getFileName() {
		return fileName;
	}
	public void setState(int state) {
		this.state = state;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setPercent(int percent) {
		this.percent = percent;
	}
	public int getState() {
		return state;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getPercent() {
		return percent;
	}
	public int getSize() {
		return size;
	}
}
