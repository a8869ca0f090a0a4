package org.springframework.ai.mcp.annotation.common;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.mcp.annotation.McpIcon;
import org.springframework.ai.mcp.modern.McpSchemaConverter;
import org.springframework.util.StringUtils;

/**
 * Converts a handler annotation's {@link McpIcon @McpIcon} entries to the generated icon
 * representation for the active protocol.
 */
public final class IconUtils {

	private IconUtils() {
	}

	/**
	 * Builds the icons for the current stable protocol, or {@code null} when no
	 * {@code @McpIcon} is declared.
	 */
	public static @Nullable List<McpSchema.Icon> toIcons(McpIcon[] icons) {
		// Returns null rather than an empty list, so the generated definition omits icons when
		// none are declared.
		if (icons.length == 0) {
			return null;
		}
		List<McpSchema.Icon> result = new ArrayList<>(icons.length);
		for (McpIcon icon : icons) {
			McpSchema.Icon.Builder builder = McpSchema.Icon.builder(icon.src());
			// hasText treats whitespace-only values as absent, so mimeType "  " is dropped just
			// like "".
			if (StringUtils.hasText(icon.mimeType())) {
				builder.mimeType(icon.mimeType());
			}
			if (icon.sizes().length > 0) {
				builder.sizes(List.of(icon.sizes()));
			}
			if (StringUtils.hasText(icon.theme())) {
				builder.theme(icon.theme());
			}
			result.add(builder.build());
		}
		return result;
	}

	/**
	 * Builds the icons for the modern protocol, or {@code null} when no {@code @McpIcon}
	 * is declared.
	 */
	public static @Nullable List<io.modelcontextprotocol.modern.McpSchema.Icon> toModernIcons(McpIcon[] icons) {
		// Modern icons are built from the stable ones, so both protocols follow the same omission
		// rules and null result.
		List<McpSchema.Icon> legacy = toIcons(icons);
		if (legacy == null) {
			return null;
		}
		return legacy.stream()
			.map(icon -> (io.modelcontextprotocol.modern.McpSchema.Icon) McpSchemaConverter.convert(icon,
					io.modelcontextprotocol.modern.McpSchema.Icon.class))
			.toList();
	}

}
