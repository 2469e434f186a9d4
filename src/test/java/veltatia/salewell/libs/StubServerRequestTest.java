/*
 * Sends a signed login through HttpConnect to the stub server and checks that a correct signature
 * gets an answer and a wrong one is refused.
 */
package veltatia.salewell.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.TestServer;
import veltatia.salewell.inc.Ini;

@RunWith(RobolectricTestRunner.class)
public class StubServerRequestTest {
	private static Bundle get(String sign, String p) {
		String[] res = HttpConnect.httpClientGet(Function.getHttpGetUrl("login", Ini._API_SERVER_CHAIN, p, sign));
		// res[0] must be "1" before the body in res[1] is parsed; the refusal below arrives the
		// same way, with state -7 in the body.
		assertEquals("1", res[0]);
		return JsonParser.parseHttpRes(res[1]);
	}

	@Test
	public void signedRequestIsAnsweredAndBadSignatureRefused() {
		TestServer.start();
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("user", "13800000002");
		// The password is sent as its MD5.
		m.put("password", MD5.md5("123456"));
		Bundle ok = get(Function.getSign("login", m), Function.getP(m));
		assertEquals(1, ok.getInt("state"));
		assertTrue(ok.getString("mesg").contains("loginkey"));
		assertEquals(-7, get("0123456789abcdef0123456789abcdef", Function.getP(m)).getInt("state"));
	}
}
