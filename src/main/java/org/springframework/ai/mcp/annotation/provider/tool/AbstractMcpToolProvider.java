package org.springframework.ai.mcp.annotation.provider.tool;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;

import java.lang.reflect.Method;
import java.util.List;

import org.springframework.ai.mcp.annotation.McpTool;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/**
 * Base class of the tool providers: holds the tool objects and finds their
 * {@link McpTool} methods.
 */
public abstract class AbstractMcpToolProvider {

	protected final List<Object> toolObjects;

	protected AbstractMcpToolProvider(List<Object> toolObjects) {
		Assert.notNull(toolObjects, "toolObjects cannot be null");
		this.toolObjects = toolObjects;
	}

	/**
	 * The declared methods of the object's user class, so that a proxy's own methods are
	 * not scanned.
	 */
	protected Method[] doGetClassMethods(Object bean) {
		return ClassUtils.getUserClass(bean).getDeclaredMethods();
	}

	protected McpTool doGetMcpToolAnnotation(Method method) {
		return method.getAnnotation(McpTool.class);
	}

	/**
	 * The SDK's default JSON mapper.
	 */
	protected McpJsonMapper getJsonMapper() {
		return McpJsonDefaults.getMapper();
	}

}
