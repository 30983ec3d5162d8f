/*
 * Stand-in for the app's own web service: every *.aspx address that Urlserver posts to
 * (/app/...) and the update check /App/version.aspx with the package file it offers.
 * A plain JDK HTTP server on 127.0.0.1 keeping accounts, bikes, grants, ACC records and
 * suggestions in memory; the operator's content (system messages, about us, published version)
 * comes from stubs/webservice.properties (system property "askmy.stubs.data" overrides the path).
 * Run it alone from the project root:
 *   java stubs/test/com/velredex/askmy/stubs/WebServiceStub.java 8080
 * and point the app at it with -Daskmy.server=http://127.0.0.1:8080.
 * Tests call start() (one server per JVM/class loader, ephemeral port), reset() and publishVersion().
 */
package com.velredex.askmy.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class WebServiceStub implements HttpHandler {
	static HttpServer server;
	static String base;
	/** phone -> fields: user_password, nick_name, name, sex, email, current_city, age */
	static final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	/** eq_code -> {owner phone, Factory_code, eq_name} */
	static final Map<String, String[]> bikes = new LinkedHashMap<String, String[]>();
	/** {owner phone, granted phone, eq_code} */
	static final List<String[]> grants = new ArrayList<String[]>();
	/** {eq_code, nickName, Mobile_Num, Record_time, Status} */
	static final List<String[]> records = new ArrayList<String[]>();
	/** {mobile_num, suggestContent, time} */
	static final List<String[]> suggestions = new ArrayList<String[]>();
	static Integer versionCode;
	static String versionName;

	public static void main(String[] args) throws IOException {
		open(Integer.parseInt(args[0]));
		System.out.println("WebServiceStub on " + base);
	}

	public static synchronized String start() {
		if (server == null) {
			try {
				open(0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		System.setProperty("askmy.server", base);
		return base;
	}

	public static void reset() {
		synchronized (WebServiceStub.class) {
			users.clear();
			bikes.clear();
			grants.clear();
			records.clear();
			suggestions.clear();
			versionCode = null;
			versionName = null;
		}
	}

	public static void publishVersion(int code, String name) {
		synchronized (WebServiceStub.class) {
			versionCode = code;
			versionName = name;
		}
	}

	static void open(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new WebServiceStub());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (!path.toLowerCase().startsWith("/app/")) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String name = path.substring(5);
			if (!name.endsWith(".aspx")) {
				File f = new File(dataFile().getParentFile(), data().getProperty("version_file", ""));
				if (name.equals(f.getName()) && f.isFile()) {
					send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
				} else {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			Map<String, String> p = form(new String(body, StandardCharsets.UTF_8));
			String reply;
			synchronized (WebServiceStub.class) {
				reply = answer(name.substring(0, name.length() - 5), p);
			}
			send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static String answer(String op, Map<String, String> p) throws IOException {
		String m = p.get("mobile_num");
		Map<String, String> u = users.get(m);
		String eq = p.containsKey("eq_code") ? p.get("eq_code") : p.get("Eq_code");
		String[] b = eq == null ? null : bikes.get(eq);
		boolean owner = b != null && b[0].equals(m);
		switch (op) {
		case "iosLogin":
			if (u == null) return error("该手机号未注册");
			if (!u.get("user_password").equals(p.get("user_password"))) return error("密码错误");
			return ok("登录成功");
		case "iosReg":
			if (u != null) return error("该手机号已注册");
			if (m == null || m.isEmpty() || p.get("user_password") == null) return error("手机号和密码不能为空");
			u = new HashMap<String, String>();
			for (String k : new String[] { "nick_name", "name", "sex", "email", "current_city", "age" })
				u.put(k, "");
			u.put("user_password", p.get("user_password"));
			users.put(m, u);
			return ok("注册成功");
		case "updatepassword":
			if (u == null) return error("该手机号未注册");
			u.put("user_password", p.get("user_password"));
			return ok("密码修改成功");
		case "connectCar":
			if (u == null) return error("该手机号未注册");
			if (eq == null || eq.isEmpty()) return error("设备编号不能为空");
			if (b != null && !owner) return error("该设备已被其他用户绑定");
			if (b == null) bikes.put(eq, new String[] { m, p.get("Factory_code"), "我的电动车" });
			else b[1] = p.get("Factory_code");
			return ok("绑定设备成功");
		case "closeCarConnection":
			if (!owner) return error("您没有绑定该设备");
			bikes.remove(eq);
			for (Iterator<String[]> i = grants.iterator(); i.hasNext();)
				if (i.next()[2].equals(eq)) i.remove();
			return ok("取消绑定设备成功");
		case "UpdateEqName":
			if (!owner) return error("您没有绑定该设备");
			String n = p.get("newEq_Name");
			if (n == null || n.trim().isEmpty()) return error("设备名称不能为空");
			b[2] = n;
			return ok("设备名称修改成功");
		case "getMobileEquickment": {
			StringBuilder s = new StringBuilder();
			for (Map.Entry<String, String[]> e : bikes.entrySet())
				if (e.getValue()[0].equals(m))
					item(s, "eq_code", e.getKey(), "Factory_code", e.getValue()[1], "eq_name", e.getValue()[2]);
			return "[" + s + "]";
		}
		case "getOtherGivemeEquickment": {
			StringBuilder s = new StringBuilder();
			for (String[] g : grants)
				if (g[1].equals(m))
					item(s, "Eq_code", g[2], "Factory_code", bikes.get(g[2])[1], "Car_name", bikes.get(g[2])[2]);
			return "[" + s + "]";
		}
		case "getAuthorList": {
			StringBuilder s = new StringBuilder();
			for (String[] g : grants)
				if (g[0].equals(m))
					item(s, "AuthorizeMobile_Num", g[1], "Car_name", bikes.get(g[2])[2], "Eq_code", g[2]);
			return "[" + s + "]";
		}
		case "AddAuthorize": {
			String to = p.get("AuthorizeMobile_Num");
			if (!owner) return error("您不是该设备的车主，不能授权");
			if (!b[1].equals(p.get("Factory_code"))) return error("设备密钥错误");
			if (!users.containsKey(to)) return error("被授权的手机号未注册");
			if (to.equals(m)) return error("不能授权给自己");
			for (String[] g : grants)
				if (g[1].equals(to) && g[2].equals(eq)) return error("该手机号已获授权");
			grants.add(new String[] { m, to, eq });
			return ok("授权写入成功");
		}
		case "CancelAuthorize":
			for (Iterator<String[]> i = grants.iterator(); i.hasNext();) {
				String[] g = i.next();
				if (g[0].equals(m) && g[1].equals(p.get("AuthorizeMobile_Num")) && g[2].equals(eq)) {
					i.remove();
					return ok("取消授权成功");
				}
			}
			return error("取消授权失败！");
		case "OpenCarRecord":
			if (u == null) return error("该手机号未注册");
			if (b == null) return error("设备未绑定");
			records.add(new String[] { eq, value(p.get("nickName")), m, now(), value(p.get("status")) });
			return ok("开关记录上传成功");
		case "getCarRecord": {
			StringBuilder s = new StringBuilder();
			for (String[] r : records)
				if (r[0].equals(eq))
					item(s, "nickName", r[1], "Mobile_Num", r[2], "Record_time", r[3], "Status", r[4]);
			return "[" + s + "]";
		}
		case "deleteEquipmentRecord":
			for (Iterator<String[]> i = records.iterator(); i.hasNext();)
				if (i.next()[0].equals(eq)) i.remove();
			return ok("删除记录成功");
		case "UpdateUser":
			if (u == null) return error("该手机号未注册");
			for (String k : new String[] { "nick_name", "name", "sex", "email", "current_city", "age" })
				u.put(k, value(p.get(k)));
			return ok("个人信息修改成功");
		case "getUserInfo":
			if (u == null) return error("该手机号未注册");
			return json("nick_name", u.get("nick_name"), "mobile_num", m, "email", u.get("email"), "name",
					u.get("name"), "sex", u.get("sex"), "Age", u.get("age"), "current_city", u.get("current_city"),
					"person_img", "");
		case "suggest": {
			String c = p.get("suggestContent");
			if (c == null || c.trim().isEmpty()) return error("内容不能为空");
			suggestions.add(new String[] { value(m), c, now() });
			return ok("建议提交成功");
		}
		case "getSystemMessage": {
			Properties d = data();
			StringBuilder s = new StringBuilder();
			for (int i = 1; d.getProperty("msg." + i + ".title") != null; i++)
				item(s, "msg_id", String.valueOf(i), "title", d.getProperty("msg." + i + ".title"), "content",
						d.getProperty("msg." + i + ".content", ""), "create_time", d.getProperty("msg." + i + ".time", ""));
			return "[" + s + "]";
		}
		case "getAboutUs": {
			Properties d = data();
			return json("ApplicationName", d.getProperty("ApplicationName", ""), "Web_url", d.getProperty("Web_url", ""),
					"Phone_num", d.getProperty("Phone_num", ""), "Comany_email", d.getProperty("Comany_email", ""),
					"Introduction", d.getProperty("Introduction", ""));
		}
		case "version": {
			Properties d = data();
			int code = versionCode != null ? versionCode : Integer.parseInt(d.getProperty("version_code", "0").trim());
			String name = versionName != null ? versionName : d.getProperty("version_name", "");
			return "{\"versionCode\":" + code + "," + json("versionName", name, "url",
					base + "/App/" + d.getProperty("version_file", "")).substring(1);
		}
		default:
			return error("未知的接口");
		}
	}

	static File dataFile() {
		return new File(System.getProperty("askmy.stubs.data", "stubs/webservice.properties")).getAbsoluteFile();
	}

	static Properties data() throws IOException {
		Properties d = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(dataFile()), StandardCharsets.UTF_8)) {
			d.load(r);
		}
		return d;
	}

	static Map<String, String> form(String body) {
		Map<String, String> p = new HashMap<String, String>();
		for (String kv : body.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	static String now() {
		return new SimpleDateFormat("yyyy/M/d H:mm:ss").format(new Date());
	}

	static String value(String s) {
		return s == null ? "" : s;
	}

	static String ok(String s) {
		return json("succeed", s);
	}

	static String error(String s) {
		return json("Error", s);
	}

	static void item(StringBuilder s, String... kv) {
		s.append(s.length() == 0 ? "" : ",").append(json(kv));
	}

	static String json(String... kv) {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			s.append(i == 0 ? "" : ",").append(quote(kv[i])).append(':').append(quote(value(kv[i + 1])));
		return s.append('}').toString();
	}

	static String quote(String v) {
		StringBuilder s = new StringBuilder("\"");
		for (char c : v.toCharArray()) {
			if (c == '"' || c == '\\') s.append('\\').append(c);
			else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
			else s.append(c);
		}
		return s.append('"').toString();
	}

	static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}
}
