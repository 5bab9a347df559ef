package com.ai.ipu.push.server.auth;

/**
 * Decides whether a client may log in: true accepts the credentials, false rejects them.
 */
public interface IAuthenticator {
    /**
     * 认证
     * @param clientId
     * @param username
     * @param password
     * @return
     */
    boolean checkValid(String clientId,String username, String password);
}
