/*
 * Formats messages through MessageFormat, wrapping a single argument in a one-element array, while
 * the message-only form returns the text untouched.
 */
package org.lanvotro.mock.util;

import java.text.MessageFormat;

/**
 * Mock object message utils
 */
public abstract class MessageUtil {
	public static String format(String message, Object param) {
		return format(message, new Object[] {param});
	}
	
	public static String format(String message, Object[] params) {
		return MessageFormat.format(message, params);
	}

	public static String format(String message) {
		return message;
	}

}
