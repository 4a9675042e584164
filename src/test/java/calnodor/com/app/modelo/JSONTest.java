package calnodor.com.app.modelo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calnodor.com.app.servidor.ServidorJuego;

@RunWith(RobolectricTestRunner.class)
public class JSONTest {

	private ServidorJuego servidor;

	@Before
	public void iniciarServidor() throws Exception {
		int puerto = puertoLibre();
		servidor = new ServidorJuego(puerto);
		servidor.iniciar();
		System.setProperty("servidor.url", "http://127.0.0.1:" + puerto);
	}

	@After
	public void detenerServidor() throws Exception {
		System.clearProperty("servidor.url");
		servidor.detener();
	}

	private static int puertoLibre() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int puerto = socket.getLocalPort();
		socket.close();
		return puerto;
	}

	private static List<String> registrar(String imei) {
		return JSON.nuevoRegistro(10, "Ana", imei, "serie", "ana@correo.example", "", -34.6, -58.4, "Ciudad", "Provincia", "Pais",
				"01-01-2024 10:00:00", "fabricante", "modelo", "producto", "35");
	}

	@Test
	public void registroDeJugadorNuevoYDeRegreso() {
		List<String> nuevo = registrar("imei1");
		assertEquals(Arrays.asList("20", "6", "1"), nuevo.subList(2, 5));
		assertEquals(Arrays.asList(nuevo.get(0), nuevo.get(1), "20", "1", "1"), registrar("imei1"));
	}

	@Test
	public void estadoDeInstalacion() {
		List<String> primera = registrar("imei1");
		assertArrayEquals(new int[] { 1, 20 }, JSON.obtenerEstadoYAccesosUser(Integer.parseInt(primera.get(0))));

		List<String> otra = registrar("imei2");
		assertEquals("2", otra.get(3));
		int id = JSON.nuevaInstalacion(1, Integer.parseInt(otra.get(1)), 10, "Ana", "imei2", "serie", "ana@correo.example", "", -34.6, -58.4,
				"Ciudad", "Provincia", "Pais", "01-01-2024 10:00:00", "fabricante", "modelo", "producto", "35", otra.get(0), otra.get(2));
		assertArrayEquals(new int[] { 1, 20 }, JSON.obtenerEstadoYAccesosUser(id));
		assertArrayEquals(new int[] { 0, 20 }, JSON.obtenerEstadoYAccesosUser(Integer.parseInt(primera.get(0))));
		assertArrayEquals(new int[] { -1, -1 }, JSON.obtenerEstadoYAccesosUser(id + 1));
	}

	@Test
	public void envioDeSentencias() throws Exception {
		String idUser = registrar("imei1").get(1);
		assertTrue(JSON.enviarDatosServer(Arrays.asList(
				"INSERT INTO mapas (idUser,idMapa,nombre,estado,secuencial) VALUES (" + idUser + ",3,*Parque*,1,0)",
				"UPDATE usuarios_datos SET puntos=120, rango=2, nivel=1, logros=0 WHERE idUser=" + idUser,
				"INSERT INTO partidas (idUser,idMapa,puntaje,tiempoTotal,distanciaRecorrida,monedas,piratas,objetos,preguntasCorrectas,totalPreguntas) VALUES(" + idUser + ",3,120,300,45.5,0,0,2,3,4)")));
		assertEquals("Parque", servidor.consultar("SELECT nombre FROM mapas WHERE idUser=?", idUser).getJSONObject(0).getString("nombre"));
		assertEquals(120, servidor.consultar("SELECT puntos FROM usuarios_datos WHERE idUser=?", idUser).getJSONObject(0).getInt("puntos"));

		assertFalse(JSON.enviarDatosServer(Arrays.asList("UPDATE usuarios SET columna_inexistente=1")));
	}

	@Test
	public void servidorSinRespuesta() throws Exception {
		System.setProperty("servidor.url", "http://127.0.0.1:" + puertoLibre());
		assertArrayEquals(new int[] { -1, -1 }, JSON.obtenerEstadoYAccesosUser(1));
		assertFalse(JSON.enviarDatosServer(Arrays.asList("UPDATE usuarios SET estado=1")));
	}
}
