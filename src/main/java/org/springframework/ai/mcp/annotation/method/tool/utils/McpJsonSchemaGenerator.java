package org.springframework.ai.mcp.annotation.method.tool.utils;

import com.github.victools.jsonschema.generator.OptionPreset;
import com.github.victools.jsonschema.generator.SchemaBuilder;
import com.github.victools.jsonschema.generator.SchemaGenerator;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;
import com.github.victools.jsonschema.generator.SchemaVersion;
import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.modern.McpSchema;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;

import org.springframework.ai.mcp.annotation.common.ModernMethodSupport;

import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Generates the JSON schemas of a tool: the input schema from the method's arguments
 * and the output schema from its outcome type.
 */
public final class McpJsonSchemaGenerator {

	private static final SchemaGenerator generator = new SchemaGenerator(
			new SchemaGeneratorConfigBuilder(SchemaVersion.DRAFT_2020_12, OptionPreset.PLAIN_JSON).build());

	private McpJsonSchemaGenerator() {
	}

	/**
	 * The input schema of a tool method: an object with one required property per tool
	 * argument, named after the parameter. Parameters the callback fills itself (context,
	 * notifier, request and transport context) are left out.
	 */
	public static String generateForMethodInput(Method method) {
		// One builder for all parameters, so types used by several share one definition.
		SchemaBuilder builder = generator.buildMultipleSchemaDefinitions();
		ObjectNode schema = generator.getConfig().createObjectNode();
		schema.put("type", "object");
		ObjectNode properties = schema.putObject("properties");
		ArrayNode required = schema.putArray("required");
		for (Parameter parameter : method.getParameters()) {
			if (!isToolArgument(parameter.getType())) {
				continue;
			}
			properties.set(parameter.getName(), builder.createSchemaReference(parameter.getParameterizedType()));
			required.add(parameter.getName());
		}
		// Collecting the definitions completes the references created above.
		ObjectNode definitions = builder.collectDefinitions("$defs");
		if (!definitions.isEmpty()) {
			schema.set("$defs", definitions);
		}
		return schema.toString();
	}

	/**
	 * Whether a parameter of this type is a tool argument, read from the request; the
	 * callback fills the others (context, notifier, request and transport context) itself.
	 */
	public static boolean isToolArgument(Class<?> type) {
		return !ModernMethodSupport.isInfrastructureParameter(type, McpSchema.CallToolRequest.class)
				&& !McpTransportContext.class.isAssignableFrom(type);
	}

	/**
	 * The schema of a type, such as a tool's outcome type.
	 */
	public static String generateFromType(Type type) {
		return generator.generateSchema(type).toString();
	}

}
