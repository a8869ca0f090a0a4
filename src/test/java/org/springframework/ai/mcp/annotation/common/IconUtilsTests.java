/*
 * Checks that the icons of a McpTool annotation become legacy and modern Icon records with the
 * same values. Blank fields are expected to be dropped, and an empty array is expected to give
 * null rather than an empty list.
 */
package org.springframework.ai.mcp.annotation.common;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.ai.mcp.annotation.McpIcon;
import org.springframework.ai.mcp.annotation.McpTool;

import static org.assertj.core.api.Assertions.assertThat;

class IconUtilsTests {

	/**
	 * The first icon sets every field. The second has a blank mime type, an empty theme and no
	 * sizes, and all three are expected as null below.
	 */
	@McpTool(icons = { @McpIcon(src = "https://example.com/a.svg", mimeType = "image/svg+xml", sizes = "any",
			theme = "dark"), @McpIcon(src = "https://example.com/b.png", mimeType = " ", theme = "") })
	void withIcons() {
	}

	@Test
	void turnsIconsIntoBothProtocolsDroppingBlankMimeTypesAndThemes() throws Exception {
		McpIcon[] icons = getClass().getDeclaredMethod("withIcons").getAnnotation(McpTool.class).icons();

		// The single sizes string "any" is expected as a one-element list.
		assertThat(IconUtils.toIcons(icons)).containsExactly(
				new io.modelcontextprotocol.spec.McpSchema.Icon("https://example.com/a.svg", "image/svg+xml",
						List.of("any"), "dark"),
				new io.modelcontextprotocol.spec.McpSchema.Icon("https://example.com/b.png", null, null, null));
		assertThat(IconUtils.toModernIcons(icons)).containsExactly(
				new io.modelcontextprotocol.modern.McpSchema.Icon("https://example.com/a.svg", "image/svg+xml",
						List.of("any"), "dark"),
				new io.modelcontextprotocol.modern.McpSchema.Icon("https://example.com/b.png", null, null, null));
		// An empty array gives null in both forms, which matches the annotation's rule that no
		// icons omits icons.
		assertThat(IconUtils.toIcons(new McpIcon[0])).isNull();
		assertThat(IconUtils.toModernIcons(new McpIcon[0])).isNull();
	}

}
