/*
 * Converts order item details between a JSON array string and a list of GoodsDetail using Gson;
 * the protype argument does not change the result in either direction.
 */
package com.tornevel.cloud.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tornevel.cloud.model.GoodsDetail;

import java.util.ArrayList;

/**
 * 订单商品明细与字符串互转：明细以 JSON 数组存放（protype 目前只有 1，两种方向格式相同）
 */
public class GoodsUtils {

	public static ArrayList<GoodsDetail> fromStrToList(String detail, int protype) {
		ArrayList<GoodsDetail> list = null;
		// Null text, or text whose trimmed form does not start with '[', is not parsed, so callers
		// get an empty list rather than null.
		if (detail != null && detail.trim().startsWith("[")) {
			list = new Gson().fromJson(detail, new TypeToken<ArrayList<GoodsDetail>>() {
			}.getType());
		}
		return list == null ? new ArrayList<GoodsDetail>() : list;
	}

	public static String fromListToStr(ArrayList<GoodsDetail> list, int protype) {
		return new Gson().toJson(list);
	}
}
