/*
 * Robolectric tests for the app's first screens: startup checks, registration and the main menu.
 * Each test drives activities through the Dispositivo helper and then checks three things: the
 * next activity or intent, the local queue of statements waiting for the server
 * (GestorDB.obtenerDatosServer), and rows read back from Dispositivo.servidor with SQL. Every test
 * starts with Dispositivo.preparar and ends with Dispositivo.terminar. Results stored in the
 * static Configuracion and Usuario classes are only read after the matching GestorDB loader has
 * filled them. reinstalar wipes the local database so that a later registration must rebuild its
 * data from the server.
 */
package calnodor.com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import calnodor.com.app.interfaz.AcercaDe;
import calnodor.com.app.interfaz.Ajustes;
import calnodor.com.app.interfaz.Comprar;
import calnodor.com.app.interfaz.DatosJugador;
import calnodor.com.app.interfaz.DialogMsjAceptar;
import calnodor.com.app.interfaz.DialogMsjAceptarCancelar;
import calnodor.com.app.interfaz.Logro;
import calnodor.com.app.interfaz.Mapas;
import calnodor.com.app.interfaz.Principal;
import calnodor.com.app.interfaz.Registro;
import calnodor.com.app.interfaz.VersionDemoFinalizada;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.Elemento;
import calnodor.com.app.modelo.Figura;
import calnodor.com.app.modelo.JSON;
import calnodor.com.app.modelo.Mapa;
import calnodor.com.app.modelo.Partida;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Usuario;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

// Trabajos 1 a 3: el inicio (Presentacion), el registro (Registro) y el menu principal (Principal).
@RunWith(RobolectricTestRunner.class)
public class InicioRegistroPrincipalTest {

	/**
	 * Every launch uses this position, and verPosicion compares it with intent extras to a
	 * tolerance of 1e-9.
	 */
	static final double LAT = -34.6, LON = -58.4;
	static final String EMAIL = "ana@ejemplo.com";
	/**
	 * The Robolectric application supplies the system services, the strings and the database
	 * context.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void preparar() throws Exception {
		Dispositivo.preparar();
	}

	@After
	public void terminar() throws Exception {
		Dispositivo.terminar();
	}

	/**
	 * Returns the activity that registration ends on; callers compare its class to Principal.
	 */
	Activity registrar() throws Exception {
		return Dispositivo.registrar("Ana Perez", EMAIL, LAT, LON);
	}

	// Desinstala y vuelve a instalar en el mismo equipo: la aplicacion pierde sus datos.
	void reinstalar() throws Exception {
		// Activities are closed first, then the database, so nothing keeps using the connection
		// that is about to be dropped.
		Dispositivo.cerrar();
		// The static field is closed, then cleared by reflection before the file is deleted, so
		// the field no longer holds the closed instance.
		Field f = Database.class.getDeclaredField("database");
		f.setAccessible(true);
		((Database) f.get(null)).close();
		f.set(null, null);
		app.deleteDatabase("bobby.db");
	}

	Database db() {
		return Database.getDatabase(app);
	}

	/**
	 * Class name of the first pending intent; it throws if Dispositivo.pedido returns null, as it
	 * does when nothing is pending.
	 */
	String abre() {
		return Dispositivo.pedido(0).getComponent().getClassName();
	}

	/**
	 * The next activity must be the single-button dialog, with its "msj" extra equal to the
	 * expected text; the dialog is returned so its layout can be checked.
	 */
	Activity verMensaje(String msj) {
		Activity dialogo = Dispositivo.siguiente(5000);
		assertEquals(DialogMsjAceptar.class, dialogo.getClass());
		assertEquals(msj, dialogo.getIntent().getStringExtra("msj"));
		return dialogo;
	}

	// Las tareas de fondo de la aplicacion (AsyncTask) esperan hasta que se abra el cerrojo.
	CountDownLatch retener() {
		CountDownLatch cerrojo = new CountDownLatch(1);
		// The serial executor runs one task at a time, so any AsyncTask queued after this blocking
		// task waits until countDown is called or 10 seconds pass.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				// An interrupt is swallowed, so the queue goes on running instead of staying
				// blocked.
				cerrojo.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		return cerrojo;
	}

