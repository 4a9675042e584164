/*
 * Serializable record linking one Figura to one Partida, together with the outcome of that
 * pairing: its points, a question, two int times and a distance. Java serialization writes the
 * referenced Partida, Figura and PreguntaTemporal along with it, and throws
 * NotSerializableException if any non-null one is not Serializable.
 */
package calnodor.com.app.modelo;

import java.io.Serializable;

public class PartidaFigura implements Serializable {

	/**
	 * Fixed at 1, so instances serialized earlier still read after compatible field changes;
	 * changing it makes old streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	
	private int id;
	private Partida partida;
	private Figura figura;
	private boolean estado;
	private int puntos;
	private PreguntaTemporal pregunta;
	private int tiempoBusqueda;
	private int tiempoPregunta;
	/**
	 * distancia is the only floating-point measure here; both times are plain ints with no unit
	 * fixed by this class.
	 */
	private double distancia;
	private boolean elemento; // si es false es una figura, de lo contario un elemento
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Partida getPartida() {
		return partida;
	}
	public void setPartida(Partida partida) {
		this.partida = partida;
	}
	public Figura getFigura() {
		return figura;
	}
	public void setFigura(Figura figura) {
		this.figura = figura;
	}
	public boolean isEstado() {
		return estado;
	}
	public void setEstado(boolean estado) {
		this.estado = estado;
	}
	public int getPuntos() {
		return puntos;
	}
	public void setPuntos(int puntos) {
		this.puntos = puntos;
	}
	public PreguntaTemporal getPregunta() {
		return pregunta;
	}
	public void setPregunta(PreguntaTemporal pregunta) {
		this.pregunta = pregunta;
	}
	public int getTiempoBusqueda() {
		return tiempoBusqueda;
	}
	public void setTiempoBusqueda(int tiempoBusqueda) {
		this.tiempoBusqueda = tiempoBusqueda;
	}
	public int getTiempoPregunta() {
		return tiempoPregunta;
	}
	public void setTiempoPregunta(int tiempoPregunta) {
		this.tiempoPregunta = tiempoPregunta;
	}
	public double getDistancia() {
		return distancia;
	}
	public void setDistancia(double distancia) {
		this.distancia = distancia;
	}
	public boolean isElemento() {
		return elemento;
	}
	public void setElemento(boolean elemento) {
		this.elemento = elemento;
	}
}
