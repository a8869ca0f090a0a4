/*
 * Builds the protocol Tool description and the ReturnMode for one annotated method, and both
 * providers use it. The name falls back to the method name, and the title goes through a chain of
 * fallbacks. An output schema is generated only for complex outcome types, and whether the built
 * Tool carries a schema then decides the ReturnMode.
 */
package org.springframework.ai.mcp.annotation.provider.tool;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.util.Utils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.mcp.annotation.McpTool;
import org.springframework.ai.mcp.annotation.common.IconUtils;
import org.springframework.ai.mcp.annotation.common.MetaUtils;
import org.springframework.ai.mcp.annotation.common.ModernReactiveSupport;
import org.springframework.ai.mcp.annotation.method.tool.ReturnMode;
import org.springframework.ai.mcp.annotation.method.tool.utils.McpJsonSchemaGenerator;
import org.springframework.util.ClassUtils;

final class ModernToolDefinitions {

    private ModernToolDefinitions() {
    }

    record Definition(McpSchema.Tool tool, ReturnMode returnMode) {
    }

    static Definition define(Method method, McpTool annotation, McpJsonMapper jsonMapper) {
        String toolName = Utils.hasText(annotation.name()) ? annotation.name() : method.getName();
        String inputSchema = McpJsonSchemaGenerator.generateForMethodInput(method);

        McpSchema.Tool.Builder toolBuilder = McpSchema.Tool.builder(toolName, jsonMapper, inputSchema)
                .description(annotation.description())
                .meta(MetaUtils.getMeta(annotation.metaProvider()));

        // Title precedence is the annotation's own title, then the title in its nested
        // annotations, then the tool name; with all of these blank on a method named add, the
        // title becomes "add".
        String title = annotation.title();
        if (annotation.annotations() != null) {
            McpTool.McpAnnotations toolAnnotations = annotation.annotations();
            toolBuilder.annotations(McpSchema.ToolAnnotations.builder()
                    .title(toolAnnotations.title())
                    .readOnlyHint(toolAnnotations.readOnlyHint())
                    .destructiveHint(toolAnnotations.destructiveHint())
                    .idempotentHint(toolAnnotations.idempotentHint())
                    .openWorldHint(toolAnnotations.openWorldHint())
                    .build());
            if (!Utils.hasText(title)) {
                title = toolAnnotations.title();
            }
        }
        if (!Utils.hasText(title)) {
            title = toolName;
        }
        toolBuilder.title(title);
        toolBuilder.icons(IconUtils.toModernIcons(annotation.icons()));

        Type outcomeType = ModernReactiveSupport.outcomeType(method);
        Class<?> outcomeClass = ModernReactiveSupport.outcomeClass(method);
        // No schema for protocol result types, void, primitives, wrappers or simple values, so a
        // String outcome gets none while a record or bean gets one when generateOutputSchema is
        // set.
        if (annotation.generateOutputSchema() && outcomeClass != null
                && !isProtocolResultType(outcomeClass)
                && !isVoid(outcomeClass)
                && !ClassUtils.isPrimitiveOrWrapper(outcomeClass)
                && !ClassUtils.isSimpleValueType(outcomeClass)) {
            toolBuilder.outputSchema(jsonMapper, McpJsonSchemaGenerator.generateFromType(outcomeType));
        }

        McpSchema.Tool tool = toolBuilder.build();
        // The mode is read back from the built tool: a schema gives STRUCTURED, otherwise void or
        // Void gives VOID and anything else, such as String, gives TEXT.
        ReturnMode returnMode = tool.outputSchema() != null
                ? ReturnMode.STRUCTURED
                : (isVoid(outcomeClass) ? ReturnMode.VOID : ReturnMode.TEXT);
        return new Definition(tool, returnMode);
    }

    /**
     * A null type returns false, which matters because outcomeClass may be null here.
     */
    private static boolean isVoid(@Nullable Class<?> type) {
        return type == void.class || type == Void.class;
    }

    /**
     * Matches the legacy spec CallToolResult and the modern CallToolOutcome, subclasses included.
     */
    private static boolean isProtocolResultType(Class<?> type) {
        return io.modelcontextprotocol.spec.McpSchema.CallToolResult.class.isAssignableFrom(type)
                || McpSchema.CallToolOutcome.class.isAssignableFrom(type);
    }

}
