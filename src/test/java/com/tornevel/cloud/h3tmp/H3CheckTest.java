package com.tornevel.cloud.h3tmp;

import static org.junit.Assert.*;

import android.content.ContentValues;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.model.NoticeDetail;
import com.tornevel.server.AccountEndpoints;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

public class H3CheckTest extends AppTestBase {
	String body;

	RequestCallBack<Object> cb() {
		body = null;
		return new RequestCallBack<Object>() {
			public void onSuccess(ResponseInfo<Object> r) { body = r.result.toString(); }
			public void onFailure(HttpException e, String m) { body = "FAIL " + m; }
		};
	}

	String await() { waitFor("reply", () -> body != null); return body; }

	@Test
	public void roundTrip() throws Exception {
		RegulatoryApi api = new RegulatoryApi(RuntimeEnvironment.getApplication(), 5000);
		api.login("jianguan1", "123456", "1", "0", "0", cb());
		JSONObject user = new JSONObject(await()).getJSONObject("result");
		String token = user.getString("token");
		assertTrue(user.getString("httppath").startsWith(server.url()));
		assertEquals("0", new JSONObject(api.getRyToken(token, "x", "").readString()).getString("statusCode"));
		File pic = File.createTempFile("p", ".png");
		Files.write(pic.toPath(), new byte[] {1, 2, 3});
		ArrayList<String> imgs = new ArrayList<>();
		imgs.add(pic.getPath());
		imgs.add("http://www.baidu.com");
		api.userFeedback(token, "中文反馈", imgs, cb());
		assertEquals("0", new JSONObject(await()).getString("statusCode"));
		assertEquals("中文反馈", server.endpoint(AccountEndpoints.class).feedbacks.get(0).get("content").getAsString());
		assertEquals(1, server.endpoint(AccountEndpoints.class).feedbacks.get(0).getAsJsonArray("images").size());
		api.publishMsg(token, "yanzhengxiaoxi", "jianguan3", "{\"userName\":\"jianguan1\",\"userRealName\":\"a\",\"state\":\"Request\"}", "hi", cb());
		assertEquals("200", new JSONObject(await()).getString("statusCode"));
		assertEquals(1, server.store().take("jianguan3").size());
		api.getContact(token, "1", null, "组织结构", cb());
		assertTrue(await(), body.contains("c1"));
		api.checkCode("13711112222", "0", cb());
		assertEquals("0", new JSONObject(await()).getString("statusCode"));
		api.register2("新人", "abc123", "1", "13711112222", "新单位", server.endpoint(AccountEndpoints.class).smsCode("13711112222"), null, cb());
		assertEquals("0", new JSONObject(await()).getString("statusCode"));

		RegulatoryContext.getInstance();
		ContentValues cv = new ContentValues();
		cv.put("id", "n1"); cv.put("title", "通知一"); cv.put("content", "c"); cv.put("time", "2024-01-01 10:00:00"); cv.put("state", "0"); cv.put("who", "jianguan1");
		RegulatoryContext.dbHelper.getWritableDatabase().insert("tbl_notice", null, cv);
		ArrayList<NoticeDetail> out = new ArrayList<>();
		assertTrue(api.getNoticeList(1, 20, "jianguan1", out, ""));
		assertEquals(1, out.size());
		out.clear();
		assertTrue(api.getNoticeList(1, 20, "jianguan1", out, "二"));
		assertEquals(0, out.size());
		NoticeDetail d = new NoticeDetail(); d.setId("n1"); d.setState("1");
		api.getNoticeDetail(d);
		api.getNoticeList(1, 20, "jianguan1", out, "");
		assertEquals("1", out.get(0).getState());
		assertEquals(1, api.deleteNotice(d));
	}
}
