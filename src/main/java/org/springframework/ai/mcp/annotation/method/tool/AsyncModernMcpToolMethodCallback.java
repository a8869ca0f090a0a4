package org.springframework.ai.mcp.annotation.method.tool;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpAsyncNotifier;
import io.modelcontextprotocol.modern.server.McpAsyncResponse;
import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.feature.McpAsyncTool;

import java.lang.reflect.Method;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.mcp.annotation.common.ModernMethodSupport;
import org.springframework.ai.mcp.annotation.common.ModernReactiveSupport;

import reactor.core.publisher.Mono;

/**
 * Runs a tool method on the asynchronous modern (2026-07-28) server: reactive methods
 * through their single-valued publisher, blocking ones off the server's thread. A method
 * that declares an {@link McpAsyncNotifier} answers as a streaming response, with the
 * server's notifier injected.
 */
public final class AsyncModernMcpToolMethodCallback extends AbstractModernMcpToolMethodCallback
		implements McpAsyncTool.Handler {

	/**
	 * @throws IllegalArgumentException if the method returns a multi-valued type such as
	 * a {@code Flux}
	 */
	public AsyncModernMcpToolMethodCallback(ReturnMode returnMode, Method method, Object bean,
			McpJsonMapper jsonMapper) {
		super(returnMode, method, bean, jsonMapper, ModernMethodSupport::isAsyncStreamingParameter);
		ModernReactiveSupport.rejectMultiValuedReturnType(method);
	}

	@Override
	public Mono<McpAsyncResponse<McpSchema.CallToolOutcome>> call(McpRequestContext context,
			McpSchema.CallToolRequest request) {
		if (this.streaming) {
			return Mono.just(McpAsyncResponse.streaming(notifier -> invoke(context, request, notifier)));
		}
		return invoke(context, request, null).map(McpAsyncResponse::result);
	}

	private Mono<McpSchema.CallToolOutcome> invoke(McpRequestContext context, McpSchema.CallToolRequest request,
			@Nullable McpAsyncNotifier notifier) {
		return Mono.defer(() -> {
			Object[] args = buildArguments(context, request, null, notifier);
			return ModernReactiveSupport.invokeToMono(context, this.method,
					() -> ModernReactiveSupport.invoke(this.method, this.bean, args));
		})
			.map(result -> toOutcome(context, result))
			// An empty result answers as a void method does.
			.switchIfEmpty(Mono.fromSupplier(() -> toOutcome(context, null)))
			.onErrorMap(ex -> ModernMethodSupport.translate(ex, "tool", this.method, this.bean));
	}

}
