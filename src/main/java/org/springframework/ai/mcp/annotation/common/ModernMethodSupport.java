package org.springframework.ai.mcp.annotation.common;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.modern.McpException;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpAsyncNotifier;
import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.McpSyncNotifier;
import io.modelcontextprotocol.server.McpAsyncServerExchange;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpError;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jspecify.annotations.Nullable;
import org.springframework.ai.mcp.annotation.McpClientCapability;
import org.springframework.ai.mcp.annotation.context.DefaultMcpModernSyncRequestContext;
import org.springframework.ai.mcp.annotation.context.McpAsyncRequestContext;
import org.springframework.ai.mcp.annotation.context.McpModernRequestContext;
import org.springframework.ai.mcp.annotation.context.McpModernSyncRequestContext;
import org.springframework.ai.mcp.annotation.context.McpSyncRequestContext;
import org.springframework.ai.mcp.modern.McpSchemaConverter;

/**
 * Parameter checks, capability checks and argument injection shared by modern (2026-07-28)
 * methods.
 */
public final class ModernMethodSupport {

	private static final Log logger = LogFactory.getLog(ModernMethodSupport.class);

	private ModernMethodSupport() {
	}

	/** Whether a method parameter is an {@link McpSyncNotifier} notifier. */
	public static boolean isStreamingParameter(Class<?> parameterType) {
		return McpSyncNotifier.class.isAssignableFrom(parameterType);
	}

	/** Whether a method parameter is an {@link McpAsyncNotifier} notifier. */
	public static boolean isAsyncStreamingParameter(Class<?> parameterType) {
		return McpAsyncNotifier.class.isAssignableFrom(parameterType);
	}

	/** Whether a method parameter is either flavor of notifier. */
	public static boolean isNotifierParameter(Class<?> parameterType) {
		return isStreamingParameter(parameterType) || isAsyncStreamingParameter(parameterType);
	}

	/** Whether a parameter is infrastructure injected into the method, not a tool argument. */
	public static boolean isContextParameter(Class<?> parameterType) {
		return isNotifierParameter(parameterType) || McpModernRequestContext.class.isAssignableFrom(parameterType)
				|| McpRequestContext.class.isAssignableFrom(parameterType);
	}

	/** {@link #isContextParameter} plus the given modern request type. */
	public static boolean isInfrastructureParameter(Class<?> parameterType, Class<?> modernRequestType) {
		// Subtypes of the request type count as infrastructure too.
		return isContextParameter(parameterType) || modernRequestType.isAssignableFrom(parameterType);
	}

	/**
	 * Fail if the parameter is the 2025 (legacy) SDK
	 * {@code McpSyncServerExchange}/{@code McpAsyncServerExchange} or the Spring
	 * {@code McpSyncRequestContext}/{@code McpAsyncRequestContext}, which modern methods must
	 * not declare.
	 */
	public static void rejectLegacyContextParameter(Class<?> parameterType, Method method) {
		if (McpSyncServerExchange.class.isAssignableFrom(parameterType)
				|| McpAsyncServerExchange.class.isAssignableFrom(parameterType)) {
			throw new IllegalArgumentException("Modern (2026-07-28) methods must not declare parameter of type "
					+ parameterType.getName() + "; use McpRequestContext or McpTransportContext instead. Method: "
					+ method.getName() + " in " + method.getDeclaringClass().getName());
		}
		if (McpSyncRequestContext.class.isAssignableFrom(parameterType)
				|| McpAsyncRequestContext.class.isAssignableFrom(parameterType)) {
			throw new IllegalArgumentException("Modern (2026-07-28) methods must not declare parameter of type "
					+ parameterType.getName() + "; use McpModernRequestContext instead. Method: " + method.getName()
					+ " in " + method.getDeclaringClass().getName());
		}
	}

