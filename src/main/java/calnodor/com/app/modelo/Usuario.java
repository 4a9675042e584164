/*
 * Holds the current user's profile as public static fields with matching static accessors, so the
 * process keeps one user at a time and every caller sees the same values. puntos, nivel and logros
 * are set independently: changing puntos never updates nivel or logros here. Fields start at 0 or
 * null until set.
 */
package calnodor.com.app.modelo;

public class Usuario {
	
	public static int id;
	public static String nombre;
	public static String email1;
	public static String email2;
	public static Rango rango;
	public static int puntos;
	public static int nivel;
	public static int logros;
	
	public static int getId() {
		return id;
	}
	public static void setId(int id) {
		Usuario.id = id;
	}
	public static String getNombre() {
		return nombre;
	}
	public static void setNombre(String nombre) {
		Usuario.nombre = nombre;
	}
	public static String getEmail1() {
		return email1;
	}
	public static void setEmail1(String email1) {
		Usuario.email1 = email1;
	}
	public static String getEmail2() {
		return email2;
	}
	public static void setEmail2(String email2) {
		Usuario.email2 = email2;
	}
	public static Rango getRango() {
		return rango;
	}
	public static void setRango(Rango rango) {
		Usuario.rango = rango;
	}
	public static int getNivel() {
		return nivel;
	}
	public static void setNivel(int nivel) {
		Usuario.nivel = nivel;
	}
	public static int getPuntos() {
		return puntos;
	}
	public static void setPuntos(int puntos) {
		Usuario.puntos = puntos;
	}
	public static int getLogros() {
		return logros;
	}
	public static void setLogros(int logros) {
		Usuario.logros = logros;
	}
	
}
