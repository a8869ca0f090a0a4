/*
 * Tests the sync modern tool provider against a real McpServer built from a shared Tools instance.
 * The tests check the tool listing, covering order, titles, metadata, icons, schemas and hints,
 * and how each kind of return value answers a call. They also check the injection of request,
 * transport, context and notifier parameters, the translation of modern, legacy and unexpected
 * failures, and the client-capability checks for tools that ask for input. Tools records state
 * from some calls, which lets tests read what a call saw after the server has answered.
 */
package org.springframework.ai.mcp.annotation.provider.tool;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.modern.McpException;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.McpServer;
import io.modelcontextprotocol.modern.server.McpSyncNotifier;
import io.modelcontextprotocol.modern.server.feature.McpSyncTool;
import io.modelcontextprotocol.spec.McpError;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.ai.mcp.annotation.McpClientCapability;
import org.springframework.ai.mcp.annotation.McpIcon;
import org.springframework.ai.mcp.annotation.McpTool;
import org.springframework.ai.mcp.annotation.common.ModernMethodSupport;
import org.springframework.ai.mcp.annotation.context.McpModernRequestContext;
import org.springframework.ai.mcp.annotation.context.McpSyncRequestContext;
import org.springframework.ai.mcp.annotation.context.MetaProvider;

import reactor.core.publisher.Mono;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatExceptionOfType;
import static org.springframework.ai.mcp.annotation.provider.tool.ModernServerTestSupport.call;
import static org.springframework.ai.mcp.annotation.provider.tool.ModernServerTestSupport.request;

class SyncModernMcpToolProviderTests {

	/**
	 * Kept as a field so tests can read what remember and injected stored on it.
	 */
	private final Tools tools = new Tools();

	/**
	 * The tests rely on this list's order and reach tools by index, for example askUrl at index 2.
	 */
	private final List<McpSyncTool> syncTools = new SyncModernMcpToolProvider(List.of(this.tools)).getTools();

	private final McpServer server = ModernServerTestSupport.syncServer(this.syncTools);

