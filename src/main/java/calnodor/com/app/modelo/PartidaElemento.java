/*
 * Serializable link between a game and an Elemento, with a boolean state, points, distance, rumbo
 * and four float coordinates; id has only a setter. Each instance refers to its Partida while
 * Partida keeps a list of these, so serialization follows a cycle. Java serialization writes each
 * object once and restores the back references.
 */
package calnodor.com.app.modelo;

import java.io.Serializable;

public class PartidaElemento implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private int id;
	private Partida partida;
	private Elemento elemento;
	private boolean estado;
	private int puntos;
	private double distancia;
	private int rumbo;
	private float x1;
	private float x2;
	private float y1;
	private float y2;
	
	public void setId(int id) {
		this.id = id;
	}
	public Partida getPartida() {
		return partida;
	}
	public void setPartida(Partida partida) {
		this.partida = partida;
	}
	public Elemento getElemento() {
		return elemento;
	}
	public void setElemento(Elemento elemento) {
		this.elemento = elemento;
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
	public double getDistancia() {
		return distancia;
	}
	public void setDistancia(double distancia) {
		this.distancia = distancia;
	}
	public int getRumbo() {
		return rumbo;
	}
	public void setRumbo(int rumbo) {
		this.rumbo = rumbo;
	}
	public float getX1() {
		return x1;
	}
	public void setX1(float x1) {
		this.x1 = x1;
	}
	public float getX2() {
		return x2;
	}
	public void setX2(float x2) {
		this.x2 = x2;
	}
	public float getY1() {
		return y1;
	}
	public void setY1(float y1) {
		this.y1 = y1;
	}
	public float getY2() {
		return y2;
	}
	public void setY2(float y2) {
		this.y2 = y2;
	}
}
