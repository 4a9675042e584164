/*
 * Plain rank record, not serializable: id, name, desde and hasta bounds, and points; desde has
 * only a setter. Puntuacion multiplies getPuntos() by the current level to get the points needed
 * for the next level.
 */
package calnodor.com.app.modelo;

public class Rango {

	private int id;
	private String nombre;
	private int desde;
	private int hasta;
	private int puntos;
	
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
	public void setDesde(int desde) {
		this.desde = desde;
	}
	public int getHasta() {
		return hasta;
	}
	public void setHasta(int hasta) {
		this.hasta = hasta;
	}
	public int getPuntos() {
		return puntos;
	}
	public void setPuntos(int puntos) {
		this.puntos = puntos;
	}
}
