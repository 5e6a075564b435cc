/*
 * Runs the five FileExplorer calls against the server at args[0]. It uploads the local file
 * args[3] into the folder "examples" under its own file name, then reads it back as text, as a
 * stream and through downloadLargeFile into a temporary folder. Finally it removes the file and
 * shows that reading it again fails. All calls share the host, token and project built from the
 * arguments.
 */
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import Requests.Authentication.Token;
import Requests.Projects.FileExplorer;
import Requests.Projects.FileUpload;
import Requests.Projects.Project;
import Requests.Projects.ProjectOrFileNotFoundException;

/**
 * Calls the five jobs of FileExplorer in turn and prints what came back.
 * Usage: host token projectId localFile
 */
public class FileExplorerExample {

	/**
	 * @param args URL do servidor, chave de acesso, id do projeto e arquivo local
	 * @throws Exception Qualquer falha de uma das chamadas
	 */
	public static void main(String[] args) throws Exception {
		String host = args[0];
		Token token = new Token(args[1], "Bearer ");
		Project project = new Project(args[2]);
		String folder = "examples";
		// Only the last path element is kept, so "/tmp/a.txt" becomes "a.txt", and every later
		// call finds the file on the server by that name.
		String name = new File(args[3]).getName();

		FileUpload upload = FileExplorer.uploadFile(host, token, project, folder, args[3], name);
		System.out.println("uploaded: id " + upload.getId() + ", name " + upload.getName());

		System.out.println("text: " + FileExplorer.downloadTextFile(host, token, project, folder, name));

		long bytes = 0;
		try (InputStream stream = FileExplorer.downloadBinaryFile(host, token, project, folder, name)) {
			while (stream.read() != -1) {
				bytes++;
			}
		}
		System.out.println("stream: " + bytes + " bytes");

		// The folder "link" is not created here; making it is left to downloadLargeFile, as the
		// test with a new folder expects.
		Path local = Files.createTempDirectory("example").resolve("link").resolve(name);
		FileExplorer.downloadLargeFile(host, token, project, folder, name, local.toString());
		System.out.println("link: " + local + ", " + Files.size(local) + " bytes");

		FileExplorer.removeFile(host, token, project, folder, name);
		System.out.println("removed: " + name);
		try {
			FileExplorer.downloadTextFile(host, token, project, folder, name);
		} catch (ProjectOrFileNotFoundException e) {
			System.out.println("after removal: " + e);
		}
	}
}