	@Test
	@SuppressWarnings("unchecked")
	void listsTheAnnotatedMethodsSortedAndSkipsReactiveAndLegacyContextOnes() {
		Map<String, Object> result = (Map<String, Object>) request(this.server, "tools/list", Map.of(), Map.of()).get(0)
			.get("result");
		List<Map<String, Object>> listed = (List<Map<String, Object>>) result.get("tools");

		// Order follows the Java method names, not the tool names, so add, listed as "sum", comes
		// first. reactive and legacyContext are skipped.
		assertThat(listed).extracting(tool -> tool.get("name"))
			.containsExactly("sum", "area", "askUrl", "fail", "injected", "legacy", "progress", "remember");
		// The title comes from the annotations' title, _meta from VersionMeta, and the icon whose
		// mimeType is blank is listed with src only.
		assertThat(listed.get(0)).containsEntry("title", "Adder")
			.containsEntry("description", "Adds two numbers")
			.containsEntry("_meta", Map.of("version", "1"))
			.containsEntry("icons", List.of(Map.of("src", "https://example.com/add.png")))
			.containsEntry("inputSchema", Map.of("type", "object", "properties",
					Map.of("a", Map.of("type", "integer"), "b", Map.of("type", "integer")), "required", List.of("a", "b")))
			.doesNotContainKey("outputSchema");
		// destructiveHint is not set on add yet lists as true.
		assertThat((Map<String, Object>) listed.get(0).get("annotations")).containsEntry("readOnlyHint", true)
			.containsEntry("destructiveHint", true);
		// Only area sets generateOutputSchema, so it alone has an outputSchema.
		assertThat(listed.get(1)).containsEntry("title", "Area of a rectangle").containsKey("outputSchema");
		assertThat((Map<String, Object>) listed.get(1).get("inputSchema")).containsEntry("required",
				List.of("width", "height"));
		// Without a title the tool's name is used, and injected parameters add nothing to the
		// input schema.
		assertThat(listed.get(4)).containsEntry("title", "injected")
			.containsEntry("inputSchema", Map.of("type", "object", "properties", Map.of(), "required", List.of()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void callsAnswerByReturnMode() {
		// A plain int becomes one text item, "42" for 2 + 40, with no structured content.
		assertThat((Map<String, Object>) call(this.server, "sum", Map.of("a", 2, "b", 40)).get("result"))
			.containsEntry("content", List.of(Map.of("type", "text", "text", "42")))
			.doesNotContainKey("structuredContent");

		Map<String, Object> area = (Map<String, Object>) call(this.server, "area", Map.of("width", 3, "height", 2.5))
			.get("result");
		// The record is sent both as structuredContent and as its JSON text, and the integer width
		// 3 comes back as the double 3.0.
		assertThat(area).containsEntry("structuredContent", Map.of("width", 3.0, "height", 2.5, "area", 7.5))
			.containsEntry("content", List.of(Map.of("type", "text", "text", "{\"width\":3.0,\"height\":2.5,\"area\":7.5}")));

		Map<String, Object> remembered = (Map<String, Object>) call(this.server, "remember", Map.of("items", List.of("x", "y")))
			.get("result");
		// A void tool answers with empty content, and its argument list still reaches the method.
		assertThat(remembered.get("content")).isEqualTo(List.of());
		assertThat(this.tools.remembered).containsExactly("x", "y");
	}

	@Test
	@SuppressWarnings("unchecked")
	void injectsTheRequestContextsNotifierAndRequest() {
		// inputResponses sits beside arguments in the params and reaches the tool through
		// McpModernRequestContext.
		List<Map<String, Object>> injected = request(this.server, "tools/call", Map.of("name", "injected", "arguments",
				Map.of(), "inputResponses", Map.of("answer", Map.of("action", "accept"))), Map.of());
		// The text is the tool name, the transport's caller "test", true because both contexts
		// share one McpRequestContext, and the input response map.
		assertThat(((Map<String, Object>) injected.get(0).get("result")).get("content"))
			.isEqualTo(List.of(Map.of("type", "text", "text", "injected test true {action=accept}")));

		List<Map<String, Object>> messages = request(this.server, "tools/call",
				Map.of("name", "progress", "arguments", Map.of("steps", 2)), Map.of());
		// For steps = 2 there are two progress notifications and then the response, three messages
		// in all.
		assertThat(messages).hasSize(3);
		assertThat(messages.get(1)).containsEntry("method", "notifications/progress");
		assertThat(((Map<String, Object>) messages.get(2).get("result")).get("content"))
			.isEqualTo(List.of(Map.of("type", "text", "text", "2 steps")));
	}

	@Test
	@SuppressWarnings("unchecked")
	void passesModernOutcomesConvertsLegacyResultsAndTranslatesFailures() {
		// The client declares elicitation.url here, so askUrl's input-required outcome goes
		// through unchanged.
		Map<String, Object> inputRequired = (Map<String, Object>) request(this.server, "tools/call",
				Map.of("name", "askUrl", "arguments", Map.of()), Map.of("elicitation", Map.of("url", Map.of())))
			.get(0)
			.get("result");
		assertThat(inputRequired).containsEntry("resultType", "input_required").containsKey("inputRequests");

		Map<String, Object> legacy = (Map<String, Object>) call(this.server, "legacy", Map.of("text", "old")).get("result");
		// The legacy CallToolResult is converted with its text and its isError flag kept.
		assertThat(legacy).containsEntry("content", List.of(Map.of("type", "text", "text", "old")))
			.containsEntry("isError", true);

		// McpException code, message and data reach the client as they are.
		assertThat(call(this.server, "fail", Map.of("kind", "mcp")).get("error"))
			.isEqualTo(Map.of("code", -32001, "message", "not here", "data", "detail"));
		// A legacy McpError is mapped to the same error shape.
		assertThat(call(this.server, "fail", Map.of("kind", "legacy")).get("error"))
			.isEqualTo(Map.of("code", -32002, "message", "gone", "data", "old detail"));
		// Any other exception becomes a generic internal error, and its message is not sent.
		assertThat(call(this.server, "fail", Map.of("kind", "other")).get("error"))
			.isEqualTo(Map.of("code", -32603, "message", "Internal error"));
	}

	@Test
	void checkClientCapabilitiesRefusesAnInputRequestForAnUndeclaredCapabilityAndPassesADeclaredOne()
			throws Exception {
		// askUrl is called directly for its outcome, so no server is involved in this check.
		McpSchema.CallToolOutcome askUrl = this.tools.askUrl();
		Method method = Tools.class.getMethod("askUrl");
		Map<String, Object> params = Map.of("name", "injected", "arguments", Map.of());

		// This call stores a request context with no declared capabilities in tools.context, so
		// the check below must throw.
		request(this.server, "tools/call", params, Map.of());
		assertThatExceptionOfType(McpException.class).isThrownBy(() -> ModernMethodSupport
			.checkClientCapabilities(this.tools.context, askUrl, method, new AtomicBoolean()));

		// A second call replaces the stored context with one that declares elicitation.url, so the
		// same check then passes.
		request(this.server, "tools/call", params, Map.of("elicitation", Map.of("url", Map.of())));
		ModernMethodSupport.checkClientCapabilities(this.tools.context, askUrl, method, new AtomicBoolean());
	}

	@Test
	void handsRequiredCapabilitiesToTheToolAndAskForUrlAloneSetsOnlyUrl() {
		// Index 2 is askUrl because of the method-name order.
		McpSchema.ClientCapabilities required = this.syncTools.get(2).requiredCapabilities();
		assertThat(this.syncTools.get(2).definition().name()).isEqualTo("askUrl");
		assertThat(required.supportsElicitationUrl()).isTrue();
		assertThat(required.supportsElicitationForm()).isFalse();
		// A tool that names no required capabilities gets NONE.
		assertThat(this.syncTools.get(0).requiredCapabilities()).isEqualTo(McpSchema.ClientCapabilities.NONE);
	}

	public record Area(double width, double height, double area) {
	}

	public static class VersionMeta implements MetaProvider {

		@Override
		public Map<String, Object> getMeta() {
			return Map.of("version", "1");
		}

	}

	public static class Tools {

		/**
		 * Set by remember and read by callsAnswerByReturnMode.
		 */
		List<String> remembered;

		/**
		 * Set by injected, so the capability test can check against the context of the latest
		 * call.
		 */
		McpRequestContext context;

		@McpTool(name = "sum", description = "Adds two numbers", metaProvider = VersionMeta.class,
				icons = @McpIcon(src = "https://example.com/add.png", mimeType = " "),
				annotations = @McpTool.McpAnnotations(title = "Adder", readOnlyHint = true))
		public int add(int a, int b) {
			return a + b;
		}

		@McpTool(title = "Area of a rectangle", generateOutputSchema = true)
		public Area area(double width, double height) {
			return new Area(width, height, width * height);
		}

		@McpTool
		public void remember(List<String> items) {
			this.remembered = items;
		}

		@McpTool
		public String injected(McpSchema.CallToolRequest request, McpTransportContext transport,
				McpModernRequestContext context, McpRequestContext requestContext) {
			this.context = requestContext;
			return request.name() + " " + transport.get("caller") + " "
					+ (context.requestContext() == requestContext) + " " + context.inputResponse("answer", Map.class);
		}

		@McpTool
		public String progress(int steps, McpSyncNotifier notifier) {
			for (int i = 1; i <= steps; i++) {
				// The message is null, so each notification carries only the progress and the
				// total.
				notifier.progress(i, (double) steps, null);
			}
			return steps + " steps";
		}

		@McpTool
		public io.modelcontextprotocol.spec.McpSchema.CallToolResult legacy(String text) {
			return io.modelcontextprotocol.spec.McpSchema.CallToolResult.builder().addTextContent(text).isError(true).build();
		}

		@McpTool
		public String fail(String kind) {
			if (kind.equals("mcp")) {
				throw new McpException(-32001, "not here", "detail");
			}
			if (kind.equals("legacy")) {
				throw McpError.builder(-32002).message("gone").data("old detail").build();
			}
			// Its message must not reach the client, which sees only the internal error.
			throw new IllegalStateException("secret detail");
		}

		@McpTool(requiredCapabilities = McpClientCapability.ELICITATION_URL)
		public McpSchema.CallToolOutcome askUrl() {
			return McpSchema.InputRequiredResult.builder()
				.elicitUrl("login", "Please log in", "https://example.com/login")
				.build();
		}

		/**
		 * The sync provider leaves reactive return types out.
		 */
		@McpTool
		public Mono<String> reactive() {
			return Mono.just("skipped");
		}

		@McpTool
		public String legacyContext(McpSyncRequestContext context) {
			return "skipped";
		}

	}

}
