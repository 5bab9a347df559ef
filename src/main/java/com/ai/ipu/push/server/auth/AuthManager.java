/*
 * Keeps one process-wide authenticator in a static field. registerAuthenticator replaces it, and
 * getAuthenticator returns it, first installing an AllowAllAuthenticator when nothing has been
 * registered, so callers never receive null.
 */
package com.ai.ipu.push.server.auth;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.auth.impl.AllowAllAuthenticator;

public class AuthManager {
    /** 日志处理器 */
    protected final static transient ILogger log = IpuLoggerFactory.createLogger(AuthManager.class);

    /**
     * 全局的认证器
     */
    private static IAuthenticator authenticator;

    /**
     * 获取全局的认证器
     * 
     * @return
     */
    public static IAuthenticator getAuthenticator() {
        if (authenticator == null) {
            synchronized (IAuthenticator.class) {
                authenticator = new AllowAllAuthenticator();
            }
        }
        return authenticator;
    }

    /**
     * 注册全局的认证器
     * 
     * @param auth
     */
    public static void registerAuthenticator(IAuthenticator auth) {
        // Passing null here makes the next getAuthenticator call fall back to the allow-all
        // authenticator.
        authenticator = auth;
    }
}
