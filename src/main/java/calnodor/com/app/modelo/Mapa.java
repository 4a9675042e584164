/*
 * Serializable map record: id, name, a path string, an int state, a sequence number and its list
 * of Figura points. The list is null until setFiguras is called, and the getter returns the stored
 * reference, so changes made through it change this map. Serializing a map also needs the list and
 * its figures to be serializable.
 */
package calnodor.com.app.modelo;

import java.io.Serializable;
import java.util.List;

public class Mapa implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private int id;
	private String nombre;
	private String path;
	private int estado;
	private int secuencial;
	private List<Figura> figuras;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public int getEstado() {
		return estado;
	}
	public void setEstado(int estado) {
		this.estado = estado;
	}
	public int getSecuencial() {
		return secuencial;
	}
	public void setSecuencial(int secuencial) {
		this.secuencial = secuencial;
	}
	public List<Figura> getFiguras() {
		return figuras;
	}
	public void setFiguras(List<Figura> figuras) {
		this.figuras = figuras;
	}
}
