package org.springframework.ai.mcp.annotation.common;

import io.modelcontextprotocol.modern.server.McpRequestContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.Flow;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.reactivestreams.Publisher;
import org.springframework.ai.mcp.modern.McpModernAsyncUtils;
import org.springframework.core.ReactiveAdapter;
import org.springframework.core.ReactiveAdapterRegistry;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Support for reactive return types of modern methods, resolved through the shared
 * {@link ReactiveAdapterRegistry}.
 */
public final class ModernReactiveSupport {

	private static final ReactiveAdapterRegistry adapters = ReactiveAdapterRegistry.getSharedInstance();

	private ModernReactiveSupport() {
	}

	/**
	 * Whether the method's return type has a reactive adapter.
	 */
	public static boolean isReactive(Method method) {
		return adapters.getAdapter(method.getReturnType()) != null;
	}

	/**
	 * Reject multi-valued reactive return types, except plain {@link Publisher} and
	 * {@link Flow.Publisher}.
	 */
	public static void rejectMultiValuedReturnType(Method method) {
		Class<?> returnType = method.getReturnType();
		ReactiveAdapter adapter = adapters.getAdapter(returnType);
		// Plain Publisher and Flow.Publisher may still emit a single element, so they are let
		// through here and checked at runtime in toMono.
		if (adapter != null && adapter.isMultiValue() && returnType != Publisher.class
				&& returnType != Flow.Publisher.class) {
			throw new IllegalArgumentException("Method returns a " + returnType.getSimpleName()
					+ ", but an MCP request has one result; return a Mono of the result, for example a Mono<List<T>>: "
					+ method.getName() + " in " + method.getDeclaringClass().getName());
		}
	}

	/**
	 * The declared outcome type: the first type argument of a reactive return type, or
	 * the return type itself otherwise.
	 * @return the outcome type, or {@code null} when it cannot be resolved
	 */
	@Nullable
	public static Type outcomeType(Method method) {
		Type returnType = method.getGenericReturnType();
		if (!isReactive(method)) {
			return returnType;
		}
		// A raw reactive type without type arguments yields null. Index 0 is taken as the element
		// type.
		return returnType instanceof ParameterizedType parameterizedType ? parameterizedType.getActualTypeArguments()[0]
				: null;
	}

	/**
	 * The raw outcome class.
	 * @return the outcome class, or {@code null} when it cannot be resolved
	 */
	@Nullable
	public static Class<?> outcomeClass(Method method) {
		// Non-reactive methods yield their raw return type, including void.class.
		if (!isReactive(method)) {
			return method.getReturnType();
		}
		Type outcomeType = outcomeType(method);
		if (outcomeType instanceof Class<?> outcomeClass) {
			return outcomeClass;
		}
		// For a Mono<List<T>>, the raw class is List. A type variable or wildcard gives null.
		if (outcomeType instanceof ParameterizedType parameterized && parameterized.getRawType() instanceof Class<?> raw) {
			return raw;
		}
		return null;
	}

	/**
	 * Invoke a reflected method, rethrowing the method's own runtime exceptions and errors
	 * unwrapped and wrapping checked ones in an {@link UndeclaredThrowableException}.
	 * @throws IllegalStateException if the method cannot be accessed
	 */
	@Nullable
	public static Object invoke(Method method, Object bean, Object[] args) {
		try {
			return method.invoke(bean, args);
		}
		catch (IllegalAccessException ex) {
			throw new IllegalStateException("Failed to access method " + method.getName(), ex);
		}
		catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			// Unchecked failures are rethrown unwrapped so callers see the method's own exception
			// type.
			if (cause instanceof RuntimeException runtime) {
				throw runtime;
			}
			if (cause instanceof Error error) {
				throw error;
			}
			throw new UndeclaredThrowableException(cause);
		}
	}

	/**
	 * Run an invocation as a {@link Mono}: deferred for reactive methods, otherwise through
	 * {@code McpModernAsyncUtils.fromBlocking}.
	 * @param invocation the method invocation
	 */
	public static Mono<Object> invokeToMono(McpRequestContext context, Method method,
			Supplier<@Nullable Object> invocation) {
		if (isReactive(method)) {
			// Deferred so the method runs on each subscription, not when the Mono is assembled.
			return Mono.defer(() -> toMono(invocation.get(), method));
		}
		// The result of a blocking call is adapted as well, because toMono looks at the runtime
		// object.
		return McpModernAsyncUtils.fromBlocking(context, invocation::get)
			.flatMap(result -> toMono(result, method));
	}

	/**
	 * Adapt a method result to a {@link Mono}, failing when a publisher emits more than one
	 * element.
	 */
	private static Mono<Object> toMono(@Nullable Object result, Method method) {
		if (result == null) {
			return Mono.empty();
		}
		// The lookup uses the runtime class, not the declared return type.
		ReactiveAdapter adapter = adapters.getAdapter(result.getClass());
		if (adapter == null) {
			return Mono.just(result);
		}
		Publisher<Object> publisher = adapter.toPublisher(result);
		if (!adapter.isMultiValue()) {
			return Mono.from(publisher);
		}
		// Two elements are enough to detect excess without draining the source. A three-element
		// Flux collects [a, b] and fails; an empty one completes empty.
		return Flux.from(publisher).take(2).collectList().flatMap(elements -> {
			if (elements.size() > 1) {
				return Mono.error(new IllegalStateException(
						"Method returned a publisher of more than one element, but an MCP request has one result; "
								+ "return a Mono of the result, for example a Mono<List<T>>: " + method.getName()
								+ " in " + method.getDeclaringClass().getName()));
			}
			return elements.isEmpty() ? Mono.empty() : Mono.just(elements.get(0));
		});
	}

}
