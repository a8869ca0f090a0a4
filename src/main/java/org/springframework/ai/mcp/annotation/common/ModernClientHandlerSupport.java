package org.springframework.ai.mcp.annotation.common;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.modern.McpSchema;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.mcp.annotation.context.StructuredElicitResult;
import org.springframework.util.Assert;

import reactor.core.publisher.Mono;

/**
 * Predicates and conversion helpers for client callbacks on the modern protocol,
 * covering both the modern {@code io.modelcontextprotocol.modern.McpSchema} types and
 * the legacy {@code io.modelcontextprotocol.spec.McpSchema} types.
 */
public final class ModernClientHandlerSupport {

	private static final Log logger = LogFactory.getLog(ModernClientHandlerSupport.class);

	private ModernClientHandlerSupport() {
	}

	public static boolean isModernElicitRequestType(Class<?> type) {
		return McpSchema.ElicitRequest.class.isAssignableFrom(type);
	}

	public static boolean isModernElicitResultType(Class<?> type) {
		return McpSchema.ElicitResult.class.isAssignableFrom(type);
	}

	/**
	 * Whether a sync elicitation handler takes form requests, in either spelling.
	 */
	public static boolean handlesModernFormElicitation(Method method) {
		return takesFormRequests(elicitRequestParameterType(method));
	}

	/** The async counterpart of {@link #handlesModernFormElicitation(Method)}. */
	public static boolean handlesModernFormElicitationAsync(Method method) {
		return takesFormRequests(asyncElicitRequestParameterType(method));
	}

	/**
	 * The check runs from the parameter's side: the parameter must accept a form request. A
	 * parameter of the base ElicitRequest type therefore counts as well.
	 */
	private static boolean takesFormRequests(@Nullable Class<?> requestType) {
		// Either the modern or the legacy form request type counts.
		return requestType != null && (requestType.isAssignableFrom(McpSchema.ElicitFormRequest.class)
				|| requestType.isAssignableFrom(io.modelcontextprotocol.spec.McpSchema.ElicitFormRequest.class));
	}

	/**
	 * Whether an async elicitation handler takes modern URL-mode requests.
	 */
	public static boolean handlesModernUrlElicitationAsync(Method method) {
		Class<?> requestType = asyncElicitRequestParameterType(method);
		// Only the modern URL type counts here, because toLegacyElicitRequest throws for a modern
		// URL request.
		return requestType != null && requestType.isAssignableFrom(McpSchema.ElicitUrlRequest.class);
	}

	/**
	 * Whether a sync elicitation handler takes modern URL-mode requests.
	 */
	public static boolean handlesModernUrlElicitation(Method method) {
		Class<?> requestType = elicitRequestParameterType(method);
		return requestType != null && requestType.isAssignableFrom(McpSchema.ElicitUrlRequest.class);
	}

	/**
	 * Whether a sync elicitation handler has a recognized request parameter, in either
	 * spelling.
	 */
	public static boolean handlesLegacyElicitation(Method method) {
		return elicitRequestParameterType(method) != null;
	}

	/**
	 * Whether the handler claims form-mode elicitation ({@code ELICITATION_FORM}). A
	 * signature without a recognized request parameter counts too.
	 */
	public static boolean claimsFormElicitation(Method method) {
		Class<?> requestType = elicitRequestParameterType(method);
		// A null request type, meaning an unrecognized signature, claims both modes. A parameter
		// of the base ElicitRequest type also claims both modes.
		return requestType == null || requestType.isAssignableFrom(McpSchema.ElicitFormRequest.class)
				|| requestType.isAssignableFrom(io.modelcontextprotocol.spec.McpSchema.ElicitFormRequest.class);
	}

	/**
	 * Whether the handler claims URL-mode elicitation ({@code ELICITATION_URL}). A
	 * signature without a recognized request parameter counts too.
	 */
	public static boolean claimsUrlElicitation(Method method) {
		Class<?> requestType = elicitRequestParameterType(method);
		return requestType == null || requestType.isAssignableFrom(McpSchema.ElicitUrlRequest.class)
				|| requestType.isAssignableFrom(io.modelcontextprotocol.spec.McpSchema.ElicitUrlRequest.class);
	}