	/**
	 * Fail if the parameter is a notifier that is not of the supported flavor.
	 */
	public static void rejectUnsupportedNotifierParameter(Class<?> parameterType, Method method,
			Class<?> supportedNotifier) {
		// Non-notifier parameters always pass. A subtype of the supported notifier is accepted.
		if (isNotifierParameter(parameterType) && !supportedNotifier.isAssignableFrom(parameterType)) {
			throw new IllegalArgumentException("Modern (2026-07-28) "
					+ (McpSyncNotifier.class.equals(supportedNotifier) ? "sync" : "async")
					+ " methods must not declare parameter of type " + parameterType.getName() + "; use "
					+ supportedNotifier.getSimpleName() + " instead. Method: " + method.getName() + " in "
					+ method.getDeclaringClass().getName());
		}
	}

	/**
	 * Resolve the {@code requiredCapabilities} of a modern primitive into client
	 * capabilities. Returns {@code ClientCapabilities.NONE} when nothing is required, and
	 * warns when the method's outcome type cannot carry an {@code InputRequiredResult}.
	 */
	public static McpSchema.ClientCapabilities requiredCapabilities(Method method, McpClientCapability[] required) {
		if (required.length == 0) {
			return McpSchema.ClientCapabilities.NONE;
		}
		// Needed after the empty check: EnumSet.copyOf fails on an empty list that is not an
		// EnumSet. Duplicate entries collapse into one.
		EnumSet<McpClientCapability> set = EnumSet.copyOf(Arrays.asList(required));
		Class<?> outcomeType = ModernReactiveSupport.outcomeClass(method);
		// The outcome type must be a supertype of InputRequiredResult, such as Object or the
		// primitive's outcome type. A void or unrelated return type only warns, and the
		// capabilities are still returned. An unresolvable outcome (null) skips the warning.
		if (outcomeType != null && !outcomeType.isAssignableFrom(McpSchema.InputRequiredResult.class)
				&& logger.isWarnEnabled()) {
			logger.warn("Method " + method.getName() + " in " + method.getDeclaringClass().getName()
					+ " requires " + set + " but returns " + method.getGenericReturnType().getTypeName()
					+ ", which cannot carry an InputRequiredResult; return the primitive's outcome type"
					+ " to ask the client for input");
		}
		return capabilities(set);
	}

	/**
	 * Map an {@link McpClientCapability} selection to client capabilities.
	 * {@link McpClientCapability#ELICITATION_URL} alone still sets the elicitation
	 * capability, with only its url sub-capability.
	 */
	private static McpSchema.ClientCapabilities capabilities(Set<McpClientCapability> capabilities) {
		McpSchema.ClientCapabilities.Builder builder = McpSchema.ClientCapabilities.builder();
		boolean form = capabilities.contains(McpClientCapability.ELICITATION_FORM);
		boolean url = capabilities.contains(McpClientCapability.ELICITATION_URL);
		// With url alone, the form slot stays null, so the client must declare only the url
		// sub-capability.
		if (form || url) {
			builder.elicitation(new McpSchema.ClientCapabilities.Elicitation(
					form ? new McpSchema.ClientCapabilities.Elicitation.Form() : null,
					url ? new McpSchema.ClientCapabilities.Elicitation.Url() : null));
		}
		if (capabilities.contains(McpClientCapability.SAMPLING)) {
			builder.sampling();
		}
		if (capabilities.contains(McpClientCapability.ROOTS)) {
			builder.roots();
		}
		return builder.build();
	}

