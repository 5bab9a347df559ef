/*
 * Unchecked exception for push server errors that carries only a message.
 */
package com.ai.ipu.push.server.util;

/**
 * 推送服务异常
 */
public class PushServerException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PushServerException(String message) {
		super(message);
	}
}
