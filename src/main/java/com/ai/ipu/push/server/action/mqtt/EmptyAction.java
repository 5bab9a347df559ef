/*
 * A no-op action that ignores its parameters and always returns null instead of a result map.
 */
package com.ai.ipu.push.server.action.mqtt;

import com.ai.ipu.push.server.action.IPushAction;
import com.ailk.common.data.IData;

public class EmptyAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        return null;
    }
}
