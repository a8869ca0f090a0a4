package org.springframework.ai.mcp.annotation.context;

/**
 * The 2025 (stable protocol) request context. Modern (2026-07-28) methods must not
 * declare it; they use {@link McpModernRequestContext}.
 */
public interface McpAsyncRequestContext {

}
