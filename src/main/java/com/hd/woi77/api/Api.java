/*
 * Central server configuration: a static block picks the domain and ports from the debug value,
 * and the URL constants after it are built from those choices by string concatenation. Java runs
 * static initialisers in textual order, so the null declarations run first, the switch then
 * assigns, and only then are the base and endpoint URLs computed. It also holds the broadcast
 * action strings that MainApplication sends and receivers must match exactly.
 */
package com.hd.woi77.api;

public class Api {
	
	/**
	 * 
	 * 0:测试环境;1:预生产环境;2:生产环境;
	 */
	public static final int debug = 2;
	
	/** 服务器IP **/
	public static String DOMAIN_NAME   = null;  
	/** 订单服务器端口 **/
	private static String ORDER_SERVER_PORT   = null;
	/** 用户账户服务器端口 **/
	private static String ACCOUNT_SERVER_PORT = null;
	/** IM服务器 **/
	public static Integer IM_SERVER_PORT ;
	
	// 测试环境
	private static final String DOMAIN_NAME_DEVELOPMENT           = "dev.app-server.example";
	private static final String ORDER_SERVER_PORT_DEVELOPMENT     = "8280";
	private static final String ACCOUNT_SERVER_PORT_DEVELOPMENT   = "8201";
	private static final int    IM_SERVER_PORT_DEVELOPMENT        = 5222;
	
	// 预投产环境
	private static final String DOMAIN_NAME_PRE_PRODUCTION        = "dev.app-server.example";
	private static final String ORDER_SERVER_PORT_PRE_PRODUCTION  = "6280";
	private static final String ACCOUNT_SERVER_PORT_PRE_PRODUCTION= "6201";
	private static final int    IM_SERVER_PORT_PRE_PRODUCTION     = 6222;
	
	// 生产环境
	private static final String ORDER_SERVER_PORT_PRODUCTION      = "6280";
	private static final String DOMAIN_NAME_PRODUCTION            = "www.app-server.example";
	private static final String ACCOUNT_SERVER_PORT_PRODUCTION    = "6201";
	private static final int    IM_SERVER_PORT_PRODUCTION         = 6222;
	
	
	static {
		// Only 0, 1 and 2 are handled; each case sets all four fields together.
		switch (debug) {
			case 0:
				// 测试环境
				ORDER_SERVER_PORT   = ORDER_SERVER_PORT_DEVELOPMENT;
				ACCOUNT_SERVER_PORT = ACCOUNT_SERVER_PORT_DEVELOPMENT;
				IM_SERVER_PORT      = IM_SERVER_PORT_DEVELOPMENT;
				DOMAIN_NAME         = DOMAIN_NAME_DEVELOPMENT;
				break;
			case 1:
				// 预生产环境
				ORDER_SERVER_PORT   = ORDER_SERVER_PORT_PRE_PRODUCTION;
				ACCOUNT_SERVER_PORT = ACCOUNT_SERVER_PORT_PRE_PRODUCTION;
				IM_SERVER_PORT      = IM_SERVER_PORT_PRE_PRODUCTION;
				DOMAIN_NAME         = DOMAIN_NAME_PRE_PRODUCTION;
				break;
			case 2:
				// 正式线上版本
				ORDER_SERVER_PORT   = ORDER_SERVER_PORT_PRODUCTION;
				ACCOUNT_SERVER_PORT = ACCOUNT_SERVER_PORT_PRODUCTION;
				IM_SERVER_PORT      = IM_SERVER_PORT_PRODUCTION;
				DOMAIN_NAME         = DOMAIN_NAME_PRODUCTION;
				break;
	
			// Any other value leaves all four fields null, and every URL below then contains
			// "null" for the host and ports.
			default:
				break;
		}
	}
	
	/** 订单服务器url地址 **/
	public static final String ORDER_SERVER_BASE_URL ="http://" + DOMAIN_NAME + ":" + ORDER_SERVER_PORT + "/";
	/** 用户账户服务器url地址**/
	public static final String ACCOUNT_SERVER_BASE_URL = "http://" + DOMAIN_NAME + ":" + ACCOUNT_SERVER_PORT + "/";
	/** 加载预设URL **/
	public static String ORDER_URL = ORDER_SERVER_BASE_URL + "orderfood" ;
	/** 没有连接wifi加载页面 **/
	public static String NO_WIFI = "file:///android_asset/404.html";
	
	
	/** 红包后台提供的加密钥匙 **/
	public static String keyData = "CHANGEME";

	
	public static final String CHANGEPASSWORD
		=ACCOUNT_SERVER_BASE_URL+"5i66as/CustomerChangePassword";
	  
