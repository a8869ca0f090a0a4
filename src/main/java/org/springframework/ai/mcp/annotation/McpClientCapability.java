package org.springframework.ai.mcp.annotation;

/**
 * Protocol-agnostic client capabilities for
 * {@link McpElicitation#requiredCapabilities()} and the same attribute on
 * {@link McpSampling} and {@link McpRoots}. The constants mirror the MCP
 * specification's client capability names. On stable protocol versions the declaration
 * is ignored (with a warning at startup); required client capabilities need the modern
 * protocol.
 *
 * <p>
 * Note that {@link #SAMPLING} declares the baseline sampling capability only.
 *
 * @see McpElicitation
 * @see McpSampling
 * @see McpRoots
 */
public enum McpClientCapability {

	/** Form-mode elicitation ({@code elicitation.form}). */
	ELICITATION_FORM,

	/** URL-mode elicitation ({@code elicitation.url}). */
	ELICITATION_URL,

	/** Baseline sampling (the bare {@code sampling} capability). */
	SAMPLING,

	/** Roots ({@code roots}). */
	ROOTS

}
