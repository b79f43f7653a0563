/*
 * Shared constants for reaching the service: base host URLs, network-type codes and request paths.
 * Each path starts with a slash and each host lacks a trailing one, so HOST_REQ + URI_HOME_PAGE
 * gives a single separator, ending in "/req/naif/na.do".
 */
package com.obvirio.epaper.net;

public class ConnUtils {
	// 标准联网host头
	public static final String HOST_REQ = "http://mobile.epaper-service.example/req";
	public static final String HOST_OSSNAIF = "http://ossif.epaper-service.example/ossnaif";
	public static final String HOST_DSS = "http://mobile.epaper-service.example//dss";

	// 网络类型
	public static final int NETWORK_TYPE_WIFI = 0;
	public static final int NETWORK_TYPE_NET = 1;
	public static final int NETWORK_TYPE_WAP = 2;

	// 获取首页列表的URI
	public static final String URI_HOME_PAGE = "/naif/na.do";
	// 获取商品详细信息的URI
	public static final String URI_ABSTRACT_PRODUCT = "/naif/p.do";
	// 下载查询
	public static final String URI_DOWNLOAD_ENQUIRY = "/mncp/npdis/dl_inq.do";
	// 列表图片下载
	public static final String URI_IMG = "/naif/img.do";
	// 联网计数
	public static final String URI_STAT_REP = "/mncp/dss/stat_rep.do";
	// 获取商品分类列表
	public static final String URI_PRODUCT_CONTEXT = "/naif/cl.do";
}
