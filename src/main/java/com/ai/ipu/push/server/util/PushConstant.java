/*
 * Collects shared constants for the push server: the payload charset, status-code strings, message
 * types, protocol field names, session keys, configuration keys, and numeric success and failure
 * codes.
 */
package com.ai.ipu.push.server.util;

/**
 * All members are static constants, and nothing here holds state.
 */
public class PushConstant {

	/**
	 * 换行符
	 */
	public final static String LINE_SEPARATOR = System.getProperties().getProperty("line.separator");

	/**
	 * 消息分隔符
	 */
	public final static byte MESSAGE_SEPARATE = 8;

	/**
	 * 默认字符流的长度
	 */
	public final static int INIT_SIZE = 128;

	/**
	 * 默认前缀协议头
	 */
	public final static String PREFIX_PROTOCOL = "tcp://";

	/**
	 * 默认流的编码
	 */
	public final static String ENCODE = "UTF-8";

	/**
	 * 心跳时间
	 */
	public final static int HEARTBEAT_TIME = 10000;

	/**
	 * 404
	 */
	public final static String CODE_404 = "404";

	/**
	 * 403
	 */
	public final static String CODE_403 = "403";

	/**
	 * 405
	 */
	public final static String CODE_405 = "405";

	/**
	 * 200
	 */
	public final static String CODE_200 = "200";

	/**
	 * 206
	 */
	public final static String CODE_206 = "206";

	/**
	 * 500
	 */
	public final static String CODE_500 = "500";

	/**
	 * types
	 */
	public final static String TYPE_TEXT = "text";
	public final static String TYPE_REGISTER = "register";
	public final static String TYPE_REPLY = "reply";
	public final static String TYPE_FILE = "file";

	/**
	 * protocol
	 */
	public final static String VERSION = "VERSION";
	public final static String REQUEST_URI = "REQUEST_URI";
	public final static String X_STATUS_CODE = "X_STATUS_CODE";
	public final static String X_RESULT_INFO = "X_RESULT_INFO";

	/**
	 * session
	 */
	public static class PushSession {
		public final static String KEY_ACCOUNT = "account";
		public final static String KEY_HEARTBEAT = "heartbeat";
		public final static String KEY_BIND_TIME = "bindtime";
	}
	
	/**
	 * config
	 */
	public static class Config {
		/**
		 * Resource path of the bundled default netty_server configuration, in slash-separated
		 * classpath form.
		 */
		public final static String NETTY_SERVER_DEFAULT_CONFIG = "com/ai/ipu/push/server/config/netty_server";
		public final static String NETTY_SERVER_CONFIG = "netty_server";
		/**
		 * These keys are looked up through PushConfig.getValue. RetryRegisterServer sends the
		 * serverRegisterKey value as server_register_key, and RegisterServerManager reads
		 * mgmtServer as the registration URL.
		 */
		public final static String SERVER_REGISTER_KEY = "serverRegisterKey";
		public final static String MGMT_SERVER = "mgmtServer";
		public final static String IS_CLUSTER = "isCluster";
		public final static String UDP_LOG_HOST = "udpLogHost";
		public final static String UDP_LOG_PORT = "udpLogPort";
		public final static String ENABLE_LOG = "enableLog";
	}
	
	/**
	 * status
	 */
	public final static int CODE_SUCCESS = 1;
	/**
	 * Paired with CODE_SUCCESS as 1 and -1; RetryRegisterServer separately treats any negative
	 * X_RESULTCODE as failure.
	 */
	public final static int CODE_FAIL = -1;
}
