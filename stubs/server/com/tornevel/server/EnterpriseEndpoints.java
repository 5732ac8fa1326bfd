// Stand-in for the app's server: enterprises (profile, certificates, lists, follows) and the enterprise user's customers, goods catalogue and orders, with the order push to the customer's users.
package com.tornevel.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnterpriseEndpoints {
	public static class Cert {
		public String sname, scnname, path = "";
	}

	public static class Enterprise {
		public String id, compNo, compName, compAddress, compContact, compContactPhone, compMode, compNature, compScope, longitude, latitude, stepCode;
		public List<Cert> cers = new ArrayList<>();
	}

	/** a customer of the enterprise owner (entity code); type 1 supplier, 2 buyer */
	public static class Customer {
		public int id, type;
		public String owner, code, name, manager, tel, address;
	}

	/** audited goods form the shared catalogue; unaudited ones wait for audit under their owner */
	public static class Goods {
		public String id, code, name, createtime, owner;
		public int type = 1;
		public boolean audited;
		public List<String> images = new ArrayList<>();
	}

	/** code/name/tel: the enterprise that made the order (billtype 1 sell, 2 buy); ocode/oname/otel: its customer */
	public static class Order {
		public int id, billtype, protype;
		public String code, name, tel, ocode, oname, otel, createtime, rstate = "0", detail;
	}

	private static final String TOKEN_ERROR = "登录已失效，请重新登录";
	private final Store store;
	public final List<Enterprise> enterprises = new ArrayList<>();
	public final List<Customer> customers = new ArrayList<>();
	public final List<Goods> goods = new ArrayList<>();
	public final List<Order> orders = new ArrayList<>();
	/** userName + " " + compNo of each follow */
	private final Set<String> follows = new HashSet<>();

	public EnterpriseEndpoints(Store store) {
		this.store = store;
		for (JsonElement e : store.seed.getAsJsonArray("enterprises")) enterprises.add(store.gson.fromJson(e, Enterprise.class));
		for (JsonElement e : store.seed.getAsJsonArray("customers")) customers.add(store.gson.fromJson(e, Customer.class));
		for (JsonElement e : store.seed.getAsJsonArray("goods")) goods.add(store.gson.fromJson(e, Goods.class));
		for (JsonElement e : store.seed.getAsJsonArray("orders")) orders.add(store.gson.fromJson(e, Order.class));
		for (JsonElement e : store.seed.getAsJsonArray("guanzhu")) follows.add(e.getAsJsonArray().get(0).getAsString() + " " + e.getAsJsonArray().get(1).getAsString());
	}

	// enterprises ({"statusCode","result"})

	public String entityView(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		Enterprise e = enterprise(req.param("compIdOrId"));
		return e == null ? store.reply("1", null) : store.reply("0", view(e, me));
	}

	public String editEntity(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		Enterprise e = enterprise(me.entityId);
		if (e == null || me.compManager != 1) return store.reply("5", null);
		String compNo = req.param("compNo"), compName = req.param("compName");
		Enterprise other = enterprise(compNo);
		if (isEmpty(compNo) || isEmpty(compName) || other != null && other != e) return store.reply("1", null);
		e.compNo = compNo;
		e.compName = compName;
		e.compContact = req.param("contact");
		e.compContactPhone = req.param("contactPhone");
		e.compAddress = req.param("address");
		if (!isEmpty(req.param("longitude")) && !isEmpty(req.param("latitude"))) {
			e.longitude = req.param("longitude");
			e.latitude = req.param("latitude");
		}
		for (Account a : store.accounts()) {
			if (e.id.equals(a.entityId)) {
				a.entityCode = e.compNo;
				a.entityName = e.compName;
				a.entityTel = e.compContactPhone;
				a.entityAddress = e.compAddress;
			}
		}
		return store.reply("0", null);
	}

	/** replaces (or adds) the certificate sname of the manager's own enterprise */
	public String uploadEntityImage(Req req) throws Exception {
		Account me = store.byToken(req.param("token"));
		Enterprise e = me == null ? null : enterprise(me.entityId);
		if (e == null || me.compManager != 1) return store.reply("5", null);
		File f = req.file("file");
		if (f == null || isEmpty(req.param("sname"))) return store.reply("3", null);
		Cert cert = null;
		for (Cert c : e.cers) if (c.sname.equals(req.param("sname"))) cert = c;
		if (cert == null) {
			cert = new Cert();
			cert.sname = req.param("sname");
			cert.scnname = req.param("scnname");
			e.cers.add(cert);
		}
		cert.path = store.saveUpload(f);
		return store.reply("0", null);
	}

	/** the regulator's jurisdiction: enterprises whose step code starts with theirs */
	public String entityList(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		List<JsonObject> list = new ArrayList<>();
		for (Enterprise e : enterprises) {
			if ((me.stepCode == null || e.stepCode.startsWith(me.stepCode)) && matches(e, req.param("keyword"))) list.add(view(e, me));
		}
		return page(list, req);
	}

	/** enterprises within distanceMetres of the point, nearest first */
	public String nearEntityList(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		double lng = Double.parseDouble(req.param("longitude")), lat = Double.parseDouble(req.param("latitude"));
		double max = Double.parseDouble(req.param("distanceMetres"));
		List<Enterprise> near = new ArrayList<>();
		for (Enterprise e : enterprises) {
			if (!isEmpty(e.longitude) && !isEmpty(e.latitude) && distance(e, lat, lng) <= max) near.add(e);
		}
		near.sort(Comparator.comparingDouble(e -> distance(e, lat, lng)));
		List<JsonObject> list = new ArrayList<>();
		for (Enterprise e : near) list.add(view(e, me));
		return page(list, req);
	}

	public String guanzhuEntityList(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		List<JsonObject> list = new ArrayList<>();
		for (Enterprise e : enterprises) {
			if (follows.contains(me.userName + " " + e.compNo) && matches(e, req.param("keyword"))) list.add(view(e, me));
		}
		return page(list, req);
	}

	/** type 1 follow, 2 unfollow */
	public String guanzhuEntity(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		Enterprise e = enterprise(req.param("compNo"));
		String type = req.param("type");
		if (e == null || !"1".equals(type) && !"2".equals(type)) return store.reply("1", null);
		if ("1".equals(type)) {
			follows.add(me.userName + " " + e.compNo);
		} else {
			follows.remove(me.userName + " " + e.compNo);
		}
		return store.reply("0", null);
	}

	// customers and orders ({"Error","Data","ID"})

	public String GetCustomerList(Req req) {
		Account me = store.byToken(req.param("token"));
		String error = enterpriseUserError(me);
		if (error != null) return answer(error, null, null);
		int type = num(req, "type"), minid = num(req, "minid"), pageSize = num(req, "pageSize");
		List<Customer> page = new ArrayList<>();
		for (int i = customers.size() - 1; i >= 0 && page.size() < pageSize; i--) {
			Customer c = customers.get(i);
			if (c.owner.equals(me.entityCode) && c.type == type && (minid == 0 || c.id < minid) && (contains(c.name, req.param("keyword")) || contains(c.code, req.param("keyword")))) page.add(c);
		}
		return answer("", page, null);
	}

	public String addCustomer(Req req) {
		Account me = store.byToken(req.param("token"));
		String error = enterpriseUserError(me);
		if (error != null) return answer(error, null, null);
		Customer c = new Customer();
		c.owner = me.entityCode;
		c.type = num(req, "customerType");
		c.code = req.param("code");
		c.name = req.param("name");
		c.manager = req.param("manager");
		c.tel = req.param("tel");
		c.address = req.param("address");
		if (isEmpty(c.code) || isEmpty(c.name)) return answer("客户名称和编码不能为空", null, null);
		for (Customer o : customers) {
			if (o.owner.equals(c.owner) && o.type == c.type && o.code.equals(c.code)) return answer("该客户已存在", null, null);
		}
		c.id = customers.isEmpty() ? 1 : customers.get(customers.size() - 1).id + 1;
		customers.add(c);
		return answer("", c, c.id);
	}

	/** the orders the user's enterprise made with this billtype, and those its customers made with the other billtype (a sale to it is its purchase); the other side is always in oname/ocode/otel, state "2" own, "1" received */
	public String GetOrderList(Req req) {
		Account me = store.byToken(req.param("token"));
		String error = enterpriseUserError(me);
		if (error != null) return answer(error, null, null);
		int billtype = num(req, "billtype"), protype = num(req, "protype"), minid = num(req, "minid"), pageSize = num(req, "pageSize");
		String yearmonth = req.param("yearmonth") == null ? "" : req.param("yearmonth");
		JsonArray page = new JsonArray();
		for (int i = orders.size() - 1; i >= 0 && page.size() < pageSize; i--) {
			Order o = orders.get(i);
			boolean received = o.ocode.equals(me.entityCode);
			if ((o.code.equals(me.entityCode) && o.billtype == billtype || received && o.billtype != billtype) && o.protype == protype && (minid == 0 || o.id < minid) && o.createtime.startsWith(yearmonth)) {
				JsonObject row = view(o, received, received);
				if (contains(row.get("oname").getAsString(), req.param("keyword")) || contains(row.get("ocode").getAsString(), req.param("keyword"))) page.add(row);
			}
		}
		return answer("", page, null);
	}

	/** as stored, except that a purchase shown to its supplier is turned round, so each screen finds the other side where it reads it */
	public String GetOrderDetail(Req req) {
		Account me = store.byToken(req.param("token"));
		String error = enterpriseUserError(me);
		if (error != null) return answer(error, null, null);
		Order o = order(num(req, "id"));
		if (o == null) return answer("订单不存在", null, null);
		boolean received = o.ocode.equals(me.entityCode);
		if (!received && !o.code.equals(me.entityCode)) return answer("无权查看该订单", null, null);
		return answer("", view(o, received, received && o.billtype == 2), o.id);
	}

	/** the buyer confirms the order */
	public String SetOrderState(Req req) {
		Account me = store.byToken(req.param("token"));
		String error = enterpriseUserError(me);
		if (error != null) return answer(error, null, null);
		Order o = order(num(req, "id"));
		if (o == null) return answer("订单不存在", null, null);
		if (!(o.code.equals(me.entityCode) && o.billtype == 2 || o.ocode.equals(me.entityCode) && o.billtype == 1)) return answer("只有购买方可以确认订单", null, null);
		if (!"0".equals(o.rstate)) return answer("订单已确认", null, null);
		o.rstate = "1";
		return answer("", null, o.id);
	}

	public String AddOrder(Req req) {
		Account me = store.byToken(req.param("token"));
		String error = enterpriseUserError(me);
		if (error != null) return answer(error, null, null);
		Order o = new Order();
		o.billtype = num(req, "billtype");
		o.protype = num(req, "protype");
		o.code = me.entityCode;
		o.name = req.param("entityName");
		o.tel = req.param("entityTel");
		o.ocode = req.param("custCode");
		o.oname = req.param("custName");
		o.otel = req.param("custTel");
		o.detail = req.param("detail");
		if (o.billtype != 1 && o.billtype != 2) return answer("订单类型错误", null, null);
		if (isEmpty(o.ocode) || isEmpty(o.oname)) return answer("请选择客户", null, null);
		if (o.ocode.equals(o.code)) return answer("不能与本企业下单", null, null);
		JsonElement lines = o.detail == null ? null : JsonParser.parseString(o.detail);
		if (lines == null || !lines.isJsonArray() || lines.getAsJsonArray().size() == 0) return answer("订单商品不能为空", null, null);
		o.id = orders.isEmpty() ? 1 : orders.get(orders.size() - 1).id + 1;
		o.createtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		orders.add(o);
		return answer("", null, o.id);
	}

	/** pushes a notice (NoticeNotificationMessage of this type) to the users of the enterprises, or the users, named by to1/to2 */
	public String sendMsg(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("3", null);
		JsonObject msg = new JsonObject();
		msg.addProperty("type", req.param("type"));
		msg.addProperty("title", req.param("title"));
		msg.addProperty("content", req.param("content"));
		msg.addProperty("time", req.param("timeMillis"));
		JsonObject content = new JsonObject();
		content.addProperty("content", msg.toString());
		int sent = 0;
		for (Account a : store.accounts()) {
			for (String to : new String[] {req.param("to1"), req.param("to2")}) {
				if (a != me && to != null && (to.equals(a.entityCode) || to.equals(a.userName))) {
					store.deliver(me.userName, a.userName, "SYSTEM", me.userName, "RC:NoticeNtf", content.toString());
					sent++;
					break;
				}
			}
		}
		return store.reply("0", sent);
	}

	// goods catalogue

	public String GetAuditedGoodsList(Req req) {
		if (store.byToken(req.param("token")) == null) return answer(TOKEN_ERROR, null, null);
		int type = num(req, "type"), minid = num(req, "minid"), pageSize = num(req, "pageSize");
		List<Goods> page = new ArrayList<>();
		for (int i = goods.size() - 1; i >= 0 && page.size() < pageSize; i--) {
			Goods g = goods.get(i);
			if (g.audited && g.type == type && (minid == 0 || Integer.parseInt(g.id) < minid) && (contains(g.name, req.param("keyword")) || contains(g.code, req.param("keyword")))) page.add(g);
		}
		return answer("", page, null);
	}

	/** the goods the user's enterprise added that wait for audit, newest first */
	public String getUnauditedGoodsList(Req req) {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("4", null);
		List<Goods> list = new ArrayList<>();
		for (int i = goods.size() - 1; i >= 0; i--) {
			Goods g = goods.get(i);
			if (!g.audited && g.owner.equals(me.entityCode) && (contains(g.name, req.param("keyword")) || contains(g.code, req.param("keyword")))) list.add(g);
		}
		int pageSize = num(req, "pageSize"), from = Math.min(list.size(), (num(req, "pageNo") - 1) * pageSize);
		return store.reply("0", list.subList(from, Math.min(list.size(), from + pageSize)));
	}

	public String addGoodsInfo(Req req) throws Exception {
		Account me = store.byToken(req.param("token"));
		if (me == null) return store.reply("4", TOKEN_ERROR);
		if (isEmpty(me.entityCode)) return store.reply("1", "非企业用户");
		Goods g = new Goods();
		g.code = req.param("code");
		g.name = req.param("name");
		if (isEmpty(g.code) || isEmpty(g.name)) return store.reply("1", "商品编码和名称不能为空");
		List<File> files = req.files("file");
		if (files.isEmpty() || files.size() > 9) return store.reply("1", "请上传1到9张商品图片");
		for (Goods o : goods) {
			if (o.code.equals(g.code) && (o.audited || o.owner.equals(me.entityCode))) return store.reply("1", "该商品编码已存在");
		}
		for (File f : files) g.images.add(store.saveUpload(f));
		g.id = String.valueOf(goods.isEmpty() ? 1 : Integer.parseInt(goods.get(goods.size() - 1).id) + 1);
		g.owner = me.entityCode;
		g.createtime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		goods.add(g);
		return store.reply("0", g.id);
	}

	// helpers

	private Enterprise enterprise(String idOrCompNo) {
		for (Enterprise e : enterprises) if (e.id.equals(idOrCompNo) || e.compNo.equals(idOrCompNo)) return e;
		return null;
	}

	private Order order(int id) {
		for (Order o : orders) if (o.id == id) return o;
		return null;
	}

	/** the enterprise as the app reads it: its fields, userCount and guanzhu (1 if me follows it) */
	private JsonObject view(Enterprise e, Account me) {
		JsonObject o = store.gson.toJsonTree(e).getAsJsonObject();
		int users = 0;
		for (Account a : store.accounts()) if (e.id.equals(a.entityId)) users++;
		o.addProperty("userCount", users);
		o.addProperty("guanzhu", follows.contains(me.userName + " " + e.compNo) ? 1 : 0);
		return o;
	}

	/** state "1" received from the customer, "2" made here; turned: the two sides swapped */
	private JsonObject view(Order o, boolean received, boolean turned) {
		JsonObject row = new JsonObject();
		row.addProperty("id", o.id);
		row.addProperty("state", received ? "1" : "2");
		row.addProperty("rstate", o.rstate);
		row.addProperty("name", turned ? o.oname : o.name);
		row.addProperty("code", turned ? o.ocode : o.code);
		row.addProperty("tel", turned ? o.otel : o.tel);
		row.addProperty("oname", turned ? o.name : o.oname);
		row.addProperty("ocode", turned ? o.code : o.ocode);
		row.addProperty("otel", turned ? o.tel : o.otel);
		row.addProperty("createtime", o.createtime);
		row.addProperty("detail", o.detail);
		return row;
	}

	/** page pageNo of the list: "0" and the rows, or "1" when there are none */
	private String page(List<JsonObject> list, Req req) {
		int pageSize = num(req, "pageSize"), from = (num(req, "pageNo") - 1) * pageSize;
		if (from < 0 || from >= list.size()) return store.reply("1", null);
		return store.reply("0", list.subList(from, Math.min(list.size(), from + pageSize)));
	}

	private String answer(String error, Object data, Object id) {
		JsonObject o = new JsonObject();
		o.addProperty("Error", error);
		o.add("Data", data == null ? JsonNull.INSTANCE : store.gson.toJsonTree(data));
		if (id != null) o.addProperty("ID", String.valueOf(id));
		return o.toString();
	}

	private static String enterpriseUserError(Account me) {
		if (me == null) return TOKEN_ERROR;
		return isEmpty(me.entityCode) ? "非企业用户" : null;
	}

	private static boolean matches(Enterprise e, String keyword) {
		return contains(e.compName, keyword) || contains(e.compNo, keyword);
	}

	/** metres between the enterprise and the point (haversine) */
	private static double distance(Enterprise e, double lat, double lng) {
		double la1 = Math.toRadians(lat), la2 = Math.toRadians(Double.parseDouble(e.latitude));
		double dLa = la2 - la1, dLo = Math.toRadians(Double.parseDouble(e.longitude) - lng);
		double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static boolean contains(String s, String keyword) {
		return isEmpty(keyword) || s != null && s.contains(keyword);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static int num(Req req, String name) {
		return Integer.parseInt(req.param(name));
	}
}
