package org.springframework.ai.mcp.annotation.common;

import io.modelcontextprotocol.modern.McpSchema;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ai.mcp.annotation.McpResource;

/**
 * Shared handling of {@code @McpResource} cache hints: hints need the modern protocol,
 * so elsewhere they are dropped with a startup warning.
 */
public final class McpResourceCacheHints {

	private static final Log logger = LogFactory.getLog(McpResourceCacheHints.class);

	private McpResourceCacheHints() {
	}

	/**
	 * Whether the resource declares a cache hint: {@code ttlMs != 0} or a non-default
	 * cache scope.
	 */
	public static boolean isSet(McpResource annotation) {
		// An explicit PRIVATE cannot be told apart from the default, so it alone is not a hint.
		// Any non-zero ttlMs counts, negative values included.
		return annotation.ttlMs() != 0 || annotation.cacheScope() != McpSchema.CacheScope.PRIVATE;
	}

	/**
	 * Logs one warning when a resource declares cache hints that are ignored.
	 * @param method the annotated handler, for an actionable log message
	 * @param annotation the resource annotation carrying the hints
	 */
	public static void warnIfIgnored(Method method, McpResource annotation) {
		// The level check skips building the message when warnings are off.
		if (isSet(annotation) && logger.isWarnEnabled()) {
			logger.warn("@McpResource ttlMs/cacheScope on " + method.getDeclaringClass().getName() + "."
					+ method.getName()
					+ " are ignored: cache hints require spring.ai.mcp.server.protocol=MODERN");
		}
	}

}
