// Stand-in for the game's web services (web_services_app/*.php): a loopback HTTP server over an in-memory H2 database.
package calnodor.com.app.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imitates the game's PHP web services with a loopback HTTP server over an in-memory H2 database
 * whose tables are created in the constructor; iniciar starts serving, and detener stops the
 * server and then closes the connection. Each request under /web_services_app/ has its form body
 * decoded as ISO-8859-1 and is dispatched on the last path segment. Every reply has status 200;
 * unknown paths and exceptions answer with "ERROR" text. A registration with an email not yet seen
 * creates a user with 20 accesses and demo 1 (tipo 6). Otherwise the installation with the same
 * imei gives tipo 1; failing that, the first by estado and then id descending gives tipo 2. A new
 * installation deactivates the user's earlier ones.
 */
public class ServidorJuego {

	private static final String TABLAS =
			"CREATE TABLE usuarios_datos (idUser INT AUTO_INCREMENT PRIMARY KEY, puntos INT, rango INT, nivel INT, logros INT);" +
			"CREATE TABLE usuarios (id INT AUTO_INCREMENT PRIMARY KEY, idUser INT, nombre VARCHAR, email1 VARCHAR, imei VARCHAR, accesosDisponibles INT, estado INT, demo INT);" +
			"CREATE TABLE accesos (idUser INT, fechaInicio VARCHAR, fechaFin VARCHAR, tiempoSesion INT, ciudad VARCHAR, provincia VARCHAR, pais VARCHAR);" +
			"CREATE TABLE mapas (idUser INT, idMapa INT, nombre VARCHAR, estado INT, secuencial INT);" +
			"CREATE TABLE pistas_mapa (idUser INT, idMapa INT, latitud DOUBLE, longitud DOUBLE, puntos INT, estado INT);" +
			"CREATE TABLE partidas (idUser INT, idMapa INT, puntaje INT, tiempoTotal INT, distanciaRecorrida DOUBLE, monedas INT, piratas INT, objetos INT, preguntasCorrectas INT, totalPreguntas INT);" +
			"CREATE TABLE ventas (id_user INT, id_juego INT, email VARCHAR, order_id VARCHAR, package_name VARCHAR, product_id VARCHAR, purchase_time VARCHAR, purchase_state VARCHAR, developer_payload VARCHAR, purchase_token VARCHAR, version_name VARCHAR);";

	private Connection conexion;
	private HttpServer servidor;

	public ServidorJuego(int puerto) throws Exception {
		JdbcDataSource origen = new JdbcDataSource();
		origen.setURL("jdbc:h2:mem:;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
		conexion = origen.getConnection();
		conexion.createStatement().execute(TABLAS);
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/web_services_app/", this::atender);
	}

	public void iniciar() {
		servidor.start();
	}

	public void detener() throws Exception {
		servidor.stop(0);
		conexion.close();
	}

	public JSONArray consultar(String sql, Object... valores) throws Exception {
		ResultSet rs = preparar(sql, valores).executeQuery();
		JSONArray filas = new JSONArray();
		while (rs.next()) {
			JSONObject fila = new JSONObject();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				fila.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
			filas.put(fila);
		}
		return filas;
	}

	private int ejecutar(String sql, Object... valores) throws Exception {
		PreparedStatement ps = preparar(sql, valores);
		ps.executeUpdate();
		ResultSet rs = ps.getGeneratedKeys();
		return rs.next() ? rs.getInt(1) : 0;
	}

	private PreparedStatement preparar(String sql, Object... valores) throws Exception {
		PreparedStatement ps = conexion.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < valores.length; i++)
			ps.setObject(i + 1, valores[i]);
		return ps;
	}

