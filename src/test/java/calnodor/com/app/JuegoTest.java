package calnodor.com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import calnodor.com.app.interfaz.Animacion;
import calnodor.com.app.interfaz.CargarJuego;
import calnodor.com.app.interfaz.DialogMsjAceptarCancelar;
import calnodor.com.app.interfaz.Jugar;
import calnodor.com.app.interfaz.Mapas;
import calnodor.com.app.interfaz.PistaEncontrada;
import calnodor.com.app.interfaz.Puntuacion;
import calnodor.com.app.modelo.Mapa;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.persistencia.Database;

// El juego (trabajo 11): cargar, buscar las pistas con brujula y camara, atrapar criaturas, dejar y seguir, tiempo agotado.
// El mapa secuencial "Plaza" tiene 4 pistas (o las que se digan), cada 20 m hacia el norte de (LAT, LON).
@RunWith(RobolectricTestRunner.class)
public class JuegoTest {

	private static final double LAT = -34.6, LON = -58.4, METRO = 1 / 111000.0;
	private static final String EMAIL = "ana@correo.example";

	@Before
	public void preparar() throws Exception {
		Dispositivo.preparar();
	}

	@After
	public void terminar() throws Exception {
		Dispositivo.terminar();
	}

	@Test
	public void partidaConCriaturas() throws Exception {
		Mapas mapas = entrarAMapas(3, 4);
		Preferencia.setPreguntas("");
		tocarMapa(mapas, "Plaza");
		Activity juego = cargar(Dispositivo.siguiente(2000), 0);
		assertTrue(juego instanceof Jugar);
		mirar(90);
		assertEquals(270f, juego.findViewById(R.id.jugar_imv_rumbo).getRotation(), 1f);
		assertEquals((int) distancia(0, 20) + " m.", texto(juego, R.id.jugar_lbl_distancia));
		assertEquals(3, jugarPartida(juego));
		assertTrue(juego.isFinishing());
		assertEquals(3, Dispositivo.servidor.consultar("SELECT objetos FROM partidas").getJSONObject(0).getInt("objetos"));
		Cursor c = Database.getDatabase(juego).getReadableDatabase().rawQuery(
				"SELECT p.estado, f.estado, f.distancia FROM partida p JOIN partidafigura f ON f.id_partida = p.id", null);
		assertEquals(4, c.getCount());
		while (c.moveToNext()) {
			assertEquals(1, c.getInt(0));
			assertEquals(1, c.getInt(1));
			assertTrue(c.getDouble(2) > 10);
		}
	}

	// Sin criaturas y con tiempo: encuentra una pista (con preguntas), sale y sigue la partida desde la segunda (que se ve
	// tambien al caminar tanto como distaba); el tiempo de la partida dejada ya no corre, y el de la seguida se agota.
	@Test
	public void dejarSeguirYTiempoAgotado() throws Exception {
		Mapas mapas = entrarAMapas(1, 4);
		Preferencia.setActivarTiempo(true);
		Preferencia.setTiempoJuego(1);
		tocarMapa(mapas, "Plaza");
		Activity juego = cargar(Dispositivo.siguiente(2000), 0);
		Dispositivo.ubicar(LAT + 17 * METRO, LON);
		mirar(0);
		tocar(((ViewGroup) juego.findViewById(R.id.jugar_vista_pista)).getChildAt(0));
		Activity animacion = Dispositivo.siguiente(1000);
		assertTrue(Dispositivo.pedido(4000).getComponent().getClassName().matches(".*Pregunta(4Opciones|2Opciones|Carrusel)"));
		Dispositivo.volver(animacion, juego);
		juego = dejarYSeguir(mapas, juego, 17);
		mirar(0);
		assertEquals("Plaza 2/4", texto(juego, R.id.jugar_lbl_info_escenario));
		assertEquals((int) distancia(17, 40) + " m.", texto(juego, R.id.jugar_lbl_distancia));
		String tiempo = texto(juego, R.id.jugar_lbl_tiempo);
		Dispositivo.ubicar(LAT + 17 * METRO, LON + 30 * METRO);
		mirar(0);
		Dispositivo.esperar(1000);
		assertEquals(View.INVISIBLE, juego.findViewById(R.id.jugar_contenedor_mapa).getVisibility());
		assertEquals(1, ((ViewGroup) juego.findViewById(R.id.jugar_vista_pista)).getChildCount());
		assertTrue(!tiempo.equals(texto(juego, R.id.jugar_lbl_tiempo)));

		Intent puntuacion = Dispositivo.pedido(65000);
		assertEquals(Puntuacion.class.getName(), puntuacion.getComponent().getClassName());
		assertTrue(puntuacion.getBooleanExtra("agotado", false));
		assertTrue(juego.isFinishing());
		assertEquals(juego.getString(R.string.jugar_tiempo_terminado), texto(juego, R.id.jugar_lbl_tiempo_terminado));
		assertNull(Dispositivo.pedido(3000));
	}

