// Stand-in for Umeng social share's SocializeEntity: passed to SnsPostListener.onComplete, carries nothing here.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
