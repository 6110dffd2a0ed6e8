package com.talrivo.anyvideodownloader.download;

/**
 * One queued download. The download screen's handler writes state (0 or 1), progress and total
 * through these setters. Nothing here computes them.
 */
public class DownloadItem {
	int state;
	int progress;
	int total;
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
	public void setTotal(int total) {
		this.total = total;
	}
	public int getState() {
		return state;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public int getTotal() {
		return total;
	}
	public int getProgress() {
		return progress;
	}
}
