package org.springframework.ai.chat.model;

/**
 * The context of a tool call, passed beside the request to handlers that declare it.
 */
public class ToolContext {

}
