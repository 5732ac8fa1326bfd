// Stand-in for the app's server: the friend circle (posts with pictures, comments, likes) and the circle news it pushes to a post's author.
package com.tornevel.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CircleEndpoints {
	public static class Comment {
		public String id, userName, userRealName, comment;
	}

	public static class Post {
		public long id;
		/** "1" regulators' circle, "2" enterprises' circle; visibility "2" = friends only */
		public String from, visibility, userName, userRealName, userPortrait, content, picturePath = "", time;
		public String latitude, longitude, address;
		/** comma lists, newest first */
		public String zanUserNames = "", zanUserRealNames = "";
		public List<Comment> comments = new ArrayList<>();
	}

	private final Store store;
	public final List<Post> posts = new ArrayList<>();

	public CircleEndpoints(Store store) {
		this.store = store;
		for (JsonElement e : store.seed.getAsJsonArray("circle")) {
			posts.add(store.gson.fromJson(e, Post.class));
		}
	}

	public String listFriendGroup(Req req) {
		return list(req, null);
	}

	public String listFriendGroupHome(Req req) {
		return list(req, req.param("userName"));
	}

	/** type 1: newer than id (0 = the newest page), type 2: older than id; newest first */
	private String list(Req req, String userName) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		long id = Long.parseLong(req.param("id"));
		boolean newer = "1".equals(req.param("type"));
		int pageSize = Integer.parseInt(req.param("pageSize"));
		List<Post> page = new ArrayList<>();
		for (int i = posts.size() - 1; i >= 0 && page.size() < pageSize; i--) {
			Post p = posts.get(i);
			boolean inRange = newer ? p.id > id : p.id < id;
			boolean shown = userName == null ? p.from.equals(req.param("from")) : p.userName.equals(userName);
			if (inRange && shown && (p.userName.equals(me.userName) || !"2".equals(p.visibility) || store.friendsOf(me.userName).contains(p.userName))) {
				page.add(p);
			}
		}
		return page.isEmpty() ? store.reply("1", null) : store.reply("0", page);
	}

	public String addFriendGroup(Req req) throws Exception {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		List<File> files = req.files("file");
		String content = req.param("content");
		String from = req.param("from");
		if (files.size() > 9 || (content == null || content.isEmpty()) && files.isEmpty() || !"1".equals(from) && !"2".equals(from)) {
			return store.reply("4", null);
		}
		Post p = new Post();
		p.id = Long.parseLong(store.newId());
		p.from = from;
		p.visibility = req.param("visibility");
		p.userName = me.userName;
		p.userRealName = req.param("userRealName");
		p.userPortrait = req.param("portrait");
		p.content = content;
		p.latitude = req.param("latitude");
		p.longitude = req.param("longitude");
		p.address = req.param("address");
		p.time = String.valueOf(System.currentTimeMillis());
		List<String> small = new ArrayList<>();
		for (File f : files) {
			// the app finds each big picture by putting "b_images" for "s_images" in the small one's path
			File named = new File(f.getParentFile(), "s_images_" + f.getName());
			f.renameTo(named);
			String rel = store.saveUpload(named);
			Files.copy(new File(store.uploadDir(), rel).toPath(), new File(store.uploadDir(), rel.replaceAll("s_images", "b_images")).toPath());
			small.add(rel);
		}
		p.picturePath = String.join(",", small);
		store.postImages(me.userName).addAll(0, small);
		posts.add(p);
		return store.reply("0", null);
	}

	public String delFriendGroup(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		Post p = post(req.param("postId"));
		if (p == null || !p.userName.equals(me.userName)) return store.reply("4", null);
		posts.remove(p);
		store.postImages(me.userName).removeAll(split(p.picturePath));
		return store.reply("0", null);
	}

	public String addComment(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		Post p = post(req.param("postId"));
		String text = req.param("comment");
		if (p == null || text == null || text.isEmpty()) return store.reply("4", null);
		Comment c = new Comment();
		c.id = store.newId();
		c.userName = me.userName;
		c.userRealName = req.param("userRealName");
		c.comment = text;
		p.comments.add(c);
		notifyAuthor(p, "5", me, c);
		return store.reply("0", c.id);
	}

	public String deleteComment(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		for (Post p : posts) {
			for (Comment c : p.comments) {
				if (c.id.equals(req.param("commentId"))) {
					if (!c.userName.equals(me.userName)) return store.reply("4", null);
					p.comments.remove(c);
					notifyAuthor(p, "6", me, c);
					return store.reply("0", null);
				}
			}
		}
		return store.reply("4", null);
	}

	/** type "1" like, "2" unlike */
	public String zanFriendGroup(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("5", null);
		String type = req.param("type");
		if (!"1".equals(type) && !"2".equals(type)) return store.reply("4", null);
		Post p = post(req.param("postId"));
		if (p == null) return store.reply("1", null);
		List<String> names = split(p.zanUserNames), realNames = split(p.zanUserRealNames);
		int at = names.indexOf(me.userName);
		if ("1".equals(type)) {
			if (at >= 0) return store.reply("2", null);
			names.add(0, me.userName);
			realNames.add(0, me.userRealName);
			notifyAuthor(p, "7", me, null);
		} else {
			if (at < 0) return store.reply("3", null);
			names.remove(at);
			realNames.remove(at);
		}
		p.zanUserNames = String.join(",", names);
		p.zanUserRealNames = String.join(",", realNames);
		return store.reply("0", null);
	}

	private Post post(String id) {
		for (Post p : posts) if (String.valueOf(p.id).equals(id)) return p;
		return null;
	}

	private static List<String> split(String s) {
		return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(",")));
	}

	/** circle news (NoticeNotificationMessage type 5 comment / 6 comment deleted / 7 like) for the post's author */
	private void notifyAuthor(Post p, String type, Account who, Comment c) {
		if (p.userName.equals(who.userName)) return;
		JsonObject news = new JsonObject();
		news.addProperty("type", type);
		news.addProperty("commentId", c == null ? null : c.id);
		news.addProperty("userName", who.userName);
		news.addProperty("userRealName", who.userRealName);
		news.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		news.addProperty("portrait", who.portrait);
		news.addProperty("comment", c == null ? null : c.comment);
		JsonObject content = new JsonObject();
		content.addProperty("content", news.toString());
		store.deliver(who.userName, p.userName, "SYSTEM", who.userName, "RC:NoticeNtf", content.toString());
	}
}
