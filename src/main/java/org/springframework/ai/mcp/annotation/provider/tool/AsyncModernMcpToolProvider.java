/*
 * Turns @McpTool-annotated methods on the supplied objects into McpAsyncTool registrations.
 * getTools scans each object's methods and keeps the annotated ones that pass the legacy-context
 * filter, which is given McpAsyncNotifier. Each kept method goes through toTool, which gets the
 * Tool and ReturnMode from ModernToolDefinitions and binds the method and its owning object into
 * an AsyncModernMcpToolMethodCallback. The base class's JSON mapper is shared by the definition
 * and the callback.
 */
package org.springframework.ai.mcp.annotation.provider.tool;

import io.modelcontextprotocol.modern.server.McpAsyncNotifier;
import io.modelcontextprotocol.modern.server.feature.McpAsyncTool;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ai.mcp.annotation.McpTool;
import org.springframework.ai.mcp.annotation.common.ModernMethodSupport;
import org.springframework.ai.mcp.annotation.method.tool.AsyncModernMcpToolMethodCallback;

public class AsyncModernMcpToolProvider extends AbstractMcpToolProvider {
    private static final Log logger = LogFactory.getLog(AsyncModernMcpToolProvider.class);
    public AsyncModernMcpToolProvider(List<Object> toolObjects) {
        super(toolObjects);
    }
    /**
     * Tools come out in toolObjects order, and methods are sorted by name within each object, so
     * repeated calls list them in the same order whatever order reflection returns.
     */
    public List<McpAsyncTool> getTools() {
        List<McpAsyncTool> tools = this.toolObjects.stream()
                .map(toolObject -> Stream.of(this.doGetClassMethods(toolObject))
                        .filter(method -> method.isAnnotationPresent(McpTool.class))
                        .filter(ModernMethodSupport.filterLegacyContextMethods(McpAsyncNotifier.class))
                        .sorted(Comparator.comparing(Method::getName))
                        .map(mcpToolMethod -> toTool(toolObject, mcpToolMethod))
                        .toList())
                .flatMap(Collection::stream)
                .toList();
        // Finding no tools is not an error: the empty list is still returned, and a warning is
        // logged only when that level is enabled.
        if (tools.isEmpty() && logger.isWarnEnabled())
            logger.warn("No tool methods found in the provided tool objects: " + this.toolObjects);
        return tools;
    }
    private McpAsyncTool toTool(Object toolObject, Method mcpToolMethod) {
        McpTool toolJavaAnnotation = this.doGetMcpToolAnnotation(mcpToolMethod);
        ModernToolDefinitions.Definition definition = ModernToolDefinitions.define(mcpToolMethod, toolJavaAnnotation,
                this.getJsonMapper());
        // The method and the annotation's requiredCapabilities are combined by
        // ModernMethodSupport, and the definition's ReturnMode is handed to the callback together
        // with the method, its object and the mapper.
        return McpAsyncTool.of(
                definition.tool(),
                ModernMethodSupport.requiredCapabilities(mcpToolMethod, toolJavaAnnotation.requiredCapabilities()),
                new AsyncModernMcpToolMethodCallback(
                        definition.returnMode(),
                        mcpToolMethod,
                        toolObject,
                        this.getJsonMapper()
                )
        );
    }
}
