// Stand-in for the app's server: one user account as the server keeps it.
package com.tornevel.server;

import com.google.gson.JsonObject;

public class Account {
	public String id, userName, password, userRealName, portrait, token, rongToken;
	/** "0" enterprise, "1" regulator */
	public String userType;
	public String stepCode, entityName, entityId, entityCode, entityTel, entityAddress, address, phone, createTime;
	public int compManager;

	/** The fields of the app's User model that everyone may see. */
	public JsonObject toUser() {
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("userName", userName);
		o.addProperty("userRealName", userRealName);
		o.addProperty("portrait", portrait);
		o.addProperty("userType", userType);
		o.addProperty("stepCode", stepCode);
		o.addProperty("entityName", entityName);
		o.addProperty("compName", entityName);
		o.addProperty("compId", entityId);
		o.addProperty("entityCode", entityCode);
		o.addProperty("entityTel", entityTel);
		o.addProperty("entityAddress", entityAddress);
		o.addProperty("compManager", compManager);
		o.addProperty("address", address);
		o.addProperty("phoneNumber", phone);
		o.addProperty("createTime", createTime);
		return o;
	}
}
