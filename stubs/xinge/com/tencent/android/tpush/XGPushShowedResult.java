/* Stand-in for the Tencent XG push SDK (not available): only what XinGeReceiver uses. */
package com.tencent.android.tpush;

/** A notification the user was shown. */
public class XGPushShowedResult {
	private String title, content, customContent;

	public XGPushShowedResult(String title, String content, String customContent) {
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	@Override
	public String toString() {
		return "XGPushShowedResult [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
	}
}