	/**
	 * Verify that an {@code InputRequiredResult} asks only for capabilities the current
	 * client declared. Warns once per {@code warned} flag and throws
	 * {@code McpException.missingClientCapability} listing the missing capabilities.
	 */
	public static void checkClientCapabilities(McpRequestContext ctx, @Nullable Object outcome, Method method,
			AtomicBoolean warned) {
		// A null outcome, any other result type, or an InputRequiredResult without input requests
		// passes unchecked.
		if (!(outcome instanceof McpSchema.InputRequiredResult inputRequired) || inputRequired.inputRequests() == null) {
			return;
		}
		McpSchema.ClientCapabilities declared = ctx.clientCapabilities();
		// An EnumSet, so several requests of the same kind report the capability once.
		EnumSet<McpClientCapability> missing = EnumSet.noneOf(McpClientCapability.class);
		for (McpSchema.InputRequest request : inputRequired.inputRequests().values()) {
			switch (request.method()) {
				case "elicitation/create" -> {
					// Any elicitation not recognised as url mode counts as a form elicitation.
					if (isUrlElicitation(request)) {
						if (!declared.supportsElicitationUrl()) {
							missing.add(McpClientCapability.ELICITATION_URL);
						}
					}
					else if (!declared.supportsElicitationForm()) {
						missing.add(McpClientCapability.ELICITATION_FORM);
					}
				}
				case "sampling/createMessage" -> {
					if (!declared.supportsSampling()) {
						missing.add(McpClientCapability.SAMPLING);
					}
				}
				case "roots/list" -> {
					if (!declared.supportsRoots()) {
						missing.add(McpClientCapability.ROOTS);
					}
				}
				default -> {
					// Other methods need no declared capability.
				}
			}
		}
		if (missing.isEmpty()) {
			return;
		}
		// compareAndSet flips the flag before the log level is checked. The warning appears at
		// most once per flag, even under concurrent calls, but the exception is thrown on every
		// call.
		if (warned.compareAndSet(false, true) && logger.isWarnEnabled()) {
			logger.warn("Method " + method.getName() + " in " + method.getDeclaringClass().getName()
					+ " requested " + missing + " from a client that did not declare it, after the method had run."
					+ " Declare requiredCapabilities on its annotation to refuse such calls up front,"
					+ " or check clientCapabilities() before asking for optional input.");
		}
		// Built through the same mapping as requiredCapabilities, so it lists exactly the missing
		// capabilities.
		throw McpException.missingClientCapability(capabilities(missing));
	}

	private static boolean isUrlElicitation(McpSchema.InputRequest request) {
		if (request instanceof McpSchema.ElicitInputRequest elicitation) {
			return elicitation.params() instanceof McpSchema.ElicitUrlRequest;
		}
		// For untyped requests, mode is read from the raw params. Only the exact string "url"
		// counts; a missing or other mode means form.
		if (request instanceof McpSchema.UnknownInputRequest untyped && untyped.params() != null) {
			return "url".equals(untyped.params().get("mode"));
		}
		return false;
	}

	/**
	 * Filter that rejects methods with a parameter of a 2025 (legacy) context type
	 * ({@code McpSyncServerExchange} / {@code McpAsyncServerExchange} /
	 * {@code McpSyncRequestContext} / {@code McpAsyncRequestContext}) or a notifier other
	 * than {@link McpSyncNotifier}.
	 */
	public static Predicate<Method> filterLegacyContextMethods() {
		// This default serves the synchronous server, so only the sync notifier is accepted.
		return filterLegacyContextMethods(McpSyncNotifier.class);
	}

	/**
	 * Filter that rejects reactive methods, which the synchronous server does not serve.
	 */
	public static Predicate<Method> filterAsyncReturnTypeMethods() {
		return method -> {
			if (!ModernReactiveSupport.isReactive(method)) {
				return true;
			}
			if (logger.isWarnEnabled()) {
				logger.warn("Skipping method on the synchronous 2026-07-28 (modern) server: " + method.getName()
						+ " in " + method.getDeclaringClass().getName() + " returns "
						+ method.getReturnType().getSimpleName()
						+ "; set spring.ai.mcp.server.type=ASYNC to serve asynchronous return types");
			}
			return false;
		};
	}

	/**
	 * Filter that rejects methods with a parameter of a 2025 (legacy) context type or a
	 * notifier other than {@code supportedNotifier}, logging a warning for each.
	 */
	public static Predicate<Method> filterLegacyContextMethods(Class<?> supportedNotifier) {
		return method -> {
			// The first offending parameter rejects the method, and only that one is logged.
			for (Class<?> type : method.getParameterTypes()) {
				try {
					rejectLegacyContextParameter(type, method);
					rejectUnsupportedNotifierParameter(type, method, supportedNotifier);
				}
				catch (IllegalArgumentException e) {
					if (logger.isWarnEnabled()) {
						logger.warn("Skipping method on the 2026-07-28 (modern) server: " + e.getMessage());
					}
					return false;
				}
			}
			return true;
		};
	}

