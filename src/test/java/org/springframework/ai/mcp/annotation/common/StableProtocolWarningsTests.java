/*
 * Checks that the warnings for annotation attributes the stable protocol ignores are logged
 * exactly once when those attributes are set, and not at all when they are absent. The three
 * annotated methods below serve as fixtures, looked up by name through reflection, and logOf
 * captures standard error around each call so the test can read what was logged.
 */
package org.springframework.ai.mcp.annotation.common;

import io.modelcontextprotocol.modern.McpSchema;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.springframework.ai.mcp.annotation.McpClientCapability;
import org.springframework.ai.mcp.annotation.McpResource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Attributes that only the modern protocol honours, warned about elsewhere.
 */
class StableProtocolWarningsTests {

	@McpResource(uri = "plain://resource")
	void plain() {
	}

	/**
	 * A positive ttlMs alone is enough for isSet to report a cache hint.
	 */
	@McpResource(uri = "cached://resource", ttlMs = 5000)
	void cachedForAWhile() {
	}

	/**
	 * A cache scope other than PRIVATE counts as a hint even with no ttlMs.
	 */
	@McpResource(uri = "shared://resource", cacheScope = McpSchema.CacheScope.PUBLIC)
	void sharedCache() {
	}

	@Test
	void requiredCapabilitiesWarnOnceNamingAnnotationCapabilitiesAndMethod() throws Exception {
		Method method = method("plain");
		String log = logOf(() -> McpRequiredCapabilities.warnIfIgnored(method, "McpSampling",
				new McpClientCapability[] { McpClientCapability.SAMPLING, McpClientCapability.ROOTS }));
		assertThat(log).containsOnlyOnce("WARN")
			.contains("@McpSampling requiredCapabilities [SAMPLING, ROOTS] on "
					+ StableProtocolWarningsTests.class.getName() + ".plain are ignored");
		// An empty capability array must log nothing, so the method warns only when at least one
		// capability is named.
		assertThat(logOf(() -> McpRequiredCapabilities.warnIfIgnored(method, "McpSampling",
				new McpClientCapability[0]))).isEmpty();
	}

	@Test
	void resourceCacheHintsAreSetByTtlOrNonPrivateScopeAndWarnOnce() throws Exception {
		// With neither ttlMs nor a non-private scope, isSet is false and warnIfIgnored stays
		// silent.
		assertThat(McpResourceCacheHints.isSet(annotation("plain"))).isFalse();
		assertThat(McpResourceCacheHints.isSet(annotation("cachedForAWhile"))).isTrue();
		assertThat(McpResourceCacheHints.isSet(annotation("sharedCache"))).isTrue();

		String log = logOf(() -> McpResourceCacheHints.warnIfIgnored(method("cachedForAWhile"),
				annotation("cachedForAWhile")));
		assertThat(log).containsOnlyOnce("WARN").contains("ttlMs/cacheScope on", ".cachedForAWhile are ignored");
		assertThat(logOf(() -> McpResourceCacheHints.warnIfIgnored(method("plain"), annotation("plain")))).isEmpty();
	}

	private static Method method(String name) throws NoSuchMethodException {
		return StableProtocolWarningsTests.class.getDeclaredMethod(name);
	}

	private static McpResource annotation(String name) throws NoSuchMethodException {
		return method(name).getAnnotation(McpResource.class);
	}

	/** What the logging (slf4j-simple, on standard error) writes while the action runs. */
	private static String logOf(ThrowingRunnable action) throws Exception {
		// Kept so standard error can be put back after the action, even if the action throws.
		PrintStream original = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush makes each write reach the buffer at once, so toString below sees the whole
		// log.
		System.setErr(new PrintStream(captured, true));
		try {
			action.run();
		}
		finally {
			// Restoring in finally stops a failing action from leaving the rest of the test run
			// writing into the buffer.
			System.setErr(original);
		}
		return captured.toString();
	}

	/**
	 * Unlike Runnable, this lets the captured action throw checked exceptions such as
	 * NoSuchMethodException.
	 */
	interface ThrowingRunnable {

		void run() throws Exception;

	}

}