	void verPosicion(Intent i) {
		// A missing extra reads as 0, which differs from LAT and LON, so an intent without the
		// position fails.
		assertEquals(LAT, i.getDoubleExtra("latitud", 0), 1e-9);
		assertEquals(LON, i.getDoubleExtra("longitud", 0), 1e-9);
	}

	// Un equipo con el idioma frances: la eleccion del primer inicio se guarda.
	@Test
	@Config(qualifiers = "fr")
	public void inicioAbreRegistroYDespuesPrincipalEnviandoLaCola() throws Exception {
		Activity registro = Dispositivo.iniciar(LAT, LON);
		assertEquals(Registro.class, registro.getClass());
		verPosicion(registro.getIntent());
		Dispositivo.firmar(registro, "Ana Perez", EMAIL);
		// Signing in moves straight to Principal, with the registration screen already gone.
		assertEquals(Principal.class, Dispositivo.siguiente(10000).getClass());
		Dispositivo.esperar(500);
		// One statement stays queued locally after registration.
		assertEquals(1, GestorDB.obtenerDatosServer(db()).size());
		Dispositivo.cerrar();

		Activity inicio = Dispositivo.lanzar();
		Dispositivo.esperar(1500);
		// A fresh launch sends the queue: after 1.5 s the server holds one access row for this
		// user and the local queue is empty.
		assertEquals(1, Dispositivo.servidor.consultar("SELECT * FROM accesos WHERE idUser=?", Configuracion.getIdUser()).length());
		assertEquals(0, GestorDB.obtenerDatosServer(db()).size());
		Activity principal = Dispositivo.iniciar(inicio, LAT, LON);
		assertEquals(Principal.class, principal.getClass());
		verPosicion(principal.getIntent());
		// The language choice saved under the French qualifier reads back as 4.
		assertEquals(4, Preferencia.getIdioma());
	}

