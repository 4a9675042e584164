/*
 * Holds installation, device and location data as public static fields, each paired with a static
 * getter and setter that read or write that same field, so the process has one copy shared by
 * every caller. Values start as 0, false, 0.0 or null until something sets them. Direct field
 * writes and setter calls are interchangeable, since no setter checks or transforms its value.
 * Nothing here is synchronized or saved, so the data lives only in memory while the process runs.
 */
package calnodor.com.app.modelo;

public class Configuracion {
	
	public static int id;
	public static boolean primerAcceso;
	/**
	 * demo is a boolean here, but JSON.nuevaInstalacion takes demo as an int and
	 * JSON.nuevoRegistro returns it as a string, so values moving between them need converting.
	 */
	public static boolean demo;
	public static int idServer;
	public static String codigo;
	public static int idJuego;
	public static int idUser;
	public static String numeroSerie;
	public static String imei;
	public static String fabricante;
	public static String modelo;
	/**
	 * Stored as doubles; the JSON request methods send latitud and longitud as String.valueOf
	 * text, so 40.5 goes out as "40.5".
	 */
	public static double latitud;
	public static double longitud;
	public static String locale;
	public static String ciudad;
	public static String provincia;
	public static String pais;
	/**
	 * estado and accesosDisponibles are ints, the same type as the two slots of the array
	 * JSON.obtenerEstadoYAccesosUser returns, where -1 in a slot means that no value was read.
	 */
	public static int estado;
	/**
	 * fecha is a long, while the JSON request methods take fecha as a String, so passing it there
	 * requires turning it into text first.
	 */
	public static long fecha;
	public static int accesosDisponibles;
	public static int contadorInternet;
	public static String producto;
	public static String sdkVersion;
	
	public static int getId() {
		return id;
	}

	public static void setId(int id) {
		Configuracion.id = id;
	}

	public static int getIdServer() {
		return idServer;
	}

	public static void setIdServer(int idServer) {
		Configuracion.idServer = idServer;
	}

	public static boolean isPrimerAcceso() {
		return primerAcceso;
	}

	public static void setPrimerAcceso(boolean primerAcceso) {
		Configuracion.primerAcceso = primerAcceso;
	}
	
	public static void setIdJuego(int idJuego) {
		Configuracion.idJuego = idJuego;
	}

	public static int getIdJuego() {
		return idJuego;
	}

	public static boolean isDemo() {
		return demo;
	}

	public static void setDemo(boolean demo) {
		Configuracion.demo = demo;
	}

	public static String getCodigo() {
		return codigo;
	}

	public static void setCodigo(String codigo) {
		Configuracion.codigo = codigo;
	}

	public static int getIdUser() {
		return idUser;
	}

	public static void setIdUser(int idUser) {
		Configuracion.idUser = idUser;
	}

	public static String getImei() {
		return imei;
	}

	public static void setImei(String imei) {
		Configuracion.imei = imei;
	}

	public static String getNumeroSerie() {
		return numeroSerie;
	}

	public static void setNumeroSerie(String numeroSerie) {
		Configuracion.numeroSerie = numeroSerie;
	}

	public static double getLatitud() {
		return latitud;
	}

	public static void setLatitud(double latitud) {
		Configuracion.latitud = latitud;
	}

	public static double getLongitud() {
		return longitud;
	}

	public static void setLongitud(double longitud) {
		Configuracion.longitud = longitud;
	}

	public static String getCiudad() {
		return ciudad;
	}

	public static void setCiudad(String ciudad) {
		Configuracion.ciudad = ciudad;
	}

	public static String getProvincia() {
		return provincia;
	}

	public static void setProvincia(String provincia) {
		Configuracion.provincia = provincia;
	}

	public static String getPais() {
		return pais;
	}

	public static void setPais(String pais) {
		Configuracion.pais = pais;
	}

	public static int getEstado() {
		return estado;
	}

	public static void setEstado(int estado) {
		Configuracion.estado = estado;
	}

	public static long getFecha() {
		return fecha;
	}

	public static void setFecha(long fecha) {
		Configuracion.fecha = fecha;
	}

	public static String getLocale() {
		return locale;
	}

	public static void setLocale(String locale) {
		Configuracion.locale = locale;
	}

	public static int getAccesosDisponibles() {
		return accesosDisponibles;
	}

	public static void setAccesosDisponibles(int accesosDisponibles) {
		Configuracion.accesosDisponibles = accesosDisponibles;
	}

	public static int getContadorInternet() {
		return contadorInternet;
	}

	public static void setContadorInternet(int contadorInternet) {
		Configuracion.contadorInternet = contadorInternet;
	}

	public static String getFabricante() {
		return fabricante;
	}

	public static void setFabricante(String fabricante) {
		Configuracion.fabricante = fabricante;
	}

	public static String getModelo() {
		return modelo;
	}

	public static void setModelo(String modelo) {
		Configuracion.modelo = modelo;
	}

	public static String getProducto() {
		return producto;
	}

	public static void setProducto(String producto) {
		Configuracion.producto = producto;
	}

	public static String getSdkVersion() {
		return sdkVersion;
	}

	public static void setSdkVersion(String sdkVersion) {
		Configuracion.sdkVersion = sdkVersion;
	}
	
}
