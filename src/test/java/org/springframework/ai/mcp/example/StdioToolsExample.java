/*
 * Serves the ExampleTools methods as modern tools over standard input and output. The two stream
 * wrappers share a semaphore: the output releases a permit for each response it writes, and the
 * input counts the requests it reads. At end of input, the input waits for one permit per request
 * before reporting the end, so answers still pending get written first. main blocks until the
 * transport finishes.
 */
package org.springframework.ai.mcp.example;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.modern.JsonRpc;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.McpServer;
import io.modelcontextprotocol.modern.server.McpSyncNotifier;
import io.modelcontextprotocol.modern.server.feature.McpSyncTool;
import io.modelcontextprotocol.modern.server.feature.McpSyncToolRepository;
import io.modelcontextprotocol.modern.server.feature.ToolsFeature;
import io.modelcontextprotocol.modern.server.feature.ToolsPage;
import io.modelcontextprotocol.modern.server.transport.StdioMcpTransport;

import java.io.BufferedReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.mcp.annotation.McpTool;
import org.springframework.ai.mcp.annotation.provider.tool.SyncModernMcpToolProvider;

/**
 * The library's example: three annotated tools served on the modern (2026-07-28)
 * {@link McpServer} over stdio, until standard input ends.
 */
public final class StdioToolsExample {

	private StdioToolsExample() {
	}

	public static void main(String[] args) {
		List<McpSyncTool> tools = new SyncModernMcpToolProvider(List.of(new ExampleTools())).getTools();
		McpServer server = McpServer.builder()
			.serverInfo(McpSchema.Implementation.builder("stdio-tools-example", "1.0").build())
			.feature(ToolsFeature.ofSync(new ListToolRepository(tools)))
			.build();
		McpJsonMapper jsonMapper = McpJsonDefaults.getMapper();
		// Starts empty; each response written adds one permit, and the input takes one per request
		// at the end.
		Semaphore answers = new Semaphore(0);
		new StdioMcpTransport(server, jsonMapper, new AnsweredInput(jsonMapper, answers),
				new AnswerCountingOutput(jsonMapper, answers))
			.start()
			.block();
	}

	/**
	 * A line that does not parse, or parses as another message type, counts as no match, so blank
	 * lines and bad lines are never counted.
	 */
	private static boolean isMessage(McpJsonMapper jsonMapper, String line, Class<?> type) {
		try {
			return type.isInstance(JsonRpc.deserializeMessage(jsonMapper, line));
		}
		catch (IOException | RuntimeException ex) {
			return false;
		}
	}

	/**
	 * Standard input that reports its end only once every request read has been answered:
	 * the transport drops the requests still running when its input ends.
	 */
	static final class AnsweredInput extends InputStream {

		private final BufferedReader reader = new BufferedReader(
				new InputStreamReader(System.in, StandardCharsets.UTF_8));

		private final McpJsonMapper jsonMapper;

		private final Semaphore answers;

		/**
		 * Requests read so far; incremented only in read and used once, at end of input.
		 */
		private int requests;

		/**
		 * The current line with its newline. It starts empty so the first read fetches a line.
		 */
		private byte[] line = new byte[0];

		private int position;

		AnsweredInput(McpJsonMapper jsonMapper, Semaphore answers) {
			this.jsonMapper = jsonMapper;
			this.answers = answers;
		}

		@Override
		public int read() throws IOException {
			byte[] single = new byte[1];
			// A negative count means end of input, and the mask turns the signed byte into 0 to
			// 255 as InputStream.read requires.
			return read(single, 0, 1) < 0 ? -1 : single[0] & 0xff;
		}

		/**
		 * Hands on at most the rest of one line, so the transport handles each line before
		 * the next is read.
		 */
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			// The loop runs only when the current line is used up. Even an empty line yields "\n",
			// so each pass that reads a line ends the loop.
			while (this.position == this.line.length) {
				String next = this.reader.readLine();
				if (next == null) {
					// If three requests were read, this waits for three responses. Permits
					// released earlier are already counted, so it does not wait when all were
					// answered.
					this.answers.acquireUninterruptibly(this.requests);
					return -1;
				}
				// Notifications and client responses get no answer, so only requests are counted.
				if (isMessage(this.jsonMapper, next, JsonRpc.JSONRPCRequest.class)) {
					this.requests++;
				}
				// readLine drops the line ending, so it is put back to keep message boundaries for
				// the transport.
				this.line = (next + "\n").getBytes(StandardCharsets.UTF_8);
				this.position = 0;
			}
			// A line longer than the buffer is handed on across several calls, with position
			// tracking how far it has gone.
			int count = Math.min(length, this.line.length - this.position);
			System.arraycopy(this.line, this.position, buffer, offset, count);
			this.position += count;
			return count;
		}

	}

	/**
	 * Standard output that counts the responses written, one message a write.
	 */
	static final class AnswerCountingOutput extends FilterOutputStream {

		private final McpJsonMapper jsonMapper;

		private final Semaphore answers;

		AnswerCountingOutput(McpJsonMapper jsonMapper, Semaphore answers) {
			super(System.out);
			this.jsonMapper = jsonMapper;
			this.answers = answers;
		}

		@Override
		public void write(byte[] bytes, int offset, int length) throws IOException {
			this.out.write(bytes, offset, length);
			// Flushing each message lets the client read it at once instead of waiting on
			// buffering.
			this.out.flush();
			// Only whole responses release a permit; notifications written during a call do not.
			if (isMessage(this.jsonMapper, new String(bytes, offset, length, StandardCharsets.UTF_8),
					JsonRpc.JSONRPCResponse.class)) {
				this.answers.release();
			}
		}

	}

	/**
	 * The smallest repository: one page with every tool, found by name.
	 */
	public record ListToolRepository(List<McpSyncTool> tools) implements McpSyncToolRepository {

		@Override
		public ToolsPage list(McpRequestContext context, @Nullable String cursor) {
			// Every tool goes in one page, so the cursor is never used.
			return ToolsPage.of(this.tools.stream().map(McpSyncTool::definition).toList());
		}

		@Override
		public @Nullable McpSyncTool find(McpRequestContext context, String name) {
			// Returns null when no tool has the name.
			return this.tools.stream().filter(tool -> tool.definition().name().equals(name)).findFirst().orElse(null);
		}

	}

	/**
	 * Returned by rectangle and sent as structured output, since that tool generates an output
	 * schema.
	 */
	public record Rectangle(double width, double height, double area) {
	}

	public static class ExampleTools {

		@McpTool(description = "Greets a person by name")
		public String greet(String name) {
			return "Hello, " + name + "!";
		}

		@McpTool(description = "Measures a rectangle", generateOutputSchema = true,
				annotations = @McpTool.McpAnnotations(readOnlyHint = true, destructiveHint = false))
		public Rectangle rectangle(double width, double height) {
			return new Rectangle(width, height, width * height);
		}

		@McpTool(description = "Counts up to a number, reporting progress at each step")
		public String countTo(int limit, McpSyncNotifier notifier) {
			for (int i = 1; i <= limit; i++) {
				// Each step reports its count against the limit, so limit 3 sends progress 1, 2
				// and 3 of 3.
				notifier.progress(i, (double) limit, "counted " + i);
			}
			return "Counted to " + limit;
		}

	}

}
