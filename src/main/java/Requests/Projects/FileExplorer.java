package Requests.Projects;

import Requests.Authentication.InvalidLoginOrPasswordException;
import Requests.Authentication.Token;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.Normalizer;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;

/**
 * Static helpers for a project's files on the server: upload, download as text, stream or local
 * file, and delete. Each call builds its own JAX-RS client.
 */
public class FileExplorer {

	/**
	 * Matches runs of combining marks, modifier letters and modifier symbols. It is applied after
	 * NFD decomposition, so accents come off as separate marks.
	 */
	private static final Pattern DIACRITICS_AND_FRIENDS = Pattern.compile("[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]+");

	/**
	 * Envia arquivos para o servidor
	 * @param host URL do servidor
	 * @param token Chave de acesso para os dados do usuário logado
	 * @param project Projeto que contém a pasta no servidor
	 * @param projectFolderPath Pasta onde o arquivo deve ser salvo
	 * @param localFilePath Local do arquivo
	 * @param fileName Nome do arquivo
	 * @throws ProjectOrFileNotFoundException Arquivo ou Projeto não existem
	 * @throws PermissionException Usuário sem permissão necessária
	 * @throws InvalidLoginOrPasswordException Token ou usuário inválidos
	 * @throws WebApplicationException Outra resposta de erro do servidor
	 * @return JSON clas FileUpload
	 */
	public static FileUpload uploadFile(String host, Token token, Project project, String projectFolderPath, String localFilePath, String fileName)
			throws ProjectOrFileNotFoundException, PermissionException, InvalidLoginOrPasswordException {
		// The part name "file" is the form field the request sends. The content disposition below
		// repeats it with fileName, which may differ from the local file's name.
		FileDataBodyPart filePart = new FileDataBodyPart("file", new File(localFilePath));
		FormDataMultiPart form = null;
		MultiPart multipartEntity = null;
		try {
			Client client = ClientBuilder.newClient();
			// MultiPartFeature must be registered, or Jersey has no writer for the multipart
			// entity.
			WebTarget webTarget = client.target(host).register(MultiPartFeature.class);

			filePart.setContentDisposition(FormDataContentDisposition.name("file").fileName(fileName).build());

			form = new FormDataMultiPart();

			form.field("uploadType", "multipart");

			// bodyPart returns the form itself, so multipartEntity and form point to the same
			// object.
			multipartEntity = form.bodyPart(filePart);
			// The folder path is appended as plain path segments, while the other calls use a
			// Base64 id.
			Response postResponse = webTarget
						.path("projects")
						.path(project.getId())
						.path("files")
						.path(projectFolderPath)
					.request("application/json;charset=UTF-8")
					.header("Authorization", "Bearer " + token.getAccessToken())
					.post(Entity.entity(multipartEntity, "multipart/form-data"));

			final int status = postResponse.getStatus();
			if (status == Response.Status.BAD_REQUEST.getStatusCode()) { // token ou usuário inválidos
				throw new InvalidLoginOrPasswordException();
			} else if (status == Response.Status.FORBIDDEN.getStatusCode())  { // usuário não autorizado
				throw new PermissionException();
			} else if (status == Response.Status.NOT_FOUND.getStatusCode()) { // projeto não encontrado
				throw new ProjectOrFileNotFoundException();
			} else if (postResponse.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) { // outro erro
				throw new WebApplicationException(postResponse);
			}
			return postResponse.readEntity(FileUpload.class);
		}
		finally {
			// Close failures are ignored so they cannot replace the returned result or an
			// exception already in flight.
			if(multipartEntity != null) {
				try {
					multipartEntity.close();
				} 
				catch(IOException ignored) {}
				multipartEntity = null;
			}

			if(form != null) {
				try {
					form.close();
				} 
				catch(IOException ignored) {}
				form = null;			
			}
		}
	}

	/**
	 * Removes spaces, quotes and punctuation, then accents. Example: "Relatório final (v2).txt"
	 * becomes "Relatoriofinalv2.txt".
	 */
	private static String validateFileName(String fileName) {
		return stripDiacritics(fileName.replaceAll("[ \"'!@#$%¨&*()+`´{}^~:;?/°><,|\\[\\]\\\\]", ""));
	}

	/**
	 * Remove acentos usando uma expressão regular
	 * @param s String
	 * @return String sem acentos
	 */
	private static String stripDiacritics(String s) {
		// NFD splits "é" into "e" plus a combining acute accent, which the pattern then removes.
		s = Normalizer.normalize(s, Normalizer.Form.NFD);
		s = DIACRITICS_AND_FRIENDS.matcher(s).replaceAll("");
		return s;
	}

