package Requests.Projects;

/**
 * Exceção que informa que o projeto (id) não existe ou o arquivo
 * não existe no projeto (id)
 */
public class ProjectOrFileNotFoundException extends Exception { }
