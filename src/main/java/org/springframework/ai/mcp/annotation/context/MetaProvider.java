package org.springframework.ai.mcp.annotation.context;

import java.util.Map;

/**
 * Supplies the {@code _meta} of a generated definition. Implementations need a no-arg
 * constructor.
 */
public interface MetaProvider {

	/**
	 * The metadata, or {@code null} to omit {@code _meta}.
	 */
	Map<String, Object> getMeta();

}
