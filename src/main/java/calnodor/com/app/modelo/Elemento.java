/*
 * Serializable data holder for a game element: id, name, drawable resource id, height and width,
 * plus a description and a state that can be set but have no getters here. The fixed
 * serialVersionUID keeps serialized instances readable while the fields stay compatible.
 */
package calnodor.com.app.modelo;

import java.io.Serializable;

public class Elemento implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private int id;
	private String nombre;
	private int idDrawable;
	private int alto;
	private int ancho;
	private String descripcion;
	private boolean estado;
	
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
	public int getIdDrawable() {
		return idDrawable;
	}
	public void setIdDrawable(int idDrawable) {
		this.idDrawable = idDrawable;
	}
	public int getAlto() {
		return alto;
	}
	public void setAlto(int alto) {
		this.alto = alto;
	}
	public int getAncho() {
		return ancho;
	}
	public void setAncho(int ancho) {
		this.ancho = ancho;
	}
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	public void setEstado(boolean estado) {
		this.estado = estado;
	}
}