	/**
	 * The three startup checks are made to fail one after another: no compass, then GPS off, then
	 * camera denied; each condition is restored before the next, so the following check is
	 * reached.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cadaControlQueFallaCierraConSuMensaje() throws Exception {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor brujula = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Removing the magnetic sensor makes the next launch finish at once with the no-sensor
		// message.
		shadowOf(sm).removeSensor(brujula);
		assertTrue(Dispositivo.lanzar().isFinishing());
		verMensaje(app.getString(R.string.dialog_msj_aceptar_lbl_no_sensor_msj));

		shadowOf(sm).addSensor(brujula);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertTrue(Dispositivo.lanzar().isFinishing());
		Activity dialogo = verMensaje(app.getString(R.string.dialog_msj_aceptar_lbl_gps_desactivado_msj));
		// el boton Aceptar se ve entero dentro de la ventana, con su alto normal
		View aceptar = dialogo.findViewById(R.id.dialog_msj_aceptar_btn_aceptar);
		Rect visible = new Rect();
		assertTrue(aceptar.getGlobalVisibleRect(visible));
		// Visible height equal to full height means the button is not clipped; it must also be at
		// least 36 dp, for example 72 px at density 2.
		assertEquals(aceptar.getHeight(), visible.height());
		assertTrue(aceptar.getHeight() >= 36 * app.getResources().getDisplayMetrics().density);

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		Activity inicio = Dispositivo.lanzar();
		ShadowActivity.PermissionsRequest pedido = shadowOf(inicio).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(pedido.requestedPermissions));
		// The request code and permissions are taken from the shadow's last request, so the denial
		// matches what the activity asked for.
		inicio.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(inicio.isFinishing());
		verMensaje(app.getString(R.string.dialog_msj_aceptar_lbl_permisos));
	}

	// La persona da los permisos cuando se le piden y deja la pantalla un momento antes de las tres ubicaciones;
	// su cuenta de Google no tiene nombre.
	@Test
	public void permisosDadosAlPedirlosYUnaCuentaSinNombreLleganAlMenu() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		Activity inicio = Dispositivo.lanzar();
		ShadowActivity.PermissionsRequest pedido = shadowOf(inicio).getLastRequestedPermission();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		inicio.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// The grant is processed and the screen is paused before the location fixes arrive through
		// Dispositivo.iniciar.
		Dispositivo.esperar(0);
		Dispositivo.pausar(inicio);
		Activity registro = Dispositivo.iniciar(inicio, LAT, LON);
		// A null check turns a missing activity into an assertion failure rather than a
		// NullPointerException.
		assertEquals(Registro.class, registro == null ? null : registro.getClass());
		// A null name stands for a Google account without a name; the server must still end up
		// with one user row for the email.
		Dispositivo.firmar(registro, null, EMAIL);
		assertEquals(Principal.class, Dispositivo.siguiente(10000).getClass());
		assertEquals(1, Dispositivo.servidor.consultar("SELECT id FROM usuarios WHERE email1=?", EMAIL).length());
	}

	// Sin internet el primer inicio no puede registrar; tras 5 inicios sin internet la aplicacion se bloquea.
	@Test
	public void sinInternetElRegistroAvisaYAlSextoInicioSeBloquea() throws Exception {
		// A null active network means the device reports no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The first five launches each reach registration, fail without internet and show the
		// internet message.
		for (int n = 0; n < 5; n++) {
			assertTrue(Dispositivo.iniciar(LAT, LON).isFinishing());
			verMensaje(app.getString(R.string.dialog_msj_aceptar_lbl_internet_msj));
		}
		// The sixth launch is blocked at startup and shows a different message, asking the user to
		// connect.
		assertTrue(Dispositivo.lanzar().isFinishing());
		verMensaje(app.getString(R.string.dialog_msj_aceptar_lbl_conectarse_internet_msj));
	}

	@Test
	public void unaCopiaQueElServidorDesactivoQuedaBloqueada() throws Exception {
		registrar();
		Dispositivo.cerrar();
		// la misma cuenta se instala en otro equipo
		JSON.nuevaInstalacion(1, Configuracion.getIdUser(), 10, "Ana", "imei-otro", "", EMAIL, "", LAT, LON, "", "", "", "", "", "", "", "",
				String.valueOf(Configuracion.getIdServer()), "20");
		Activity inicio = Dispositivo.lanzar();
		Dispositivo.esperar(1500);
		assertTrue(inicio.isFinishing());
		// The block remains: a second launch also finishes with the deactivated-copy message.
		verMensaje(app.getString(R.string.dialog_msj_aceptar_lbl_copia_desactivada_msj));
		assertTrue(Dispositivo.lanzar().isFinishing());
		verMensaje(app.getString(R.string.dialog_msj_aceptar_lbl_copia_desactivada_msj));
	}

	@Test
	public void unJugadorNuevoQuedaRegistradoConSuMapaYSuFoto() throws Exception {
		assertEquals(Principal.class, registrar().getClass());
		JSONObject copia = Dispositivo.servidor.consultar("SELECT id, idUser FROM usuarios WHERE email1=?", EMAIL).getJSONObject(0);
		// Configuration is loaded from the local database into the static Configuracion before it
		// is read.
		GestorDB.obtenerConfiguracion(db());
		assertFalse(Configuracion.isPrimerAcceso());
		assertEquals(copia.getInt("id"), Configuracion.getIdServer());
		assertEquals(copia.getInt("idUser"), Configuracion.getIdUser());
		assertEquals(20, Configuracion.getAccesosDisponibles());
		assertEquals(1, Configuracion.getEstado());
		// Registration leaves one enabled map whose four figures all sit at the registration
		// position.
		List<Mapa> mapas = GestorDB.obtenerMapasHabilitados(db());
		assertEquals(1, mapas.size());
		assertEquals(4, mapas.get(0).getFiguras().size());
		for (Figura f : mapas.get(0).getFiguras()) {
			assertEquals(LAT, f.getLatitud(), 1e-9);
			assertEquals(LON, f.getLongitud(), 1e-9);
		}
		assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ragamese/bb/user.jpg").exists());
	}

	@Test
	public void unJugadorQueVuelveRecuperaLoQueGuardaElServidor() throws Exception {
		registrar();
		String u = String.valueOf(Configuracion.getIdUser());
		List<String> datos = new ArrayList<String>();
		// The map name is sent wrapped in asterisks and is expected back as Plaza.
		datos.add("INSERT INTO mapas (idUser,idMapa,nombre,estado,secuencial) VALUES (" + u + ",50,*Plaza*,1,1)");
		for (int n = 1; n <= 4; n++)
			datos.add("INSERT INTO pistas_mapa (idUser,idMapa,latitud,longitud,puntos,estado) VALUES (" + u + ",50,-34.60" + n + ",-58.40" + n + ",10,1)");
		datos.add("INSERT INTO partidas (idUser,idMapa,puntaje,tiempoTotal,distanciaRecorrida,monedas,piratas,objetos,preguntasCorrectas,totalPreguntas) VALUES (" + u + ",50,350,600,820.5,0,0,2,3,4)");
		datos.add("UPDATE usuarios_datos SET puntos=1200, rango=2, nivel=3, logros=4 WHERE idUser=" + u);
		assertTrue(JSON.enviarDatosServer(datos));

		// After reinstalling nothing is stored locally, so every value checked below must come
		// from the server.
		reinstalar();
		assertEquals(Principal.class, registrar().getClass());
		Mapa plaza = GestorDB.obtenerMapa(db(), 50);
		assertEquals("Plaza", plaza.getNombre());
		assertEquals(4, GestorDB.obtenerFigurasPorMapa(db(), 50).size());
		GestorDB.obtenerUsuario(db());
		assertEquals(1200, Usuario.getPuntos());
		assertEquals(3, Usuario.getNivel());
		assertEquals(2, Usuario.getRango().getId());
		assertEquals(4, Usuario.getLogros());
		List<String> criaturas = new ArrayList<String>();
		for (Elemento e : GestorDB.obtenerElementosHabilitados(db())) criaturas.add(e.getNombre());
		// With 4 achievements on the server, pelota, loro and vaca must be enabled and ogro must
		// not.
		assertTrue(criaturas.containsAll(Arrays.asList("pelota", "loro", "vaca")));
		assertFalse(criaturas.contains("ogro"));
		List<Partida> partidas = GestorDB.obtenerPartidasFinalizadas(db());
		assertEquals(1, partidas.size());
		assertEquals(350, partidas.get(0).getPuntaje());
		assertEquals(820.5, partidas.get(0).getDistanciaRecorrida(), 1e-9);
	}

	// El servidor guarda la copia de este equipo activa; en otro equipo la persona decide si la reemplaza.
	@Test
	public void unaCopiaActivaEnOtroEquipoSeReemplazaSiLaPersonaAcepta() throws Exception {
		registrar();
		// The server id of the first copy, which must be set to state 0 once the new copy replaces
		// it.
		int otra = Configuracion.getIdServer();
		reinstalar();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-nuevo");
		// Cancel is tried first, then accept; each round runs a full registration on the new IMEI.
		for (int boton : new int[] {R.id.dialog_msj_aceptar_cancelar_btn_cancelar, R.id.dialog_msj_aceptar_cancelar_btn_aceptar}) {
			Activity registro = Dispositivo.iniciar(LAT, LON);
			Dispositivo.firmar(registro, "Ana Perez", EMAIL);
			Activity pregunta = Dispositivo.siguiente(10000);
			assertEquals(DialogMsjAceptarCancelar.class, pregunta.getClass());
			pregunta.findViewById(boton).performClick();
			// la pantalla no espera al servidor: la instalacion nueva se pide en segundo plano
			CountDownLatch cerrojo = retener();
			shadowOf(registro).receiveResult(pregunta.getIntent(), shadowOf(pregunta).getResultCode(), shadowOf(pregunta).getResultIntent());
			assertEquals(0, Dispositivo.servidor.consultar("SELECT id FROM usuarios WHERE imei='imei-nuevo'").length());
			cerrojo.countDown();
			// Polls up to 100 times at 100 ms for the registration screen to finish once the tasks
			// are released.
			for (int n = 0; n < 100 && !registro.isFinishing(); n++) Dispositivo.esperar(100);
			assertTrue(registro.isFinishing());
		}
		assertEquals(Principal.class, Dispositivo.siguiente(10000).getClass());
		// After acceptance the old copy has state 0, the new one has state 1, and the local
		// configuration holds the new id.
		assertEquals(0, Dispositivo.servidor.consultar("SELECT estado FROM usuarios WHERE id=?", otra).getJSONObject(0).getInt("estado"));
		JSONObject nueva = Dispositivo.servidor.consultar("SELECT id, estado FROM usuarios WHERE imei='imei-nuevo'").getJSONObject(0);
		assertEquals(1, nueva.getInt("estado"));
		GestorDB.obtenerConfiguracion(db());
		assertEquals(nueva.getInt("id"), Configuracion.getIdServer());
		assertEquals(1, Configuracion.getEstado());
	}

	@Test
	public void principalSaludaGuardaLaSesionYAbreCadaPantalla() throws Exception {
		Activity principal = registrar();
		// The first screen opened from the menu is Logro, and no other intent follows it.
		assertEquals(Logro.class.getName(), abre());
		assertNull(Dispositivo.pedido(0));
		Dispositivo.esperar(500);
		String sesion = GestorDB.obtenerDatosServer(db()).get(0);
		// The queued session is an insert into accesos that starts with this user's id.
		assertTrue(sesion.startsWith("INSERT INTO accesos (idUser, fechaInicio, fechaFin, tiempoSesion, ciudad, provincia, pais) VALUES (" + Configuracion.getIdUser() + ","));
		TextView avisos = principal.findViewById(R.id.principal_lbl_avisos);
		// The greeting uses the first name only: "Ana" from "Ana Perez".
		assertEquals(app.getString(R.string.principal_saludo) + " Ana", avisos.getText().toString());
		// After 8 s the greeting is replaced by the first menu message.
		Dispositivo.esperar(8000);
		assertEquals(app.getString(R.string.principal_msj1), avisos.getText().toString());
		ImageView foto = principal.findViewById(R.id.principal_imv_foto);
		// The player's photo replaces the default drawable.
		assertNotEquals(R.drawable.principal_foto_user, shadowOf(foto.getDrawable()).getCreatedFromResId());

		int[] botones = {R.id.principal_imv_foto, R.id.principal_imv_comprar, R.id.principal_btn_opciones, R.id.principal_btn_acerca, R.id.principal_btn_jugar};
		Class<?>[] pantallas = {DatosJugador.class, Comprar.class, Ajustes.class, AcercaDe.class, Mapas.class};
		Intent i = null;
		// Each button must open its matching screen, in the same order as the two arrays.
		for (int n = 0; n < botones.length; n++) {
			principal.findViewById(botones[n]).performClick();
			i = Dispositivo.pedido(0);
			assertEquals(pantallas[n].getName(), i.getComponent().getClassName());
		}
		// Only the last intent, from Jugar to Mapas, is checked for the position.
		verPosicion(i);
		principal.findViewById(R.id.principal_imv_sitio).performClick();
		assertEquals(Intent.ACTION_VIEW, Dispositivo.pedido(0).getAction());
	}

	// El menu se cierra antes de que termine la tarea que guarda su sesion: la sesion no se sigue contando.
	@Test
	public void unMenuCerradoAntesDeGuardarSuSesionNoLaSigueContando() throws Exception {
		registrar();
		Dispositivo.cerrar();
		// Statements queued before the run are removed below, so only those from this short-lived
		// menu are checked.
		List<String> antes = GestorDB.obtenerDatosServer(db());
		CountDownLatch cerrojo = retener();
		// The full lifecycle runs while the save task is held, so the menu is destroyed before the
		// task executes.
		Robolectric.buildActivity(Principal.class).create().start().resume().pause().stop().destroy();
		cerrojo.countDown();
		Dispositivo.esperar(1000);
		List<String> cola = GestorDB.obtenerDatosServer(db());
		cola.removeAll(antes);
		// Each new queued session must contain *,0,*, meaning the session was not counted on after
		// the menu closed.
		for (String sesion : cola) assertTrue(sesion, sesion.contains("*,0,*"));
	}

	// El servidor responde al registro que no quedan partidas.
	@Test
	public void sinPartidasElMenuAvisaYJugarAbreVersionDemoFinalizada() throws Exception {
		registrar();
		// Only the active copy is set to 0 remaining games; reinstalling and registering again
		// makes the client receive that value.
		assertTrue(JSON.enviarDatosServer(Arrays.asList("UPDATE usuarios SET accesosDisponibles=0 WHERE idUser=" + Configuracion.getIdUser() + " AND estado=1")));
		reinstalar();
		Activity principal = registrar();
		// el aviso se abre despues del logro
		assertEquals(Logro.class.getName(), abre());
		// The warning shows the remaining count, here 0, after the trial-version text.
		verMensaje(app.getString(R.string.dialog_msj_aceptar_lbl_version_prueba) + " 0");
		principal.findViewById(R.id.principal_btn_jugar).performClick();
		// With no games left, Jugar opens VersionDemoFinalizada in place of Mapas.
		assertEquals(VersionDemoFinalizada.class.getName(), abre());
	}
}
