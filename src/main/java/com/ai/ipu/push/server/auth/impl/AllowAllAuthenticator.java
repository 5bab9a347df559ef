/*
 * Authenticator that accepts every login, ignoring the client id, username and password alike.
 */
package com.ai.ipu.push.server.auth.impl;

import com.ai.ipu.push.server.auth.IAuthenticator;

public class AllowAllAuthenticator implements IAuthenticator{

    @Override
    public boolean checkValid(String clientId, String username, String password) {
        // 全部允许登录
        return true;
    }

}
