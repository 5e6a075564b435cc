/*
 * Wraps a project id that is fixed at construction and read back through getId.
 */
package Requests.Projects;

/**
 * Projeto no servidor, identificado pelo seu id
 */
public class Project {
	private String id;

	/**
	 * @param id Identificador do projeto no servidor
	 */
	public Project(String id) {
		this.id = id;
	}

	/**
	 * @return Identificador do projeto no servidor
	 */
	public String getId() {
		return id;
	}
}
