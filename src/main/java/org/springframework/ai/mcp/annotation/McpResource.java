package org.springframework.ai.mcp.annotation;

import io.modelcontextprotocol.spec.McpSchema;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.ai.mcp.annotation.context.DefaultMetaProvider;
import org.springframework.ai.mcp.annotation.context.MetaProvider;

/**
 * Annotation that marks a method as an MCP resource provider. This annotation can be used
 * to define static or dynamic resources that can be accessed through the MCP protocol.
 */
@Target({ ElementType.METHOD, ElementType.ANNOTATION_TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface McpResource {

	/**
	 * The name of the resource.
	 */
	String name() default "";

	/**
	 * The human-readable display title. Empty (default) omits the {@code title} on the
	 * generated resource.
	 */
	String title() default "";

	/**
	 * The URI of the resource.
	 */
	String uri() default "";

	/**
	 * The description of the resource.
	 */
	String description() default "";

	/**
	 * The MIME type of the resource content. Defaults to "text/plain". Each MIME type is
	 * specific to a particular resource or data type and informs the client how to
	 * interpret the resource content correctly. For example, "application/pdf" indicates
	 * a binary PDF file, while "text/html" generally indicates an HTML file.
	 */
	String mimeType() default "text/plain";

	/**
	 * Optional annotations describing the audience and priority for the resource. If not
	 * specified, default values will be used.
	 */
	McpAnnotations annotations() default @McpAnnotations(audience = McpSchema.Role.USER, lastModified = "", priority = 0.5);

	/**
	 * Provider for resource-related metadata. Defaults to
	 * {@link DefaultMetaProvider}
	 */
	Class<? extends MetaProvider> metaProvider() default DefaultMetaProvider.class;

	/**
	 * Optional display icons for the resource. Empty (default) omits {@code icons} on the
	 * generated resource.
	 */
	McpIcon[] icons() default {};

	/**
	 * The resource size in bytes; {@code -1} (default) omits it.
	 */
	long size() default -1L;

	/**
	 * Cache freshness hint, in milliseconds: {@code 0} (default) omits the hint. Requires
	 * the modern protocol ({@code spring.ai.mcp.server.protocol=MODERN}); ignored with a
	 * warning otherwise.
	 */
	long ttlMs() default 0L;

	/**
	 * Cache scope hint. Defaults to
	 * {@link io.modelcontextprotocol.modern.McpSchema.CacheScope#PRIVATE}. Requires the
	 * modern protocol; ignored with a warning otherwise.
	 */
	io.modelcontextprotocol.modern.McpSchema.CacheScope cacheScope()
			default io.modelcontextprotocol.modern.McpSchema.CacheScope.PRIVATE;

	/**
	 * The client capabilities this resource calls back on. On stable protocol versions
	 * the attribute is ignored, with a warning at startup.
	 */
	McpClientCapability[] requiredCapabilities() default {};

	// Nested annotation types are implicitly public and static. audience and priority have no
	// defaults, so every explicit use must give both, while lastModified may be left empty. When a
	// resource does not set annotations at all, McpResource.annotations() supplies USER as the
	// audience, an empty lastModified and a priority of 0.5. That default sits on the outer
	// attribute rather than on these members, so any resource that writes its own @McpAnnotations
	// must give every required value.
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.ANNOTATION_TYPE)
	@interface McpAnnotations {

		/**
		 * The intended audience.
		 */
		McpSchema.Role[] audience();

		/**
		 * The last modified timestamp.
		 */
		String lastModified() default "";

		/**
		 * The priority of the resource.
		 */
		double priority();

	}

}
