/*
 * Synchronous counterpart of the async provider: it turns @McpTool-annotated methods on the
 * supplied objects into McpSyncTool registrations. It uses ModernToolDefinitions for the Tool and
 * ReturnMode and binds each method and its object into a SyncModernMcpToolMethodCallback. Unlike
 * the async scan, it also drops methods rejected by the async-return-type filter, and its
 * legacy-context filter takes no notifier type.
 */
package org.springframework.ai.mcp.annotation.provider.tool;

import io.modelcontextprotocol.modern.server.feature.McpSyncTool;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ai.mcp.annotation.McpTool;
import org.springframework.ai.mcp.annotation.common.ModernMethodSupport;
import org.springframework.ai.mcp.annotation.method.tool.SyncModernMcpToolMethodCallback;

public class SyncModernMcpToolProvider extends AbstractMcpToolProvider {
    private static final Log logger = LogFactory.getLog(SyncModernMcpToolProvider.class);
    public SyncModernMcpToolProvider(List<Object> toolObjects) {
        super(toolObjects);
    }
    /**
     * Tools come out in toolObjects order and name-sorted within each object, which gives a stable
     * listing across calls.
     */
    public List<McpSyncTool> getTools() {
        List<McpSyncTool> tools = this.toolObjects.stream()
                .map(toolObject -> Stream.of(doGetClassMethods(toolObject))
                        .filter(method -> method.isAnnotationPresent(McpTool.class))
                        .filter(ModernMethodSupport.filterAsyncReturnTypeMethods())
                        .filter(ModernMethodSupport.filterLegacyContextMethods())
                        .sorted(Comparator.comparing(Method::getName))
                        .map(mcpToolMethod -> toTool(toolObject, mcpToolMethod))
                        .toList())
                .flatMap(Collection::stream)
                .toList();
        // Finding nothing is not an error: an empty list is returned, and a warning is logged only
        // when that level is enabled.
        if (tools.isEmpty() && logger.isWarnEnabled())
            logger.warn("No tool methods found in the provided tool objects: " + this.toolObjects);
        return tools;
    }

    /**
     * Required capabilities are combined from the method and the annotation's requiredCapabilities
     * by ModernMethodSupport, and the definition's ReturnMode is passed into the callback with the
     * method, its object and the shared mapper.
     */
    private McpSyncTool toTool(Object toolObject, Method mcpToolMethod) {
        McpTool toolJavaAnnotation = this.doGetMcpToolAnnotation(mcpToolMethod);
        ModernToolDefinitions.Definition definition = ModernToolDefinitions.define(mcpToolMethod, toolJavaAnnotation,
                this.getJsonMapper());
        return McpSyncTool.of(
                definition.tool(),
                ModernMethodSupport.requiredCapabilities(mcpToolMethod, toolJavaAnnotation.requiredCapabilities()),
                new SyncModernMcpToolMethodCallback(
                        definition.returnMode(),
                        mcpToolMethod,
                        toolObject,
                        this.getJsonMapper()
                )
        );
    }
}
