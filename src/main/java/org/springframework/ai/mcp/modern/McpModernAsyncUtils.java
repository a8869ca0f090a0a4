package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.server.McpRequestContext;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Helpers for running blocking work on the asynchronous modern (2026-07-28) server.
 */
public final class McpModernAsyncUtils {

	private McpModernAsyncUtils() {
	}

	/**
	 * A {@link Mono} of the supplier's value, moved off the server's thread to
	 * {@link Schedulers#boundedElastic()} unless the request is already served on a thread
	 * that may block. A null value gives an empty {@code Mono}.
	 */
	public static <T> Mono<T> fromBlocking(McpRequestContext context, Supplier<@Nullable T> supplier) {
		Mono<T> mono = Mono.fromSupplier(supplier);
		return context.isBlocking() ? mono : mono.subscribeOn(Schedulers.boundedElastic());
	}

}