	public static final String CHANGELOCATION
		=ACCOUNT_SERVER_BASE_URL+"5i66as/CustomerChangeLocation";
	  
	public static final String CHANGEPAYPASSWORD
		=ACCOUNT_SERVER_BASE_URL +"5i66as/CustomerChangePayPassword";
	
	public static final String CHANGEINFO
		=ACCOUNT_SERVER_BASE_URL +  "5i66as/CustomerChangeRegisterInfo";

	public static final String LOGOUT
		=ACCOUNT_SERVER_BASE_URL +   "5i66as/CustomerLogout";
	
	public static final String MEMBER_DETAIL
		=ACCOUNT_SERVER_BASE_URL +   "5i66as/CustomerQueryRegisterInfo";
	
	public static final String LOGIN
		=ACCOUNT_SERVER_BASE_URL +  "5i66as/CustomerLogin";
	
	public static final String REGISTER
		=ACCOUNT_SERVER_BASE_URL + "5i66as/CustomerRegister";
	
	public static final String REGISTER_BY_PHONENO
		=ACCOUNT_SERVER_BASE_URL +  "5i66as/CustomerRegisterByPhoneNo";
	
	/**
	 * Ends at the path prefix with no action name, unlike the other account endpoints.
	 */
	public static final String VERIFY
		=ACCOUNT_SERVER_BASE_URL +  "5i66as/";
	
	public static final String RESET   
		=ACCOUNT_SERVER_BASE_URL + "5i66as/PasswordReset";
	
	
	public static final String MEMBER_QUERY
		=ACCOUNT_SERVER_BASE_URL + "5i66as/CustomerQuery";
	
	public static final String SELECT_FRIENDS
		=ACCOUNT_SERVER_BASE_URL + "5i66as/CustomerQueryLocation";
	
	public static final String REGISTER_THIRD
		=ACCOUNT_SERVER_BASE_URL + "5i66as/ThirdPartyRegistration";
	
	public static final String LOGIN_THIRD
	=ACCOUNT_SERVER_BASE_URL + "5i66as/ThirdPartyLogin";

	/**
	 * Built on ORDER_URL, so the path includes "orderfood" before "/userPicUpload".
	 */
	public static final String SENDICON = ORDER_URL + "/userPicUpload";
	 
	
	//装入url
	public static final String WEB_DATA = ORDER_URL + "/openInterface";

	/** 商家外卖列表 **/
	public static String ORDER_MAIN_LIST = ORDER_URL + "/openInterface";
	/** 外卖商品详细 **/
	public static String ORDER_MAIN_LIST_ITEM = ORDER_URL
			+ "/indexInit/detailAction.do?goodsid=%1$s&merchantname=%2$s&merchantid=%3$s&native=1";
	/** 商家信息 **/
	public static String ORDER_MAIN_MERCHANT = ORDER_URL
			+ "/merchant/myMerchantInfo.do?native=1";
	/** 我的外卖 **/
	public static String ORDER_MAIN_MY_ORDER = ORDER_URL
			+ "/order/myOrderList.do?native=1";
	/** 我的购物车 **/
	public static String ORDER_MAIN_SHOPPITNG_CART = ORDER_URL
			+ "/shopCart/shopCarList.do?native=1";

	
	public static final String TRANSFER_REQUEST
		= ACCOUNT_SERVER_BASE_URL + "5i66as/QbBalanceTransferReq";
	public static final String TRANSFER = ACCOUNT_SERVER_BASE_URL
			+ "5i66as/QbBalanceTransfer";
	
	public static final String VERSION_CHECK
		= ACCOUNT_SERVER_BASE_URL + "5i66as/VersionQuery";

	/** 余额更改广播 **/
	public static final String MONEY_CHANGE_BROADCAST = "com.hd.woi66.broadcast.money_change";
	public static final String MEMBER_CHANGE_BROADCAST = "com.hd.woi66.broadcast.memberchange";
	
	/** 定位广播 **/
	public static final String LOCATION_REFRESH_BROADCAST = "com.hd.woi66.broadcast.webviewrefresh";

	/** WEBVIEW定位广播 **/
	public static final String WEBVIEW_LOCATION_BROADCAST = "com.hd.woi66.broadcast.webviewlocation";
}
