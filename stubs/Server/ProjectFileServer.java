/*
 * Stand-in for the project-file server that FileExplorer talks to. The real server is not part of
 * this project; this one keeps the files on disk and checks the tokens it is started with.
 */
package Server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves the calls of FileExplorer: upload, download, download link and removal of a project's
 * files. The folder "root" is a project's top folder, and a file id is the Base64 of
 * "folder/name", or of "name" alone at "root".
 */
@javax.ws.rs.Path("/")
public class ProjectFileServer {
	private final Path folder;
	private final Map<String, Set<String>> grants;
	private final Set<String> projects = new HashSet<>();
	private final Map<String, Path> links = new ConcurrentHashMap<>();

	/**
	 * @param folder Folder that keeps the files, a subfolder per project
	 * @param grants The projects each token is granted; the projects named here are the known ones
	 */
	public ProjectFileServer(Path folder, Map<String, Set<String>> grants) {
		this.folder = folder;
		this.grants = grants;
		grants.values().forEach(projects::addAll);
	}

	/**
	 * Starts the server on this machine.
	 * @param port Port to listen on, 0 for a free one
	 * @param folder Folder that keeps the files
	 * @param grants The projects each token is granted
	 * @return The running server
	 */
	public static HttpServer start(int port, Path folder, Map<String, Set<String>> grants) {
		ResourceConfig config = new ResourceConfig().register(MultiPartFeature.class)
				.register(new ProjectFileServer(folder, grants));
		return JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/"), config);
	}

	/**
	 * Usage: port folder token=projectA,projectB [token=project ...]
	 * @param args Port, folder and the projects each token is granted
	 * @throws InterruptedException When the server is interrupted
	 */
	public static void main(String[] args) throws InterruptedException {
		Map<String, Set<String>> grants = new HashMap<>();
		for (String grant : Arrays.copyOfRange(args, 2, args.length)) {
			String[] tokenAndProjects = grant.split("=", 2);
			grants.put(tokenAndProjects[0], new HashSet<>(Arrays.asList(tokenAndProjects[1].split(","))));
		}
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), grants);
		System.out.println("Project-file stand-in on http://localhost:" + server.getAddress().getPort());
		Thread.currentThread().join();
	}

	/**
	 * Stores the part "file" under its file name in the folder of the project.
	 */
	@POST
	@javax.ws.rs.Path("projects/{project}/files/{folder: .+}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public Response upload(@HeaderParam("Authorization") String authorization, @PathParam("project") String project,
			@PathParam("folder") String projectFolder, @FormDataParam("file") InputStream content,
			@FormDataParam("file") FormDataContentDisposition disposition) throws IOException {
		checkAccess(authorization, project);
		// The header's bytes arrive read as ISO-8859-1, while FileExplorer sends the name in UTF-8.
		String name = new String(disposition.getFileName().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		String path = projectFolder.equals("root") ? name : projectFolder + "/" + name;
		Path file = fileOf(project, path);
		Files.createDirectories(file.getParent());
		Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
		Map<String, String> upload = new LinkedHashMap<>();
		upload.put("id", Base64.getEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8)));
		upload.put("name", name);
		return Response.ok(upload).build();
	}

	/**
	 * Answers the bytes of the file.
	 */
	@GET
	@javax.ws.rs.Path("projects/{project}/files/{fileId: .+}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response download(@HeaderParam("Authorization") String authorization, @PathParam("project") String project,
			@PathParam("fileId") String fileId) {
		return Response.ok(existingFile(authorization, project, fileId).toFile()).build();
	}

	/**
	 * Answers a link that downloads the file without the Authorization header.
	 */
	@GET
	@javax.ws.rs.Path("projects/{project}/files/{fileId: .+}/link")
	@Produces(MediaType.APPLICATION_JSON)
	public Response link(@HeaderParam("Authorization") String authorization, @PathParam("project") String project,
			@PathParam("fileId") String fileId, @Context UriInfo uriInfo) {
		String key = UUID.randomUUID().toString();
		links.put(key, existingFile(authorization, project, fileId));
		Map<String, String> link = new LinkedHashMap<>();
		link.put("url", uriInfo.getBaseUriBuilder().path("links").path(key).build().toString());
		return Response.ok(link).build();
	}

	/**
	 * Answers the bytes of the file a link points to.
	 */
	@GET
	@javax.ws.rs.Path("links/{key}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response linkedFile(@PathParam("key") String key) {
		Path file = links.get(key);
		if (file == null || !Files.isRegularFile(file)) {
			throw new NotFoundException();
		}
		return Response.ok(file.toFile()).build();
	}

	/**
	 * Deletes the file.
	 */
	@DELETE
	@javax.ws.rs.Path("projects/{project}/files/{fileId: .+}")
	public Response remove(@HeaderParam("Authorization") String authorization, @PathParam("project") String project,
			@PathParam("fileId") String fileId) throws IOException {
		Files.delete(existingFile(authorization, project, fileId));
		return Response.noContent().build();
	}

	/**
	 * Answers 400 for a missing or unknown token, 404 for an unknown project and 403 for a project
	 * the token is not granted.
	 */
	private void checkAccess(String authorization, String project) {
		String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
		Set<String> granted = token == null ? null : grants.get(token);
		if (granted == null) {
			throw new BadRequestException();
		}
		if (!projects.contains(project)) {
			throw new NotFoundException();
		}
		if (!granted.contains(project)) {
			throw new ForbiddenException();
		}
	}

	/**
	 * Checks the access, then answers 404 when the file of the id does not exist.
	 */
	private Path existingFile(String authorization, String project, String fileId) {
		checkAccess(authorization, project);
		Path file = fileOf(project, new String(Base64.getDecoder().decode(fileId), StandardCharsets.UTF_8));
		if (!Files.isRegularFile(file)) {
			throw new NotFoundException();
		}
		return file;
	}

	private Path fileOf(String project, String path) {
		return folder.resolve(project).resolve(path);
	}
}
