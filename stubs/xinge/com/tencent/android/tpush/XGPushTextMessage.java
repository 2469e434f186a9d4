/* Stand-in for the Tencent XG push SDK (not available): only what XinGeReceiver uses. */
package com.tencent.android.tpush;

/** A pass-through (text) message. */
public class XGPushTextMessage {
	private String title, content, customContent;

	public XGPushTextMessage(String title, String content, String customContent) {
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	public String getCustomContent() {
		return customContent;
	}

	@Override
	public String toString() {
		return "XGPushTextMessage [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
	}
}