	/**
	 * Baixa arquivos e retorna o texto do mesmo
	 * @param host URL do servidor
	 * @param token Chave de acesso para os dados do usuário logado
	 * @param project Projeto que contém a pasta no servidor
	 * @param projectFolderPath Pasta contendo o arquivo
	 * @param fileName Nome do arquivo no servidor
	 * @return Texto do arquivo
	 * @throws ProjectOrFileNotFoundException Arquivo ou Projeto não existem
	 * @throws PermissionException Usuário sem permissão necessária
	 * @throws InvalidLoginOrPasswordException Token ou usuário inválidos
	 */
	public static String downloadTextFile(String host, Token token, Project project, String projectFolderPath, String fileName)
			throws ProjectOrFileNotFoundException, PermissionException, InvalidLoginOrPasswordException {
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = client.target(host);
		// O identificador do arquivo é o caminho em base64
		String fileId =  Base64.getEncoder().encodeToString((projectFolderPath.equals("root")? fileName.getBytes():
			(projectFolderPath + (fileName==null? "":"/" + fileName)).getBytes()));
		// The id is the Base64 of "folder/name", or of the name alone when the folder is "root".
		// For example, "docs" and "a.txt" give "ZG9jcy9hLnR4dA==". getBytes uses the platform
		// charset.
		WebTarget fileTarget = webTarget
					.path ("projects")
					.path (project.getId())
					.path ("files")
					.path (fileId);
		Invocation.Builder invocationBuilder = fileTarget.request();
		// The token type is concatenated directly with the token, so it must include its own
		// trailing space, as in "Bearer ".
		Response response = invocationBuilder.header ("Authorization", token.getTokenType() + token.getAccessToken()).get();

        // Only 200 returns content. 400, 403 and 404 map to exceptions, and any other status
        // returns null.
        final int status = response.getStatus();
		// Download realizado:
        if (status == Response.Status.OK.getStatusCode()) {
        	return response.readEntity(String.class);
        } else if (status == Response.Status.BAD_REQUEST.getStatusCode()) { // token ou usuário inválidos
        	throw new InvalidLoginOrPasswordException();
        } else if (status == Response.Status.FORBIDDEN.getStatusCode())  { // usuário não autorizado
        	throw new PermissionException();
        } else if (status == Response.Status.NOT_FOUND.getStatusCode()) { // arquivo ou projeto não encontrados
        	throw new ProjectOrFileNotFoundException();
        }
		client.close();
		return null;
	}

	/**
	 * Baixa arquivos binários e retorna o binário como um stream no encontrado no arquivo
	 * @param host URL do servidor
	 * @param token Chave de acesso para os dados do usuário logado
	 * @param project Projeto que contém a pasta no servidor
	 * @param projectFolderPath Pasta contendo o arquivo
	 * @param fileName Nome do arquivo no servidor
	 * @return Stream de bytes do arquivo
	 * @throws ProjectOrFileNotFoundException Arquivo ou Projeto não existem
	 * @throws PermissionException Usuário sem permissão necessária
	 * @throws InvalidLoginOrPasswordException Token ou usuário inválidos
	 */
	public static InputStream downloadBinaryFile(String host, Token token, Project project, String projectFolderPath, String fileName)
			throws ProjectOrFileNotFoundException, PermissionException, InvalidLoginOrPasswordException {
		// Uses the same id, header and status rules as downloadTextFile.
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = client.target(host);
		// O identificador do arquivo é o caminho em base64
		String fileId =  Base64.getEncoder().encodeToString((projectFolderPath.equals("root")? fileName.getBytes():
			(projectFolderPath + (fileName==null? "" : "/" + fileName)).getBytes()));
		WebTarget fileTarget = webTarget
					.path ("projects")
					.path (project.getId())
					.path ("files")
					.path (fileId);
		Invocation.Builder invocationBuilder = fileTarget.request();
		Response response = invocationBuilder.header ("Authorization", token.getTokenType() + token.getAccessToken()).get();

        final int status = response.getStatus();
		// Download realizado:
        if (status == Response.Status.OK.getStatusCode()) {
        	// The returned stream reads from the open response, so the caller should read and
        	// close it.
        	return response.readEntity(InputStream.class);
        } else if (status == Response.Status.BAD_REQUEST.getStatusCode()) { // token ou usuário inválidos
        	throw new InvalidLoginOrPasswordException();
        } else if (status == Response.Status.FORBIDDEN.getStatusCode())  { // usuário não autorizado
        	throw new PermissionException();
        } else if (status == Response.Status.NOT_FOUND.getStatusCode()) { // arquivo ou projeto não encontrados
        	throw new ProjectOrFileNotFoundException();
        }
		client.close();
		return null;
	}

