package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.modern.McpException;
import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpSchema;

import org.jspecify.annotations.Nullable;
import org.springframework.util.Assert;

/**
 * Converts between the legacy {@code io.modelcontextprotocol.spec.McpSchema} types and
 * their modern {@code io.modelcontextprotocol.modern.McpSchema} mirrors, which share
 * one JSON form.
 */
public final class McpSchemaConverter {

	private McpSchemaConverter() {
	}

	/**
	 * Converts {@code source} to {@code targetType} through the SDK's default JSON
	 * mapper; a null source gives null.
	 */
	public static @Nullable Object convert(@Nullable Object source, Class<?> targetType) {
		Assert.notNull(targetType, "targetType must not be null");
		if (source == null) {
			return null;
		}
		return McpJsonDefaults.getMapper().convertValue(source, targetType);
	}

	/**
	 * The modern exception for a legacy error, keeping its code, message and data.
	 */
	public static McpException toModern(McpError error) {
		McpSchema.JSONRPCResponse.JSONRPCError jsonRpcError = error.getJsonRpcError();
		return new McpException(jsonRpcError.code(), jsonRpcError.message(), jsonRpcError.data());
	}

}
