/*
 * Holds the token id and client id of one authentication attempt; both are set once in the
 * constructor and only read afterwards, and toString renders them as a JSON object.
 */
package com.ai.ipu.push.server.auth;

import com.alibaba.fastjson.JSON;

public class AuthCredentials {
    private String tokenId;
    private String clientId;

    /***
     * 认证的凭证
     * @param tokenId
     * @param clientId
     */
    public AuthCredentials(String tokenId, String clientId) {
        this.tokenId = tokenId;
        this.clientId = clientId;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
