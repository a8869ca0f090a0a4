/*
 * Exercises ModernClientHandlerSupport on handler signatures declared in the nested Handlers
 * interface, and on conversions between the legacy and modern schema records. The first test
 * checks which elicitation kinds each signature is taken to handle, in sync and async form. The
 * other tests check round trips of elicit requests, elicit results, progress and tool listings.
 * They also check the cases that cannot convert: one throws, and one is dropped from a listing.
 */
package org.springframework.ai.mcp.annotation.common;

import io.modelcontextprotocol.modern.McpSchema;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.model.ToolContext;

import reactor.core.publisher.Mono;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

class ModernClientHandlerSupportTests {

	@Test
	void tellsWhichElicitationRequestsAHandlerTakes() throws Exception {
		Method form = method("form");
		// Declaring the form request type means form elicitations only, never URL ones.
		assertThat(ModernClientHandlerSupport.handlesModernFormElicitation(form)).isTrue();
		assertThat(ModernClientHandlerSupport.handlesModernUrlElicitation(form)).isFalse();

		Method any = method("any");
		// Declaring the common ElicitRequest type covers both kinds, and the extra ToolContext
		// parameter does not prevent that.
		assertThat(ModernClientHandlerSupport.handlesModernFormElicitation(any)).isTrue();
		assertThat(ModernClientHandlerSupport.handlesModernUrlElicitation(any)).isTrue();

		Method legacy = method("legacy");
		// A legacy request parameter is expected to count as legacy and as modern form
		// elicitation, but not as URL.
		assertThat(ModernClientHandlerSupport.handlesLegacyElicitation(legacy)).isTrue();
		assertThat(ModernClientHandlerSupport.handlesModernFormElicitation(legacy)).isTrue();
		assertThat(ModernClientHandlerSupport.handlesModernUrlElicitation(legacy)).isFalse();

		Method asyncUrl = method("asyncUrl");
		// Returning a Mono puts the handler under the async checks only, so even its sync check
		// for the other kind is false.
		assertThat(ModernClientHandlerSupport.handlesModernUrlElicitationAsync(asyncUrl)).isTrue();
		assertThat(ModernClientHandlerSupport.handlesModernFormElicitationAsync(asyncUrl)).isFalse();
		assertThat(ModernClientHandlerSupport.handlesModernFormElicitation(asyncUrl)).isFalse();

		// Two ToolContext parameters, or a String result, are each expected to leave no request
		// parameter type. The String-returning handler is still expected to take an elicit
		// request.
		assertThat(ModernClientHandlerSupport.elicitRequestParameterType(method("twoToolContexts"))).isNull();
		assertThat(ModernClientHandlerSupport.elicitRequestParameterType(method("wrongResult"))).isNull();
		assertThat(ModernClientHandlerSupport.takesElicitRequest(method("wrongResult"))).isTrue();
	}

	@Test
	void convertsElicitationsBothWaysAndRefusesAModernUrlElicitation() {
		Map<String, Object> schema = Map.of("type", "object");
		McpSchema.ElicitRequest modern = ModernClientHandlerSupport
			.toModernElicitRequest(new io.modelcontextprotocol.spec.McpSchema.ElicitFormRequest("Name?", schema, null));
		// The form request is expected to convert both ways with equal message and schema.
		assertThat(modern).isEqualTo(new McpSchema.ElicitFormRequest("Name?", schema, null));
		assertThat(ModernClientHandlerSupport.toLegacyElicitRequest(modern))
			.isEqualTo(new io.modelcontextprotocol.spec.McpSchema.ElicitFormRequest("Name?", schema, null));
		// A modern URL elicitation has no legacy counterpart, so converting it is expected to
		// throw IllegalArgumentException.
		assertThatIllegalArgumentException().isThrownBy(() -> ModernClientHandlerSupport
			.toLegacyElicitRequest(new McpSchema.ElicitUrlRequest("Log in", "https://example.com", null)));

		McpSchema.ElicitResult accepted = ModernClientHandlerSupport.toModernElicitResult(
				new io.modelcontextprotocol.spec.McpSchema.ElicitResult(
						io.modelcontextprotocol.spec.McpSchema.ElicitResult.Action.ACCEPT, Map.of("name", "Ada")));
		assertThat(accepted).isEqualTo(new McpSchema.ElicitResult(McpSchema.ElicitResult.Action.ACCEPT, Map.of("name", "Ada")));
		// A DECLINE with null content still converts, and only its action is compared.
		assertThat(ModernClientHandlerSupport
			.toLegacyElicitResult(new McpSchema.ElicitResult(McpSchema.ElicitResult.Action.DECLINE, null))
			.action()).isEqualTo(io.modelcontextprotocol.spec.McpSchema.ElicitResult.Action.DECLINE);
	}

