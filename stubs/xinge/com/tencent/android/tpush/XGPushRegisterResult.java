/* Stand-in for the Tencent XG push SDK (not available): only what XinGeReceiver uses. */
package com.tencent.android.tpush;

/** The device token a registration got. */
public class XGPushRegisterResult {
	private String token;

	public XGPushRegisterResult(String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		return "XGPushRegisterResult [token=" + token + "]";
	}
}
