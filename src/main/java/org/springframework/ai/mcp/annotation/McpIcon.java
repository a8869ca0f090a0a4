package org.springframework.ai.mcp.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A display icon for an MCP handler annotation. Converted to an
 * {@link io.modelcontextprotocol.spec.McpSchema.Icon} (or, on the modern protocol, an
 * {@link io.modelcontextprotocol.modern.McpSchema.Icon}) on the generated definition.
 *
 * @see io.modelcontextprotocol.spec.McpSchema.Icon
 */
@Documented
@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface McpIcon {

	/** A standard URI pointing to the icon resource. */
	String src();

	/** An optional MIME type; an empty value (default) omits it. */
	String mimeType() default "";

	/**
	 * Optional size specifications (e.g., {@code "48x48"}, {@code "96x96"}, {@code "any"}
	 * for scalable formats such as SVG).
	 */
	String[] sizes() default {};

	/**
	 * Optional theme specifier ({@code "light"} or {@code "dark"}); an empty value
	 * (default) omits the theme.
	 */
	String theme() default "";

}
