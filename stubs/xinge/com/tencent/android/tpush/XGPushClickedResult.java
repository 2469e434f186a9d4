/* Stand-in for the Tencent XG push SDK (not available): only what XinGeReceiver uses. */
package com.tencent.android.tpush;

/** A notification the user clicked. */
public class XGPushClickedResult {
	private String title, content, customContent;

	public XGPushClickedResult(String title, String content, String customContent) {
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	@Override
	public String toString() {
		return "XGPushClickedResult [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
	}
}
