package org.springframework.ai.mcp.annotation.context;

/**
 * The {@link McpModernRequestContext} injected into modern (2026-07-28) methods.
 */
public interface McpModernSyncRequestContext extends McpModernRequestContext {

}
