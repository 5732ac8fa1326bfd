package com.tornevel.cloud.model;

import java.io.Serializable;

/**
 * 企业证书：sname 证书代号，scnname 证书中文名，path 图片相对路径
 */
public class Cert implements Serializable {
	private static final long serialVersionUID = 1L;
	private String sname;
	private String scnname;
	private String path;

	public String getSname() {
		return sname;
	}

	public String getScnname() {
		return scnname;
	}

	public String getPath() {
		return path;
	}
}
