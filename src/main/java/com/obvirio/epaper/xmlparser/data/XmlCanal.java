/*
 * Holds one column entry: ids, a fee factor and price, a name, order and unsubscribe command
 * strings, attached info and a content-list URL. It only stores values, and it is tagged
 * TYPE_CANAL at construction.
 */
package com.obvirio.epaper.xmlparser.data;

public class XmlCanal extends XmlObject {
	private int id;
	private int serviceId;
	// 为整个栏目列表合集的serviceId
	private int canal_serviceId;
	// 栏目收费因子
	private int fee_factor;

	/**
	 * The field and its setter are float, but the full constructor takes an int that is widened on
	 * assignment. For example, 5 is stored as 5.0f.
	 */
	private float fee_price;
	private String name;
	private String order_cmd;
	private String unsub_cmd;
	private String attach_info;

	/**
	 * No constructor takes this value, so it stays null until setContent_list_url is called.
	 */
	private String content_list_url;

	public XmlCanal() {
		super(XmlObject.TYPE_CANAL);
	}

	public XmlCanal(int id, int serviceId, int canal_serviceId, int fee_factor,
			int fee_price, String name, String order_cmd, String unsub_cmd,
			String attach_info) {
		// this() sets the type code first. Every other field except content_list_url is then
		// copied from the arguments.
		this();
		this.id = id;
		this.serviceId = serviceId;
		this.canal_serviceId = canal_serviceId;
		this.fee_factor = fee_factor;
		this.fee_price = fee_price;
		this.name = name;
		this.order_cmd = order_cmd;
		this.unsub_cmd = unsub_cmd;
		this.attach_info = attach_info;
	}

	public String getAttach_info() {
		return attach_info;
	}

	public int getCanal_serviceId() {
		return canal_serviceId;
	}

	public String getContent_list_url() {
		return content_list_url;
	}

	public int getFee_factor() {
		return fee_factor;
	}

	public float getFee_price() {
		return fee_price;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOrder_cmd() {
		return order_cmd;
	}

	public int getServiceId() {
		return serviceId;
	}

	public String getUnsub_cmd() {
		return unsub_cmd;
	}

	public void setAttach_info(String attachInfo) {
		attach_info = attachInfo;
	}

	public void setCanal_serviceId(int canalServiceId) {
		canal_serviceId = canalServiceId;
	}

	public void setContent_list_url(String contentListUrl) {
		content_list_url = contentListUrl;
	}

	public void setFee_factor(int feeFactor) {
		fee_factor = feeFactor;
	}

	public void setFee_price(float feePrice) {
		fee_price = feePrice;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrder_cmd(String orderCmd) {
		order_cmd = orderCmd;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public void setUnsub_cmd(String unsubCmd) {
		unsub_cmd = unsubCmd;
	}
}
