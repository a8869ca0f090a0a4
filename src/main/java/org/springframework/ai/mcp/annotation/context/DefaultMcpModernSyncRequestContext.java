/*
 * Holds the values one modern sync method call can read from its context: the SDK request context,
 * plus the input responses and request state that a retried request carries. Instances come only
 * from the Builder, whose setters store values without checks. The private constructor then
 * requires the context and fills in the SDK default mapper when none was set. inputResponse hands
 * one entry of the stored map to the SDK's InputResponses helper together with that mapper. Once
 * built, every field is final.
 */
package org.springframework.ai.mcp.annotation.context;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.modern.server.InputResponses;
import io.modelcontextprotocol.modern.server.McpRequestContext;

import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.util.Assert;

/**
 * Default {@link McpModernSyncRequestContext}, built once per call.
 */
public final class DefaultMcpModernSyncRequestContext implements McpModernSyncRequestContext {

	private final McpRequestContext requestContext;

	private final @Nullable Map<String, Object> inputResponses;

	private final @Nullable String requestState;

	private final McpJsonMapper jsonMapper;

	private DefaultMcpModernSyncRequestContext(Builder builder) {
		// Only the context is mandatory: build() throws IllegalArgumentException when context(...)
		// was never called. Null input responses and null request state are accepted, because a
		// first call carries neither.
		Assert.notNull(builder.context, "context must not be null");
		this.requestContext = builder.context;
		this.inputResponses = builder.inputResponses;
		this.requestState = builder.requestState;
		// A null mapper means the SDK's default one.
		this.jsonMapper = builder.jsonMapper != null ? builder.jsonMapper : McpJsonDefaults.getMapper();
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public McpRequestContext requestContext() {
		return this.requestContext;
	}

	@Override
	public @Nullable String requestState() {
		return this.requestState;
	}

	@Override
	public @Nullable Map<String, Object> inputResponses() {
		return this.inputResponses;
	}

	@Override
	public <T> @Nullable T inputResponse(String key, Class<T> type) {
		// The stored mapper is passed along, so typed reads use the configured mapper or the SDK
		// default. The map goes to the helper as it is, even when it is null.
		return InputResponses.get(this.inputResponses, key, type, this.jsonMapper);
	}

	/**
	 * Builder for {@link DefaultMcpModernSyncRequestContext}.
	 */
	public static final class Builder {

		private @Nullable McpRequestContext context;

		private @Nullable Map<String, Object> inputResponses;

		private @Nullable String requestState;

		private @Nullable McpJsonMapper jsonMapper;

		private Builder() {
		}

		public Builder context(McpRequestContext context) {
			this.context = context;
			return this;
		}

		public Builder inputResponses(@Nullable Map<String, Object> inputResponses) {
			this.inputResponses = inputResponses;
			return this;
		}

		public Builder requestState(@Nullable String requestState) {
			this.requestState = requestState;
			return this;
		}

		public Builder jsonMapper(@Nullable McpJsonMapper jsonMapper) {
			this.jsonMapper = jsonMapper;
			return this;
		}

		public DefaultMcpModernSyncRequestContext build() {
			return new DefaultMcpModernSyncRequestContext(this);
		}

	}

}
