/*
 * Invokes a tool method for the synchronous modern server. On each call, call() picks a streaming
 * or a plain response from the flag the base class computed. Both paths go through invoke, which
 * builds the arguments, calls the method and maps its result to an outcome. Failures leave invoke
 * through ModernMethodSupport.translate, with "tool" as the kind.
 */
package org.springframework.ai.mcp.annotation.method.tool;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.McpSyncNotifier;
import io.modelcontextprotocol.modern.server.McpSyncResponse;
import io.modelcontextprotocol.modern.server.feature.McpSyncTool;

import java.lang.reflect.Method;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.mcp.annotation.common.ModernMethodSupport;
import org.springframework.ai.mcp.annotation.common.ModernReactiveSupport;

/**
 * Runs a tool method on the synchronous modern (2026-07-28) server. A method that
 * declares an {@link McpSyncNotifier} answers as a streaming response, with the server's
 * notifier injected.
 */
public final class SyncModernMcpToolMethodCallback extends AbstractModernMcpToolMethodCallback
		implements McpSyncTool.Handler {

	public SyncModernMcpToolMethodCallback(ReturnMode returnMode, Method method, Object bean,
			McpJsonMapper jsonMapper) {
		super(returnMode, method, bean, jsonMapper, ModernMethodSupport::isStreamingParameter);
	}

	@Override
	public McpSyncResponse<McpSchema.CallToolOutcome> call(McpRequestContext context,
			McpSchema.CallToolRequest request) {
		if (this.streaming) {
			// The invocation waits inside the lambda until the response supplies the server's
			// notifier, which is then passed as the sync notifier argument.
			return McpSyncResponse.streaming(notifier -> invoke(context, request, notifier));
		}
		// Null notifier: this path is taken only when no parameter passed the streaming predicate.
		return McpSyncResponse.result(invoke(context, request, null));
	}

	private McpSchema.CallToolOutcome invoke(McpRequestContext context, McpSchema.CallToolRequest request,
			@Nullable McpSyncNotifier notifier) {
		try {
			Object[] args = buildArguments(context, request, notifier, null);
			return toOutcome(context, ModernReactiveSupport.invoke(this.method, this.bean, args));
		}
		catch (Throwable ex) {
			throw ModernMethodSupport.translate(ex, "tool", this.method, this.bean);
		}
	}

}
