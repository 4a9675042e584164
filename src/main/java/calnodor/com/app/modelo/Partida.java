/*
 * Serializable record of one game: its map, an int state, the figures and elements tied to it, and
 * its results (score, total time, distance walked, objects, correct and total questions).
 * Puntuacion receives an instance through an Intent extra and shows score, distance, objects and
 * correct answers. Only Partida(Mapa, int) creates the two lists; the no-argument constructor
 * leaves them null until set.
 */
package calnodor.com.app.modelo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Partida implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private int id;
	/**
	 * The whole Mapa is held, so serializing a game also serializes the map and its figures.
	 */
	private Mapa mapa;
	private int estado;
	private List<PartidaFigura> figurasPartida;
	private List<PartidaElemento> partidaElementos;
	private int puntaje;
	/**
	 * Puntuacion does not read this value; it shows the sum of its own time extras instead.
	 */
	private int tiempoTotal;
	private double distanciaRecorrida;
	private int objetos;
	private int preguntasCorrectas;
	private int totalPreguntas;
	
	public Partida() {
	}
	
	/**
	 * Both lists start as empty ArrayLists, which serialize along with the game.
	 */
	public Partida(Mapa mapa, int estado) {
		this.mapa = mapa;
		this.estado = estado;
		this.figurasPartida = new ArrayList<PartidaFigura>();
		this.partidaElementos = new ArrayList<PartidaElemento>();
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Mapa getMapa() {
		return mapa;
	}
	public void setMapa(Mapa mapa) {
		this.mapa = mapa;
	}
	public int getEstado() {
		return estado;
	}
	public void setEstado(int estado) {
		this.estado = estado;
	}
	public List<PartidaFigura> getFigurasPartida() {
		return figurasPartida;
	}
	public void setFigurasPartida(List<PartidaFigura> figurasPartida) {
		this.figurasPartida = figurasPartida;
	}
	public List<PartidaElemento> getPartidaElementos() {
		return partidaElementos;
	}
	/**
	 * Replaces the stored list reference; the given list is not copied.
	 */
	public void setPartidaElemento(List<PartidaElemento> partidaElementos) {
		this.partidaElementos = partidaElementos;
	}
	public int getPuntaje() {
		return puntaje;
	}
	public void setPuntaje(int puntaje) {
		this.puntaje = puntaje;
	}
	public int getTiempoTotal() {
		return tiempoTotal;
	}
	public void setTiempoTotal(int tiempoTotal) {
		this.tiempoTotal = tiempoTotal;
	}
	public double getDistanciaRecorrida() {
		return distanciaRecorrida;
	}
	public void setDistanciaRecorrida(double distanciaRecorrida) {
		this.distanciaRecorrida = distanciaRecorrida;
	}
	public int getObjetos() {
		return objetos;
	}
	public void setObjetos(int objetos) {
		this.objetos = objetos;
	}
	public int getPreguntasCorrectas() {
		return preguntasCorrectas;
	}
	public void setPreguntasCorrectas(int preguntasCorrectas) {
		this.preguntasCorrectas = preguntasCorrectas;
	}
	public int getTotalPreguntas() {
		return totalPreguntas;
	}
	public void setTotalPreguntas(int totalPreguntas) {
		this.totalPreguntas = totalPreguntas;
	}
}
