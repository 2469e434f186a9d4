/*
 * Checks how requests are signed and addressed, and how replies are parsed.
 */
package veltatia.salewell.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import veltatia.salewell.inc.Ini;

@RunWith(RobolectricTestRunner.class)
public class FunctionTest {

	@Test
	public void getUrlCarriesEncodedPAndSignOverPlainJson() {
		// A LinkedHashMap keeps insertion order, so the JSON built from it matches the literal
		// below key for key.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("merchantid", 12);
		map.put("oper", "张 三");
		String json = "{\"merchantid\":12,\"oper\":\"张 三\"}";
		String sign = Function.getSign("queryBranchList", map);
		// md5("act=queryBranchList&p=" + json + "&key=YOUR_SIGN_KEY"), as the stub server checks it
		assertEquals("48f6476d4d7f0e514bdd2a9d6e4e9a2c", sign);
		// Signing the map and signing its JSON text give the same digest.
		assertEquals(sign, Function.getSign("queryBranchList", json));
		// p is form-URL-encoded: the space becomes + and the Chinese characters become their UTF-8
		// percent codes.
		assertEquals(Ini._API_SERVER_CHAIN + "?act=queryBranchList&p=%7B%22merchantid%22%3A12%2C%22oper%22%3A%22%E5%BC%A0+%E4%B8%89%22%7D&sign=" + sign,
				Function.getHttpGetUrl("queryBranchList", Ini._API_SERVER_CHAIN, Function.getP(map), sign));
		// The three-argument form uses _API_SERVER_URL and passes p and sign through unencoded.
		assertEquals(Ini._API_SERVER_URL + "?act=versionInfo&p=x&sign=y", Function.getHttpGetUrl("versionInfo", "x", "y"));
		// The POST body carries an r field after sign.
		assertTrue(Function.getPostParam("a", "x", "y").startsWith("act=a&p=x&sign=y&r="));
	}

	@Test
	public void replyParsingNeverFailsAndKeepsMesgText() {
		// A null reply still yields a Bundle, with state 0 and an empty mesg.
		Bundle bad = JsonParser.parseHttpRes(null);
		assertEquals(0, bad.getInt("state"));
		assertEquals("", bad.getString("mesg"));
		Bundle ok = JsonParser.parseHttpRes("{\"state\":1,\"mesg\":[{}]}");
		assertEquals(1, ok.getInt("state"));
		// A mesg that is not a string is kept as its raw JSON text.
		assertEquals("[{}]", ok.getString("mesg"));
	}
}
