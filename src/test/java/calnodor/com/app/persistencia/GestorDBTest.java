/*
 * Exercises GestorDB against the Database opened before each test, in the call sequences the
 * screens use. The sequences cover a map and its clues, a game with clues and creatures from start
 * to finish, the queue of statements for the server, and user settings and progress. Each test
 * writes through GestorDB and reads back through another GestorDB query, so it checks both the
 * write and how columns map back into model objects. Exact counts, such as one enabled map or two
 * finished games, rely on each test starting with no such rows.
 */
package calnodor.com.app.persistencia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calnodor.com.app.Dispositivo;
import calnodor.com.app.R;
import calnodor.com.app.modelo.Elemento;
import calnodor.com.app.modelo.Figura;
import calnodor.com.app.modelo.Mapa;
import calnodor.com.app.modelo.Partida;
import calnodor.com.app.modelo.PartidaElemento;
import calnodor.com.app.modelo.PartidaFigura;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Usuario;

// La base de datos a traves de GestorDB, con las llamadas que hacen las pantallas.
@RunWith(RobolectricTestRunner.class)
public class GestorDBTest {

	/**
	 * Both fields are rebuilt before every test from the Robolectric application.
	 */
	private Context app;
	private Database db;

	@Before
	public void preparar() throws Exception {
		// Runs before the database is opened, so its device setup is already in place for
		// getDatabase.
		Dispositivo.preparar();
		app = RuntimeEnvironment.getApplication();
		db = Database.getDatabase(app);
	}

	@After
	public void terminar() throws Exception {
		Dispositivo.terminar();
	}

	/**
	 * Each clue moves 0.001 degrees north and west per index and scores 10+i. For i=1 at -34.6
	 * that gives (-34.599, -58.401, 11), as checked below.
	 */
	private static List<Figura> pistas(int n, double latitud) {
		List<Figura> figuras = new ArrayList<>();
		for (int i = 0; i < n; i++) figuras.add(new Figura(latitud + i * 0.001, -58.4 - i * 0.001, 10 + i));
		return figuras;
	}

	/**
	 * Returns null when the id is not among the enabled maps, which is how deletion is confirmed.
	 */
	private Mapa habilitado(int id) {
		for (Mapa m : GestorDB.obtenerMapasHabilitados(db)) if (m.getId() == id) return m;
		return null;
	}

	@Test
	public void unMapaConSusPistasSeGuardaLeeEditaYBorra() {
		// MapaManual al guardar uno nuevo.
		int id = GestorDB.nuevoMapa(db, "Plaza", "", 1);
		// The returned id is what attaches the clues to this map.
		assertTrue(id > 0);
		assertTrue(GestorDB.guardarFigurasDeMapa(db, pistas(4, -34.6), id));
		Mapa m = habilitado(id);
		assertEquals("Plaza", m.getNombre());
		assertEquals(1, m.getSecuencial());
		assertEquals(4, m.getFiguras().size());
		assertEquals(-34.599, m.getFiguras().get(1).getLatitud(), 1e-9);
		assertEquals(-58.401, m.getFiguras().get(1).getLongitud(), 1e-9);
		assertEquals(11, m.getFiguras().get(1).getPuntos());
		GestorDB.actualizarPathImageMapa(db, "Plaza", id);
		assertEquals("Plaza", habilitado(id).getPath());

		// MapaManual al editarlo: pistas nuevas, nombre e imagen nuevos.
		assertTrue(GestorDB.eliminarFiguras(db, id));
		GestorDB.guardarFigurasDeMapa(db, pistas(5, -35.0), id);
		GestorDB.actualizarDatosMapa(db, "Parque", "bb_" + id + ".png", id);
		m = habilitado(id);
		assertEquals("Parque", m.getNombre());
		assertEquals("bb_" + id + ".png", m.getPath());
		assertEquals(5, m.getFiguras().size());
		assertEquals(-35.0, m.getFiguras().get(0).getLatitud(), 1e-9);

		// Mapas al borrarlo.
		assertTrue(GestorDB.eliminarFiguras(db, id));
		assertTrue(GestorDB.eliminarMapa(db, id));
		assertNull(habilitado(id));

		// Registro al traer los mapas del servidor: ids del servidor, y en las pistas el id de su mapa.
		Mapa servidor = new Mapa();
		servidor.setId(50);
		servidor.setNombre("Del servidor");
		servidor.setPath("");
		servidor.setEstado(1);
		GestorDB.nuevoMapa(db, Arrays.asList(servidor));
		List<Figura> figuras = pistas(4, -34.0);
		for (Figura f : figuras) f.setId(50);
		assertTrue(GestorDB.guardarFigurasDeMapa(db, figuras));
		assertEquals(4, habilitado(50).getFiguras().size());
		// Only the server map is enabled now, which also shows the deleted map left nothing
		// behind.
		assertEquals(1, GestorDB.obtenerMapasHabilitados(db).size());
	}

