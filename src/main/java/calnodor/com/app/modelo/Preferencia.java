/*
 * Holds game preferences as public static fields, with static getters and setters that touch those
 * same fields, giving one shared in-memory copy for the whole process. Until set, the fields are
 * 0, false or null. No setter checks its value, so no range is enforced here for any int setting.
 */
package calnodor.com.app.modelo;

public class Preferencia {
	
	public static String preguntas;
	public static boolean sonido;
	/**
	 * idioma is stored as an int, unlike Configuracion.locale, which is a String.
	 */
	public static int idioma;
	/**
	 * tiempoJuego and activarTiempo are separate fields; setting one never changes the other.
	 */
	public static int tiempoJuego; 
	public static boolean activarTiempo;
	public static boolean voz;
	public static boolean mayuscula;
	public static int deteccionMapa;
	public static int distanciaTocar;
	public static int distanciaFiguras;	

	public static int getDistanciaFiguras() {
		return distanciaFiguras;
	}

	public static void setDistanciaFiguras(int distanciaFiguras) {
		Preferencia.distanciaFiguras = distanciaFiguras;
	}

	public static int getDistanciaTocar() {
		return distanciaTocar;
	}

	public static void setDistanciaTocar(int distanciaTocar) {
		Preferencia.distanciaTocar = distanciaTocar;
	}

	public static int getDeteccionMapa() {
		return deteccionMapa;
	}

	public static void setDeteccionMapa(int deteccionMapa) {
		Preferencia.deteccionMapa = deteccionMapa;
	}

	public static boolean isMayuscula() {
		return mayuscula;
	}

	public static void setMayuscula(boolean mayuscula) {
		Preferencia.mayuscula = mayuscula;
	}

	public static boolean isVoz() {
		return voz;
	}

	public static void setVoz(boolean voz) {
		Preferencia.voz = voz;
	}

	public static boolean isActivarTiempo() {
		return activarTiempo;
	}

	public static void setActivarTiempo(boolean activarTiempo) {
		Preferencia.activarTiempo = activarTiempo;
	}

	public static int getTiempoJuego() {
		return tiempoJuego;
	}

	public static void setTiempoJuego(int tiempoJuego) {
		Preferencia.tiempoJuego = tiempoJuego;
	}

	public static int getIdioma() {
		return idioma;
	}

	public static void setIdioma(int idioma) {
		Preferencia.idioma = idioma;
	}

	public static boolean isSonido() {
		return sonido;
	}

	public static void setSonido(boolean sonido) {
		Preferencia.sonido = sonido;
	}

	public static String getPreguntas() {
		return preguntas;
	}

	public static void setPreguntas(String preguntas) {
		Preferencia.preguntas = preguntas;
	}
	
}