	// Atrapa la primera criatura que ve, pierde la segunda, sale y sigue: las que faltan salen cada una en su pista, una por
	// pista, y se guardan; la puntuacion cuenta todas las atrapadas.
	@Test
	public void seguirTrasPerderUnaCriatura() throws Exception {
		Mapas mapas = entrarAMapas(3, 4);
		Preferencia.setPreguntas("");
		tocarMapa(mapas, "Plaza");
		Activity juego = cargar(Dispositivo.siguiente(2000), 0);
		int k = 0, vistas = 0;
		while (vistas < 2)
			if (encontrar(juego, ++k, vistas == 0)) vistas++;
		juego = dejarYSeguir(mapas, juego, 20 * k - 3);
		int atrapadas = 1;
		for (int j = k + 1; j <= 4; j++)
			if (encontrar(juego, j, true)) atrapadas++;
		assertEquals(1 + Math.min(2, 4 - k), atrapadas);
		Dispositivo.esperar(1000);
		assertEquals(atrapadas, Dispositivo.servidor.consultar("SELECT objetos FROM partidas").getJSONObject(0).getInt("objetos"));
	}

	// Dos pistas encontradas sin atrapar ninguna de las 3 criaturas: la partida seguida (con el mapa mas cercano detectado
	// solo) carga con una en cada pista que queda.
	@Test
	public void seguirConDosPistasYNingunaCriaturaAtrapada() throws Exception {
		Mapas mapas = entrarAMapas(3, 4);
		Preferencia.setPreguntas("");
		tocarMapa(mapas, "Plaza");
		Activity juego = cargar(Dispositivo.siguiente(2000), 0);
		encontrar(juego, 1, false);
		encontrar(juego, 2, false);
		Preferencia.setDeteccionMapa(1);
		juego = dejarYSeguir(mapas, juego, 37);
		assertTrue(juego instanceof Jugar);
		assertTrue(encontrar(juego, 3, true));
		assertTrue(encontrar(juego, 4, true));
	}

	// Un mapa de 2 pistas con criaturas (al menos 3 por partida, pero a lo sumo una por pista): la partida carga.
	@Test
	public void mapaDeDosPistas() throws Exception {
		Mapas mapas = entrarAMapas(3, 2);
		Preferencia.setPreguntas("");
		tocarMapa(mapas, "Plaza");
		Activity juego = cargar(Dispositivo.siguiente(2000), 0);
		assertTrue(juego instanceof Jugar);
		assertEquals("Plaza 1/2", texto(juego, R.id.jugar_lbl_info_escenario));
	}

