/*
 * Serializable carrier for one question: its text, type, image and colour grids, correct-answer
 * grid and parts. The no-argument constructor leaves every field at its default, while the
 * three-argument one sets only id, texto and tipo, so the rest are filled in through setters.
 * Getters hand back the stored arrays and list themselves rather than copies, so a caller's change
 * shows up in this object.
 */
package calnodor.com.app.modelo;

import java.io.Serializable;
import java.util.List;

public class PreguntaTemporal implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private int id;
	private String texto;
	private int tipo;
	/**
	 * imagenes and colores may be jagged; nothing here ties their sizes to each other or to
	 * correctas.
	 */
	private String[][] imagenes;
	private int[][] colores; 
	private String letra;
	private String pregunta;
	private int[][] correctas;
	/**
	 * totalCorrectas is stored rather than computed from correctas, so setting correctas leaves it
	 * unchanged until setTotalCorrectas is called.
	 */
	private int totalCorrectas; 
	/**
	 * Serialization writes this list along with the object, so it succeeds only if the list passed
	 * in is itself Serializable, as ArrayList is.
	 */
	private List<String> partesPregunta;
	private String imagen;
	private int valor1;
	private int valor2;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTexto() {
		return texto;
	}
	public void setTexto(String texto) {
		this.texto = texto;
	}
	public int getTipo() {
		return tipo;
	}
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
	public String[][] getImagenes() {
		return imagenes;
	}
	public void setImagenes(String[][] imagenes) {
		this.imagenes = imagenes;
	}
	public int[][] getColores() {
		return colores;
	}
	public void setColores(int[][] colores) {
		this.colores = colores;
	}
	public void setLetra(String letra) {
		this.letra = letra;
	}
	public String getLetra() {
		return letra;
	}
	public void setPregunta(String pregunta) {
		this.pregunta = pregunta;
	}
	public String getPregunta() {
		return pregunta;
	}
	public int[][] getCorrectas() {
		return correctas;
	}
	public void setCorrectas(int[][] correctas) {
		this.correctas = correctas;
	}
	public int getTotalCorrectas() {
		return totalCorrectas;
	}
	public void setTotalCorrectas(int totalCorrectas) {
		this.totalCorrectas = totalCorrectas;
	}
	public List<String> getPartesPregunta() {
		return partesPregunta;
	}
	public void setPartesPregunta(List<String> partesPregunta) {
		this.partesPregunta = partesPregunta;
	}
	public String getImagen() {
		return imagen;
	}
	public void setImagen(String imagen) {
		this.imagen = imagen;
	}
	public int getValor1() {
		return valor1;
	}
	public void setValor1(int valor1) {
		this.valor1 = valor1;
	}
	public int getValor2() {
		return valor2;
	}
	public void setValor2(int valor2) {
		this.valor2 = valor2;
	}
	
	public PreguntaTemporal() { }
	
	public PreguntaTemporal(int id, String texto, int tipo) {
		super();
		this.id = id;
		this.texto = texto;
		this.tipo = tipo;
	}
}