	@Test
	public void unaPartidaConPistasYCriaturasSeGuardaActualizaYLee() {
		int idMapa = GestorDB.nuevoMapa(db, "Plaza", "", 1);
		GestorDB.guardarFigurasDeMapa(db, pistas(4, -34.6), idMapa);
		// Sets state 1 on the creature named loro. With it, three creatures are enabled.
		GestorDB.actualizarEstadoElemento(db, 1, "loro");
		List<Elemento> criaturas = GestorDB.obtenerElementosHabilitados(db);
		assertEquals(3, criaturas.size());

		// CargarJuego arma la partida; Jugar la guarda.
		Mapa mapa = habilitado(idMapa);
		Partida partida = new Partida(mapa, 2);
		for (Figura f : mapa.getFiguras()) {
			f.setIdFigura(String.valueOf(R.drawable.fig1));
			PartidaFigura pf = new PartidaFigura();
			pf.setFigura(f);
			pf.setPartida(partida);
			partida.getFigurasPartida().add(pf);
		}
		PartidaElemento pe = new PartidaElemento();
		pe.setElemento(criaturas.get(1));
		pe.setPartida(partida);
		pe.setPuntos(10);
		partida.getPartidaElementos().add(pe);
		// The game row is inserted first to get its id. That id is set on the Partida and then
		// used to save one row per clue.
		int id = GestorDB.nuevaPartida(db, partida);
		assertTrue(id > 0);
		partida.setId(id);
		assertTrue(GestorDB.guardarPartidaFigura(db, partida, id));

		// Jugar: una pista encontrada y la criatura atrapada; Animacion y la pregunta: su texto, puntos y tiempo.
		int idFigura = mapa.getFiguras().get(2).getId();
		// Marks the third of four clues found (state 1), with search time 30 and distance 12.5.
		// The pending read must show these values on that clue only.
		GestorDB.actualizarEstadoDistanciaYTiempoBusquedaPartidaFigura(db, 1, 30, 12.5, idFigura, id);
		GestorDB.actualizarPreguntaPartidaFigura(db, "¿Pregunta? Si 10. No 0.", idFigura, id);
		GestorDB.actualizarPuntosYTiempoPreguntaPartidaFigura(db, 10, 7, idFigura, id);
		pe.setEstado(true);
		assertTrue(GestorDB.guardarPartidaElemento(db, pe));

		// Al salir queda pendiente y Mapas la ofrece al tocar el mapa.
		GestorDB.actualizarEstadoPartida(db, 0, id);
		Partida pendiente = GestorDB.obtenerPartidaPendiente(db, mapa);
		assertEquals(id, pendiente.getId());
		assertEquals(4, pendiente.getTotalPreguntas());
		assertEquals(4, pendiente.getFigurasPartida().size());
		PartidaFigura encontrada = null;
		for (PartidaFigura pf : pendiente.getFigurasPartida()) {
			assertEquals(pf.getFigura().getId() == idFigura, pf.isEstado());
			if (pf.isEstado()) encontrada = pf;
		}
		assertEquals(30, encontrada.getTiempoBusqueda());
		assertEquals(12.5, encontrada.getDistancia(), 1e-9);
		assertEquals(10, encontrada.getPuntos());
		assertEquals(7, encontrada.getTiempoPregunta());
		assertNotNull(encontrada.getPregunta());
		assertEquals(1, pendiente.getPartidaElementos().size());
		assertTrue(pendiente.getPartidaElementos().get(0).isEstado());
		assertEquals(criaturas.get(1).getId(), pendiente.getPartidaElementos().get(0).getElemento().getId());

		// Al terminar: el total de la partida, finalizada.
		GestorDB.actualizarDatosPartida(db, 120, 300, 45.5, 1, 1, id);
		GestorDB.actualizarEstadoPartida(db, 1, id);
		// Once the state is 1 the game is no longer pending, but obtenerPartida still loads it by
		// id with its map and clues.
		assertNull(GestorDB.obtenerPartidaPendiente(db, mapa));
		Partida leida = GestorDB.obtenerPartida(db, id);
		assertEquals("Plaza", leida.getMapa().getNombre());
		assertEquals(4, leida.getFigurasPartida().size());
		List<Partida> finalizadas = GestorDB.obtenerPartidasFinalizadas(db);
		assertEquals(1, finalizadas.size());
		Partida f = finalizadas.get(0);
		assertEquals(120, f.getPuntaje());
		assertEquals(300, f.getTiempoTotal());
		assertEquals(45.5, f.getDistanciaRecorrida(), 1e-9);
		assertEquals(1, f.getObjetos());
		assertEquals(1, f.getPreguntasCorrectas());
		assertEquals(4, f.getTotalPreguntas());

		// Registro trae las partidas terminadas del servidor.
		Partida delServidor = new Partida();
		delServidor.setId(50);
		delServidor.setEstado(1);
		delServidor.setPuntaje(80);
		// The server game keeps its id, 50, and adds to the local finished game for a total of
		// two.
		GestorDB.nuevaPartida(db, Arrays.asList(delServidor));
		assertEquals(2, GestorDB.obtenerPartidasFinalizadas(db).size());
	}

