package com.tornevel.cloud.model;

/**
 * 订单：name/code/tel 为本方企业，oname/ocode/otel 为对方客户，detail 为商品明细（GoodsUtils 格式）
 */
public class TornevelOrders {
	private int id;
	private String state;
	/** 0 未确认 */
	private String rstate;
	private String name;
	private String code;
	private String tel;
	private String oname;
	private String ocode;
	private String otel;
	private String createtime;
	private String detail;

	public int getId() {
		return id;
	}

	public String getState() {
		return state;
	}

	public String getRstate() {
		return rstate;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getTel() {
		return tel;
	}

	public String getOname() {
		return oname;
	}

	public String getOcode() {
		return ocode;
	}

	public String getOtel() {
		return otel;
	}

	public String getCreatetime() {
		return createtime;
	}

	public String getDetail() {
		return detail;
	}
}