	/**
	 * The request parameter of a sync elicitation handler whose return type is an
	 * elicitation result (modern or legacy {@code ElicitResult}, or
	 * {@code StructuredElicitResult}) and that takes at most one {@code ToolContext} and
	 * nothing else; otherwise {@code null}.
	 */
	public static @Nullable Class<?> elicitRequestParameterType(Method method) {
		Class<?> returnType = method.getReturnType();
		// The return type is checked before the parameter walk, so a handler with any other result
		// type returns null.
		if (!isModernElicitResultType(returnType)
				&& !io.modelcontextprotocol.spec.McpSchema.ElicitResult.class.isAssignableFrom(returnType)
				&& !StructuredElicitResult.class.isAssignableFrom(returnType)) {
			return null;
		}
		return requestParameterType(method);
	}

	/**
	 * The shared parameter walk of {@link #elicitRequestParameterType} and
	 * {@link #asyncElicitRequestParameterType}: the single request parameter (either
	 * spelling), with at most one {@code ToolContext}.
	 */
	private static @Nullable Class<?> requestParameterType(Method method) {
		Class<?> requestType = null;
		int toolContexts = 0;
		// Examples: (ElicitRequest, ToolContext) gives ElicitRequest. (ElicitRequest,
		// ElicitRequest) and (ElicitRequest, String) give null. A method with no parameters gives
		// null because no request is found.
		for (Class<?> parameterType : method.getParameterTypes()) {
			if (isToolContextType(parameterType)) {
				toolContexts++;
			}
			else if (requestType == null
					&& (isModernElicitRequestType(parameterType)
							|| io.modelcontextprotocol.spec.McpSchema.ElicitRequest.class
								.isAssignableFrom(parameterType))) {
				requestType = parameterType;
			}
			else {
				// A second request parameter or any other type rejects the whole signature.
				return null;
			}
		}
		// Two or more ToolContext parameters reject the signature, even when a request is present.
		return toolContexts <= 1 ? requestType : null;
	}

	/**
	 * The async counterpart of {@link #elicitRequestParameterType}: the
	 * {@code ElicitRequest} parameter of a {@code Mono}-returning handler taking at most
	 * one {@code ToolContext}; otherwise {@code null}.
	 */
	public static @Nullable Class<?> asyncElicitRequestParameterType(Method method) {
		// Only the raw Mono class is checked here; the element type is not.
		if (!Mono.class.isAssignableFrom(method.getReturnType())) {
			return null;
		}
		return requestParameterType(method);
	}

	/**
	 * Whether the signature has a single request parameter (either spelling) and at most
	 * one {@code ToolContext}, whatever the return type says.
	 */
	public static boolean takesElicitRequest(Method method) {
		return requestParameterType(method) != null;
	}

	/**
	 * Whether the handler's return type is {@code Mono<Void>} exactly (raw or wildcard
	 * is not).
	 */
	public static boolean returnsMonoOfVoid(Method method) {
		// A raw Mono is not a ParameterizedType, and Mono<?> has a WildcardType argument rather
		// than Void.class, so neither of them matches.
		return Mono.class.isAssignableFrom(method.getReturnType())
				&& method.getGenericReturnType() instanceof ParameterizedType returnType
				&& returnType.getActualTypeArguments().length == 1
				&& returnType.getActualTypeArguments()[0] == Void.class;
	}

	public static boolean isToolContextType(Class<?> type) {
		return ToolContext.class.isAssignableFrom(type);
	}

	public static boolean takesToolContext(Method method) {
		for (Class<?> parameterType : method.getParameterTypes()) {
			if (isToolContextType(parameterType)) {
				return true;
			}
		}
		return false;
	}

	public static McpSchema.ElicitRequest toModernElicitRequest(io.modelcontextprotocol.spec.McpSchema.ElicitRequest request) {
		Assert.notNull(request, "request must not be null");
		if (request instanceof io.modelcontextprotocol.spec.McpSchema.ElicitFormRequest form) {
			return new McpSchema.ElicitFormRequest(form.message(), form.requestedSchema(), form.meta());
		}
		if (request instanceof io.modelcontextprotocol.spec.McpSchema.ElicitUrlRequest url) {
			return new McpSchema.ElicitUrlRequest(url.message(), url.url(), url.meta());
		}
		// Reached for any request that is neither the form type nor the URL type.
		throw new IllegalArgumentException("Unsupported elicitation request: " + request.getClass().getName());
	}

