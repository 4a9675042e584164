/*
 * Question filter whose four fields are set only in the constructor and have no setters; the
 * arrays are returned as stored, so callers can change their contents.
 */
package calnodor.com.app.modelo.generador_preguntas;

public class Filtro {

	private int id;
	private String nombre;
	private String[][] base;
	private String[] baseLyN;
	
	public Filtro(int id, String nombre, String[][] base, String[] baseLyN) {
		this.id = id;
		this.nombre = nombre;
		this.base = base;
		this.baseLyN = baseLyN;
	}
	
	public int getId() {
		return id;
	}
	public String[][] getBase() {
		return base;
	}
	public String[] getBaseLyN() {
		return baseLyN;
	}
}
