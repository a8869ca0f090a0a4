package org.springframework.ai.mcp.annotation.method.tool;

/**
 * How a tool method's result is answered.
 */
public enum ReturnMode {

	/** The result as structured content, with its JSON as text content. */
	STRUCTURED,

	/** No content: the method returns nothing. */
	VOID,

	/** The result as one text content. */
	TEXT

}
