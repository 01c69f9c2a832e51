/*
 * Runs each command-line program's main in-process and checks what it leaves behind. System.out is
 * swapped for a byte buffer before each test and put back after it, so output can be compared as a
 * string. Each test checks one of: the printed text, a file in the working directory, or that no
 * HTTP request was attempted. Files a test creates are deleted in finally blocks, so a failing
 * main leaves nothing behind.
 */
package com.dranevex.message.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The command-line programs, run as `java` runs them: main() in the working directory. */
public class ProgramsTest {
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void captureOut() {
		// Autoflush pushes each println into the buffer straight away.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOut() {
		System.setOut(stdout);
	}

	private String output() {
		// Carriage returns are dropped so Windows line endings compare as plain \n.
		return new String(out.toByteArray(), StandardCharsets.UTF_8).replace("\r", "");
	}

	@Test
	public void classTestPrintsTheParsedPackage() {
		ClassTest.main(new String[0]);
		// This prefix is Object's default toString form, the class name and then @, so the program
		// printed a parsed UiPackageInfo.
		assertTrue(output(), output().startsWith("com.dranevex.message.pack.UiPackageInfo@"));
	}

	@Test
	public void dataAnalyzePrintsThePointsOfTerminal2Log() throws IOException {
		File log = new File("terminal2.log");
		Files.write(log.toPath(), ("[{\"t\":0,\"pt\":{\"id\":1,\"x\":10,\"y\":20,\"s\":1}},"
				+ "{\"t\":0,\"pt\":{\"id\":2,\"x\":5,\"y\":5,\"s\":1}},{\"t\":4},"
				+ "{\"t\":1,\"pt\":{\"id\":1,\"x\":11.5,\"y\":21,\"s\":2}}]\n"
				+ "[{\"t\":0,\"pt\":{\"id\":1,\"x\":3,\"y\":4,\"s\":0}}]\n").getBytes(StandardCharsets.UTF_8));
		try {
			DataAnalyze.main(new String[0]);
		} finally {
			// Deleted in finally so the working directory is left clean even if main throws.
			log.delete();
		}
		// Only the id 1 points appear, as [x,y,s] with x and y printed as doubles, and each log
		// line ends with a blank line; the id 2 point and the t 4 entry with no pt print nothing.
		assertEquals("[10.0,20.0,1]\n[11.5,21.0,2]\n\n[3.0,4.0,0]\n\n", output());
	}

	@Test
	public void messageTestWritesItsFile() {
		File png = new File("456.png");
		// Deleted first so that isFile proves this run created the file.
		png.delete();
		try {
			MessageTest.main(new String[0]);
			assertTrue(png.isFile());
			// The file must exist and be empty.
			assertEquals(0, png.length());
		} finally {
			png.delete();
		}
	}

	@Test
	public void httpPostTestMakesNoRequest() {
		final List<URI> asked = new ArrayList<URI>();
		ProxySelector before = ProxySelector.getDefault();
		// Any HTTP request would ask the selector first; it would be sent to a closed local port.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				asked.add(uri);
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new java.net.InetSocketAddress("127.0.0.1", 9)));
			}

			// Left empty: failed connections are not the concern of this test.
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			HttpPostTest.main(new String[0]);
		} finally {
			// Restored in finally so later tests get the earlier selector back.
			ProxySelector.setDefault(before);
		}
		// An empty list means select was never called for any URI.
		assertEquals(Collections.emptyList(), asked);
	}
}
