package org.springframework.ai.mcp.annotation.context;

import io.modelcontextprotocol.modern.server.McpRequestContext;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The per-request context a modern (2026-07-28) method can declare: the SDK's request
 * context plus the input responses and request state that came back with a retried
 * request.
 */
public interface McpModernRequestContext {

	/** The SDK's request context. */
	McpRequestContext requestContext();

	/** The request state echoed back by the client, or {@code null} on a first call. */
	@Nullable String requestState();

	/** The client's responses to an earlier {@code InputRequiredResult}, or {@code null}. */
	@Nullable Map<String, Object> inputResponses();

	/**
	 * One input response converted to {@code type}, or {@code null} when the client gave
	 * none under {@code key}.
	 */
	<T> @Nullable T inputResponse(String key, Class<T> type);

}