	public static io.modelcontextprotocol.spec.McpSchema.ElicitRequest toLegacyElicitRequest(McpSchema.ElicitRequest request) {
		Assert.notNull(request, "request must not be null");
		if (request instanceof McpSchema.ElicitFormRequest form) {
			return new io.modelcontextprotocol.spec.McpSchema.ElicitFormRequest(form.message(), form.requestedSchema(),
					form.meta());
		}
		// The modern URL request carries no elicitation id, so it has no legacy
		// counterpart.
		throw new IllegalArgumentException("A modern URL elicitation request has no elicitationId and cannot be "
				+ "converted to the legacy type; handle it with a method that takes the modern ElicitUrlRequest");
	}

	public static McpSchema.ElicitResult toModernElicitResult(io.modelcontextprotocol.spec.McpSchema.ElicitResult result) {
		Assert.notNull(result, "result must not be null");
		// Actions are mapped by enum constant name. A name missing from the target enum makes
		// valueOf throw IllegalArgumentException.
		return new McpSchema.ElicitResult(McpSchema.ElicitResult.Action.valueOf(result.action().name()),
				result.content());
	}

	public static io.modelcontextprotocol.spec.McpSchema.ElicitResult toLegacyElicitResult(McpSchema.ElicitResult result) {
		Assert.notNull(result, "result must not be null");
		// The third constructor argument is always null here; the modern result has no value to
		// copy into it.
		return new io.modelcontextprotocol.spec.McpSchema.ElicitResult(
				io.modelcontextprotocol.spec.McpSchema.ElicitResult.Action.valueOf(result.action().name()),
				result.content(), null);
	}

	public static McpSchema.ProgressParams toModernProgress(io.modelcontextprotocol.spec.McpSchema.ProgressNotification notification) {
		Assert.notNull(notification, "notification must not be null");
		return new McpSchema.ProgressParams(notification.progressToken(), notification.progress(),
				notification.total(), notification.message(), notification.meta());
	}

	public static io.modelcontextprotocol.spec.McpSchema.ProgressNotification toLegacyProgress(McpSchema.ProgressParams progress) {
		Assert.notNull(progress, "progress must not be null");
		return new io.modelcontextprotocol.spec.McpSchema.ProgressNotification(progress.progressToken(),
				progress.progress(), progress.total(), progress.message(), progress.meta());
	}

	public static List<McpSchema.Tool> toModernTools(List<io.modelcontextprotocol.spec.McpSchema.Tool> tools) {
		return convert(tools, McpSchema.Tool.class);
	}

	public static List<io.modelcontextprotocol.spec.McpSchema.Tool> toLegacyTools(List<McpSchema.Tool> tools) {
		return convert(tools, io.modelcontextprotocol.spec.McpSchema.Tool.class);
	}

	public static List<McpSchema.Prompt> toModernPrompts(List<io.modelcontextprotocol.spec.McpSchema.Prompt> prompts) {
		return convert(prompts, McpSchema.Prompt.class);
	}

	public static List<io.modelcontextprotocol.spec.McpSchema.Prompt> toLegacyPrompts(List<McpSchema.Prompt> prompts) {
		return convert(prompts, io.modelcontextprotocol.spec.McpSchema.Prompt.class);
	}

	public static List<McpSchema.Resource> toModernResources(List<io.modelcontextprotocol.spec.McpSchema.Resource> resources) {
		return convert(resources, McpSchema.Resource.class);
	}

	public static List<io.modelcontextprotocol.spec.McpSchema.Resource> toLegacyResources(List<McpSchema.Resource> resources) {
		return convert(resources, io.modelcontextprotocol.spec.McpSchema.Resource.class);
	}

	/**
	 * Converts between the mirror definition types with the JSON mapper, per entry: a
	 * failing entry is logged and left out instead of failing the whole listing.
	 */
	private static <T> List<T> convert(List<?> definitions, Class<T> targetType) {
		Assert.notNull(definitions, "definitions must not be null");
		// Each entry is converted on its own. The result can be shorter than the input, and an
		// empty input gives an empty list.
		McpJsonMapper jsonMapper = McpJsonDefaults.getMapper();
		List<T> converted = new ArrayList<>(definitions.size());
		for (Object definition : definitions) {
			try {
				converted.add(jsonMapper.convertValue(definition, targetType));
			}
			catch (RuntimeException ex) {
				logger.warn("Leaving out a definition that cannot be converted to " + targetType.getName() + ": "
						+ definition, ex);
			}
		}
		return converted;
	}

}
