/*
 * Checks each FileExplorer call end to end against a ProjectFileServer on a free local port, with
 * a fresh server folder for every test. The server is started before each test with token1 granted
 * projectA and token2 granted projectB, and it is stopped after each one. The helper upload sends
 * a file first, so that the later calls have something to read. The last two tests check how
 * refusals and server errors surface as exceptions.
 */
package Requests.Projects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.WebApplicationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import Requests.Authentication.InvalidLoginOrPasswordException;
import Requests.Authentication.Token;
import Server.ProjectFileServer;

/**
 * Runs each job of FileExplorer against the stand-in server, started on a free port.
 */
public class FileExplorerTest {
	/**
	 * Gives every test its own folder, removed afterwards, holding both the server's files and the
	 * local files, so no test sees another's uploads.
	 */
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	private final Token token = new Token("token1", "Bearer ");
	private final Project project = new Project("projectA");
	private HttpServer server;
	private String host;

	@Before
	public void startServer() throws Exception {
		// projectB is granted only to token2, so for token1 it is a known project it may not
		// touch: the server answers 403 for it, not 404.
		Map<String, Set<String>> grants = new HashMap<>();
		grants.put("token1", Collections.singleton("projectA"));
		grants.put("token2", Collections.singleton("projectB"));
		// Port 0 lets the system pick a free port, so host is built from the port actually bound.
		server = ProjectFileServer.start(0, temporary.newFolder("server").toPath(), grants);
		host = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private FileUpload upload(String folder, String name, String text) throws Exception {
		// TemporaryFolder gives the local file a random name, so the name on the server comes only
		// from the name argument.
		File local = temporary.newFile();
		Files.write(local.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return FileExplorer.uploadFile(host, token, project, folder, local.getPath(), name);
	}

	@Test
	public void uploadAnswersTheIdOfTheFolderAndName() throws Exception {
		FileUpload upload = upload("docs/2024", "a.txt", "abc");

		// The server joins folder and name as "docs/2024/a.txt" and answers the Base64 of that
		// whole path, so the id covers the nested folder.
		assertEquals(Base64.getEncoder().encodeToString("docs/2024/a.txt".getBytes()), upload.getId());
		assertEquals("a.txt", upload.getName());
	}

	@Test
	public void downloadTextFileReadsAFileAtRoot() throws Exception {
		upload("root", "notes.txt", "first line");

		assertEquals("first line", FileExplorer.downloadTextFile(host, token, project, "root", "notes.txt"));
	}

	@Test
	public void downloadBinaryFileReadsAFileInANestedFolder() throws Exception {
		upload("docs/2024", "data.bin", "bytes");

		ByteArrayOutputStream read = new ByteArrayOutputStream();
		try (InputStream stream = FileExplorer.downloadBinaryFile(host, token, project, "docs/2024", "data.bin")) {
			int b;
			while ((b = stream.read()) != -1) {
				read.write(b);
			}
		}
		assertArrayEquals("bytes".getBytes(StandardCharsets.UTF_8), read.toByteArray());
	}

	@Test
	public void downloadLargeFileWritesIntoANewFolder() throws Exception {
		upload("docs", "big.txt", "large content");
		// Neither new nor new/folder exists yet, so this checks that downloadLargeFile creates the
		// missing parents.
		File destination = new File(temporary.getRoot(), "new/folder/big.txt");

		FileExplorer.downloadLargeFile(host, token, project, "docs", "big.txt", destination.getPath());

		assertEquals("large content", new String(Files.readAllBytes(destination.toPath()), StandardCharsets.UTF_8));
		// A destination that cannot be written is an error, not a download.
		assertThrows(UncheckedIOException.class, () -> FileExplorer.downloadLargeFile(host, token, project, "docs",
				"big.txt", destination.getParent()));
	}

	@Test
	public void removeFileDeletesIt() throws Exception {
		upload("docs", "old.txt", "gone");

		FileExplorer.removeFile(host, token, project, "docs", "old.txt");

		// Once the file is gone the server answers 404, which FileExplorer is expected to report
		// as ProjectOrFileNotFoundException.
		assertThrows(ProjectOrFileNotFoundException.class,
				() -> FileExplorer.downloadTextFile(host, token, project, "docs", "old.txt"));
	}

	@Test
	public void serverRefusalsBecomeExceptions() throws Exception {
		// The server checks the token before the project, so an unknown token fails with 400 even
		// for projectA; that is expected as InvalidLoginOrPasswordException.
		Token unknown = new Token("unknown", "Bearer ");
		assertThrows(InvalidLoginOrPasswordException.class,
				() -> FileExplorer.downloadTextFile(host, unknown, project, "root", "a.txt"));
		assertThrows(InvalidLoginOrPasswordException.class, () -> FileExplorer.uploadFile(host, unknown, project,
				"root", temporary.newFile().getPath(), "a.txt"));
		// projectB exists but is not granted to token1, so the server answers 403, which is
		// expected as PermissionException.
		assertThrows(PermissionException.class,
				() -> FileExplorer.downloadBinaryFile(host, token, new Project("projectB"), "root", "a.txt"));
		assertThrows(PermissionException.class,
				() -> FileExplorer.removeFile(host, token, new Project("projectB"), "root", "a.txt"));
		assertThrows(ProjectOrFileNotFoundException.class,
				() -> FileExplorer.downloadLargeFile(host, token, project, "docs", "missing.txt", "unused"));
	}

	@Test
	public void serverErrorsBecomeExceptions() throws Exception {
		// A second server on a free port answers 500 with no body to every path, so these checks
		// do not depend on ProjectFileServer.
		HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		String failingHost = "http://localhost:" + failing.getAddress().getPort();
		try {
			assertThrows(WebApplicationException.class, () -> FileExplorer.uploadFile(failingHost, token, project,
					"root", temporary.newFile().getPath(), "a.txt"));
			assertThrows(WebApplicationException.class,
					() -> FileExplorer.downloadLargeFile(failingHost, token, project, "docs", "a.txt", "unused"));
			assertThrows(WebApplicationException.class,
					() -> FileExplorer.removeFile(failingHost, token, project, "docs", "a.txt"));
		} finally {
			// Kept in finally so the server does not outlive a failed assertion.
			failing.stop(0);
		}
	}
}
