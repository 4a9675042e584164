package calnodor.com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import calnodor.com.app.interfaz.Logro;
import calnodor.com.app.interfaz.Nivel;
import calnodor.com.app.interfaz.Puntuacion;
import calnodor.com.app.interfaz.Rango;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.Elemento;
import calnodor.com.app.modelo.Partida;
import calnodor.com.app.modelo.Usuario;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

// El fin de una partida: la puntuacion y, al cerrarla, nivel, rango y logros.
@RunWith(RobolectricTestRunner.class)
public class FinDePartidaTest {

	private Database db;
	// Con pausar, cerrar deja cada pantalla de nivel, rango y logro fuera del frente y la vuelve a el mientras su tarea prepara el sonido
	private boolean pausar;
	private final Semaphore preparando = new Semaphore(0), seguir = new Semaphore(0);

	// Un jugador recien registrado, con el primer logro que le da Principal (nivel 1, rango 1, 0 puntos, 1 logro).
	@Before
	public void preparar() throws Exception {
		Dispositivo.preparar();
		Dispositivo.registrar("Ana", "ana@correo.com", -34.6, -58.4);
		db = Database.getDatabase(RuntimeEnvironment.getApplication());
		assertEquals(clases(Logro.class), clases(cerrar(Dispositivo.siguiente(300))));
		assertEquals(1, Usuario.getLogros());
	}

	@After
	public void terminar() throws Exception {
		Dispositivo.terminar();
	}

	@Test
	public void puntuacionLlevaANivelYLogro() throws Exception {
		Activity puntuacion = partida(500, true);
		assertEquals(View.VISIBLE, puntuacion.findViewById(R.id.puntuacion_lbl_agotado).getVisibility());
		assertTrue(texto(puntuacion, R.id.puntuacion_lbl_puntos).endsWith(": 500"));
		assertTrue(texto(puntuacion, R.id.puntuacion_lbl_tiempo).endsWith(": 01:15"));
		assertTrue(texto(puntuacion, R.id.puntuacion_lbl_distancia).endsWith(": 123.5 m."));
		assertTrue(texto(puntuacion, R.id.puntuacion_lbl_objetos).endsWith(": 2"));
		assertTrue(texto(puntuacion, R.id.puntuacion_lbl_correctas).endsWith(": 3"));

		List<Activity> pantallas = cerrar(puntuacion);
		assertEquals(clases(Puntuacion.class, Nivel.class, Logro.class), clases(pantallas));
		assertEquals("2", texto(pantallas.get(1), R.id.nivel_lbl_nivel));
		assertEquals("1 2 2", local());
		assertEquals("1 2 2", servidor());
		assertEquals("[pelota]", habilitados());
	}

	@Test
	public void nivelSoloLogroSoloYNada() throws Exception {
		assertEquals(clases(Puntuacion.class, Nivel.class), clases(cerrar(partida(410, false))));
		assertEquals("1 2 1", local());
		assertEquals("1 2 1", servidor());

		// 500 puntos no llegan al nivel 3 (820) pero si al segundo logro; se cierra con Atras, sin conexion
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity puntuacion = partida(90, false);
		assertEquals(View.GONE, puntuacion.findViewById(R.id.puntuacion_lbl_agotado).getVisibility());
		puntuacion.onBackPressed();
		List<Activity> pantallas = cerrar(Dispositivo.siguiente(300));
		assertEquals(clases(Logro.class), clases(pantallas));
		assertEquals("1 2 2", local());
		assertEquals("1 2 1", servidor());
		assertTrue(cola().contains("UPDATE usuarios_datos SET logros=2 WHERE idUser=" + Configuracion.getIdUser()));
		assertEquals("[pelota]", habilitados());

		assertEquals(clases(Puntuacion.class), clases(cerrar(partida(0, false))));
		assertEquals("1 2 2", local());
	}

