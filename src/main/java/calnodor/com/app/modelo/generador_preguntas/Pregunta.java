/*
 * Question with an id, its text and a list of Filtro; only the text has a setter, and the list is
 * stored and returned as given.
 */
package calnodor.com.app.modelo.generador_preguntas;

import java.util.List;

public class Pregunta {

	private int id;
	private String texto;
	private List<Filtro> filtros;
	
	public Pregunta(int id, String texto, List<Filtro> filtros) {
		this.id = id;
		this.texto = texto;
		this.filtros = filtros;
	}
	
	public int getId() {
		return id;
	}
	public String getTexto() {
		return texto;
	}
	public void setTexto(String texto) {
		this.texto = texto;
	}
	public List<Filtro> getFiltros() {
		return filtros;
	}
}
