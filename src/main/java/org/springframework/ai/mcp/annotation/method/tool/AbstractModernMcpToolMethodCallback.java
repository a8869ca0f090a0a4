/*
 * Turns a tool call into a reflective method invocation, and the method's result into a tool
 * outcome, for the sync and async subclasses. The constructor checks its inputs and decides once
 * whether the method streams, using the notifier predicate the subclass passes. It also makes the
 * method accessible. A subclass calls buildArguments before invoking the method and toOutcome on
 * what it returns. All calls share the capabilityWarned flag, which is handed to every
 * client-capability check.
 */
package org.springframework.ai.mcp.annotation.method.tool;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpAsyncNotifier;
import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.McpSyncNotifier;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.mcp.annotation.common.ModernMethodSupport;
import org.springframework.ai.mcp.annotation.method.tool.utils.McpJsonSchemaGenerator;
import org.springframework.ai.mcp.modern.McpSchemaConverter;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;

/**
 * The argument and outcome handling shared by the sync and async modern (2026-07-28) tool
 * callbacks.
 */
abstract class AbstractModernMcpToolMethodCallback {

	protected final ReturnMode returnMode;

	protected final Method method;

	protected final Object bean;

	protected final McpJsonMapper jsonMapper;

	/** Whether the method declares the notifier of its flavor, so answers as a stream. */
	protected final boolean streaming;

	/**
	 * Lives as long as the callback and is shared by all of its calls. An AtomicBoolean lets
	 * concurrent calls use it without locking.
	 */
	private final AtomicBoolean capabilityWarned = new AtomicBoolean();

	protected AbstractModernMcpToolMethodCallback(ReturnMode returnMode, Method method, Object bean,
			McpJsonMapper jsonMapper, Predicate<Class<?>> notifierParameter) {
		Assert.notNull(returnMode, "returnMode must not be null");
		Assert.notNull(method, "method must not be null");
		Assert.notNull(bean, "bean must not be null");
		Assert.notNull(jsonMapper, "jsonMapper must not be null");
		this.returnMode = returnMode;
		this.method = method;
		this.bean = bean;
		this.jsonMapper = jsonMapper;
		// Computed once, not per call: true as soon as any declared parameter type passes the
		// subclass's predicate.
		this.streaming = Stream.of(method.getParameterTypes()).anyMatch(notifierParameter);
		// Lets buildArguments' caller invoke the method even when it is not public.
		ReflectionUtils.makeAccessible(method);
	}

	/**
	 * The method's arguments: each tool argument read from the request by parameter name
	 * and converted to the parameter's type, the request itself, and the injected context.
	 */
	protected Object[] buildArguments(McpRequestContext context, McpSchema.CallToolRequest request,
			@Nullable McpSyncNotifier notifier, @Nullable McpAsyncNotifier asyncNotifier) {
		Parameter[] parameters = this.method.getParameters();
		Object[] args = new Object[parameters.length];
		// A request without arguments is read as an empty map, so each tool-argument parameter
		// then receives null instead of failing.
		Map<String, Object> arguments = request.arguments() != null ? request.arguments() : Map.of();
		for (int i = 0; i < parameters.length; i++) {
			Class<?> type = parameters[i].getType();
			// Matching is by declared type, so a parameter of type CallToolRequest (or one of its
			// subtypes) receives the request itself rather than an argument.
			if (McpSchema.CallToolRequest.class.isAssignableFrom(type)) {
				args[i] = request;
			}
			else if (McpJsonSchemaGenerator.isToolArgument(type)) {
				// Looked up by the reflective parameter name, which is the same name
				// generateForMethodInput writes into the input schema. A key the client left out
				// yields null. The parameterized type keeps generics for the conversion.
				args[i] = convertArgument(arguments.get(parameters[i].getName()), parameters[i].getParameterizedType());
			}
		}
		// Slots not set in the loop are left to this helper. It receives the partly filled array,
		// the request's input responses and request state, and whichever notifier the subclass
		// passed.
		ModernMethodSupport.injectContextArguments(args, parameters, context, request.inputResponses(),
				request.requestState(), notifier, asyncNotifier, this.jsonMapper);
		return args;
	}

	private @Nullable Object convertArgument(@Nullable Object value, Type type) {
		if (value == null) {
			return null;
		}
		// Overriding getType makes the conversion target the full generic parameter type: a JSON
		// array [1, 2] for a List<Integer> parameter becomes a list of Integer values.
		return this.jsonMapper.convertValue(value, new TypeRef<Object>() {
			@Override
			public Type getType() {
				return type;
			}
		});
	}

	/**
	 * The tool's answer for the method's result: a modern outcome as it is, a legacy
	 * result converted, anything else by the return mode.
	 */
	protected McpSchema.CallToolOutcome toOutcome(McpRequestContext context, @Nullable Object result) {
		// Runs before the result is inspected, so every result, including null and ready-made
		// outcomes, goes through the capability check.
		ModernMethodSupport.checkClientCapabilities(context, result, this.method, this.capabilityWarned);
		if (result instanceof McpSchema.CallToolOutcome outcome) {
			return outcome;
		}
		if (result instanceof io.modelcontextprotocol.spec.McpSchema.CallToolResult legacy) {
			// A legacy result is converted through its shared JSON form into the modern
			// CallToolResult.
			return (McpSchema.CallToolResult) McpSchemaConverter.convert(legacy, McpSchema.CallToolResult.class);
		}
		McpSchema.CallToolResult.Builder builder = McpSchema.CallToolResult.builder();
		// A null result and VOID mode both give a result with no content at all.
		if (result == null || this.returnMode == ReturnMode.VOID) {
			return builder.build();
		}
		// STRUCTURED sends the value twice: as structured content and as its JSON text. A record
		// Point(1, 2) yields structured content plus the text {"x":1,"y":2}.
		if (this.returnMode == ReturnMode.STRUCTURED) {
			builder.structuredContent(result);
			return builder.addContent(McpSchema.TextContent.builder(toJson(result)).build()).build();
		}
		// In TEXT mode a String is used as is, so "hi" stays hi instead of being JSON-quoted. Any
		// other value is serialized.
		String text = result instanceof String string ? string : toJson(result);
		return builder.addContent(McpSchema.TextContent.builder(text).build()).build();
	}

	private String toJson(Object value) {
		try {
			return this.jsonMapper.writeValueAsString(value);
		}
		catch (IOException ex) {
			// Rethrown unchecked, so a serialization failure reaches the subclass's error
			// translation like any other exception.
			throw new UncheckedIOException(ex);
		}
	}

}
