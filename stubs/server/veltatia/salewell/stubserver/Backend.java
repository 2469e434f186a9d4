/*
 * Stub server: the backend's tables kept in memory under the app's local table and column names
 * (DT_*), seeded from stubs/server/seed.json, and the actions that work on them. Columns whose
 * name starts with "_" are the server's own (passwords, login keys, owner ids) and are never sent.
 */
package veltatia.salewell.stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Backend {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final int PAGE = 100;
	static final String SQL_DEP = "{_LESHOUSQL_}", MD5_DEP = "#@|^*^|@#", SALT = "SIGN_SALT_PLACEHOLDER";
	/** Tables a first sign-in download (empty downtable) sends. */
	static final String[] INIT = {"DT_MerchantStore", "DT_MerchantUser", "DT_Warehouse", "DT_BarcodeRule"};
	/** Tables whose rows belong to one store; the rest are shared by the merchant's stores. */
	static final List<String> STORE_TABLES = Arrays.asList("DT_Warehouse", "DT_MerchantUser", "DT_Shift", "DT_StoreElebalance");
	static final String KEY = String.valueOf(app("veltatia.salewell.inc.Ini", "_KEY_SIGN", "YOUR_SIGN_KEY"));
	static final String BARCODE_KEY = String.valueOf(app("veltatia.salewell.inc.Ini", "_KEY_LESHUA_ORDER_SIGN", "YOUR_LESHUA_ORDER_SIGN_KEY"));
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Map<String, List<Map<String, Object>>> db = new LinkedHashMap<String, List<Map<String, Object>>>();
	private final Map<String, List<String>> cols = new HashMap<String, List<String>>();
	private final Map<String, Integer> counters = new HashMap<String, Integer>();

	@SuppressWarnings("unchecked")
	Backend() throws IOException {
		Map<String, Object> seed = (Map<String, Object>) Json.parse(readSeed());
		for (Map.Entry<String, Object> e : seed.entrySet()) {
			List<Object> rows = (List<Object>) e.getValue();
			List<String> head = (List<String>) rows.get(0);
			cols.put(e.getKey(), head);
			List<Map<String, Object>> t = table(e.getKey());
			for (Object r : rows.subList(1, rows.size())) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int k = 0; k < ((List<Object>) r).size(); k++) row.put(head.get(k), ((List<Object>) r).get(k));
				// a seeded member joined when the seed says it took effect, unless the seed gives its add time
				if (s(row.get("mm_addtime")).isEmpty() && row.containsKey("mm_effective")) row.put("mm_addtime", row.get("mm_effective"));
				t.add(stamp(e.getKey(), row));
			}
		}
	}

	private static String readSeed() throws IOException {
		InputStream in = null;
		for (String f : new String[] {"stubs/server/seed.json", "seed.json"}) {
			if (in == null && new File(f).isFile()) in = new FileInputStream(f);
		}
		if (in == null) in = Backend.class.getResourceAsStream("/seed.json");
		if (in == null) throw new FileNotFoundException("stubs/server/seed.json");
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** A constant of the app's classes when they are on the classpath, else the same written value. */
	static Object app(String cls, String field, Object def) {
		try {
			return Class.forName(cls).getField(field).get(null);
		} catch (Exception | LinkageError e) {
			return def;
		}
	}

	// ---- values, rows and replies

	static String s(Object o) {
		return o == null ? "" : o instanceof Number ? Json.num((Number) o) : o.toString();
	}

	static int i(Object o) {
		return (int) d(o);
	}

	static double d(Object o) {
		try {
			return Double.parseDouble(s(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static boolean eq(Object a, Object b) {
		return s(a).equals(s(b));
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The request signature as libs/Function.getSign takes it over act and the unencoded p. */
	static String sign(String act, String p) {
		return md5("act=" + act + "&p=" + p + "&key=" + KEY);
	}

	/** The reply envelope; any state but 1 is a failure whose mesg the app shows. */
	static Map<String, Object> fail(int state, String mesg) {
		return map("state", state, "mesg", mesg);
	}

	/** Success; an object or array payload goes as its JSON text. */
	static Map<String, Object> ok(Object mesg) {
		return fail(1, mesg instanceof String ? (String) mesg : Json.write(mesg));
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	/** The value under "<prefix>_<name>", "_<name>" or "<name>" in any case; "pp_apply_storeid" is not a storeid. */
	static Object id(Map<String, Object> row, String name) {
		for (Map.Entry<String, Object> e : row.entrySet()) {
			String k = e.getKey().toLowerCase();
			if (k.endsWith(name) && k.indexOf('_') == k.length() - name.length() - 1) return e.getValue();
		}
		return null;
	}

	private List<Map<String, Object>> table(String tb) {
		List<Map<String, Object>> t = db.get(tb);
		if (t == null) db.put(tb, t = new ArrayList<Map<String, Object>>());
		return t;
	}

	private List<String> cols(String tb) {
		return cols.containsKey(tb) ? cols.get(tb) : Collections.<String>emptyList();
	}

	/** The table's fresh time column; server-only tables keep it as "_freshtime". */
	private String ftCol(String tb) {
		for (String c : cols(tb)) if (c.endsWith("_freshtime")) return c;
		return "_freshtime";
	}

	private Map<String, Object> touch(String tb, Map<String, Object> row) {
		row.put(ftCol(tb), now());
		return row;
	}

	/** The column prefix of tb, e.g. "pd_"; "_" for a table of server columns only. */
	private String pre(String tb) {
		List<String> c = cols(tb);
		return c.isEmpty() ? "_" : c.get(0).substring(0, c.get(0).indexOf('_') + 1);
	}

	/** Gives a row its id, add time and fresh time where it has none. */
	private Map<String, Object> stamp(String tb, Map<String, Object> row) {
		List<String> c = cols(tb);
		String pre = pre(tb);
		if (c.contains(pre + "id") && s(row.get(pre + "id")).isEmpty()) row.put(pre + "id", nextId(tb, pre + "id"));
		if (c.contains(pre + "addtime") && s(row.get(pre + "addtime")).isEmpty()) row.put(pre + "addtime", now());
		return s(row.get(ftCol(tb))).isEmpty() ? touch(tb, row) : row;
	}

	private Map<String, Object> add(String tb, Object... kv) {
		Map<String, Object> row = stamp(tb, map(kv));
		table(tb).add(row);
		return row;
	}

	/** Copies request keys that name a column of tb: "supplier" and "SD_SUPPLIER" both fill sd_supplier. */
	private Map<String, Object> fill(String tb, Map<String, Object> row, Map<String, Object> p) {
		List<String> c = cols(tb);
		String pre = pre(tb);
		for (Map.Entry<String, Object> e : p.entrySet()) {
			String k = e.getKey().toLowerCase();
			if (!k.startsWith(pre)) k = pre + k;
			if (c.contains(k) && !k.endsWith("_freshtime")) row.put(k, e.getValue());
		}
		return touch(tb, row);
	}

	private static Map<String, Object> pub(Map<String, Object> row) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : row.entrySet()) if (!e.getKey().startsWith("_") && e.getValue() != null) r.put(e.getKey(), e.getValue());
		return r;
	}

	private static Map<String, Object> pick(Map<String, Object> row, String... keys) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		for (String k : keys) if (row.get(k) != null) r.put(k, row.get(k));
		return r;
	}

	/** Rows of merchant m (rows without an owner are everyone's), of store st unless 0, with the given column values. */
	private List<Map<String, Object>> rows(String tb, int m, int st, Object... kv) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> t = db.get(tb);
		for (Map<String, Object> r : t == null ? out : t) {
			Object rm = id(r, "merchantid");
			boolean hit = (rm == null || eq(rm, m)) && (st == 0 || eq(id(r, "storeid"), st));
			for (int k = 0; hit && k < kv.length; k += 2) hit = eq(r.get(kv[k]), kv[k + 1]);
			if (hit) out.add(r);
		}
		return out;
	}

	private Map<String, Object> first(String tb, int m, int st, Object... kv) {
		List<Map<String, Object>> l = rows(tb, m, st, kv);
		return l.isEmpty() ? null : l.get(0);
	}

	private int nextId(String tb, String col) {
		int max = 0;
		for (Map<String, Object> r : table(tb)) max = Math.max(max, i(r.get(col)));
		return max + 1;
	}

	private Map<String, Object> user(String user) {
		for (Map<String, Object> u : table("DT_MerchantUser")) if (eq(u.get("mu_user"), user)) return u;
		return null;
	}

	/** Sets the first sign-in that an account's trial counts from (tests use it to age an account). */
	public void setFirstLogin(String user, String time) {
		user(user).put("_firstlogin", time);
	}

	/** Days left of the account's trial, counted from its first sign-in (Config._DAYS_FREE_USER days). */
	private static int trialLeft(Map<String, Object> u) {
		String first = s(u.get("_firstlogin"));
		int days = i(app("veltatia.salewell.inc.Config", "_DAYS_FREE_USER", 30));
		return first.isEmpty() ? days : days - (int) ChronoUnit.DAYS.between(LocalDateTime.parse(first, TIME).toLocalDate(), LocalDate.now());
	}

	private static String ean(String twelve) {
		int sum = 0;
		for (int k = 0; k < 12; k++) sum += (twelve.charAt(k) - '0') * (k % 2 == 0 ? 1 : 3);
		return twelve + (10 - sum % 10) % 10;
	}

	/** A new 13-digit code not used by a product or material of the merchant. */
	private String newCode(int m, String prefix) {
		String code;
		do {
			code = ean(prefix + String.format("%0" + (12 - prefix.length()) + "d", count("code" + prefix)));
		} while (first("DT_ProductDetail", m, 0, "pd_prodcode", code) != null || first("DT_MaterialDetail", m, 0, "md_materialcode", code) != null);
		return code;
	}

	private int count(String key) {
		Integer n = counters.get(key);
		counters.put(key, n = n == null ? 1 : n + 1);
		return n;
	}

	private static String random(int digits) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < digits) sb.append(RANDOM.nextInt(10));
		return sb.toString();
	}

	/** One page of a table sync: [total, count, rows] of the rows changed since fresh. */
	private List<Object> page(String tb, int m, int st, String fresh, int offset) {
		List<Object> all = new ArrayList<Object>();
		for (Map<String, Object> r : rows(tb, m, STORE_TABLES.contains(tb) || tb.startsWith("DT_Total") ? st : 0)) {
			if (fresh.isEmpty() || s(r.get(ftCol(tb))).compareTo(fresh) >= 0) all.add(pub(r));
		}
		List<Object> sub = new ArrayList<Object>(all.subList(Math.min(offset, all.size()), Math.min(offset + PAGE, all.size())));
		return Arrays.<Object>asList(all.size(), sub.size(), sub);
	}

	/** A signed SQL file as DownloadData and DownloadPCPP check it. */
	private static byte[] sqlFile(List<String> parts) {
		String payload = String.join(SQL_DEP, parts), sig = md5(payload + SALT);
		return (sig + MD5_DEP + payload + MD5_DEP + sig).getBytes(StandardCharsets.UTF_8);
	}

	// ---- actions

	Object act(String act, Map<String, Object> p, String host) {
		int m = i(id(p, "merchantid")), st = i(id(p, "storeid"));
		String oper = s(id(p, "oper"));
		switch (act) {
		case "login":
			return login(p, host);
		case "getEquId": {
			Map<String, Object> u = user(oper);
			if (u == null || s(u.get("_loginkey")).isEmpty() || !eq(id(u, "merchantid"), m) || first("DT_MerchantStore", m, 0, "ms_storeid", st) == null) {
				return fail(0, "获取设备ID失败(账号未登录或门店无效)");
			}
			String token = s(p.get("devicetoken"));
			Map<String, Object> d = token.isEmpty() ? null : first("DT_VirtualDevice", m, st, "_token", token);
			if (d == null) {
				String now = now();
				int id = nextId("DT_VirtualDevice", "vd_id");
				d = add("DT_VirtualDevice", "vd_id", id, "vd_merchantid", m, "vd_storeid", st, "vd_deviceid", String.format("%d%02d%06d", m, st, id),
						"vd_bindtype", 1, "vd_valid", 1, "vd_addtime", now, "vd_bindtime", now, "_token", token);
			}
			return ok(pub(d));
		}
		case "iniDataDowanLoad": {
			Map<String, Object> u = user(oper);
			String key = u == null ? "" : s(u.get("_loginkey")), down = s(p.get("downtable")), cs = s(p.get("checksign"));
			String pre = "MU_MERCHANTID=" + m + "&MU_STOREID=" + st + "&MU_DOWNTABLE=";
			// InitData always hashes an empty downtable, whatever it asks for.
			if (key.isEmpty() || !(cs.equalsIgnoreCase(md5(pre + down + "&KEY=" + key)) || cs.equalsIgnoreCase(md5(pre + "&KEY=" + key)))) {
				return fail(-7, "校验失败,请重新登录");
			}
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			if (down.isEmpty()) {
				for (String tb : INIT) out.put(tb, page(tb, m, st, "", 0));
			}
			for (String part : down.split(";")) {
				String[] f = (part + "|||").split("\\|", -1);
				if (f[0].equals("DT_TotalWarehouse")) totalWarehouse(m, st);
				totals(f[0], m, st);
				if (!f[0].isEmpty()) out.put(f[0], page(f[0], m, st, f[1], i(f[2])));
			}
			return ok(out);
		}
		case "DownloadProductInformation": {
			String code = s(p.get("prodcode"));
			if (first("DT_ProductDetail", m, 0, "pd_prodcode", code, "pd_valid", 1) == null) return ok("{[]}");
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			String[] tables = {"DT_ProductDetail", "pd", "DT_ProductBaseInfo", "pb", "DT_ProductAttr", "pa", "DT_Barcodes", "bc", "DT_Warehouse", "wh"};
			for (int k = 0; k < tables.length; k += 2) {
				String tb = tables[k];
				List<Object> l = new ArrayList<Object>();
				for (Map<String, Object> r : rows(tb, m, tb.equals("DT_Warehouse") ? st : 0, tables[k + 1] + "_prodcode", code)) l.add(pub(r));
				out.put(tb, Arrays.<Object>asList(l.size(), l.size(), l));
			}
			return ok(out);
		}
		case "queryBranchList": {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> r : rows("DT_MerchantStore", m, 0)) out.add(storeRow(r));
			return ok(out);
		}
		case "queryPostList": {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> r : rows("DT_RolesConfig", m, st, "rc_valid", 1)) out.add(pick(r, "rc_role", "rc_roleid"));
			return ok(out);
		}
		case "addPost": {
			String role = s(p.get("role")).trim();
			if (role.isEmpty()) return fail(0, "职位名称不能为空");
			if (first("DT_RolesConfig", m, st, "rc_role", role, "rc_valid", 1) != null) return fail(0, "职位已存在");
			Map<String, Object> r = add("DT_RolesConfig", "rc_merchantid", m, "rc_storeid", st, "rc_roleid", nextId("DT_RolesConfig", "rc_roleid"),
					"rc_role", role, "rc_remark", s(p.get("remark")), "rc_valid", 1);
			return ok(pick(r, "rc_roleid"));
		}
		case "queryHandOver": {
			Map<String, Object> last = lastHandedOver(m, st);
			return last == null ? fail(0, "暂无交接班信息") : ok(Arrays.asList(pub(last)));
		}
		case "addProd":
			return addProd(p, m, st);
		case "chgProdInfo": {
			Map<String, Object> r = first("DT_ProductDetail", m, 0, "pd_prodcode", p.get("prodcode"));
			if (r == null) return fail(0, "商品不存在");
			fill("DT_ProductDetail", r, prod(p));
			return ok(map("freshtime", r.get("pd_freshtime")));
		}
		case "addProdClass": {
			String name = s(p.get("name")).trim();
			if (name.isEmpty()) return fail(0, "分类名称不能为空");
			if (first("DT_ProductType", m, 0, "pt_parentid", p.get("parentid"), "pt_name", name, "pt_valid", 1) != null) return fail(0, "分类已存在");
			int id = nextId("DT_ProductType", "pt_typeid");
			Map<String, Object> r = fill("DT_ProductType", add("DT_ProductType", "pt_typeid", id, "pt_operuser", oper, "pt_valid", 1), p);
			return ok(map("pt_typeid", id, "freshtime", r.get("pt_freshtime")));
		}
		case "chgProdClass": {
			Map<String, Object> r = first("DT_ProductType", m, 0, "pt_typeid", p.get("typeid"));
			if (r == null) return fail(0, "分类不存在");
			fill("DT_ProductType", r, p);
			return ok(map("freshtime", r.get("pt_freshtime")));
		}
		case "addRawMaterials": {
			String code = s(p.get("materialcode")).trim();
			if (s(p.get("materialname")).trim().isEmpty()) return fail(0, "原料名称不能为空");
			if (code.isEmpty()) code = newCode(m, "21");
			else if (first("DT_MaterialDetail", m, 0, "md_materialcode", code) != null) return fail(0, "原料编码已存在");
			Map<String, Object> r = add("DT_MaterialDetail", "md_discount", 1, "md_gift", 0, "md_cheaptype", 0, "md_describe", "", "md_memo", "",
					"md_sales", 1, "md_keywords", 0, "md_valid", 1);
			fill("DT_MaterialDetail", r, p).put("md_materialcode", code);
			return ok(map("MD_MATERIALCODE", code, "freshtime", r.get("md_freshtime")));
		}
		case "chgRawMaterials": {
			Map<String, Object> r = first("DT_MaterialDetail", m, 0, "md_materialcode", p.get("materialcode"));
			if (r == null) return fail(0, "原料不存在");
			fill("DT_MaterialDetail", r, ren(p, "onsale", "sales"));
			return ok(map("freshtime", r.get("md_freshtime")));
		}
		case "delAccessories": {
			String time = now();
			for (Object o : (List<?>) p.get("attr")) {
				@SuppressWarnings("unchecked")
				Object code = ((Map<String, Object>) o).get("md_prodcode");
				for (Map<String, Object> r : rows("DT_MaterialDetail", m, 0, "md_materialcode", code)) touch("DT_MaterialDetail", r).put("md_valid", 0);
			}
			return ok(map("freshtime", time));
		}
		case "addBracodeAttr": {
			String[] a = (s(p.get("PD_PRODATTR")) + "::").split(":", -1);
			if (a[2].trim().isEmpty()) return fail(0, "属性名称不能为空");
			Map<String, Object> r = first("DT_BarcodeSetting", m, 0, "bs_rulekey", a[1], "bs_name", a[2], "bs_valid", 1);
			if (r == null) {
				int code = 0;
				for (Map<String, Object> b : rows("DT_BarcodeSetting", m, 0, "bs_rulekey", a[1])) code = Math.max(code, i(b.get("bs_barcode")));
				Map<String, Object> rule = first("DT_BarcodeRule", m, 0, "br_key", a[1]);
				String next = rule == null ? String.valueOf(code + 1) : String.format("%0" + i(rule.get("br_length")) + "d", code + 1);
				if (rule != null && next.length() > i(rule.get("br_length"))) return fail(0, "该属性的条码已用完");
				r = add("DT_BarcodeSetting", "bs_merchantid", m, "bs_storeid", st, "bs_tcid", 0, "bs_operuser", oper, "bs_rulekey", i(a[1]),
						"bs_rulename", a[0], "bs_barcode", next, "bs_name", a[2], "bs_valid", 1, "bs_remark", "");
			}
			return ok(pick(r, "bs_barcode", "bs_freshtime"));
		}
		case "querySupplierInfo": {
			Map<String, Object> r = i(p.get("id")) > 0 ? first("DT_SupplierDetail", m, 0, "sd_id", p.get("id"))
					: first("DT_SupplierDetail", m, 0, "sd_supplier", p.get("supplier"));
			return r == null ? fail(0, "供应商不存在") : ok(Arrays.asList(pub(r)));
		}
		case "addSupplier": {
			String name = s(p.get("supplier")).trim();
			if (name.isEmpty()) return fail(0, "供应商名称不能为空");
			if (first("DT_SupplierDetail", m, 0, "sd_supplier", name) != null) return fail(0, "供应商已存在");
			p.remove("id");
			Map<String, Object> r = fill("DT_SupplierDetail", add("DT_SupplierDetail"), p);
			return ok(pick(r, "sd_id", "sd_freshtime"));
		}
		case "chgSupplierInfo": {
			Map<String, Object> r = first("DT_SupplierDetail", m, 0, "sd_id", p.get("id"));
			if (r == null) return fail(0, "供应商不存在");
			return ok(pick(fill("DT_SupplierDetail", r, p), "sd_freshtime"));
		}
		case "addShopMemb":
		case "editShopMemb":
			return member(act.equals("addShopMemb"), p, m);
		case "addMemberType": {
			if (s(p.get("member")).trim().isEmpty()) return fail(0, "会员类型名称不能为空");
			if (first("DT_MemberType", m, 0, "mt_level", p.get("level"), "mt_valid", 1) != null) return fail(0, "该会员等级已存在");
			Map<String, Object> r = fill("DT_MemberType", add("DT_MemberType", "mt_name", p.get("member"), "mt_operuser", oper, "mt_valid", 1), p);
			return ok(map("freshtime", r.get("mt_freshtime")));
		}
		case "chgMemberType": {
			Map<String, Object> r = first("DT_MemberType", m, 0, "mt_level", p.get("level"), "mt_valid", 1);
			if (r == null) return fail(0, "会员类型不存在");
			if (i(p.get("valid")) == 0) {
				touch("DT_MemberType", r).put("mt_valid", 0);
			} else {
				fill("DT_MemberType", r, ren(p, "reruen", "return")).put("mt_name", p.get("member"));
			}
			return ok(map("freshtime", r.get("mt_freshtime")));
		}
		case "queryMemberaccount": {
			Map<String, Object> c = s(p.get("cardno")).isEmpty() ? first("DT_MemberCard", m, 0, "mc_mobile", p.get("mobile"))
					: first("DT_MemberCard", m, 0, "mc_cardno", p.get("cardno"));
			return ok(c == null ? "[{}]" : Json.write(Arrays.asList(pub(c))));
		}
		case "membershipCardPay": {
			Map<String, Object> c = s(p.get("mem")).isEmpty() ? null : first("DT_MemberCard", m, 0, "mc_cardno", p.get("mem"));
			if (c == null) return fail(0, "会员账户不存在");
			BigDecimal pay = BigDecimal.valueOf(d(p.get("cdp"))), bal = BigDecimal.valueOf(d(c.get("mc_balance")));
			if (pay.signum() <= 0) return fail(0, "扣款金额错误");
			if (bal.compareTo(pay) < 0) return fail(0, "会员卡余额不足");
			c.put("mc_balance", bal.subtract(pay).setScale(2, RoundingMode.HALF_UP).doubleValue());
			touch("DT_MemberCard", c);
			return ok(map("balance", c.get("mc_balance")));
		}
		case "getBatchNum": {
			String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), no;
			do {
				no = day + String.format("%03d", count(m + "/" + st + "/" + p.get("OS_TYPE") + "/" + day));
			} while (first("DT_ProductPrepare", m, 0, "pp_orderid", no) != null);
			return ok(no);
		}
		case "applyGoods":
		case "applyGoogs":
			return applyGoods(p, m, st);
		case "queryMoveGoodsInfo": {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> r : rows("DT_ProductPrepare", m, 0, "pp_orderid", p.get("PP_ORDERID"))) l.add(pub(r));
			return l.isEmpty() ? fail(0, "单据不存在") : ok(l);
		}
		case "queryApplyGoodsList":
			return applyList(p, m, st);
		case "QryProdWarehouse": {
			double n = 0;
			for (Map<String, Object> r : rows("DT_Warehouse", m, st, "wh_prodcode", p.get("prodcode"))) {
				n += d(r.get("wh_reserve")) + d(r.get("wh_freserve")) + d(r.get("wh_rreserve"));
			}
			return ok(Arrays.asList(map("wh_amount", Json.num(n))));
		}
		case "querySaleIdInfo":
			return saleInfo(p, m, st);
		case "uploadOrder":
			return uploadOrder(p, m, st);
		case "wxmicropay": // a billing service: never paid here; the reason goes as the JSON the app reads
			return fail(0, Json.write(map("mesg", "用户未支付")));
		case "sendPayValidCode": {
			Map<String, Object> u = user(s(p.get("mobile")));
			if (u == null || !eq(id(u, "merchantid"), m)) return fail(-4, "账号未注册");
			u.put("_paycode", random(6));
			return ok(s(u.get("_paycode")));
		}
		case "versionInfo": {
			Map<String, Object> v = release(p);
			return v == null ? fail(0, "已是最新版本") : ok(s(v.get("av_name")) + "|" + s(v.get("av_notes")));
		}
		case "downloadApk":
			return apk(release(p));
		case "getPCPPNum":
			return ok(String.valueOf(rows("DT_PcPurchase", m, 0, "_state", 0).size()));
		case "initPCPP": {
			List<String> parts = new ArrayList<String>();
			for (Map<String, Object> r : rows("DT_PcPurchase", m, 0, "_state", 0)) {
				parts.add("{_OTHERBUYNO_}" + s(r.get("_filenametime")));
				parts.add(s(r.get("_sql")));
			}
			return sqlFile(parts);
		}
		case "setPCPPState": {
			int n = 0;
			for (String t : s(p.get("filenametime")).split(",")) {
				for (Map<String, Object> r : rows("DT_PcPurchase", m, 0, "_filenametime", t, "_state", 0)) {
					r.put("_state", 1);
					n++;
				}
			}
			return n == 0 ? fail(0, "没有待同步的采购数据") : ok("同步成功");
		}
		case "downLoad": {
			String name = s(p.get("filename"));
			for (Map<String, Object> r : rows("DT_Backup", m, 0)) {
				if (!s(r.get("_filename")).isEmpty() && name.endsWith(s(r.get("_filename")))) return sqlFile(Arrays.asList(s(r.get("_sql"))));
			}
			return null;
		}
		// ---- shifts
		case "uploadShift":
			return uploadShift(p, m, st);
		// ---- picking and transfers
		case "checkApplyGoods":
			return checkApply(p, m, st);
		// ---- shops and staff
		case "addStore":
			return store(true, p, m);
		case "chgStoreInfo": // the chain's shop form names the shop; the settings' store form edits the signed-in store
			return p.containsKey("shopid") ? store(false, p, m) : storeInfo(p, m, st, oper);
		case "queryStaffList": {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> r : rows("DT_MerchantUser", m, i(p.get("shopid")))) {
				Map<String, Object> u = pick(r, "mu_id", "mu_storeid", "mu_user", "mu_contact", "mu_post", "mu_valid");
				u.put("perm", s(r.get("_perm")));
				out.add(u);
			}
			return ok(out);
		}
		case "addStaff":
		case "chgStaffInfo":
			return staff(act.equals("addStaff"), p, m);
		// ---- members
		case "memberRecharge":
			return recharge(p, m, st, oper);
		case "queryMemberRecharge": {
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> r : rows("DT_MemberRecharge", m, st)) if (s(p.get("cardno")).isEmpty() || eq(r.get("mr_cardno"), p.get("cardno"))) out.add(0, pub(r));
			return ok(out);
		}
		case "queryMemberConsume":
			return consumeList(p, m, st);
		default:
			return fail(-2, "未知接口: " + act);
		}
	}

	private Map<String, Object> login(Map<String, Object> p, String host) {
		Map<String, Object> u = user(s(p.get("user")));
		if (u == null) return fail(-4, "账号未注册");
		if (!s(u.get("_password")).equalsIgnoreCase(s(p.get("password")))) return fail(-5, "密码错误");
		if (i(u.get("mu_valid")) != 1) return fail(-6, "账户已失效");
		int m = i(u.get("mu_merchantid")), st = i(u.get("mu_storeid"));
		Map<String, Object> store = first("DT_MerchantStore", m, 0, "ms_storeid", st);
		if (store == null) return fail(-8, "门店无效");
		if (s(u.get("_firstlogin")).isEmpty()) u.put("_firstlogin", now());
		int left = trialLeft(u);
		String key = md5(u.get("mu_user") + now() + RANDOM.nextLong());
		u.put("_loginkey", key);
		String token = s(p.get("devicetoken"));
		Map<String, Object> dev = token.isEmpty() ? null : first("DT_VirtualDevice", m, st, "_token", token);
		Map<String, Object> v = null;
		for (Map<String, Object> r : rows("DT_AppVersion", 0, 0, "av_platform", "Snack")) if (v == null || i(r.get("av_code")) > i(v.get("av_code"))) v = r;
		Map<String, Object> b = map("merchantid", m, "storeid", st, "user", u.get("mu_user"), "storename", store.get("ms_storename"),
				"deviceid", dev == null ? "" : dev.get("vd_deviceid"), "loginkey", key, "usertype", i(u.get("_usertype")), "purview", s(u.get("_purview")),
				"post", u.get("mu_post"), "prt", i(u.get("_prt")), "serverip", host == null ? "" : host, "contact", u.get("mu_contact"),
				"storeAddress", s(store.get("_address")), "storePhone", s(store.get("_phone")), "storeMobile", s(store.get("_mobile")));
		String[] perm = s(u.get("_perm")).split(",");
		for (int k = 0; k < perm.length; k++) b.put(String.valueOf(k + 1), i(perm[k]));
		b.put("versionState", left > 0 ? 1 : 3);
		b.put("expireDays", left);
		b.put("validExpireDays", Math.max(left, 0));
		b.put("firstlogin", u.get("_firstlogin"));
		b.put("version", v == null ? 0 : i(v.get("av_code")));
		b.put("bug", v == null ? 0 : i(v.get("av_bug")));
		return ok(b);
	}

	/** Renames request keys (from, to, ...) that are present. */
	private static Map<String, Object> ren(Map<String, Object> p, String... names) {
		for (int k = 0; k < names.length; k += 2) if (p.containsKey(names[k])) p.put(names[k + 1], p.remove(names[k]));
		return p;
	}

	/** The product request keys under their DT_ProductDetail names. */
	private static Map<String, Object> prod(Map<String, Object> p) {
		Map<String, Object> q = ren(new LinkedHashMap<String, Object>(p), "produnit", "unit", "onsale", "sales", "batchsale", "whole", "batchprice", "wholeprice",
				"batchamount", "wholeamount");
		if (q.containsKey("sellprice")) {
			boolean fix = !s(q.get("sellprice")).isEmpty();
			q.put("fixprice", fix ? 1 : 0);
			q.put("fixuser", fix ? s(id(p, "oper")) : "");
			q.put("sellprice", d(q.get("sellprice")));
		}
		q.remove("prodcode");
		q.remove("prodsn");
		return q;
	}

	private Map<String, Object> addProd(Map<String, Object> p, int m, int st) {
		String code = s(p.get("prodcode")).trim(), name = s(p.get("prodname")).trim();
		if (name.isEmpty()) return fail(0, "商品名称不能为空");
		// one product a name and set of attributes; prodattrN is "rule:value:key:"
		List<Object> same = new ArrayList<Object>(Arrays.<Object>asList("pb_prodname", name, "pb_valid", 1));
		for (int k = 1; k <= 6; k++) {
			String[] a = (s(p.get("prodattr" + k)) + ":::").split(":", -1);
			same.addAll(Arrays.<Object>asList("pb_attrkey" + k, a[0], "pb_attrval" + k, a[1]));
		}
		if (first("DT_ProductBaseInfo", m, 0, same.toArray()) != null) return fail(0, "商品名称已存在");
		if (code.isEmpty()) code = newCode(m, "20");
		else if (first("DT_ProductDetail", m, 0, "pd_prodcode", code) != null) return fail(0, "商品条码已存在");
		String sn = String.valueOf(nextId("DT_ProductDetail", "pd_id"));
		Map<String, Object> pd = fill("DT_ProductDetail", add("DT_ProductDetail", "pd_prodcode", code, "pd_prodsn", sn, "pd_pricing", 0, "pd_memo", ""), prod(p));
		Map<String, Object> pb = add("DT_ProductBaseInfo", "pb_merchantid", m, "pb_storeid", st, "pb_prodcode", code, "pb_prodsn", sn, "pb_prodname", name, "pb_valid", 1);
		for (int k = 1; k <= 6; k++) {
			String[] a = (s(p.get("prodattr" + k)) + ":::").split(":", -1);
			pb.put("pb_attrid" + k, i(a[2]));
			pb.put("pb_attrkey" + k, a[0]);
			pb.put("pb_attrval" + k, a[1]);
			if (!a[0].isEmpty() && !a[1].isEmpty()) {
				add("DT_ProductAttr", "pa_merchantid", m, "pa_storeid", st, "pa_prodcode", code, "pa_prodsn", sn, "pa_prodname", name,
						"pa_attrkey", a[0], "pa_attrvalue", a[1], "pa_is_barcode", i(p.get("diyprodcode")), "pa_valid", 1);
			}
		}
		return ok(map("PD_PRODCODE", code, "PD_PRODSN", sn, "freshtime", pd.get("pd_freshtime")));
	}

	private Map<String, Object> member(boolean add, Map<String, Object> p, int m) {
		String card = s(p.get("MM_CARDNO")).trim();
		Map<String, Object> r = card.isEmpty() ? null : first("DT_MerchantMember", m, 0, "mm_cardno", card);
		if (add) {
			if (card.isEmpty()) return fail(0, "会员卡号不能为空");
			if (r != null) return fail(0, "会员卡号已存在");
			if (first("DT_MerchantMember", m, 0, "mm_mobile", p.get("MM_MOBILE"), "mm_valid", 1) != null) return fail(0, "该手机号已是会员");
			r = add("DT_MerchantMember");
		} else if (r == null) {
			return fail(0, "会员不存在");
		}
		fill("DT_MerchantMember", r, p);
		Map<String, Object> type = first("DT_MemberType", m, 0, "mt_level", r.get("mm_level"), "mt_valid", 1);
		if (type != null) {
			r.put("mm_levelname", type.get("mt_name"));
			r.put("mm_discount", type.get("mt_discount"));
		}
		return ok(add ? "新增会员成功" : "修改会员成功");
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> applyGoods(Map<String, Object> p, int m, int st) {
		String oid = s(p.get("PP_ORDERID"));
		List<Object> prod = p.get("prod") instanceof List ? (List<Object>) p.get("prod") : Collections.emptyList();
		if (oid.isEmpty() || oid.equals("null") || prod.isEmpty()) return fail(0, "单据数据不完整");
		if (first("DT_ProductPrepare", m, 0, "pp_orderid", oid) != null) return fail(0, "单号已存在");
		int type = i(p.get("PP_TYPE"));
		// A transfer asks for stock the preparing store has; it moves when that store agrees (checkApplyGoods).
		boolean transfer = type == 6;
		if (transfer) {
			for (Object o : prod) {
				Map<String, Object> it = (Map<String, Object>) o;
				double have = 0;
				for (Map<String, Object> w : rows("DT_Warehouse", m, i(it.get("PP_PREPARE_STOREID")), "wh_prodcode", it.get("PP_PRODCODE"))) have += d(w.get("wh_reserve"));
				if (d(it.get("PP_AMOUNT")) <= 0 || d(it.get("PP_AMOUNT")) > have) return fail(0, s(it.get("PP_PRODNAME")) + " 库存不足");
			}
		}
		String now = now();
		for (Object o : prod) {
			Map<String, Object> it = (Map<String, Object>) o;
			add("DT_ProductPrepare", "pp_merchantid", m, "pp_storeid", st, "pp_orderid", oid, "pp_type", type, "pp_status", 0,
					"pp_agree", 0, "pp_prodcode", it.get("PP_PRODCODE"), "pp_prodsn", it.get("PP_PRODSN"), "pp_prodname", it.get("PP_PRODNAME"),
					"pp_amount", d(it.get("PP_AMOUNT")), "pp_real_amount", 0, "pp_applyuser", p.get("PP_APPLYUSER"),
					"pp_apply_storeid", i(p.get("PP_APPLY_STOREID")), "pp_apply_storename", p.get("PP_APPLY_STORENAME"),
					"pp_prepare_storeid", i(it.get("PP_PREPARE_STOREID")), "pp_prepare_storename", it.get("PP_PREPARE_STORENAME"),
					"pp_prepareuser", it.get("PP_PREPAREUSER"), "pp_addtime", now, "pp_remark", "");
		}
		return ok("提交成功");
	}

	/** Moves a transfer line's amount from the preparing store's batches to the same batches of the applying store. */
	private void move(int m, Map<String, Object> it, int to) {
		double left = d(it.get("PP_AMOUNT"));
		for (Map<String, Object> w : rows("DT_Warehouse", m, i(it.get("PP_PREPARE_STOREID")), "wh_prodcode", it.get("PP_PRODCODE"))) {
			double take = Math.min(left, d(w.get("wh_reserve")));
			if (take <= 0) continue;
			left -= take;
			touch("DT_Warehouse", w).put("wh_reserve", d(w.get("wh_reserve")) - take);
			Map<String, Object> in = first("DT_Warehouse", m, to, "wh_prodcode", w.get("wh_prodcode"), "wh_buyno", w.get("wh_buyno"));
			if (in == null) {
				in = new LinkedHashMap<String, Object>(w);
				in.remove("wh_id");
				in.putAll(map("wh_storeid", to, "wh_reserve", 0, "wh_freserve", 0, "wh_rreserve", 0));
				table("DT_Warehouse").add(stamp("DT_Warehouse", in));
			}
			touch("DT_Warehouse", in).put("wh_reserve", d(in.get("wh_reserve")) + take);
		}
	}

	private Map<String, Object> applyList(Map<String, Object> p, int m, int st) {
		Map<String, Map<String, Object>> orders = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> r : rows("DT_ProductPrepare", m, 0, "pp_type", i(p.get("PP_TYPE")))) {
			if (!eq(r.get("pp_apply_storeid"), st) && !eq(r.get("pp_prepare_storeid"), st)) continue;
			if (i(p.get("PP_APPLY_STOREID")) > 0 && !eq(r.get("pp_apply_storeid"), p.get("PP_APPLY_STOREID"))) continue;
			if (i(p.get("PP_PREPARE_STOREID")) > 0 && !eq(r.get("pp_prepare_storeid"), p.get("PP_PREPARE_STOREID"))) continue;
			if (!s(p.get("PP_STATUS")).isEmpty() && !eq(r.get("pp_status"), p.get("PP_STATUS"))) continue;
			Map<String, Object> o = orders.get(s(r.get("pp_orderid")));
			if (o == null) {
				orders.put(s(r.get("pp_orderid")), o = pick(r, "pp_orderid", "pp_amount", "pp_apply_storeid", "pp_prepare_storeid", "pp_apply_storename",
						"pp_prepare_storename", "pp_freshtime", "pp_addtime", "pp_status"));
			} else {
				o.put("pp_amount", d(o.get("pp_amount")) + d(r.get("pp_amount")));
			}
		}
		List<Object> l = new ArrayList<Object>(orders.values());
		Collections.reverse(l);
		int from = Math.min(i(p.get("PP_CURSOR")), l.size());
		return ok(l.subList(from, Math.min(from + Math.max(i(p.get("PP_MAX")), 1), l.size())));
	}

	private Map<String, Object> saleInfo(Map<String, Object> p, int m, int st) {
		List<Map<String, Object>> l = rows("DT_ProductSellOrder", m, st, i(p.get("OS_OPTYPE")) == 2 ? "so_member" : "so_orderid", p.get("OS_ORDERID"));
		l.removeIf(so -> i(so.get("so_ordertype")) >= 2); // returns and exchanges are no sales to return
		if (s(p.get("OS_ORDERID")).isEmpty() || l.isEmpty()) return fail(0, "未找到该单据");
		Map<String, Object> so = l.get(l.size() - 1);
		List<Map<String, Object>> lines = rows("DT_ProductSellOrderDetail", m, st, "sd_orderid", so.get("so_orderid"));
		int from = Math.min(i(p.get("OS_CURSOR")), lines.size()), to = Math.min(from + Math.max(i(p.get("OS_MAX")), 1), lines.size());
		List<Object> out = new ArrayList<Object>();
		out.add(map("tot", lines.size(), "cur", to - from, "salesperson", so.get("so_salesperson"), "paytype", i(so.get("so_paytype")),
				"totalprice", so.get("so_totalprice"), "paysuctime", so.get("so_suctime"), "member", so.get("so_member"), "remark", so.get("so_remark")));
		for (Map<String, Object> line : lines.subList(from, to)) {
			Map<String, Object> it = pick(line, "sd_prodname", "sd_prodcode", "sd_prodsn", "sd_costprice", "sd_sellprice", "sd_wholeprice", "sd_wholeamount",
					"sd_paidprice", "sd_discount", "sd_amount", "sd_unit");
			if (s(it.get("sd_amount")).isEmpty()) it.put("sd_amount", line.get("sd_sellamount")); // the app's sales keep the amount there
			out.add(it);
		}
		return ok(out);
	}

	/**
	 * Stores a sale sent by NewsService (order row, detail, material and pay rows) under its merchant and store; a re-sent order
	 * replaces its rows. An order new here moves the store's stock: a sale (so_ordertype 0, 1) lowers it, a return (2) takes its goods back.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> uploadOrder(Map<String, Object> p, int m, int st) {
		Object so = p.get("order");
		String oid = so instanceof Map ? s(((Map<String, Object>) so).get("so_orderid")) : "";
		if (oid.isEmpty()) return fail(0, "订单数据不完整");
		boolean fresh = first("DT_ProductSellOrder", m, st, "so_orderid", oid) == null;
		int type = i(((Map<String, Object>) so).get("so_ordertype"));
		String[] t = {"DT_ProductSellOrder", "order", "DT_ProductSellOrderDetail", "detail", "DT_MertailSellOrderDetail", "material", "DT_ProductSellOrderPay", "pay"};
		for (int k = 0; k < t.length; k += 2) {
			String tb = t[k], pre = pre(tb);
			table(tb).removeAll(rows(tb, m, st, pre + "orderid", oid));
			for (Object o : p.get(t[k + 1]) instanceof List ? (List<Object>) p.get(t[k + 1]) : Arrays.asList(p.get(t[k + 1]))) {
				if (!(o instanceof Map)) continue;
				Map<String, Object> r = new LinkedHashMap<String, Object>((Map<String, Object>) o);
				r.remove(pre + "id");
				r.putAll(map(pre + "merchantid", m, pre + "storeid", st));
				table(tb).add(touch(tb, stamp(tb, r)));
			}
		}
		if (fresh && type < 3) stock(m, st, oid, type < 2);
		return ok("上传成功");
	}

	/**
	 * Moves store st's stock by the product and material lines of order oid. A sale takes each line's amount from the front stock
	 * (wh_freserve), and where the front holds too little, the rest from the back stock (wh_reserve), the last batch's going below
	 * zero when all are short. A return puts it into the returned-goods stock (wh_rreserve) of the batch sold from, else of the
	 * first batch, as ReturnsProduct does; goods without a batch here get a new one.
	 */
	private void stock(int m, int st, String oid, boolean sale) {
		String[] t = {"DT_ProductSellOrderDetail", "sd_prodcode", "sd_prodname", "DT_MertailSellOrderDetail", "ms_materialcode", "ms_materialname"};
		for (int k = 0; k < t.length; k += 3) {
			String pre = pre(t[k]);
			for (Map<String, Object> r : rows(t[k], m, st, pre + "orderid", oid)) {
				double n = d(r.get(pre + "sellamount"));
				List<Map<String, Object>> ws = rows("DT_Warehouse", m, st, "wh_prodcode", r.get(t[k + 1]));
				if (ws.isEmpty()) {
					ws.add(add("DT_Warehouse", "wh_merchantid", m, "wh_storeid", st, "wh_prodcode", r.get(t[k + 1]), "wh_prodname", r.get(t[k + 2]),
							"wh_buyno", s(r.get("sd_buyno")), "wh_buyprice", d(r.get(pre + "costprice")), "wh_reserve", 0, "wh_freserve", 0, "wh_rreserve", 0,
							"wh_unit", i(r.get(pre + "unit")), "wh_valid", 1));
				}
				if (!sale) {
					Map<String, Object> w = first("DT_Warehouse", m, st, "wh_prodcode", r.get(t[k + 1]), "wh_buyno", s(r.get("sd_buyno")));
					w = w == null ? ws.get(0) : w;
					touch("DT_Warehouse", w).put("wh_rreserve", d(w.get("wh_rreserve")) + n);
					continue;
				}
				for (String col : new String[] {"wh_freserve", "wh_reserve"}) {
					for (Map<String, Object> w : ws) {
						double take = col.equals("wh_reserve") && w == ws.get(ws.size() - 1) ? n : Math.min(n, Math.max(d(w.get(col)), 0));
						if (take != 0) touch("DT_Warehouse", w).put(col, d(w.get(col)) - take);
						n -= take;
					}
				}
			}
		}
	}

	// ---- shifts

	/** The store's last shift that was handed over (has its hand-over time). */
	private Map<String, Object> lastHandedOver(int m, int st) {
		Map<String, Object> last = null;
		for (Map<String, Object> r : rows("DT_Shift", m, st)) {
			if (!s(r.get("sf_shifttime")).isEmpty() && !s(r.get("sf_shifttime")).startsWith("0000")) last = r;
		}
		return last;
	}

	/**
	 * A device's shift, known by its device and start time: a new one is added, and its operator is
	 * the one who took over the store's last handed-over shift; a known one takes the new values.
	 * The cash a shift starts with is kept as sf_curamount.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> uploadShift(Map<String, Object> p, int m, int st) {
		Map<String, Object> in = p.get("shift") instanceof Map ? new LinkedHashMap<String, Object>((Map<String, Object>) p.get("shift")) : null;
		if (in == null || s(in.get("sf_curtime")).isEmpty()) return fail(0, "交班数据不完整");
		Map<String, Object> r = first("DT_Shift", m, st, "sf_machine", in.get("sf_machine"), "sf_curtime", in.get("sf_curtime"));
		if (r == null) {
			Map<String, Object> last = lastHandedOver(m, st);
			if (last != null && s(last.get("sf_nextuser")).isEmpty()) touch("DT_Shift", last).put("sf_nextuser", in.get("sf_operuser"));
			r = add("DT_Shift", "sf_merchantid", m, "sf_storeid", st);
		}
		in.remove("sf_id");
		in.put("sf_curamount", in.get("sf_currmount"));
		fill("DT_Shift", r, in);
		return ok("上传成功");
	}

	// ---- stock

	/** Records today's row of DT_TotalWarehouse for store st: all the stock of its three warehouses now. */
	private void totalWarehouse(int m, int st) {
		double total = 0;
		for (Map<String, Object> w : rows("DT_Warehouse", m, st)) total += d(w.get("wh_reserve")) + d(w.get("wh_freserve")) + d(w.get("wh_rreserve"));
		String today = LocalDate.now().toString();
		Map<String, Object> r = first("DT_TotalWarehouse", m, st, "tw_statdate", today);
		if (r == null) r = add("DT_TotalWarehouse", "tw_merchantid", m, "tw_storeid", st, "tw_statdate", today, "tw_valid", 1);
		touch("DT_TotalWarehouse", r).put("tw_totalamount2", total);
	}

	// ---- picking and transfers

	/**
	 * The preparing store's answer to a transfer request: every line agreed with the amount it sends, or refused with a reason.
	 * The order is then checked (status 200) and the agreed amounts move to the applying store.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> checkApply(Map<String, Object> p, int m, int st) {
		List<Map<String, Object>> lines = rows("DT_ProductPrepare", m, 0, "pp_orderid", p.get("PP_ORDERID"), "pp_type", 6);
		if (lines.isEmpty()) return fail(0, "单据不存在");
		if (!eq(lines.get(0).get("pp_prepare_storeid"), st)) return fail(0, "只能审核向本店申请的调货单");
		if (i(lines.get(0).get("pp_status")) == 200) return fail(0, "调货单已审核");
		List<Map<String, Object>> answers = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> line : lines) {
			Map<String, Object> a = null;
			for (Object o : p.get("prod") instanceof List ? (List<Object>) p.get("prod") : Collections.emptyList()) {
				if (o instanceof Map && eq(((Map<String, Object>) o).get("PP_PRODCODE"), line.get("pp_prodcode"))) a = (Map<String, Object>) o;
			}
			if (a == null) return fail(0, "单据数据不完整");
			boolean agree = i(a.get("PP_AGREE")) == 1;
			double real = d(a.get("PP_REAL_AMOUNT")), have = 0;
			for (Map<String, Object> w : rows("DT_Warehouse", m, st, "wh_prodcode", line.get("pp_prodcode"))) have += d(w.get("wh_reserve"));
			if (agree && (real <= 0 || real > d(line.get("pp_amount")))) return fail(0, s(line.get("pp_prodname")) + " 实发数量错误");
			if (agree && real > have) return fail(0, s(line.get("pp_prodname")) + " 库存不足");
			if (!agree && s(a.get("PP_REMARK")).trim().isEmpty()) return fail(0, s(line.get("pp_prodname")) + " 没有驳回原因");
			answers.add(a);
		}
		for (int k = 0; k < lines.size(); k++) {
			Map<String, Object> line = lines.get(k), a = answers.get(k);
			boolean agree = i(a.get("PP_AGREE")) == 1;
			touch("DT_ProductPrepare", line).putAll(map("pp_status", 200, "pp_agree", agree ? 1 : 0, "pp_real_amount", agree ? d(a.get("PP_REAL_AMOUNT")) : 0,
					"pp_remark", agree ? "" : s(a.get("PP_REMARK")).trim(), "pp_prepareuser", id(p, "oper")));
			if (agree) move(m, map("PP_PRODCODE", line.get("pp_prodcode"), "PP_AMOUNT", a.get("PP_REAL_AMOUNT"), "PP_PREPARE_STOREID", st), i(line.get("pp_apply_storeid")));
		}
		return ok("审核成功");
	}

	// ---- shops and staff

	/** A store as the shop list shows it: its address, phone and mobile are kept on the server only. */
	private static Map<String, Object> storeRow(Map<String, Object> r) {
		Map<String, Object> out = pick(r, "ms_storeid", "ms_storename", "ms_limit_num", "ms_valid");
		out.putAll(map("address", s(r.get("_address")), "phone", s(r.get("_phone")), "mobile", s(r.get("_mobile"))));
		return out;
	}

	/** Adds a store of the merchant under the next store id, or changes the store shopid. */
	private Map<String, Object> store(boolean add, Map<String, Object> p, int m) {
		String name = s(p.get("storename")).trim();
		Map<String, Object> r = add ? null : first("DT_MerchantStore", m, 0, "ms_storeid", p.get("shopid"));
		if (!add && r == null) return fail(0, "店铺不存在");
		if (name.isEmpty()) return fail(0, "店铺名称不能为空");
		Map<String, Object> same = first("DT_MerchantStore", m, 0, "ms_storename", name);
		if (same != null && same != r) return fail(0, "店铺名称已存在");
		if (add) r = add("DT_MerchantStore", "ms_merchantid", m, "ms_storeid", nextId("DT_MerchantStore", "ms_storeid"), "ms_valid", 1);
		r.putAll(map("ms_storename", name, "ms_limit_num", i(p.get("limitnum")), "_address", s(p.get("address")), "_phone", s(p.get("phone")),
				"_mobile", s(p.get("mobile"))));
		if (p.containsKey("valid")) r.put("ms_valid", i(p.get("valid")));
		return ok(pick(touch("DT_MerchantStore", r), "ms_id", "ms_storeid", "ms_freshtime"));
	}

	/**
	 * Adds an employee to the store shopid, who signs in with the mobile (user) and password, or
	 * changes the employee id; perm holds the module permissions as the sign-in hands them out.
	 */
	private Map<String, Object> staff(boolean add, Map<String, Object> p, int m) {
		String user = s(p.get("user")).trim(), contact = s(p.get("contact")).trim();
		Map<String, Object> r = add ? null : first("DT_MerchantUser", m, 0, "mu_id", p.get("id"));
		if (!add && r == null) return fail(0, "员工不存在");
		if (add && user(user) != null) return fail(0, "该手机号已被注册");
		if (add && (user.isEmpty() || s(p.get("password")).isEmpty())) return fail(0, "账号和密码不能为空");
		if (add && first("DT_MerchantStore", m, 0, "ms_storeid", p.get("shopid")) == null) return fail(0, "店铺不存在");
		if (contact.isEmpty()) return fail(0, "员工姓名不能为空");
		if (add) r = add("DT_MerchantUser", "mu_merchantid", m, "mu_storeid", i(p.get("shopid")), "mu_user", user, "mu_valid", 1, "_usertype", 2, "_prt", 1);
		r.putAll(map("mu_contact", contact, "mu_post", s(p.get("post")), "_perm", s(p.get("perm"))));
		if (!s(p.get("password")).isEmpty()) r.put("_password", s(p.get("password")));
		if (p.containsKey("valid")) r.put("mu_valid", i(p.get("valid")));
		return ok(pick(touch("DT_MerchantUser", r), "mu_id", "mu_freshtime"));
	}

	// ---- reports

	/**
	 * Brings store st's rows of a daily report table up to date from what is held here: successful
	 * orders (so_ordertype 0 sale, 1 wholesale, 2 return, 3 exchange; sales take in wholesale, and
	 * DT_TotalProduct counts the sales themselves), pre-sales, and the picking (DT_TotalPrepare, a
	 * row a day for what came in, tp_io 1, and what went out, 0) and transfer lines the store applied
	 * for or prepared, valued at the product's price. A row's fresh time moves only when its figures
	 * change, so a sync from a fresh time sends the days that changed.
	 */
	private void totals(String tb, int m, int st) {
		String pre = pre(tb), types = tb.equals("DT_TotalSale") || tb.equals("DT_TotalProduct") ? "01" : tb.equals("DT_TotalBatch") ? "1"
				: tb.equals("DT_TotalReturn") ? "2" : tb.equals("DT_TotalExchange") ? "3" : "";
		boolean prepare = tb.equals("DT_TotalPrepare"), allot = tb.equals("DT_TotalAllot");
		Map<String, double[]> days = new TreeMap<String, double[]>();
		if (st <= 0) {
			return;
		} else if (!types.isEmpty()) {
			for (Map<String, Object> o : rows("DT_ProductSellOrder", m, st)) {
				if (i(o.get("so_state")) != 200 || !types.contains("" + i(o.get("so_ordertype")))) continue;
				day(days, s(o.get("so_addtime")), "", tb.equals("DT_TotalProduct") ? 1 : d(o.get("so_sellamount")), d(o.get("so_totalprice")));
			}
		} else if (prepare || allot) {
			for (Map<String, Object> r : rows("DT_ProductPrepare", m, 0)) {
				String io = eq(r.get("pp_apply_storeid"), st) ? "1" : eq(r.get("pp_prepare_storeid"), st) ? "0" : null;
				if (io == null || (i(r.get("pp_type")) == 6) != allot) continue;
				Map<String, Object> pd = first("DT_ProductDetail", m, 0, "pd_prodcode", r.get("pp_prodcode"));
				double n = d(r.get("pp_amount"));
				day(days, s(r.get("pp_addtime")), prepare ? io : "", n, pd == null ? 0 : n * d(pd.get("pd_sellprice")));
			}
		} else if (tb.equals("DT_TotalAdvanceSale")) {
			for (Map<String, Object> r : rows("DT_AdvanceSales", m, st)) day(days, s(r.get("as_addtime")), "", d(r.get("as_sellamount")), d(r.get("as_totalprice")));
		}
		for (Map.Entry<String, double[]> e : days.entrySet()) {
			String date = e.getKey().substring(0, 10), io = e.getKey().substring(10);
			Map<String, Object> r = prepare ? first(tb, m, st, "tp_statdate", date, "tp_io", io) : first(tb, m, st, pre + "statdate", date);
			if (r == null) r = add(tb, pre + "merchantid", m, pre + "storeid", st, pre + "statdate", date, pre + "valid", 1);
			if (prepare) r.put("tp_io", i(io));
			double[] v = e.getValue();
			Map<String, Object> figures = tb.equals("DT_TotalProduct") ? map("tp_totalamount", (int) v[0])
					: map(pre + "totalamount2", Math.round(v[0] * 1000) / 1000.0, pre + "totalprice", Math.round(v[1] * 100) / 100.0);
			boolean changed = false;
			for (Map.Entry<String, Object> f : figures.entrySet()) changed |= !eq(r.get(f.getKey()), f.getValue());
			if (changed) touch(tb, r).putAll(figures);
		}
	}

	/** Adds a quantity and an amount to the day of time (yyyy-MM-dd...), kept apart by io. */
	private static void day(Map<String, double[]> days, String time, String io, double amount, double price) {
		if (time.length() < 10) return;
		double[] v = days.get(time.substring(0, 10) + io);
		if (v == null) days.put(time.substring(0, 10) + io, v = new double[2]);
		v[0] += amount;
		v[1] += price;
	}

	// ---- members

	/** Tops up a member's card account, opening it on the first recharge, and records the recharge. */
	private Map<String, Object> recharge(Map<String, Object> p, int m, int st, String oper) {
		Map<String, Object> mm = first("DT_MerchantMember", m, 0, "mm_cardno", p.get("cardno"), "mm_valid", 1);
		if (mm == null) return fail(0, "会员不存在");
		BigDecimal amount = BigDecimal.valueOf(d(p.get("amount")));
		if (amount.signum() <= 0) return fail(0, "充值金额错误");
		Map<String, Object> c = first("DT_MemberCard", m, 0, "mc_cardno", mm.get("mm_cardno"));
		if (c == null) c = add("DT_MemberCard", "mc_merchantid", m, "mc_cardno", mm.get("mm_cardno"), "mc_mobile", mm.get("mm_mobile"), "mc_balance", 0);
		double balance = amount.add(BigDecimal.valueOf(d(c.get("mc_balance")))).setScale(2, RoundingMode.HALF_UP).doubleValue();
		touch("DT_MemberCard", c).put("mc_balance", balance);
		add("DT_MemberRecharge", "mr_merchantid", m, "mr_storeid", st, "mr_cardno", mm.get("mm_cardno"), "mr_member", mm.get("mm_member"),
				"mr_amount", amount.doubleValue(), "mr_balance", balance, "mr_operuser", oper);
		return ok(map("balance", balance));
	}

	/** The store's paid sales to members, newest first; of one member when "member" names a card or mobile. */
	private Map<String, Object> consumeList(Map<String, Object> p, int m, int st) {
		String who = s(p.get("member")).trim();
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> so : rows("DT_ProductSellOrder", m, st, "so_state", 200)) {
			Map<String, Object> mm = s(so.get("so_member")).isEmpty() ? null : first("DT_MerchantMember", m, 0, "mm_cardno", so.get("so_member"));
			if (mm == null || !who.isEmpty() && !eq(mm.get("mm_cardno"), who) && !eq(mm.get("mm_mobile"), who)) continue;
			Map<String, Object> r = pick(so, "so_orderid", "so_member", "so_totalprice", "so_paidprice", "so_paytype", "so_paytime");
			r.put("mm_member", mm.get("mm_member"));
			out.add(0, r);
		}
		return ok(out);
	}

	// ---- settings

	/** The newest release of the request's platform and level later than its version (the installed version code), or null. */
	private Map<String, Object> release(Map<String, Object> p) {
		Map<String, Object> v = null;
		for (Map<String, Object> r : rows("DT_AppVersion", 0, 0, "av_platform", p.get("platform"), "av_level", i(p.get("level")))) {
			if (i(r.get("av_code")) > i(p.get("version")) && (v == null || i(r.get("av_code")) > i(v.get("av_code")))) v = r;
		}
		return v;
	}

	/** The package file of a release (the path in its "_apk"); null, a 404, when there is none. */
	private static byte[] apk(Map<String, Object> v) {
		try {
			return v == null || s(v.get("_apk")).isEmpty() ? null : Files.readAllBytes(Paths.get(s(v.get("_apk"))));
		} catch (IOException e) {
			return null;
		}
	}

	/** Publishes a release of the app with its package file; an empty name withdraws the release of that code (tests use it to offer an update). */
	public void setRelease(int code, String name, String notes, int bug, String apk) {
		table("DT_AppVersion").removeAll(rows("DT_AppVersion", 0, 0, "av_platform", "Snack", "av_code", code));
		if (!name.isEmpty()) add("DT_AppVersion", "av_platform", "Snack", "av_level", 0, "av_code", code, "av_name", name, "av_notes", notes, "av_bug", bug, "_apk", apk);
	}

	/** The store's basic information as BasicInfoStore edits it; the staff needs the basic-information right of the setting module. */
	private Map<String, Object> storeInfo(Map<String, Object> p, int m, int st, String oper) {
		Map<String, Object> u = user(oper), store = first("DT_MerchantStore", m, 0, "ms_storeid", st);
		if (u == null || store == null || !eq(u.get("mu_merchantid"), m) || !eq(u.get("mu_storeid"), st)) return fail(-8, "门店无效");
		String[] perm = s(u.get("_perm")).split(",");
		if (perm.length < 9 || (i(perm[8]) & 1) == 0) return fail(-9, "没有权限");
		if (s(p.get("storename")).trim().isEmpty()) return fail(-2, "店铺名称不能为空");
		store.put("ms_storename", s(p.get("storename")).trim());
		store.put("_address", s(p.get("address")).trim());
		store.put("_phone", s(p.get("phone")).trim());
		store.put("_mobile", s(p.get("mobile")).trim());
		return ok(pub(touch("DT_MerchantStore", store)));
	}

	/** Form requests without p: the account check before binding a payment terminal, and the printer approval list. */
	Object form(String act, Map<String, String> f) {
		int m = i(f.get("MERCHANTID")), st = i(f.get("STOREID"));
		if (act.equals("chkpwd")) {
			Map<String, Object> u = user(f.get("USER"));
			if (u == null || !eq(u.get("mu_merchantid"), m)) return fail(-4, "账号未注册");
			String key = s(u.get("_loginkey")), pwd = s(f.get("PASSWORD"));
			String sig = md5("USER=" + f.get("USER") + "&MERCHANTID=" + m + "&STOREID=" + st + "&PASSWORD=" + pwd + "&KEY=" + key);
			if (key.isEmpty() || !sig.equalsIgnoreCase(s(f.get("SIGN")))) return fail(-7, "签名错误");
			if (!pwd.equalsIgnoreCase(s(u.get("_password")))) return fail(-5, "密码错误");
			if (i(u.get("mu_valid")) != 1) return fail(-6, "账户失效");
			if (trialLeft(u) <= 0) return fail(-3, "已过有效期");
			if (first("DT_MerchantStore", m, 0, "ms_storeid", st) == null || !eq(u.get("mu_storeid"), st)) return fail(-8, "门店无效");
			if (i(u.get("_usertype")) != 1 && !eq(u.get("mu_post"), "店长")) return fail(-9, "没有权限");
			return ok("验证通过");
		}
		if (act.equals("printno")) {
			String sig = md5("name=" + s(f.get("name")) + "&vendorid=" + s(f.get("vendorid")) + "&productid=" + s(f.get("productid"))
					+ "&merchantid=" + m + "&storeId=" + st + "&operator=" + s(f.get("operator")) + "&key=YOUR_API_KEY");
			if (!sig.equalsIgnoreCase(s(f.get("sign")))) return fail(-7, "签名错误");
			return fail(0, "没有已认证的打印机型号");
		}
		return fail(-2, "参数错误");
	}

	/** The barcode image for a 13-digit code (form of Function.getBarcodeImageNameValuePare): a black and white BMP of its EAN-13 bars, in Base64. */
	Object barcodeImage(Map<String, String> f) {
		String code = s(f.get("barcode"));
		if (!md5("barcode=" + code + "&key=" + BARCODE_KEY).equalsIgnoreCase(s(f.get("sign")))) return fail(-7, "签名错误");
		if (!code.matches("\\d{13}") || !ean(code.substring(0, 12)).equals(code)) return fail(0, "条码错误");
		String[] l = {"0001101", "0011001", "0010011", "0111101", "0100011", "0110001", "0101111", "0111011", "0110111", "0001011"};
		String[] parity = {"LLLLLL", "LLGLGG", "LLGGLG", "LLGGGL", "LGLLGG", "LGGLLG", "LGGGLL", "LGLGLG", "LGLGGL", "LGGLGL"};
		StringBuilder bars = new StringBuilder("101");
		for (int k = 1; k < 13; k++) {
			String lc = l[code.charAt(k) - '0'], rc = lc.replace('0', 'x').replace('1', '0').replace('x', '1');
			if (k == 7) bars.append("01010");
			bars.append(k > 6 ? rc : parity[code.charAt(0) - '0'].charAt(k - 1) == 'L' ? lc : new StringBuilder(rc).reverse());
		}
		bars.append("101");
		int w = (bars.length() + 20) * 2, h = 60, stride = (w + 31) / 32 * 4, size = 62 + stride * h;
		byte[] bmp = new byte[size];
		int[] head = {0, 'B', 1, 'M', 2, size, 10, 62, 14, 40, 18, w, 22, h, 26, 1, 28, 1, 34, stride * h, 46, 2};
		for (int k = 0; k < head.length; k += 2) {
			for (int b = 0; b < (head[k] < 2 ? 1 : head[k] == 26 || head[k] == 28 ? 2 : 4); b++) bmp[head[k] + b] = (byte) (head[k + 1] >> (8 * b));
		}
		bmp[58] = bmp[59] = bmp[60] = (byte) 255;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int bar = x / 2 - 10;
				boolean white = bar < 0 || bar >= bars.length() || bars.charAt(bar) == '0';
				if (white) bmp[62 + y * stride + x / 8] |= (byte) (0x80 >> (x % 8));
			}
		}
		return ok(java.util.Base64.getEncoder().encodeToString(bmp));
	}
}
