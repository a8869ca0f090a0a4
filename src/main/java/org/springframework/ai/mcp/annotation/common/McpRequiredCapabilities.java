package org.springframework.ai.mcp.annotation.common;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ai.mcp.annotation.McpClientCapability;

/**
 * Shared handling of {@link McpClientCapability} declarations that are ignored outside
 * the modern protocol: callers use this to warn instead of letting the declared
 * attribute silently have no effect.
 */
public final class McpRequiredCapabilities {

	private static final Log logger = LogFactory.getLog(McpRequiredCapabilities.class);

	private McpRequiredCapabilities() {
	}

	/**
	 * Logs one warning when an annotation declares capabilities that are ignored.
	 * @param method the annotated handler, for an actionable log message
	 * @param annotation the annotation the capabilities are declared on
	 * @param required the declared client capabilities
	 */
	public static void warnIfIgnored(Method method, String annotation, McpClientCapability[] required) {
		// The default empty array draws no warning. The level check skips building the message
		// when warnings are off.
		if (required.length > 0 && logger.isWarnEnabled()) {
			// For example: "@McpSampling requiredCapabilities [SAMPLING] on Handler.handle are
			// ignored: ...".
			logger.warn("@" + annotation + " requiredCapabilities " + Arrays.toString(required) + " on "
					+ method.getDeclaringClass().getName() + "." + method.getName()
					+ " are ignored: required client capabilities need spring.ai.mcp.server.protocol=MODERN");
		}
	}

}