	// Sale de la partida (queda pendiente), toca el mapa y la sigue desde tantos metros al norte; devuelve el juego que abre.
	// El sistema cierra el juego dejado un rato despues: entretanto su tiempo ya no corre.
	private static Activity dejarYSeguir(Mapas mapas, Activity juego, double metros) throws Exception {
		atras(juego);
		Activity dialogo = Dispositivo.siguiente(1000);
		assertTrue(dialogo instanceof DialogMsjAceptarCancelar);
		tocar(dialogo.findViewById(R.id.dialog_msj_aceptar_cancelar_btn_aceptar));
		shadowOf(juego).receiveResult(dialogo.getIntent(), shadowOf(dialogo).getResultCode(), shadowOf(dialogo).getResultIntent());
		assertTrue(juego.isFinishing());
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		String tiempo = texto(juego, R.id.jugar_lbl_tiempo);
		for (int n = 0; n < 30; n++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals(tiempo, texto(juego, R.id.jugar_lbl_tiempo));
		Dispositivo.esperar(0);

		tocarMapa(mapas, "Plaza");
		dialogo = Dispositivo.siguiente(1000);
		tocar(dialogo.findViewById(R.id.dialog_msj_aceptar_cancelar_btn_aceptar));
		Dispositivo.volver(dialogo, mapas);
		return cargar(Dispositivo.siguiente(2000), metros);
	}

	// Camina hasta la pista k (a 3 m), la mira y la toca; si hay una criatura la atrapa o la deja. Devuelve si habia una.
	private static boolean encontrar(Activity juego, int k, boolean atrapar) {
		ViewGroup objeto = juego.findViewById(R.id.jugar_vista_objeto);
		assertEquals("Plaza " + k + "/4", texto(juego, R.id.jugar_lbl_info_escenario));
		Dispositivo.ubicar(LAT + (20 * k - 3) * METRO, LON);
		mirar(0);
		assertEquals(View.INVISIBLE, juego.findViewById(R.id.jugar_contenedor_mapa).getVisibility());
		boolean criatura = objeto.getChildCount() > 0;
		if (criatura && atrapar) {
			mirar(180);
			tocar(objeto.getChildAt(0));
			assertEquals(0, objeto.getChildCount());
			mirar(0);
		}
		tocar(((ViewGroup) juego.findViewById(R.id.jugar_vista_pista)).getChildAt(0));
		Activity animacion = Dispositivo.siguiente(1000), encontrada = k < 4 ? Dispositivo.siguiente(4000) : null;
		assertTrue(animacion instanceof Animacion);
		if (k < 4) assertTrue(encontrada instanceof PistaEncontrada);
		else assertEquals(Puntuacion.class.getName(), Dispositivo.pedido(4000).getComponent().getClassName());
		Dispositivo.volver(animacion, juego);
		if (encontrada != null) tocar(encontrada.findViewById(R.id.pistaencontrada_btn_aceptar));
		mirar(0);
		return criatura;
	}

	// Encuentra las cuatro pistas y atrapa cada criatura; la primera, antes la cambia con ElegirAnimacion. Devuelve cuantas
	// criaturas atrapo.
	private int jugarPartida(Activity juego) {
		ViewGroup objeto = juego.findViewById(R.id.jugar_vista_objeto);
		int criaturas = 0;
		for (int k = 1; k <= 4; k++) {
			if (criaturas == 0) {
				Dispositivo.ubicar(LAT + (20 * k - 3) * METRO, LON);
				mirar(0);
				if (objeto.getChildCount() > 0) {
					tocar(juego.findViewById(R.id.jugar_btn_configuracion), 800);
					Activity elegir = Dispositivo.siguiente(1000);
					tocar(elegir.findViewById(R.id.elegiranimacion_dino_corriendo));
					tocar(elegir.findViewById(R.id.elegiranimacion_btn_aceptar));
					Dispositivo.volver(elegir, juego);
					assertEquals(R.drawable.dino_corriendo, shadowOf(objeto.getChildAt(0).getBackground()).getCreatedFromResId());
				}
			}
			if (encontrar(juego, k, true)) criaturas++;
		}
		return criaturas;
	}

	// Un jugador que ya jugo en este equipo se registra: el servidor le devuelve sus logros (desde el segundo, criaturas) y
	// el mapa "Plaza". Luego toca Jugar.
	private Mapas entrarAMapas(int logros, int pistas) throws Exception {
		int idUser = Dispositivo.jugador(EMAIL, 600, 1, 2, logros, 20);
		Dispositivo.servidor.consultar("SELECT idMapa FROM FINAL TABLE (INSERT INTO mapas VALUES (?, 5, 'Plaza', 1, 1))", idUser);
		for (int k = 1; k <= pistas; k++)
			Dispositivo.servidor.consultar("SELECT idMapa FROM FINAL TABLE (INSERT INTO pistas_mapa VALUES (?, 5, ?, ?, 10, 1))", idUser, LAT + 20 * k * METRO, LON);
		tocar(Dispositivo.registrar("Ana", EMAIL, LAT, LON).findViewById(R.id.principal_btn_jugar));
		return (Mapas) Dispositivo.siguiente(5000);
	}

	private static void tocarMapa(Mapas mapas, String nombre) {
		AdapterView<?> grilla = mapas.findViewById(R.id.mapas_gdv_mapas);
		Dispositivo.esperar(100);
		for (int i = 0; i < grilla.getCount(); i++)
			if (((Mapa) grilla.getItemAtPosition(i)).getNombre().equals(nombre))
				tocar(grilla.getChildAt(i - grilla.getFirstVisiblePosition()));
	}

	// La carga con cinco ubicaciones a tantos metros al norte; devuelve el juego que abre.
	private static Activity cargar(Activity carga, double metros) {
		assertTrue(carga.getClass().getSimpleName().startsWith("CargarJuego"));
		for (int n = 0; n < 5; n++) Dispositivo.ubicar(LAT + metros * METRO, LON);
		return Dispositivo.siguiente(8000);
	}

	private static double distancia(double desde, double hasta) {
		float[] d = new float[1];
		Location.distanceBetween(LAT + desde * METRO, LON, LAT + hasta * METRO, LON, d);
		return d[0];
	}

	// El telefono plano, apuntando al rumbo dado (grados desde el norte): gravedad y campo magnetico.
	private static void mirar(double rumbo) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		double r = Math.toRadians(rumbo);
		for (int n = 0; n < 40; n++) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					new float[] {0f, 0f, 9.81f}).build());
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					new float[] {(float) (-20 * Math.sin(r)), (float) (20 * Math.cos(r)), -40f}).build());
		}
		Dispositivo.esperar(50);
	}

	private static void atras(Activity a) {
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Dispositivo.esperar(0);
	}

	private static void tocar(View v) {
		tocar(v, 50);
	}

	// Un dedo sobre el centro de la vista durante ms milisegundos.
	private static void tocar(View v, long ms) {
		Dispositivo.esperar(0);
		int[] p = new int[2];
		v.getLocationInWindow(p);
		float x = p[0] + v.getWidth() / 2f, y = p[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Dispositivo.esperar(ms);
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y, 0));
		Dispositivo.esperar(0);
	}

	private static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
