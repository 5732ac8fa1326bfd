// Stand-in for the app's server: accounts (login, chat token, register, SMS codes, passwords), uploads, feedback, ZhiDao, version, user info.
package com.tornevel.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

public class AccountEndpoints {
	private static final Pattern PHONE = Pattern.compile("(\\+86)?1\\d{10}");
	private static final Pattern PASSWORD = Pattern.compile("\\w{6,18}");
	private static final Pattern PICTURE = Pattern.compile("(?i).*\\.(jpg|jpeg|png|gif)");
	private static final long MAX_FILE = 1024 * 1024, RESEND_MS = 2 * 60 * 1000, VALID_MS = 10 * 60 * 1000, DAY_MS = 24 * 3600 * 1000;

	private static class Sms {
		String code, type, userName;
		long time;
	}

	private final Store store;
	private final Random random = new Random();
	/** phone → the last code sent to it */
	private final Map<String, Sms> codes = new HashMap<>();
	/** phone → the times codes were sent */
	private final Map<String, List<Long>> sent = new HashMap<>();
	/** feedback received: userName, content, images */
	public final List<JsonObject> feedbacks = new ArrayList<>();

	public AccountEndpoints(Store store) {
		this.store = store;
	}

	/** The last SMS code sent to this phone (what the user reads on the phone), or null. */
	public String smsCode(String phone) {
		Sms s = codes.get(bare(phone));
		return s == null ? null : s.code;
	}

	public String login(Req req) {
		Account a = store.byUserName(req.param("userName"));
		if (a == null) return store.error("1", "用户不存在");
		if (!a.password.equals(req.param("password"))) return store.error("2", "密码错误");
		JsonObject user = a.toUser();
		user.addProperty("token", a.token);
		user.addProperty("httppath", store.url() + "/files/");
		return store.reply("0", user);
	}

	public String getRyToken(Req req) {
		Account a = store.byToken(req.param("token"));
		if (a == null) return store.reply("1", null);
		if (a.rongToken == null) a.rongToken = UUID.randomUUID().toString();
		return store.reply("0", a.rongToken);
	}

	public String register2(Req req) throws IOException {
		String phone = req.param("phone"), password = req.param("password"), compName = req.param("compName");
		File pic = req.file("file");
		if (phone == null || !PHONE.matcher(phone).matches()) return store.reply("2", null);
		if (!withPhone(phone).isEmpty()) return store.reply("3", null);
		if (isEmpty(compName) && pic == null) return store.reply("5", null);
		for (Account a : store.accounts()) {
			if (!isEmpty(compName) && compName.equals(a.entityName)) return store.reply("4", null);
		}
		String codeError = checkSms(phone, "0", null, req.param("verifyCode"));
		if (codeError != null) return store.reply(codeError, null);
		if (pic != null && pic.length() > MAX_FILE) return store.reply("9", null);
		if (pic != null && !PICTURE.matcher(pic.getName()).matches()) return store.reply("10", null);
		if (password == null || !PASSWORD.matcher(password).matches()) return store.reply("11", null);
		if (pic != null) store.saveUpload(pic);
		Account a = new Account();
		a.userName = bare(phone);
		a.password = password;
		a.userRealName = req.param("userRealName");
		a.portrait = "";
		a.userType = "2".equals(req.param("compType")) ? "0" : "1";
		a.stepCode = "";
		a.entityName = compName;
		a.phone = bare(phone);
		store.add(a);
		codes.remove(bare(phone));
		return store.reply("0", null);
	}

	public String checkCode(Req req) {
		String phone = req.param("phone"), type = req.param("type");
		if (phone == null || !PHONE.matcher(phone).matches()) return store.reply("5", null);
		List<Account> owners = withPhone(phone);
		if ("0".equals(type) && !owners.isEmpty()) return store.error("6", "该手机号码已注册");
		if (!"0".equals(type) && owners.isEmpty()) return store.error("6", "手机号码不存在");
		JsonArray list = new JsonArray();
		for (Account a : owners) {
			JsonObject o = new JsonObject();
			o.addProperty("entityName", a.entityName);
			o.addProperty("userName", a.userName);
			o.addProperty("stepCode", a.stepCode);
			list.add(o);
		}
		// with several accounts the code is sent once the user has chosen one (createVeriCode)
		if (owners.size() <= 1) {
			String status = send(phone, type, owners.isEmpty() ? null : owners.get(0).userName);
			if (status != null) return store.reply(status, null);
		}
		return store.reply("0", "0".equals(type) ? null : list);
	}

	public String createVeriCode(Req req) {
		String phone = req.param("phone");
		for (Account a : withPhone(phone)) {
			if (a.stepCode.equals(req.param("stepCode"))) {
				String status = send(phone, "1", a.userName);
				return status == null ? store.reply("0", null) : store.error(status, "2".equals(status) ? "2次发送间隔不能低于2分钟" : "同一手机号码1天最多发送3次验证码");
			}
		}
		return store.error("6", "手机号码不存在");
	}

