package com.ai.ipu.push.server.message;

import java.io.Serializable;
import java.util.UUID;

/**
 * Base of the XML messages: id, type, creation time and the key of the handler that takes it.
 */
public abstract class AbstractMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A random UUID without its dashes, which leaves 32 hex characters.
     */
    protected String mid = UUID.randomUUID().toString().replace("-", "");
    protected String type;
    /**
     * Milliseconds since the epoch, fixed when the object is created rather than when it is sent.
     */
    protected long timestamp = System.currentTimeMillis();
    protected String handleKey;

    public String getHandleKey() {
        return handleKey;
    }
}
