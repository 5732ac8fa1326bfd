// Stand-in for the app's server: the state it holds (accounts, friends, groups, uploads, queued chat messages), seeded from stubs/server/seed.json (files served from the start: stubs/server/files).
package com.tornevel.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {
	public static class Group {
		public String id, groupName, createTime, userName, groupIcon;
		/** member user names, the owner (userName) first */
		public List<String> members = new ArrayList<>();
	}

	public final Gson gson = new Gson();
	public final JsonObject seed;
	private final List<Account> accounts = new ArrayList<>();
	/** user name → the user names of their friends */
	private final Map<String, Set<String>> friends = new HashMap<>();
	private final List<Group> groups = new ArrayList<>();
	private final Map<String, List<String>> postImages = new HashMap<>();
	private final Map<String, List<Map<String, Object>>> inbox = new HashMap<>();
	private final File uploadDir;
	private long nextId = System.currentTimeMillis();
	String url;

	public Store() throws IOException {
		seed = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		uploadDir = Files.createTempDirectory("stubserver-files").toFile();
		for (File f : new File("stubs/server/files").listFiles()) {
			Files.copy(f.toPath(), new File(uploadDir, f.getName()).toPath());
		}
		for (JsonElement e : seed.getAsJsonArray("accounts")) {
			add(gson.fromJson(e, Account.class));
		}
		for (JsonElement e : seed.getAsJsonArray("friends")) {
			befriend(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray().get(1).getAsString());
		}
		for (JsonElement e : seed.getAsJsonArray("groups")) {
			groups.add(gson.fromJson(e, Group.class));
		}
	}

	/** "http://127.0.0.1:PORT" */
	public String url() {
		return url;
	}

	/** A new unique id (ids, tokens, message ids). */
	public synchronized String newId() {
		return String.valueOf(nextId++);
	}

	/** {"statusCode":code,"result":result} (result left out when null) */
	public String reply(String statusCode, Object result) {
		JsonObject o = new JsonObject();
		o.addProperty("statusCode", statusCode);
		if (result != null) o.add("result", result instanceof JsonElement ? (JsonElement) result : gson.toJsonTree(result));
		return o.toString();
	}

	/** {"statusCode":code,"errorMsg":message} */
	public String error(String statusCode, String errorMsg) {
		JsonObject o = new JsonObject();
		o.addProperty("statusCode", statusCode);
		o.addProperty("errorMsg", errorMsg);
		return o.toString();
	}

	public synchronized Account add(Account a) {
		if (a.id == null) a.id = newId();
		if (a.token == null) a.token = UUID.randomUUID().toString();
		if (a.createTime == null) a.createTime = String.valueOf(System.currentTimeMillis());
		accounts.add(a);
		return a;
	}

	public synchronized List<Account> accounts() {
		return new ArrayList<>(accounts);
	}

	public synchronized Account byToken(String token) {
		for (Account a : accounts) if (a.token.equals(token)) return a;
		return null;
	}

	public synchronized Account byUserName(String userName) {
		for (Account a : accounts) if (a.userName.equals(userName)) return a;
		return null;
	}

	public synchronized Account byId(String id) {
		for (Account a : accounts) if (a.id.equals(id)) return a;
		return null;
	}

	public synchronized Account byRongToken(String rongToken) {
		for (Account a : accounts) if (rongToken != null && rongToken.equals(a.rongToken)) return a;
		return null;
	}

	public synchronized Set<String> friendsOf(String userName) {
		return friends.computeIfAbsent(userName, k -> new LinkedHashSet<>());
	}

	public synchronized void befriend(String a, String b) {
		friendsOf(a).add(b);
		friendsOf(b).add(a);
	}

	public synchronized void unfriend(String a, String b) {
		friendsOf(a).remove(b);
		friendsOf(b).remove(a);
	}

	/** The pictures of a user's circle posts, newest first (the circle adds and removes them). */
	public synchronized List<String> postImages(String userName) {
		return postImages.computeIfAbsent(userName, k -> new ArrayList<>());
	}

	public synchronized List<Group> groups() {
		return groups;
	}

	public synchronized Group group(String id) {
		for (Group g : groups) if (g.id.equals(id)) return g;
		return null;
	}

	/** The chat ids (user names) of a group's members, empty if there is no such group. */
	public synchronized List<String> groupMemberIds(String groupId) {
		Group g = group(groupId);
		return g == null ? new ArrayList<>() : new ArrayList<>(g.members);
	}

	/** Keeps an uploaded file; returns its path relative to url()+"/files/". */
	public synchronized String saveUpload(File f) throws IOException {
		String rel = "upload/" + newId() + "_" + f.getName();
		File to = new File(uploadDir, rel);
		to.getParentFile().mkdirs();
		Files.copy(f.toPath(), to.toPath());
		return rel;
	}

	File uploadDir() {
		return uploadDir;
	}

	/** Queues a chat message for the chat user toId (chat ids are user names). */
	public synchronized void deliver(String fromId, String toId, String conversationType, String targetId, String objectName, String contentJson) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("messageId", newId());
		m.put("senderUserId", fromId);
		m.put("targetId", targetId);
		m.put("conversationType", conversationType);
		m.put("objectName", objectName);
		m.put("content", contentJson);
		m.put("sentTime", System.currentTimeMillis());
		inbox.computeIfAbsent(toId, k -> new ArrayList<>()).add(m);
		notifyAll();
	}

	/** The messages queued for a chat user, removed from the queue. */
	public synchronized List<Map<String, Object>> take(String userId) {
		List<Map<String, Object>> l = inbox.remove(userId);
		return l == null ? new ArrayList<>() : l;
	}
}