	private void atender(HttpExchange intercambio) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		for (String par : new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			String[] nv = par.split("=", 2);
			p.put(URLDecoder.decode(nv[0], StandardCharsets.ISO_8859_1), nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.ISO_8859_1) : "");
		}
		String ruta = intercambio.getRequestURI().getPath();
		String respuesta;
		try {
			switch (ruta.substring(ruta.lastIndexOf('/') + 1)) {
				case "registrar_usuario.php": respuesta = registrar(p); break;
				case "nueva_instalacion.php": respuesta = String.valueOf(instalar(p.get("idUser"), p, p.get("accesos"), p.get("demo"))); break;
				case "obtener_estado_y_accesos.php": respuesta = estado(p.get("id")); break;
				case "guardar_datos.php": respuesta = guardar(new JSONArray(p.get("datosServer"))); break;
				case "obtener_datos.php": respuesta = datos(p.get("idUser")); break;
				default: respuesta = "ERROR " + ruta;
			}
		} catch (Exception e) {
			respuesta = "ERROR " + e.getMessage();
		}
		byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
		intercambio.sendResponseHeaders(200, cuerpo.length);
		OutputStream os = intercambio.getResponseBody();
		os.write(cuerpo);
		os.close();
	}

	// tipo 6: jugador nuevo; 1: mismo dispositivo; 2: otro dispositivo (instalacion activa primero)
	private String registrar(Map<String, String> p) throws Exception {
		String sql = "SELECT id, idUser, accesosDisponibles, demo, imei FROM usuarios WHERE email1=? ORDER BY estado DESC, id DESC";
		JSONArray instalaciones = consultar(sql, p.get("email1"));
		int tipo = 2;
		if (instalaciones.length() == 0) {
			instalar(ejecutar("INSERT INTO usuarios_datos (puntos, rango, nivel, logros) VALUES (0, 1, 1, 0)"), p, 20, 1);
			instalaciones = consultar(sql, p.get("email1"));
			tipo = 6;
		}
		JSONObject i = instalaciones.getJSONObject(0);
		for (int n = 0; n < instalaciones.length() && tipo == 2; n++)
			if (instalaciones.getJSONObject(n).optString("imei").equals(p.get("imei"))) {
				i = instalaciones.getJSONObject(n);
				tipo = 1;
			}
		return String.format("[{\"id\":%d},{\"idUser\":%d},{\"accesos\":%d},{\"tipo\":%d},{\"demo\":%d}]",
				i.getInt("id"), i.getInt("idUser"), i.getInt("accesosDisponibles"), tipo, i.getInt("demo"));
	}

	private int instalar(Object idUser, Map<String, String> p, Object accesos, Object demo) throws Exception {
		ejecutar("UPDATE usuarios SET estado=0 WHERE idUser=?", idUser);
		return ejecutar("INSERT INTO usuarios (idUser, nombre, email1, imei, accesosDisponibles, estado, demo) VALUES (?, ?, ?, ?, ?, 1, ?)",
				idUser, p.get("nombre"), p.get("email1"), p.get("imei"), accesos, demo);
	}

	private String estado(String id) throws Exception {
		JSONArray datos = consultar("SELECT estado, accesosDisponibles FROM usuarios WHERE id=?", id);
		return datos.length() == 0 ? "[]" : new JSONObject().put("datos", datos).toString();
	}

	// cada sentencia llega con * en lugar de comillas
	private String guardar(JSONArray datos) throws Exception {
		for (int i = 0; i < datos.length(); i++)
			conexion.createStatement().execute(datos.getJSONObject(i).getString("dato").replace('*', '\''));
		return "OK";
	}

	private String datos(String idUser) throws Exception {
		return new JSONObject()
				.put("mapas", consultar("SELECT idMapa, nombre, secuencial FROM mapas WHERE idUser=? AND estado=1", idUser))
				.put("pistas_mapa", consultar("SELECT latitud, longitud, puntos, idMapa FROM pistas_mapa WHERE idUser=? AND estado=1", idUser))
				.put("datos", consultar("SELECT puntos, rango, nivel, logros FROM usuarios_datos WHERE idUser=?", idUser))
				.put("partidas", consultar("SELECT idMapa, puntaje, tiempoTotal, distanciaRecorrida, objetos, preguntasCorrectas, totalPreguntas FROM partidas WHERE idUser=?", idUser))
				.toString();
	}
}
