/*
 * Tests the async modern tool provider by serving the Tools methods on an async McpServer and
 * sending requests through ModernServerTestSupport. They cover which methods become tools, how
 * Mono and plain return values turn into content, injection of the async notifier, failure when a
 * publisher emits twice, and the refusal of Flux return types. The refusal happens while the tools
 * are built, not when one is called.
 */
package org.springframework.ai.mcp.annotation.provider.tool;

import io.modelcontextprotocol.modern.server.McpAsyncNotifier;
import io.modelcontextprotocol.modern.server.McpServer;
import io.modelcontextprotocol.modern.server.McpSyncNotifier;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.reactivestreams.Publisher;
import org.springframework.ai.mcp.annotation.McpTool;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;
import static org.springframework.ai.mcp.annotation.provider.tool.ModernServerTestSupport.call;
import static org.springframework.ai.mcp.annotation.provider.tool.ModernServerTestSupport.request;

class AsyncModernMcpToolProviderTests {

	/**
	 * Built once per test instance, so every test works against a fresh provider and server.
	 */
	private final McpServer server = ModernServerTestSupport
		.asyncServer(new AsyncModernMcpToolProvider(List.of(new Tools())).getTools());

	@Test
	@SuppressWarnings("unchecked")
	void servesMonoAndBlockingToolsAndSkipsSyncNotifierOnes() {
		Map<String, Object> result = (Map<String, Object>) request(this.server, "tools/list", Map.of(), Map.of()).get(0)
			.get("result");
		// syncNotifier is left out because it asks for the sync notifier, and the rest come out in
		// name order.
		assertThat((List<Map<String, Object>>) result.get("tools")).extracting(tool -> tool.get("name"))
			.containsExactly("empty", "greet", "many", "progress", "twice");

		assertThat(content(call(this.server, "greet", Map.of("name", "Ada"))))
			.isEqualTo(List.of(Map.of("type", "text", "text", "Hello Ada")));
		assertThat(content(call(this.server, "twice", Map.of("n", 21))))
			.isEqualTo(List.of(Map.of("type", "text", "text", "42")));
		// An empty Mono gives an empty content list rather than an error.
		assertThat(content(call(this.server, "empty", Map.of()))).isEqualTo(List.of());
	}

	@Test
	void injectsTheAsyncNotifier() {
		List<Map<String, Object>> messages = request(this.server, "tools/call",
				Map.of("name", "progress", "arguments", Map.of("label", "half")), Map.of());
		// The progress notification comes first and the tool's response last, as request returns
		// the response at the end.
		assertThat(messages).hasSize(2);
		assertThat(messages.get(0)).containsEntry("method", "notifications/progress");
		assertThat(messages.get(0).toString()).contains("half");
		assertThat(content(messages.get(1))).isEqualTo(List.of(Map.of("type", "text", "text", "done")));
	}

	@Test
	void failsACallWhosePublisherEmitsMoreThanOneElement() {
		// -32603 is the JSON-RPC internal error code, and its message carries no detail about the
		// second element.
		assertThat(call(this.server, "many", Map.of()).get("error"))
			.isEqualTo(Map.of("code", -32603, "message", "Internal error"));
	}

	@Test
	void refusesAFluxWhenTheToolsAreBuilt() {
		// getTools is where the check runs, so a Flux tool fails when the tools are built, before
		// any server exists.
		assertThatIllegalArgumentException()
			.isThrownBy(() -> new AsyncModernMcpToolProvider(List.of(new FluxTools())).getTools())
			.withMessageContaining("Flux");
	}

	@SuppressWarnings("unchecked")
	private static Object content(Map<String, Object> response) {
		return ((Map<String, Object>) response.get("result")).get("content");
	}

	public static class Tools {

		@McpTool
		public Mono<String> greet(String name) {
			return Mono.just("Hello " + name);
		}

		@McpTool
		public int twice(int n) {
			return 2 * n;
		}

		@McpTool
		public Mono<String> empty() {
			return Mono.empty();
		}

		@McpTool
		public Mono<String> progress(String label, McpAsyncNotifier notifier) {
			return notifier.progress(1, 2.0, label).thenReturn("done");
		}

		/**
		 * Declared as a plain Publisher, so it passes the build-time Flux check and fails only
		 * when it emits a second element.
		 */
		@McpTool
		public Publisher<String> many() {
			return Flux.just("a", "b");
		}

		/**
		 * Taking McpSyncNotifier keeps this method out of the async tool list.
		 */
		@McpTool
		public String syncNotifier(McpSyncNotifier notifier) {
			return "skipped";
		}

	}

	public static class FluxTools {

		@McpTool
		public Flux<String> stream() {
			return Flux.just("a");
		}

	}

}