	@Test
	void convertsProgressAndListingsLeavingOutWhatCannotConvert() {
		io.modelcontextprotocol.spec.McpSchema.ProgressNotification legacyProgress = new io.modelcontextprotocol.spec.McpSchema.ProgressNotification(
				"token", 1.0, 4.0, "a quarter", null);
		McpSchema.ProgressParams progress = ModernClientHandlerSupport.toModernProgress(legacyProgress);
		assertThat(progress).isEqualTo(new McpSchema.ProgressParams("token", 1.0, 4.0, "a quarter", null));
		// Converting back is expected to give a record equal to the original legacy notification.
		assertThat(ModernClientHandlerSupport.toLegacyProgress(progress)).isEqualTo(legacyProgress);

		Map<String, Object> inputSchema = Map.of("type", "object");
		// Name, title, description and input schema are set; the last four fields are null.
		McpSchema.Tool tool = new McpSchema.Tool("echo", "Echo", "Echoes", inputSchema, null, null, null, null);
		List<io.modelcontextprotocol.spec.McpSchema.Tool> legacyTools = ModernClientHandlerSupport
			.toLegacyTools(List.of(tool));
		assertThat(legacyTools).extracting(io.modelcontextprotocol.spec.McpSchema.Tool::name,
				io.modelcontextprotocol.spec.McpSchema.Tool::title).containsExactly(org.assertj.core.groups.Tuple.tuple("echo", "Echo"));
		// The legacy list converts back to a tool equal to the original.
		assertThat(ModernClientHandlerSupport.toModernTools(legacyTools)).containsExactly(tool);

		// A listing with an extra entry whose inputSchema is a string is expected to give the same
		// list as the clean one. The entry is dropped instead of failing the whole listing.
		assertThat(ModernClientHandlerSupport.toLegacyTools(withEntry(tool, Map.of("name", "broken", "inputSchema", "not a schema"))))
			.isEqualTo(legacyTools);
	}

	/** A listing as a server may send it, with an entry that is no definition. */
	@SuppressWarnings("unchecked")
	private static <T> List<T> withEntry(T definition, Object other) {
		// The unchecked cast lets a List<T> hold an element that is no T, because generics are
		// erased at run time.
		return (List<T>) List.of(definition, other);
	}

	private static Method method(String name) {
		// Matches by name alone, which works because Handlers declares no overloads.
		for (Method method : Handlers.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				return method;
			}
		}
		// An unknown name throws with that name, so a misspelt lookup fails at once.
		throw new IllegalArgumentException(name);
	}

	/**
	 * Never implemented; only its signatures are read through reflection.
	 */
	interface Handlers {

		McpSchema.ElicitResult form(McpSchema.ElicitFormRequest request);

		McpSchema.ElicitResult any(McpSchema.ElicitRequest request, ToolContext context);

		io.modelcontextprotocol.spec.McpSchema.ElicitResult legacy(
				io.modelcontextprotocol.spec.McpSchema.ElicitRequest request);

		Mono<McpSchema.ElicitResult> asyncUrl(McpSchema.ElicitUrlRequest request);

		McpSchema.ElicitResult twoToolContexts(McpSchema.ElicitRequest request, ToolContext first,
				ToolContext second);

		/**
		 * Takes an elicit request but returns a String instead of an elicit result.
		 */
		String wrongResult(McpSchema.ElicitRequest request);

	}

}
