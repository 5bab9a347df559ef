package com.ai.ipu.common.http;

import com.mashape.unirest.http.Unirest;

import java.util.Map;

/**
 * Stand-in for the outside HTTP utility: a form POST over unirest-java that returns the body.
 */
public class UnirestUtil {

    public static String requestByPost(String url, Map<String, Object> params) throws Exception {
        return Unirest.post(url).fields(params).asString().getBody();
    }
}