	@Test
	public void rangoYTodosLosLogros() throws Exception {
		List<Activity> pantallas = null;
		for (int n = 1; n <= 10; n++) pantallas = cerrar(partida(410, false));
		// 4100 puntos: nivel 11, que es el primero del rango 2, y el septimo logro (3900)
		assertEquals(clases(Puntuacion.class, Nivel.class, Rango.class, Logro.class), clases(pantallas));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rango2), texto(pantallas.get(2), R.id.rango_lbl_rango));
		assertEquals("2 11 7", local());
		assertEquals("2 11 7", servidor());
		assertEquals("[dinosaurio, esqueleto, loro, ogro, pelota, vaca]", habilitados());

		// Con los 7 logros ganados el siguiente nivel (540 x 11) no busca otro
		assertEquals(clases(Puntuacion.class, Nivel.class), clases(cerrar(partida(1840, false))));
		assertEquals("2 12 7", local());
		assertEquals("2 12 7", servidor());
	}

	// En el ultimo rango (7, hasta el nivel 220) pasar el nivel 220 guarda y muestra el 221, sin otra pantalla de rango
	@Test
	public void nivelPasadoEnElUltimoRango() throws Exception {
		Usuario.setRango(GestorDB.obtenerRango(db, 7));
		Usuario.setNivel(220);
		Usuario.setLogros(7);
		GestorDB.actualizarDatosUsuario(db);
		List<Activity> pantallas = cerrar(partida(1040 * 220, false));
		assertEquals(clases(Puntuacion.class, Nivel.class), clases(pantallas));
		assertEquals("221", texto(pantallas.get(1), R.id.nivel_lbl_nivel));
		assertEquals("7 221 7", local());
		// el servidor recibe solo el nivel
		assertEquals("1 221 1", servidor());
	}

	// Nivel, rango y logro dejan el frente y vuelven mientras su tarea prepara el sonido, con un reproductor que falla como el
	// de un equipo si se usa ya liberado: lo ganado se guarda igual y la pausa al cerrarlas no falla
	@Test
	public void pausaMientrasSePreparaElSonido() throws Exception {
		// Los reproductores de las tareas (sin Looper); MediaPlayer.create de Robolectric no sirve con EMULATE
		ShadowMediaPlayer.setCreateListener((m, s) -> {
			if (Looper.myLooper() == null) s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		// La tarea espera al dar su sonido al reproductor hasta que cerrar pausa la pantalla
		DataSource.setFileDescriptorTransform((fd, inicio) -> {
			preparando.release();
			try {
				seguir.tryAcquire(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return fd + "@" + inicio;
		});
		Usuario.setNivel(10);
		GestorDB.actualizarDatosUsuario(db);
		pausar = true;
		assertEquals(clases(Puntuacion.class, Nivel.class, Rango.class, Logro.class), clases(cerrar(partida(4100, false))));
		assertEquals("2 11 2", local());
		assertEquals("2 11 2", servidor());
		assertEquals("[pelota]", habilitados());
	}

	// El fin de una partida con esos puntos: los suma al jugador como lo hace la partida y abre la puntuacion.
	private Activity partida(int puntos, boolean agotado) {
		Usuario.setPuntos(Usuario.getPuntos() + puntos);
		GestorDB.actualizarPuntosUsuario(db, Usuario.getPuntos());
		Partida p = new Partida();
		p.setPuntaje(puntos);
		p.setTiempoTotal(75);
		p.setDistanciaRecorrida(123.5);
		p.setObjetos(2);
		p.setPreguntasCorrectas(3);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Puntuacion.class).putExtra("partida", p)
				.putExtra("tiempoBusqueda", 60).putExtra("tiempoPregunta", 15);
		if (agotado) i.putExtra("partidaOriginal", p).putExtra("agotado", true);
		return Dispositivo.abrir(i);
	}

	// Cierra cada pantalla con su boton Aceptar y sigue a las que abre; devuelve todas.
	private List<Activity> cerrar(Activity pantalla) throws InterruptedException {
		List<Activity> pantallas = new ArrayList<>();
		while (pantalla != null) {
			if (pausar && !(pantalla instanceof Puntuacion)) {
				assertTrue(preparando.tryAcquire(10, TimeUnit.SECONDS));
				Dispositivo.pausar(pantalla);
				seguir.release();
			}
			Dispositivo.esperar(300);
			pantallas.add(pantalla);
			String nombre = pantalla.getClass().getSimpleName().toLowerCase().replace("logro", "logros");
			pantalla.findViewById(pantalla.getResources().getIdentifier(nombre + "_btn_aceptar", "id", pantalla.getPackageName())).performClick();
			assertTrue(pantalla.isFinishing());
			pantalla = Dispositivo.siguiente(300);
		}
		return pantallas;
	}

	private static List<Class<?>> clases(Class<?>... c) {
		return java.util.Arrays.asList(c);
	}

	private static List<Class<?>> clases(List<Activity> pantallas) {
		List<Class<?>> c = new ArrayList<>();
		for (Activity a : pantallas) c.add(a.getClass());
		return c;
	}

	private static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// rango, nivel y logros guardados en el equipo
	private String local() {
		SQLiteDatabase d = db.getReadableDatabase();
		try (Cursor c = d.rawQuery("SELECT id_rango, nivel, logros FROM usuario WHERE id=1", null)) {
			c.moveToFirst();
			return c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2);
		} finally {
			d.close();
		}
	}

	// lo que espera en el equipo para enviarse al servidor
	private List<String> cola() {
		List<String> datos = new ArrayList<>();
		SQLiteDatabase d = db.getReadableDatabase();
		try (Cursor c = d.rawQuery("SELECT datos FROM datosserver", null)) {
			while (c.moveToNext()) datos.add(c.getString(0));
		} finally {
			d.close();
		}
		return datos;
	}

	private String servidor() throws Exception {
		JSONObject d = Dispositivo.servidor.consultar("SELECT rango, nivel, logros FROM usuarios_datos WHERE idUser=?", Configuracion.getIdUser()).getJSONObject(0);
		return d.getInt("rango") + " " + d.getInt("nivel") + " " + d.getInt("logros");
	}

	// Los nombres de las criaturas que las partidas pueden mostrar
	private String habilitados() {
		java.util.TreeSet<String> nombres = new java.util.TreeSet<>();
		for (Elemento e : GestorDB.obtenerElementosHabilitados(db)) nombres.add(e.getNombre());
		return nombres.toString();
	}
}
