/*
 * Contract for one HTTP push action: it takes the request parameters and returns the reply data.
 */
package com.ai.ipu.push.server.action;

import com.ailk.common.data.IData;

/**
 * HTTP推送接口
 */
public interface IPushAction {

    public IData doAction(IData params);
}
