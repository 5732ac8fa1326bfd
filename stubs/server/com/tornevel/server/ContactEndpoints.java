// Stand-in for the app's server: friends and friend requests, groups, user/group search and the organisation address book.
package com.tornevel.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ContactEndpoints {
	private final Store store;

	public ContactEndpoints(Store store) {
		this.store = store;
	}

	/** A friend request / answer: delivered as a text message from fromUserId with the app's extra JSON. */
	public String publishMsg(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("1", null);
		Account to = store.byUserName(req.param("toUserId"));
		if (to == null) return store.reply("2", null);
		if (to == me) return store.reply("4", null);
		String state = JsonParser.parseString(req.param("extraJson")).getAsJsonObject().get("state").getAsString();
		if ("Request".equals(state) && store.friendsOf(me.userName).contains(to.userName)) return store.reply("3", null);
		text(req.param("fromUserId"), to.userName, req);
		return store.reply("200", null);
	}

	public String addFriends(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("1", null);
		Account friend = store.byUserName(req.param("friendUserName"));
		if (friend == null) return store.reply("2", null);
		if (friend == me) return store.reply("4", null);
		if (store.friendsOf(me.userName).contains(friend.userName)) return store.reply("3", null);
		store.befriend(me.userName, friend.userName);
		text(req.param("fromId"), friend.userName, req);
		return store.reply("0", null);
	}

	public String delFriends(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("1", null);
		Account friend = store.byUserName(req.param("friendUserName"));
		if (friend == null) return store.reply("2", null);
		if (!store.friendsOf(me.userName).contains(friend.userName)) return store.reply("3", null);
		store.unfriend(me.userName, friend.userName);
		return store.reply("0", null);
	}

	public String getFriends(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("1", null);
		JsonArray result = new JsonArray();
		for (String name : store.friendsOf(me.userName)) result.add(store.byUserName(name).toUser());
		return store.reply("0", result);
	}

	public String getGroups(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		JsonArray result = new JsonArray();
		for (Store.Group g : store.groups()) {
			if (g.members.contains(me.userName)) result.add(group(g));
		}
		return result.size() == 0 ? store.reply("5", null) : store.reply("0", result);
	}

	public String getGroupInfo(Req req) {
		if (store.byToken(req.param("token")) == null) return store.reply("3", null);
		Store.Group g = store.group(req.param("groupId"));
		return g == null ? store.reply("5", null) : store.reply("0", group(g));
	}

	public String createGroup(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		String name = req.param("groupName");
		if (name == null || name.trim().isEmpty()) return store.reply("4", null);
		Store.Group g = new Store.Group();
		g.id = store.newId();
		g.groupName = name.trim();
		g.createTime = String.valueOf(System.currentTimeMillis());
		g.userName = me.userName;
		g.groupIcon = "";
		g.members.add(me.userName);
		store.groups().add(g);
		return store.reply("0", group(g));
	}

	/** Adds the users (comma separated) to the group and tells each one with a text message from fromId. */
	public String joinGroupBatch(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		Store.Group g = store.group(req.param("groupId"));
		String names = req.param("userNames");
		if (g == null || names == null || names.trim().isEmpty()) return store.reply("4", null);
		if (!g.members.contains(me.userName)) return store.reply("5", null);
		List<String> added = new ArrayList<>();
		for (String name : names.split(",")) {
			if (store.byUserName(name.trim()) == null) return store.reply("4", null);
			if (!g.members.contains(name.trim()) && !added.contains(name.trim())) added.add(name.trim());
		}
		for (String name : added) {
			g.members.add(name);
			text(req.param("fromId"), name, req);
		}
		return store.reply("0", null);
	}

	/** The owner removes a member, or a member leaves; the group ends when its owner leaves. */
	public String quitGroup(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		Store.Group g = store.group(req.param("groupId"));
		if (g == null) return store.reply("5", null);
		String member = req.param("memberUserName");
		if (member == null || !g.members.contains(member)) return store.reply("4", null);
		if (!me.userName.equals(g.userName) && !me.userName.equals(member)) return store.reply("6", null);
		if (member.equals(g.userName)) {
			store.groups().remove(g);
		} else {
			g.members.remove(member);
		}
		return store.reply("0", null);
	}

	public String searchUser(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("1", null);
		String keyword = keyword(req);
		List<Account> found = new ArrayList<>();
		for (Account a : store.accounts()) {
			if (a != me && (a.userName + "\n" + a.userRealName + "\n" + a.phone).contains(keyword)) found.add(a);
		}
		JsonArray result = new JsonArray();
		for (Account a : page(found, req)) result.add(a.toUser());
		return store.reply("0", result);
	}

	public String searchGroup(Req req) {
		if (store.byToken(req.param("token")) == null) return store.reply("1", null);
		String keyword = keyword(req);
		List<Store.Group> found = new ArrayList<>();
		for (Store.Group g : store.groups()) {
			if (g.groupName.contains(keyword) || g.id.equals(keyword)) found.add(g);
		}
		JsonArray result = new JsonArray();
		for (Store.Group g : page(found, req)) result.add(group(g));
		return store.reply("0", result);
	}

	/** One level of the organisation tree: the root nodes (no id), a node's child nodes, or (type 2 node) its people. */
	public String getContact(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		if ("0".equals(me.userType)) return store.reply("1", null);
		String id = req.param("id");
		JsonArray result = new JsonArray();
		if (id == null || id.isEmpty()) {
			for (JsonElement e : store.seed.getAsJsonArray("contacts")) result.add(node(e.getAsJsonObject()));
		} else {
			JsonObject n = find(store.seed.getAsJsonArray("contacts"), id);
			if (n == null) return store.reply("4", null);
			if (n.has("members")) {
				for (JsonElement m : n.getAsJsonArray("members")) result.add(person(store.byUserName(m.getAsString())));
			} else {
				for (JsonElement e : n.getAsJsonArray("children")) result.add(node(e.getAsJsonObject()));
			}
		}
		return result.size() == 0 ? store.reply("5", null) : store.reply("0", result);
	}

	public String contactSearch(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		String keyword = keyword(req);
		if (keyword.isEmpty()) return store.reply("1", null);
		if ("0".equals(me.userType)) return store.reply("5", null);
		Set<String> people = new LinkedHashSet<>();
		members(store.seed.getAsJsonArray("contacts"), people);
		List<Account> found = new ArrayList<>();
		for (String name : people) {
			Account a = store.byUserName(name);
			if ((a.userName + "\n" + a.userRealName + "\n" + a.phone).contains(keyword)) found.add(a);
		}
		JsonArray result = new JsonArray();
		for (Account a : page(found, req)) result.add(person(a));
		return result.size() == 0 ? store.reply("2", result) : store.reply("0", result);
	}

	private void text(String from, String to, Req req) {
		JsonObject content = new JsonObject();
		content.addProperty("content", req.param("content"));
		content.addProperty("extra", req.param("extraJson"));
		store.deliver(from, to, "SYSTEM", from, "RC:TxtMsg", content.toString());
	}

	private JsonObject group(Store.Group g) {
		JsonObject o = new JsonObject();
		o.addProperty("id", g.id);
		o.addProperty("groupName", g.groupName);
		o.addProperty("createTime", g.createTime);
		o.addProperty("userName", g.userName);
		o.addProperty("groupIcon", g.groupIcon);
		JsonArray users = new JsonArray();
		for (String name : g.members) {
			Account a = store.byUserName(name);
			JsonObject u = new JsonObject();
			u.addProperty("userName", a.userName);
			u.addProperty("userRealName", a.userRealName);
			u.addProperty("portrait", a.portrait);
			u.addProperty("phoneNumber", a.phone);
			users.add(u);
		}
		o.add("groupUsers", users);
		return o;
	}

	private JsonObject node(JsonObject n) {
		JsonObject o = new JsonObject();
		o.addProperty("id", n.get("id").getAsString());
		o.addProperty("name", n.get("name").getAsString());
		o.addProperty("type", n.get("type").getAsString());
		Set<String> people = new LinkedHashSet<>();
		members(n, people);
		o.addProperty("personNum", people.size());
		return o;
	}

	private static JsonObject person(Account a) {
		JsonObject o = new JsonObject();
		o.addProperty("id", a.userName);
		o.addProperty("name", a.userRealName);
		o.addProperty("type", "3");
		o.addProperty("userName", a.userName);
		o.addProperty("userRealName", a.userRealName);
		o.addProperty("portrait", a.portrait);
		o.addProperty("userMobile", a.phone);
		return o;
	}

	private static JsonObject find(JsonArray nodes, String id) {
		for (JsonElement e : nodes) {
			JsonObject n = e.getAsJsonObject();
			JsonObject found = n.get("id").getAsString().equals(id) ? n : n.has("children") ? find(n.getAsJsonArray("children"), id) : null;
			if (found != null) return found;
		}
		return null;
	}

	private static void members(JsonElement tree, Set<String> into) {
		if (tree.isJsonArray()) {
			for (JsonElement e : tree.getAsJsonArray()) members(e, into);
			return;
		}
		JsonObject n = tree.getAsJsonObject();
		if (n.has("members")) for (JsonElement m : n.getAsJsonArray("members")) into.add(m.getAsString());
		if (n.has("children")) members(n.getAsJsonArray("children"), into);
	}

	private static String keyword(Req req) {
		return req.param("keyword") == null ? "" : req.param("keyword").trim();
	}

	private static <T> List<T> page(List<T> all, Req req) {
		int pageNo = Integer.parseInt(req.param("pageNo")), pageSize = Integer.parseInt(req.param("pageSize"));
		int from = Math.min(all.size(), (pageNo - 1) * pageSize);
		return all.subList(from, Math.min(all.size(), from + pageSize));
	}
}
