package org.springframework.ai.mcp.annotation.common;

import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.mcp.annotation.context.MetaProvider;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;

/**
 * Reads the {@code _meta} of a generated definition from the annotation's
 * {@link MetaProvider}.
 */
public final class MetaUtils {

	private MetaUtils() {
	}

	/**
	 * Creates the provider through its no-arg constructor and returns its metadata.
	 * @throws IllegalArgumentException if the provider cannot be created
	 */
	public static @Nullable Map<String, Object> getMeta(Class<? extends MetaProvider> metaProviderClass) {
		Assert.notNull(metaProviderClass, "metaProviderClass must not be null");
		try {
			return ReflectionUtils.accessibleConstructor(metaProviderClass).newInstance().getMeta();
		}
		catch (ReflectiveOperationException ex) {
			throw new IllegalArgumentException(
					"Failed to create meta provider " + metaProviderClass.getName() + " through its no-arg constructor",
					ex);
		}
	}

}
