/*
 * Pairs an int id with two Android Location references, posicion and puntoCentral. The constructor
 * and setters store the given objects directly, so later changes to those Locations show through
 * here. Unlike PartidaFigura, this class is not Serializable.
 */
package calnodor.com.app.modelo;

import android.location.Location;

public class Punto {
	
	private int id;
	private Location posicion;
	private Location puntoCentral;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Location getPosicion() {
		return posicion;
	}
	public void setPosicion(Location posicion) {
		this.posicion = posicion;
	}
	public Location getPuntoCentral() {
		return puntoCentral;
	}
	public void setPuntoCentral(Location puntoCentral) {
		this.puntoCentral = puntoCentral;
	}
	
	public Punto() { }
	
	public Punto(int id, Location posicion, Location puntoCentral) {
		super();
		this.id = id;
		this.posicion = posicion;
		this.puntoCentral = puntoCentral;
	}
	
}
