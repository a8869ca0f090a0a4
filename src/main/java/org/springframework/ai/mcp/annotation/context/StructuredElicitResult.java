package org.springframework.ai.mcp.annotation.context;

/**
 * An elicitation result whose content is mapped to a structured type; an elicitation
 * handler may return it instead of an {@code ElicitResult}.
 */
public class StructuredElicitResult {

}