	/**
	 * Baixa arquivos grandes do servidor através de um link de download
	 * @param host URL do servidor
	 * @param token Chave de acesso para os dados do usuário logado
	 * @param project Projeto que contém a pasta no servidor
	 * @param projectFolderPath Pasta contendo o arquivo
	 * @param fileName Nome do arquivo
	 * @param destinFileName Destino para o arquivo baixado
	 * @throws ProjectOrFileNotFoundException Arquivo ou Projeto não existem
	 * @throws PermissionException Usuário sem permissão necessária
	 * @throws InvalidLoginOrPasswordException Token ou usuário inválidos
	 * @throws WebApplicationException Outra resposta do servidor
	 * @throws UncheckedIOException Falha ao baixar ou gravar o arquivo
	 */
	public static void downloadLargeFile(String host, Token token, Project project, String projectFolderPath, String fileName , String destinFileName)
			throws ProjectOrFileNotFoundException, PermissionException, InvalidLoginOrPasswordException {
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = client.target(host);
		// O identificador do arquivo é o caminho em base64
		String fileId =  Base64.getEncoder().encodeToString((projectFolderPath.equals("root")? fileName.getBytes():
			(projectFolderPath + (fileName==null? "" : "/" + fileName)).getBytes()));
		// The "link" resource returns a FileLink. Its URL is fetched below without the
		// Authorization header.
		WebTarget linkTarget = webTarget
					.path ("projects")
					.path (project.getId())
					.path ("files")
					.path (fileId)
					.path("link");
		Invocation.Builder invocationBuilder = linkTarget.request("application/json;charset=UTF-8");
		Response response = invocationBuilder.header ("Authorization", token.getTokenType() + token.getAccessToken()).get();

        // Statuses other than 200, 400, 403 and 404 throw WebApplicationException.
        final int status = response.getStatus();
		// Download realizado:
        if (status == Response.Status.OK.getStatusCode()) {
        	// recebemos um endereço de download
        	FileLink link = response.readEntity(FileLink.class);

        	try {
        		File file = new File(destinFileName);
        		if (file.getParentFile() != null) {
        			file.getParentFile().mkdirs();
        		}
				// createNewFile leaves an existing file in place, and FileOutputStream then
				// truncates it before writing.
				file.createNewFile();
                URL website = new URL(link.getUrl());
                try (ReadableByteChannel rbc = Channels.newChannel(website.openStream());
                		FileOutputStream fos = new FileOutputStream(destinFileName)) {
                	// The source channel is blocking, so a single call copies until the remote stream
                	// ends.
                	fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                }

        	} catch (MalformedURLException e) {
                // I/O failures reach the caller, who would otherwise take a missing or partial file
                // for a download.
                throw new UncheckedIOException(e);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }

        } else if (status == Response.Status.BAD_REQUEST.getStatusCode()) { // token ou usuário inválidos
        	throw new InvalidLoginOrPasswordException();
        } else if (status == Response.Status.FORBIDDEN.getStatusCode())  { // usuário não autorizado
        	throw new PermissionException();
        } else if (status == Response.Status.NOT_FOUND.getStatusCode()) { // arquivo ou projeto não encontrados
        	throw new ProjectOrFileNotFoundException();
        } else {
        	throw new WebApplicationException(response);
        }
	}

	/**
	 * Remove o arquivo desejado no servidor
	 * @param host URL do servidor
	 * @param token Chave de acesso para os dados do usuário logado
	 * @param project Projeto que contém a pasta no servidor
	 * @param projectFolderPath Pasta contendo o arquivo
	 * @param fileName Nome do arquivo
	 * @throws ProjectOrFileNotFoundException Arquivo ou Projeto não existem
	 * @throws PermissionException Usuário sem permissão necessária
	 * @throws InvalidLoginOrPasswordException Token ou usuário inválidos
	 * @throws WebApplicationException Outra resposta de erro do servidor
	 */
	public static void removeFile(String host, Token token, Project project, String projectFolderPath, String fileName)
			throws ProjectOrFileNotFoundException, PermissionException, InvalidLoginOrPasswordException {
		Client client = ClientBuilder.newClient();
		WebTarget webTarget = client.target(host);
		// O identificador do arquivo é o caminho em base64
		String fileId =  Base64.getEncoder().encodeToString((projectFolderPath.equals("root")? fileName.getBytes():
			(projectFolderPath + (fileName==null? "" : "/" + fileName)).getBytes()));
		WebTarget fileTarget = webTarget
					.path ("projects")
					.path (project.getId())
					.path ("files")
					.path (fileId);
		Invocation.Builder invocationBuilder = fileTarget.request();
		Response response = invocationBuilder.header ("Authorization", token.getTokenType() + token.getAccessToken()).delete();

        // Other error statuses, such as 5xx, throw WebApplicationException.
        final int status = response.getStatus();
		// Se removeu ou não:
        if (status == Response.Status.BAD_REQUEST.getStatusCode()) { // token ou usuário inválidos
        	throw new InvalidLoginOrPasswordException();
        } else if (status == Response.Status.FORBIDDEN.getStatusCode())  { // usuário não autorizado
        	throw new PermissionException();
        } else if (status == Response.Status.NOT_FOUND.getStatusCode()) { // arquivo ou projeto não encontrados
        	throw new ProjectOrFileNotFoundException();
        } else if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) { // outro erro
        	throw new WebApplicationException(response);
        }
		client.close();
	}
}
