/*
 * Test helpers that serve tools on the SDK's modern McpServer and drive it directly through
 * handle, with no transport in between. request adds the _meta the protocol expects, which holds
 * the protocol version, the client capabilities and a progress token. It blocks for the server's
 * answer and flattens its three response shapes into a list of plain maps. call wraps request for
 * tools/call and keeps only the last message, the response itself.
 */
package org.springframework.ai.mcp.annotation.provider.tool;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.modern.JsonRpc;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.McpServer;
import io.modelcontextprotocol.modern.server.McpTransportResponse;
import io.modelcontextprotocol.modern.server.feature.McpAsyncTool;
import io.modelcontextprotocol.modern.server.feature.McpAsyncToolRepository;
import io.modelcontextprotocol.modern.server.feature.McpSyncTool;
import io.modelcontextprotocol.modern.server.feature.ToolsFeature;
import io.modelcontextprotocol.modern.server.feature.ToolsPage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.ai.mcp.example.StdioToolsExample;

import reactor.core.publisher.Mono;

/**
 * Serves tools on the SDK's modern {@link McpServer} and sends it requests as a client
 * would, with the protocol's {@code _meta}.
 */
final class ModernServerTestSupport {

	/**
	 * Static helpers only, so no instances.
	 */
	private ModernServerTestSupport() {
	}

	private static McpServer.Builder builder() {
		return McpServer.builder().serverInfo(McpSchema.Implementation.builder("test", "1.0").build());
	}

	static McpServer syncServer(List<McpSyncTool> tools) {
		// Reuses the example's list-backed repository for sync tools.
		return builder().feature(ToolsFeature.ofSync(new StdioToolsExample.ListToolRepository(tools))).build();
	}

	static McpServer asyncServer(List<McpAsyncTool> tools) {
		// The async repository mirrors the sync one: a single page of every definition, with the
		// cursor ignored.
		return builder().feature(ToolsFeature.ofAsync(new McpAsyncToolRepository() {

			@Override
			public Mono<ToolsPage> list(McpRequestContext context, String cursor) {
				return Mono.just(ToolsPage.of(tools.stream().map(McpAsyncTool::definition).toList()));
			}

			@Override
			public Mono<McpAsyncTool> find(McpRequestContext context, String name) {
				// An unknown name gives an empty Mono instead of an error.
				return Mono.justOrEmpty(tools.stream().filter(tool -> tool.definition().name().equals(name)).findFirst());
			}

		})).build();
	}

	/**
	 * Sends one request and answers its JSON-RPC messages as maps, the response last.
	 */
	static List<Map<String, Object>> request(McpServer server, String method, Map<String, Object> params,
			Map<String, Object> clientCapabilities) {
		Map<String, Object> meta = new HashMap<>();
		meta.put("io.modelcontextprotocol/protocolVersion", "2026-07-28");
		meta.put("io.modelcontextprotocol/clientCapabilities", clientCapabilities);
		// A fixed progress token lets tools send progress notifications, which the tests then see
		// before the response.
		meta.put("progressToken", "progress-1");
		// The map is copied because callers pass Map.of maps, which are immutable and would throw
		// on put.
		Map<String, Object> withMeta = new HashMap<>(params);
		withMeta.put("_meta", meta);
		// The transport context's "caller" entry is what the injected tool reads back as "test".
		McpTransportResponse response = server
			.handle(McpTransportContext.create(Map.of("caller", "test")), new JsonRpc.JSONRPCRequest(method, 1, withMeta))
			.block();
		List<? extends JsonRpc.JSONRPCMessage> messages;
		// A streaming answer holds any notifications followed by the response, and collecting the
		// list keeps that order.
		if (response instanceof McpTransportResponse.Streaming streaming) {
			messages = streaming.messages().collectList().block();
		}
		else if (response instanceof McpTransportResponse.Error error) {
			messages = List.of(error.response());
		}
		else {
			// Any response that is neither streaming nor an error is assumed to be a Result, so a
			// new subtype would fail this cast.
			messages = List.of(((McpTransportResponse.Result) response).response());
		}
		// Converting through the JSON mapper turns SDK objects into nested maps and lists, so
		// tests can compare them with Map.of and List.of.
		return messages.stream()
			.map(message -> McpJsonDefaults.getMapper().convertValue(message, new TypeRef<Map<String, Object>>() {
			}))
			.toList();
	}

	/** The response of a {@code tools/call}, with no client capabilities. */
	static Map<String, Object> call(McpServer server, String tool, Map<String, Object> arguments) {
		List<Map<String, Object>> messages = request(server, "tools/call", Map.of("name", tool, "arguments", arguments),
				Map.of());
		// The response is last, and any notifications sent during the call come before it.
		return messages.get(messages.size() - 1);
	}

}
