package com.cylalix.audio.core.model;

import java.io.Serializable;

/**
* @ClassName: ProbeResult
* @Description: 探针响应结果
*/
public final class ProbeResult implements Serializable {
	/**
	 * Plain holder for one probe reply. ready starts false, and markReady can only set it to true,
	 * never back.
	 */
	private String detail, label, note, path;
	private boolean ready = false;

	public String getDetail() {
		return this.detail;
	}

	public void setLabel(String paramString) {
		this.label = paramString;
	}

	public String getNote() {
		return this.note;
	}

	public void setDetail(String paramString) {
		this.detail = paramString;
	}

	public String getPath() {
		return this.path;
	}

	public void setNote(String paramString) {
		this.note = paramString;
	}

	public void setPath(String paramString) {
		this.path = paramString;
	}

	public boolean isReady() {
		return this.ready;
	}

	public void markReady() {
		this.ready = true;
	}
}