	public String resetPwd(Req req) {
		String phone = req.param("phone"), password = req.param("newPwd");
		Account account = null;
		for (Account a : withPhone(phone)) {
			if (a.userName.equals(req.param("userName"))) account = a;
		}
		if (account == null) return store.reply("2", null);
		if (password == null || !PASSWORD.matcher(password).matches()) return store.reply("1", null);
		String codeError = checkSms(phone, "1", account.userName, req.param("verifyCode"));
		if (codeError != null) return store.error(codeError, "6".equals(codeError) ? "该验证码已过有效期，请重新发送验证码" : "7".equals(codeError) ? "没有发送验证码" : "验证码不正确");
		account.password = password;
		codes.remove(bare(phone));
		return store.reply("0", null);
	}

	public String updatePwd(Req req) {
		Account a = store.byToken(req.param("token"));
		String password = req.param("newPwd");
		if (a == null) return store.reply("1", null);
		if (!a.password.equals(req.param("oldPwd"))) return store.reply("2", null);
		if (password == null || !PASSWORD.matcher(password).matches()) return store.reply("3", null);
		a.password = password;
		return store.reply("0", null);
	}

	public String uploadImage(Req req) throws IOException {
		if (store.byToken(req.param("token")) == null) return store.reply("3", null);
		File f = req.file("file");
		if (f == null) return store.error("4", "没有文件");
		JsonObject o = new JsonObject();
		o.addProperty("statusCode", "0");
		o.addProperty("smallFilePath", store.saveUpload(f));
		return o.toString();
	}

	public String picUpload(Req req) throws IOException {
		Account a = store.byToken(req.param("token"));
		if (a == null) return store.reply("1", null);
		File f = req.file("file");
		if (f == null) return store.error("4", "没有文件");
		a.portrait = store.saveUpload(f);
		return store.reply("0", a.portrait);
	}

	public String userFeedback(Req req) throws IOException {
		Account a = store.byToken(req.param("token"));
		if (a == null) return store.reply("1", null);
		for (File f : req.files("file")) {
			if (f.length() > MAX_FILE) return store.reply("4", null);
		}
		JsonObject o = new JsonObject();
		o.addProperty("userName", a.userName);
		o.addProperty("content", req.param("content"));
		JsonArray images = new JsonArray();
		for (File f : req.files("file")) images.add(store.saveUpload(f));
		o.add("images", images);
		feedbacks.add(o);
		return store.reply("0", null);
	}

	public String getZhiDaoList(Req req) {
		if (store.byToken(req.param("token")) == null) return store.reply("3", null);
		String keyword = req.param("keyword") == null ? "" : req.param("keyword");
		JsonArray result = new JsonArray();
		for (JsonElement e : store.seed.getAsJsonArray("zhidao")) {
			JsonObject z = e.getAsJsonObject();
			if ((z.get("title").getAsString() + z.get("content").getAsString() + z.get("type").getAsString()).contains(keyword)) result.add(z);
		}
		return result.size() == 0 ? store.reply("1", null) : store.reply("0", result);
	}

	public String checkVersion(Req req) {
		JsonObject v = store.seed.getAsJsonObject("version").deepCopy();
		v.addProperty("url", store.url() + "/files/" + v.get("url").getAsString());
		return store.reply("0", v);
	}

	public String getUserInfo(Req req) {
		if (store.byToken(req.param("token")) == null) return store.reply("3", null);
		Account a = store.byUserName(req.param("userId"));
		return a == null ? store.error("4", "用户不存在") : store.reply("0", a.toUser());
	}

	public String getUserInfo2(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		Account a = store.byUserName(req.param("targetUserName"));
		if (a == null) return store.error("4", "用户不存在");
		JsonObject user = a.toUser();
		user.addProperty("guanxi", a == me ? "1" : store.friendsOf(me.userName).contains(a.userName) ? "2" : "3");
		user.addProperty("newImages", String.join(",", store.postImages(a.userName)));
		return store.reply("0", user);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String bare(String phone) {
		return phone != null && phone.startsWith("+86") ? phone.substring(3) : phone;
	}

	private List<Account> withPhone(String phone) {
		List<Account> l = new ArrayList<>();
		for (Account a : store.accounts()) {
			if (a.phone != null && a.phone.equals(bare(phone))) l.add(a);
		}
		return l;
	}

	/** "Sends" a new code by SMS (printed); returns null, or "2" (sent less than 2 minutes ago) / "3" (3 sent today). */
	private String send(String phone, String type, String userName) {
		long now = System.currentTimeMillis();
		List<Long> times = sent.computeIfAbsent(bare(phone), k -> new ArrayList<>());
		times.removeIf(t -> now - t > DAY_MS);
		if (!times.isEmpty() && now - times.get(times.size() - 1) < RESEND_MS) return "2";
		if (times.size() >= 3) return "3";
		times.add(now);
		Sms s = new Sms();
		s.code = String.format("%06d", random.nextInt(1000000));
		s.type = type;
		s.userName = userName;
		s.time = now;
		codes.put(bare(phone), s);
		System.out.println("SMS to " + phone + ": " + s.code);
		return null;
	}

	/** null if the code is the one sent for this purpose, else "7" none sent, "6" expired, "8" wrong. */
	private String checkSms(String phone, String type, String userName, String code) {
		Sms s = codes.get(bare(phone));
		if (s == null || !s.type.equals(type) || userName != null && !userName.equals(s.userName)) return "7";
		if (System.currentTimeMillis() - s.time > VALID_MS) return "6";
		return s.code.equals(code) ? null : "8";
	}
}
