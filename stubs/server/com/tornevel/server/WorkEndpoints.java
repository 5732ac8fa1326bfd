// Stand-in for the app's server: regulators' work scene records and the notifications they send to an address-book node, pushed to each recipient as a notice.
package com.tornevel.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkEndpoints {
	public static class WorkScene {
		public long id;
		public String userName, userRealName, portrait, content, picturePath = "", time, address, latitude, longitude, compNo, compName;
	}

	private final Store store;
	/** oldest first */
	private final List<WorkScene> scenes = new ArrayList<>();

	public WorkEndpoints(Store store) {
		this.store = store;
		for (JsonElement e : store.seed.getAsJsonArray("workScenes")) scenes.add(store.gson.fromJson(e, WorkScene.class));
	}

	/** userName's records (of compNo / compName containing, in the "yyyy-MM-dd~yyyy-MM-dd" range): type 1 newer than id (0 = the newest), type 2 older than id; newest first */
	public String getWorkSceneList2(Req req) {
		if (store.byToken(req.param("token")) == null) return store.reply("3", null);
		long id = Long.parseLong(req.param("id"));
		int pageSize = Integer.parseInt(req.param("pageSize"));
		boolean newer = "1".equals(req.param("type"));
		String[] range = (req.param("searchTime") == null ? "" : req.param("searchTime")).split("~", -1);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		List<WorkScene> page = new ArrayList<>();
		for (int k = 0; k < scenes.size() && page.size() < pageSize; k++) {
			// newer rows are taken from just above id upwards, the others from the newest (or just below id) downwards
			WorkScene s = scenes.get(newer && id > 0 ? k : scenes.size() - 1 - k);
			String date = day.format(new Date(Long.parseLong(s.time)));
			if ((newer ? s.id > id : s.id < id) && s.userName.equals(req.param("userName"))
					&& (isEmpty(req.param("compNo")) || req.param("compNo").equals(s.compNo))
					&& (isEmpty(req.param("compName")) || s.compName != null && s.compName.contains(req.param("compName")))
					&& (range[0].isEmpty() || date.compareTo(range[0]) >= 0)
					&& (range.length < 2 || range[1].isEmpty() || date.compareTo(range[1]) <= 0)) {
				page.add(s);
			}
		}
		if (newer && id > 0) Collections.reverse(page);
		return page.isEmpty() ? store.reply("1", null) : store.reply("0", page);
	}

	public String addWorkScene(Req req) throws Exception {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		List<File> files = req.files("file");
		if (isEmpty(req.param("compNo")) || isEmpty(req.param("content")) && files.isEmpty() || files.size() > 9) return store.reply("4", null);
		WorkScene s = new WorkScene();
		s.id = Long.parseLong(store.newId());
		s.userName = me.userName;
		s.userRealName = req.param("userRealName");
		s.portrait = req.param("portrait");
		s.content = req.param("content");
		s.latitude = req.param("latitude");
		s.longitude = req.param("longitude");
		s.address = req.param("address");
		s.compNo = req.param("compNo");
		s.compName = req.param("compName");
		s.time = String.valueOf(System.currentTimeMillis());
		List<String> pics = new ArrayList<>();
		for (File f : files) pics.add(store.saveUpload(f));
		s.picturePath = String.join(",", pics);
		scenes.add(s);
		return store.reply("0", null);
	}

	/**
	 * Sends a notification to the address-book node cId: usertype "1" its enterprises (enterprise users in it, or with the step code of a
	 * regulator in it), "2" the regulators in it. The text and pictures become a page under /files/, and each recipient is pushed a
	 * notice (NoticeNotificationMessage type 1) that links to it.
	 */
	public String sendNotification(Req req) throws Exception {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("2", null);
		String title = req.param("title"), text = req.param("content"), usertype = req.param("usertype");
		List<File> files = req.files("file");
		Set<String> members = new HashSet<>();
		if (isEmpty(title) || isEmpty(text) && files.isEmpty() || !"1".equals(usertype) && !"2".equals(usertype)
				|| !members(store.seed.getAsJsonArray("contacts"), req.param("cId"), false, members)) {
			return store.reply("4", null);
		}
		Set<String> stepCodes = new HashSet<>();
		for (Account a : store.accounts()) if (members.contains(a.userName) && "1".equals(a.userType)) stepCodes.add(a.stepCode);
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(esc(title)).append("</title></head><body><h3>")
				.append(esc(title)).append("</h3><p>").append(esc(text == null ? "" : text)).append("</p>");
		for (File f : files) page.append("<img style=\"max-width:100%\" src=\"").append(store.url()).append("/files/").append(store.saveUpload(f)).append("\">");
		File html = new File(Files.createTempDirectory("notice").toFile(), "notice.html");
		Files.write(html.toPath(), page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
		JsonObject notice = new JsonObject();
		notice.addProperty("type", "1");
		notice.addProperty("title", title);
		// the app adds "&token=..." to the link, so it carries a query already
		notice.addProperty("content", store.url() + "/files/" + store.saveUpload(html) + "?id=" + store.newId());
		notice.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		JsonObject content = new JsonObject();
		content.addProperty("content", notice.toString());
		int sent = 0;
		for (Account a : store.accounts()) {
			boolean to = "2".equals(usertype) ? "1".equals(a.userType) && members.contains(a.userName)
					: "0".equals(a.userType) && (members.contains(a.userName) || stepCodes.contains(a.stepCode));
			if (to && a != me) {
				store.deliver(me.userName, a.userName, "SYSTEM", me.userName, "RC:NoticeNtf", content.toString());
				sent++;
			}
		}
		return store.reply("0", sent);
	}

	/** adds the user names under node cId (found below these nodes; inside: already below it) to out; false if there is no such node */
	private static boolean members(JsonArray nodes, String cId, boolean inside, Set<String> out) {
		boolean found = false;
		for (JsonElement e : nodes) {
			JsonObject n = e.getAsJsonObject();
			boolean in = inside || n.get("id").getAsString().equals(cId);
			if (in && n.has("members")) for (JsonElement m : n.getAsJsonArray("members")) out.add(m.getAsString());
			if (n.has("children")) found |= members(n.getAsJsonArray("children"), cId, in, out);
			found |= in;
		}
		return found;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
