package org.springframework.ai.mcp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.ai.mcp.annotation.context.DefaultMetaProvider;
import org.springframework.ai.mcp.annotation.context.MetaProvider;

/**
 * Annotation that marks a method as an MCP tool. The method's arguments become the
 * tool's input schema and its result the tool's answer.
 */
@Target({ ElementType.METHOD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface McpTool {

	/**
	 * The name of the tool. Empty (default) uses the method name.
	 */
	String name() default "";

	/**
	 * The human-readable display title. Empty (default) falls back to the title of
	 * {@link #annotations()}, then to the tool name.
	 */
	String title() default "";

	/**
	 * The description of the tool.
	 */
	String description() default "";

	/**
	 * Provider for tool-related metadata. Defaults to {@link DefaultMetaProvider}
	 */
	Class<? extends MetaProvider> metaProvider() default DefaultMetaProvider.class;

	/**
	 * Optional hints describing the tool's behavior. If not specified, the protocol's
	 * default values are used.
	 */
	McpAnnotations annotations() default @McpAnnotations;

	/**
	 * Optional display icons for the tool. Empty (default) omits {@code icons} on the
	 * generated tool.
	 */
	McpIcon[] icons() default {};

	/**
	 * Whether to generate an output schema from the method's return type; the result is
	 * then answered as structured content. False (default) omits the output schema.
	 */
	boolean generateOutputSchema() default false;

	/**
	 * The client capabilities this tool calls back on. On stable protocol versions the
	 * attribute is ignored, with a warning at startup.
	 */
	McpClientCapability[] requiredCapabilities() default {};

	/**
	 * Tool hints. The defaults are the protocol's defaults.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.ANNOTATION_TYPE)
	@interface McpAnnotations {

		/**
		 * A human-readable title for the tool.
		 */
		String title() default "";

		/**
		 * If true, the tool does not modify its environment.
		 */
		boolean readOnlyHint() default false;

		/**
		 * If true, the tool may perform destructive updates to its environment.
		 */
		boolean destructiveHint() default true;

		/**
		 * If true, calling the tool repeatedly with the same arguments has no additional
		 * effect on its environment.
		 */
		boolean idempotentHint() default false;

		/**
		 * If true, the tool may interact with an "open world" of external entities.
		 */
		boolean openWorldHint() default true;

	}

}