	@Test
	public void laColaDelServidorAgregaLeeActualizaYBorra() {
		// The asterisks are part of the stored text and must come back unchanged.
		GestorDB.nuevoDatoServer(db, Arrays.asList("UPDATE usuarios_datos SET puntos=*10*", "INSERT INTO partidas VALUES (*1*)"));
		// The single-statement form returns the new entry's id, which is used below to replace
		// that entry's text in place.
		int sesion = GestorDB.nuevoDatoServer(db, "INSERT INTO accesos VALUES (*inicio*)");
		assertTrue(sesion > 0);
		GestorDB.actualizarDatosServer(db, sesion, "INSERT INTO accesos VALUES (*inicio*, *fin*)");
		// The comparison uses sets because order is not checked. The size check after it catches
		// duplicates that a set would hide.
		assertEquals(new HashSet<>(Arrays.asList("UPDATE usuarios_datos SET puntos=*10*", "INSERT INTO partidas VALUES (*1*)",
				"INSERT INTO accesos VALUES (*inicio*, *fin*)")), new HashSet<>(GestorDB.obtenerDatosServer(db)));
		assertEquals(3, GestorDB.obtenerDatosServer(db).size());
		// One call empties the whole queue.
		assertTrue(GestorDB.eliminarDatosServer(db));
		assertTrue(GestorDB.obtenerDatosServer(db).isEmpty());
	}

	@Test
	public void losAjustesYLosPuntosNivelRangoYLogrosDelUsuarioSeGuardan() {
		// Ajustes, AjustesNumeros, ConfiguracionPreguntas e Idioma.
		GestorDB.actualizarAjustes(db, 1, 1, 1, 0);
		GestorDB.actualizarAjustesTiempoJuego(db, 25);
		GestorDB.actualizarAjustesPreguntas(db, "Letras#Sumas");
		GestorDB.actualizarAjustesIdioma(db, 3);
		// Its result is unused. It loads the stored settings into Preferencia's static fields,
		// which the asserts read.
		GestorDB.obtenerAjustes(db);
		assertTrue(Preferencia.isMayuscula() && Preferencia.isVoz() && Preferencia.isActivarTiempo());
		assertFalse(Preferencia.isSonido());
		assertEquals(25, Preferencia.getTiempoJuego());
		assertEquals("Letras#Sumas", Preferencia.getPreguntas());
		assertEquals(3, Preferencia.getIdioma());

		// El fin de la partida, Nivel, Rango, Logro y EditarDatosJugador.
		GestorDB.actualizarPuntosUsuario(db, 900);
		GestorDB.actualizarNivelUsuario(db, 12);
		GestorDB.actualizarRangoUsuario(db, 2);
		GestorDB.actualizarLogrosUsuario(db, 3);
		// A name with an apostrophe must be stored and read back unchanged.
		GestorDB.actualizarNombreUsuario(db, "Ana O'Neil");
		GestorDB.obtenerUsuario(db);
		assertEquals(900, Usuario.getPuntos());
		assertEquals(12, Usuario.getNivel());
		assertEquals(2, Usuario.getRango().getId());
		assertEquals(3, Usuario.getLogros());
		assertEquals("Ana O'Neil", Usuario.getNombre());

		// Registro con los datos del servidor de un jugador que vuelve.
		Usuario.setRango(GestorDB.obtenerRango(db, 4));
		Usuario.setNivel(50);
		Usuario.setPuntos(30000);
		Usuario.setLogros(6);
		GestorDB.actualizarDatosUsuario(db);
		// Zeroing the points first shows that 30000 is read from the database, not left over from
		// the setter.
		Usuario.setPuntos(0);
		GestorDB.obtenerUsuario(db);
		assertEquals(4, Usuario.getRango().getId());
		assertEquals(50, Usuario.getNivel());
		assertEquals(30000, Usuario.getPuntos());
		assertEquals(6, Usuario.getLogros());
	}
}