	/**
	 * Inject context arguments into {@code args} for the given parameters, without an async
	 * notifier or a {@code jsonMapper}.
	 */
	public static void injectContextArguments(Object[] args, Parameter[] parameters, McpRequestContext context,
			@Nullable Map<String, Object> inputResponses, @Nullable String requestState,
			@Nullable McpSyncNotifier notifier) {
		injectContextArguments(args, parameters, context, inputResponses, requestState, notifier, null);
	}

	/**
	 * Variant that builds the per-request context with a {@code jsonMapper}.
	 */
	public static void injectContextArguments(Object[] args, Parameter[] parameters, McpRequestContext context,
			@Nullable Map<String, Object> inputResponses, @Nullable String requestState,
			@Nullable McpSyncNotifier notifier, @Nullable McpJsonMapper jsonMapper) {
		injectContextArguments(args, parameters, context, inputResponses, requestState, notifier, null, jsonMapper);
	}

	/**
	 * Variant injecting both flavors of notifier. An {@link McpModernRequestContext}
	 * parameter receives one context built per call from {@code context},
	 * {@code inputResponses}, {@code requestState} and {@code jsonMapper}.
	 * @param asyncNotifier the {@link McpAsyncNotifier}, or {@code null} when unsupported
	 * @param jsonMapper the mapper for the per-request context, or {@code null}
	 */
	public static void injectContextArguments(Object[] args, Parameter[] parameters, McpRequestContext context,
			@Nullable Map<String, Object> inputResponses, @Nullable String requestState,
			@Nullable McpSyncNotifier notifier, @Nullable McpAsyncNotifier asyncNotifier,
			@Nullable McpJsonMapper jsonMapper) {
		// One context is shared by every McpModernRequestContext parameter of a call. It is built
		// lazily, so calls without such a parameter never build one.
		McpModernSyncRequestContext modernContext = null;
		for (int i = 0; i < parameters.length; i++) {
			Class<?> type = parameters[i].getType();
			// The first matching branch wins, so a type assignable to several of these gets the
			// earlier one. Reordering changes what such parameters receive. Slots of parameters
			// that match no branch keep whatever args already held.
			if (McpModernRequestContext.class.isAssignableFrom(type)) {
				if (modernContext == null) {
					modernContext = DefaultMcpModernSyncRequestContext.builder()
						.context(context)
						.inputResponses(inputResponses)
						.requestState(requestState)
						.jsonMapper(jsonMapper)
						.build();
				}
				args[i] = modernContext;
			}
			else if (McpSyncNotifier.class.isAssignableFrom(type)) {
				// Injected as is, so a null notifier reaches the method as null.
				args[i] = notifier;
			}
			else if (McpAsyncNotifier.class.isAssignableFrom(type)) {
				// Null through the shorter variants, which pass no async notifier.
				args[i] = asyncNotifier;
			}
			else if (McpRequestContext.class.isAssignableFrom(type)) {
				args[i] = context;
			}
			else if (McpTransportContext.class.isAssignableFrom(type)) {
				args[i] = context.transportContext();
			}
		}
	}

	/**
	 * Translate a failure from invoking a modern method into an {@link McpException}.
	 * {@link McpException}s pass through and {@link McpError}s are converted; any other
	 * throwable is logged and answered with a generic internal error.
	 */
	public static McpException translate(Throwable failure, String primitive, Method method, Object bean) {
		// Only an InvocationTargetException with a cause is unwrapped. Without a cause, the
		// wrapper itself is the failure and falls through to the generic internal error below.
		Throwable cause = failure instanceof InvocationTargetException ite && ite.getCause() != null ? ite.getCause()
				: failure;
		if (cause instanceof McpException e) {
			return e;
		}
		if (cause instanceof McpError mcpError) {
			return McpSchemaConverter.toModern(mcpError);
		}
		logger.warn("Unhandled exception invoking " + primitive + " method " + method.getName() + " in "
				+ bean.getClass().getName(), cause);
		// -32603 is the JSON-RPC internal-error code. The cause's details go only to the log,
		// never to the client.
		return new McpException(McpSchema.ErrorCodes.INTERNAL_ERROR, "Internal error");
	}

}
