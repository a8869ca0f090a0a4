package org.springframework.ai.mcp.annotation.context;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The default {@link MetaProvider}: no metadata, so no {@code _meta} is set.
 */
public class DefaultMetaProvider implements MetaProvider {

	@Override
	public @Nullable Map<String, Object> getMeta() {
		return null;
	}

}
