/*
 * Serializable map point carrying latitude, longitude and a point value, along with an id, a
 * String idFigura, a rumbo, a distance and four float coordinates. It has no logic: every field is
 * a plain getter and setter pair, so distance, rumbo and coordinates hold whatever callers last
 * wrote.
 */
package calnodor.com.app.modelo;

import java.io.Serializable;

public class Figura implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private int id;
	private String idFigura;
	private double latitud;
	private double longitud;
	private int puntos;
	private int rumbo;
	private double distancia;
	/**
	 * The four coordinates are stored as given; nothing here requires x1 to be at most x2 or y1 to
	 * be at most y2.
	 */
	private float x1;
	private float x2;
	private float y1;
	private float y2;
	
	/**
	 * Leaves every number at zero and idFigura null.
	 */
	public Figura() {
	}
	
	/**
	 * Sets only position and points; id, idFigura, rumbo, distance and coordinates keep their
	 * defaults until set.
	 */
	public Figura(double latitud, double longitud, int puntos) {
		this.latitud = latitud;
		this.longitud = longitud;
		this.puntos = puntos;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getIdFigura() {
		return idFigura;
	}
	public void setIdFigura(String idFigura) {
		this.idFigura = idFigura;
	}
	public double getLatitud() {
		return latitud;
	}
	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}
	public double getLongitud() {
		return longitud;
	}
	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}
	public int getPuntos() {
		return puntos;
	}
	public void setPuntos(int puntos) {
		this.puntos = puntos;
	}
	public int getRumbo() {
		return rumbo;
	}
	public void setRumbo(int rumbo) {
		this.rumbo = rumbo;
	}
	public double getDistancia() {
		return distancia;
	}
	public void setDistancia(double distancia) {
		this.distancia = distancia;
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
