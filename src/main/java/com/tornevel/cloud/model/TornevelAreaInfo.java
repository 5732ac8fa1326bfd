package com.tornevel.cloud.model;

public interface TornevelAreaInfo {
	void getAreaInfo(String stepname, String stepcode);
}
