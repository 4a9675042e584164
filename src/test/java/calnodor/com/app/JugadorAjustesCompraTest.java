/*
 * Drives the app's screens under Robolectric as a signed-up player and checks the player data and
 * photo screens, renaming with and without network, settings and how they survive a restart,
 * question types and language, in-app purchase, the trial-over notice and the about screen. Each
 * test starts from registrar(), which reaches the main menu. It moves on with abrirDesde, which
 * clicks a button and takes the activity that follows, and returns with Dispositivo.volver.
 * Results are read from views, from the local database through GestorDB and from the fake server
 * through Dispositivo.servidor.
 */
package calnodor.com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.android.vending.billing.ServicioFacturacion;

import calnodor.com.app.interfaz.AcercaDe;
import calnodor.com.app.interfaz.Ajustes;
import calnodor.com.app.interfaz.AjustesNumeros;
import calnodor.com.app.interfaz.CapturarFoto;
import calnodor.com.app.interfaz.CargarJuego;
import calnodor.com.app.interfaz.Comprar;
import calnodor.com.app.interfaz.ConfiguracionPreguntas;
import calnodor.com.app.interfaz.DatosJugador;
import calnodor.com.app.interfaz.EditarDatosJugador;
import calnodor.com.app.interfaz.Idioma;
import calnodor.com.app.interfaz.Jugar;
import calnodor.com.app.interfaz.Mapas;
import calnodor.com.app.interfaz.Principal;
import calnodor.com.app.interfaz.VersionDemoFinalizada;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.Usuario;
import calnodor.com.app.modelo.generador_preguntas.GeneradorPreguntas;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

// Lo que un jugador ya registrado hace desde el menu: sus datos y su foto, los ajustes y el idioma, comprar partidas,
// el fin de la prueba y "acerca de".
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JugadorAjustesCompraTest {

	/**
	 * Fixed position used for registering, for restarts and for the location fixes that let a game
	 * load.
	 */
	private static final double LAT = -34.6, LON = -58.4;
	private static final String EMAIL = "ana@x.com";

	/**
	 * Robolectric's application, whose package manager, content resolver and connectivity service
	 * are reached through shadows below.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void preparar() throws Exception {
		Dispositivo.preparar();
	}

	@After
	public void terminar() throws Exception {
		// These billing fake fields are static, so without this reset the success response and
		// pending intent set by the purchase test would carry into later tests; the purchase test
		// relies on the value 3 to get its failure toast before it sets 0.
		ServicioFacturacion.respuesta = 3;
		ServicioFacturacion.intencionCompra = null;
		Dispositivo.terminar();
	}

	@Test
	public void datosDelJugadorMuestranLoQueTraeElServidor() throws Exception {
		// Must run before registrar, so the account Ana signs into already has its stats and two
		// finished games on the server.
		jugadorConocido();
		DatosJugador datos = abrirDesde(registrar(), R.id.principal_imv_foto, DatosJugador.class);
		assertEquals("350", texto(datos, R.id.datosjugador_lbl_puntos));
		assertEquals("12", texto(datos, R.id.datosjugador_lbl_nivel));
		assertEquals("Rank: Explorer", texto(datos, R.id.datosjugador_lbl_rango));
		assertEquals("Ana", texto(datos, R.id.datosjugador_lbl_nombre));
		assertEquals(EMAIL, texto(datos, R.id.datosjugador_lbl_email));
		// Each stat label is a caption, a newline and a total over the two games inserted by
		// jugadorConocido: objects 4+5=9, questions 4+5=9, correct answers 3+4=7.
		assertEquals("Games played\n2", texto(datos, R.id.datosjugador_lbl_est1));
		assertEquals("Objects found\n9", texto(datos, R.id.datosjugador_lbl_est2));
		assertEquals("Questions answered\n9", texto(datos, R.id.datosjugador_lbl_est3));
		assertEquals("Correct answers\n7", texto(datos, R.id.datosjugador_lbl_est4));
		// The distances of the two inserted games, 900+1600=2500, are shown as 2.5 with the suffix
		// km. and its trailing dot.
		assertEquals("Distance walked\n2.5km.", texto(datos, R.id.datosjugador_lbl_est5));
		int[] logros = { R.id.datosjugador_logro1, R.id.datosjugador_logro2, R.id.datosjugador_logro3, R.id.datosjugador_logro4,
				R.id.datosjugador_logro5, R.id.datosjugador_logro6, R.id.datosjugador_logro7 };
		// The first three achievement views must be drawn in colour and the rest in gray. Gray
		// means the centre pixel has equal red, green and blue, e.g. (128,128,128); any channel
		// that differs counts as colour.
		for (int i = 0; i < logros.length; i++) {
			int c = color(datos.findViewById(logros[i]));
			assertEquals("logro " + (i + 1), i >= 3, Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
		}
	}

	@Test
	public void fotoNuevaDeLaCamaraYDeLaGaleriaSeMuestraAquiYEnElMenu() throws Exception {
		// Registering an activity for ACTION_IMAGE_CAPTURE gives the camera option something to
		// resolve to; the package and class names only label it for the shadow package manager.
		ResolveInfo camara = new ResolveInfo();
		camara.activityInfo = new ActivityInfo();
		camara.activityInfo.packageName = "com.android.camera";
		camara.activityInfo.name = "com.android.camera.Camara";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara);
		Principal principal = registrar();
		DatosJugador datos = abrirDesde(principal, R.id.principal_imv_foto, DatosJugador.class);

		CapturarFoto captura = abrirDesde(datos, R.id.datosjugador_btn_foto, CapturarFoto.class);
		captura.findViewById(R.id.capturafoto_lbl_camara).performClick();
		// Answers the capture request with a red 32x32 bitmap in the "data" extra;
		// Dispositivo.pedido(5000) supplies the intent to answer.
		shadowOf(captura).receiveResult(Dispositivo.pedido(5000), Activity.RESULT_OK,
				new Intent().putExtra("data", imagen(Color.RED)));
		// Returning hands CapturarFoto's result to DatosJugador, which must then show the new
		// photo; colours are compared loosely because the drawn image may be scaled or filtered.
		Dispositivo.volver(captura, datos);
		assertParecido(Color.RED, color(datos.findViewById(R.id.datosjugador_imv_foto)));

		captura = abrirDesde(datos, R.id.datosjugador_btn_foto, CapturarFoto.class);
		captura.findViewById(R.id.capturafoto_lbl_galeria).performClick();
		Uri elegida = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		imagen(Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The chosen gallery Uri reads back as a lossless PNG of solid green, so decoding it
		// yields exactly that colour.
		shadowOf(app.getContentResolver()).registerInputStream(elegida, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(captura).receiveResult(Dispositivo.pedido(5000), Activity.RESULT_OK, new Intent().setData(elegida));
		Dispositivo.volver(captura, datos);
		assertParecido(Color.GREEN, color(datos.findViewById(R.id.datosjugador_imv_foto)));
		// The menu's photo must follow the change as well once the data screen is left.
		Dispositivo.volver(datos, principal);
		assertParecido(Color.GREEN, color(principal.findViewById(R.id.principal_imv_foto)));
	}

	@Test
	public void nombreNuevoSeGuardaYSeEnviaOSeEncolaPeroNoVacioNiSinCambios() throws Exception {
		Principal principal = registrar();
		DatosJugador datos = abrirDesde(principal, R.id.principal_imv_foto, DatosJugador.class);
		// A name with an apostrophe must be stored and sent as typed while online, on the label
		// and in the server's usuarios row.
		cambiarNombre(datos, "D'Angelo");
		assertEquals("D'Angelo", texto(datos, R.id.datosjugador_lbl_nombre));
		assertEquals("D'Angelo", Dispositivo.servidor.consultar("SELECT nombre FROM usuarios WHERE email1=?", EMAIL).getJSONObject(0).getString("nombre"));
		// Online, the update goes straight to the server, so no entry in the local outgoing queue
		// may start with UPDATE usuarios.
		for (String d : GestorDB.obtenerDatosServer(Database.getDatabase(app)))
			assertFalse(d, d.startsWith("UPDATE usuarios"));

		cambiarNombre(datos, "  ");
		// A null active network makes the next change count as offline, so it must be saved
		// locally and queued instead of sent.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		cambiarNombre(datos, "Carla");
		assertEquals("Carla", texto(datos, R.id.datosjugador_lbl_nombre));
		// Queue size after the offline rename, so the unchanged edit below can be shown to add
		// nothing.
		int enCola = GestorDB.obtenerDatosServer(Database.getDatabase(app)).size();
		// Queued statements wrap text values in asterisks, as in nombre=*Carla*, and target the id
		// held by Configuracion.
		assertTrue(GestorDB.obtenerDatosServer(Database.getDatabase(app)).contains(
				"UPDATE usuarios SET nombre=*Carla* WHERE id=" + Configuracion.getIdServer()));

		// con mayusculas el nombre se muestra "CARLA": aceptarlo tal cual no es un cambio
		Ajustes ajustes = abrirDesde(principal, R.id.principal_btn_opciones, Ajustes.class);
		// Turns capitals on, after which labels show names upper-cased.
		ajustes.findViewById(R.id.ajustes_btn_cambiar_mayuscula).performClick();
		Dispositivo.volver(ajustes, principal);
		EditarDatosJugador editar = abrirDesde(datos, R.id.datosjugador_btn_editar, EditarDatosJugador.class);
		// Accepting the form as it stands, showing CARLA, must not count as a rename: the queue
		// size stays the same and the stored name stays Carla.
		editar.findViewById(R.id.editardatosjugador_btn_aceptar).performClick();
		Dispositivo.volver(editar, datos);
		assertEquals("CARLA", texto(datos, R.id.datosjugador_lbl_nombre));
		assertEquals(enCola, GestorDB.obtenerDatosServer(Database.getDatabase(app)).size());
		// Reloads the stored user into Usuario's static state before its name is read.
		GestorDB.obtenerUsuario(Database.getDatabase(app));
		assertEquals("Carla", Usuario.getNombre());
	}

	@Test
	public void ajustesSeGuardanAlCerrarYRigenLasPantallasSiguientes() throws Exception {
		Principal principal = registrar();
		Ajustes ajustes = abrirDesde(principal, R.id.principal_btn_opciones, Ajustes.class);
		// One click flips each of capitals, voice, timer and sound; after the restart the first
		// three read as on and sound as off.
		for (int b : new int[] { R.id.ajustes_btn_cambiar_mayuscula, R.id.ajustes_btn_cambiar_voz, R.id.ajustes_btn_cambiar_habilitar_tiempo,
				R.id.ajustes_btn_cambiar_sonido })
			ajustes.findViewById(b).performClick();
		// Sets the time limit to 25 on the numeric screen and accepts it before returning.
		AjustesNumeros numeros = abrirDesde(ajustes, R.id.ajustes_btn_cambiar_tiempo, AjustesNumeros.class);
		((EditText) numeros.findViewById(R.id.ajustesnumeros_txt_tiempo)).setText("25");
		numeros.findViewById(R.id.ajustesnumeros_btn_aceptar).performClick();
		Dispositivo.volver(numeros, ajustes);
		// Both returns come before the restart, so the settings must already be stored once
		// Ajustes has closed.
		Dispositivo.volver(ajustes, principal);

		AcercaDe acerca = abrirDesde(principal, R.id.principal_btn_acerca, AcercaDe.class);
		// With capitals on, the about greeting is upper-cased, and with voice on the screen title
		// is spoken; the last test, where capitals are off, expects Welcome!.
		assertEquals("WELCOME!", texto(acerca, R.id.acercade_lbl_bienvenido));
		assertEquals("About", shadowOf(Hablar.getHablar()).getLastSpokenText());

		// A fresh launch must read the saved settings: the play button text is upper-cased and
		// each icon resource reflects its toggled value.
		principal = reiniciar();
		assertEquals(principal.getString(R.string.principal_btn_jugar).toUpperCase(), texto(principal, R.id.principal_btn_jugar));
		ajustes = abrirDesde(principal, R.id.principal_btn_opciones, Ajustes.class);
		assertEquals(R.drawable.ajustes_mayuscula_si, icono(ajustes, R.id.ajustes_btn_cambiar_mayuscula));
		assertEquals(R.drawable.ajustes_voz_si, icono(ajustes, R.id.ajustes_btn_cambiar_voz));
		assertEquals(R.drawable.ajustes_habilitar_tiempo_si, icono(ajustes, R.id.ajustes_btn_cambiar_habilitar_tiempo));
		assertEquals(R.drawable.ajustes_sonido_no, icono(ajustes, R.id.ajustes_btn_cambiar_sonido));
		numeros = abrirDesde(ajustes, R.id.ajustes_btn_cambiar_tiempo, AjustesNumeros.class);
		assertEquals("25", texto(numeros, R.id.ajustesnumeros_txt_tiempo));
	}

	@Test
	public void desdeElJuegoPreguntasTiempoEIdiomaQuedanGrisesYBloqueados() throws Exception {
		Principal principal = registrar();
		Ajustes ajustes = abrirDesde(principal, R.id.principal_btn_opciones, Ajustes.class);
		ajustes.findViewById(R.id.ajustes_btn_cambiar_habilitar_tiempo).performClick();
		assertEquals(R.drawable.ajustes_habilitar_tiempo_si, icono(ajustes, R.id.ajustes_btn_cambiar_habilitar_tiempo));
		Dispositivo.volver(ajustes, principal);

		// Jugar abre los ajustes asi
		ajustes = Dispositivo.abrir(new Intent(app, Ajustes.class).putExtra("juego", true));
		// The timer shows the gray variant of its on icon, so its value stays visible while the
		// control is locked.
		assertEquals(R.drawable.ajustes_habilitar_tiempo_si_gris, icono(ajustes, R.id.ajustes_btn_cambiar_habilitar_tiempo));
		assertEquals(R.drawable.ajustes_preguntas_gris, icono(ajustes, R.id.ajustes_btn_cambiar_preguntas));
		assertEquals(R.drawable.ajustes_tiempo_gris, icono(ajustes, R.id.ajustes_btn_cambiar_tiempo));
		assertEquals(R.drawable.ajustes_idioma_gris, icono(ajustes, R.id.ajustes_btn_cambiar_idioma));
		// The containers are disabled along with the buttons, so taps anywhere on those rows have
		// no effect.
		for (int v : new int[] { R.id.ajustes_btn_cambiar_preguntas, R.id.ajustes_btn_cambiar_habilitar_tiempo, R.id.ajustes_btn_cambiar_tiempo,
				R.id.ajustes_btn_cambiar_idioma, R.id.ajustes_contenedor_pregunta, R.id.ajustes_contenedor_habilitar_tiempo,
				R.id.ajustes_contenedor_tiempo, R.id.ajustes_contenedor_idioma })
			assertFalse(ajustes.findViewById(v).isEnabled());
		// Capitals, voice and sound stay editable during a game.
		for (int v : new int[] { R.id.ajustes_btn_cambiar_mayuscula, R.id.ajustes_btn_cambiar_voz, R.id.ajustes_btn_cambiar_sonido })
			assertTrue(ajustes.findViewById(v).isEnabled());
	}

	@Test
	public void lasPreguntasDeLaPartidaSiguenLosTiposElegidos() throws Exception {
		Principal principal = registrar();
		Ajustes ajustes = abrirDesde(principal, R.id.principal_btn_opciones, Ajustes.class);
		ConfiguracionPreguntas tipos = abrirDesde(ajustes, R.id.ajustes_btn_cambiar_preguntas, ConfiguracionPreguntas.class);
		// The two clicks turn tipo10 off and tipo8 on, leaving only that type chosen, as the
		// checks after the game confirm.
		tipos.findViewById(R.id.configuracionpregunta_ckb_tipo10).performClick();
		tipos.findViewById(R.id.configuracionpregunta_ckb_tipo8).performClick();
		tipos.findViewById(R.id.configuracionpreguntas_btn_aceptar).performClick();
		Dispositivo.volver(tipos, ajustes);
		// y pasa al frances
		Idioma idioma = abrirDesde(ajustes, R.id.ajustes_btn_cambiar_idioma, Idioma.class);
		idioma.findViewById(R.id.layoutFrances).performClick();
		idioma.findViewById(R.id.idioma_btn_aceptar).performClick();
		Dispositivo.volver(idioma, ajustes);
		// la partida prepara sus preguntas como CargarJuego
		GeneradorPreguntas.clearContadorPreguntas();
		// Repeats CargarJuego's steps: clear the counter, set a limit of 4 and start counting;
		// each of the four questions drawn must then have id 5.
		GeneradorPreguntas.obtenerLimite(4);
		GeneradorPreguntas.setContadorPreguntas();
		for (int n = 0; n < 4; n++)
			assertEquals(5, GeneradorPreguntas.obtenerPregunta().getId());
		// y una partida carga
		Dispositivo.volver(ajustes, principal);
		Mapas mapas = abrirDesde(principal, R.id.principal_btn_jugar, Mapas.class);
		Dispositivo.esperar(100);
		((GridView) mapas.findViewById(R.id.mapas_gdv_mapas)).performItemClick(null, 0, 0);
		// Tapping the first map must lead to CargarJuego, and five fixes at the player's position
		// let it go on to Jugar within 8000.
		Dispositivo.siguiente(CargarJuego.class, 2000);
		for (int n = 0; n < 5; n++) Dispositivo.ubicar(LAT, LON);
		assertEquals(Jugar.class, Dispositivo.siguiente(8000).getClass());

		// al volver, las sumas siguen elegidas; elegir los nueve tipos es elegir "todos"
		ajustes = abrirDesde(principal, R.id.principal_btn_opciones, Ajustes.class);
		tipos = abrirDesde(ajustes, R.id.ajustes_btn_cambiar_preguntas, ConfiguracionPreguntas.class);
		assertTrue(((CheckBox) tipos.findViewById(R.id.configuracionpregunta_ckb_tipo8)).isChecked());
		assertFalse(((CheckBox) tipos.findViewById(R.id.configuracionpregunta_ckb_tipo10)).isChecked());
		int[] otros = { R.id.configuracionpregunta_ckb_tipo1, R.id.configuracionpregunta_ckb_tipo2, R.id.configuracionpregunta_ckb_tipo3,
				R.id.configuracionpregunta_ckb_tipo4, R.id.configuracionpregunta_ckb_tipo5, R.id.configuracionpregunta_ckb_tipo6,
				R.id.configuracionpregunta_ckb_tipo7, R.id.configuracionpregunta_ckb_tipo9 };
		// Checking the other eight types makes all nine chosen, which the screen turns into tipo10
		// checked and the single types, tipo8 included, unchecked.
		for (int c : otros)
			tipos.findViewById(c).performClick();
		assertTrue(((CheckBox) tipos.findViewById(R.id.configuracionpregunta_ckb_tipo10)).isChecked());
		assertFalse(((CheckBox) tipos.findViewById(R.id.configuracionpregunta_ckb_tipo8)).isChecked());
		tipos.findViewById(R.id.configuracionpreguntas_btn_aceptar).performClick();
		// With every type allowed, accepting leaves 17 questions in the generator.
		assertEquals(17, GeneradorPreguntas.preguntas.size());
	}

	@Test
	public void cadaIdiomaCambiaTextosPreguntasYVozYSigueTrasReiniciar() throws Exception {
		// Parallel arrays indexed like filas: Spanish, English, German, French, Italian,
		// Portuguese; index n gives the expected sound label, the question's opening words and the
		// ISO 639-2 code for speech.
		String[] sonido = { "Sonido", "Sound", "Ton", "Son", "Suono", "Som" };
		String[] cuanto = { "¿Cuánto es", "How much is", "Wie viel ist", "Combien font", "Quanto fa", "Quanto é" };
		String[] voz = { "spa", "eng", "deu", "fra", "ita", "por" };
		int[] filas = { R.id.layoutEspañol, R.id.layoutIngles, R.id.layoutAleman, R.id.layoutFrances, R.id.layoutItaliano, R.id.layoutPortugues };
		Principal principal = registrar();
		Ajustes ajustes = abrirDesde(principal, R.id.principal_btn_opciones, Ajustes.class);
		for (int n = 0; n < 6; n++) {
			Idioma idioma = abrirDesde(ajustes, R.id.ajustes_btn_cambiar_idioma, Idioma.class);
			idioma.findViewById(filas[n]).performClick();
			idioma.findViewById(R.id.idioma_btn_aceptar).performClick();
			Dispositivo.volver(idioma, ajustes);
			assertEquals(sonido[n], texto(ajustes, R.id.ajustes_lbl_sonido));
			// The question text changes to the chosen language at once, without a restart.
			assertEquals(cuanto[n], GeneradorPreguntas.pregunta5.getTexto());
			assertEquals(voz[n], shadowOf(Hablar.getHablar()).getCurrentLanguage().getISO3Language());
		}
		Dispositivo.volver(ajustes, principal);

		// el equipo sigue en ingles
		RuntimeEnvironment.setQualifiers("en");
		// With the device set to English, the language chosen last, Portuguese, must still apply
		// after a restart, both to the menu text and to speech.
		principal = reiniciar();
		assertEquals("Jogar", texto(principal, R.id.principal_btn_jugar));
		assertEquals("por", shadowOf(Hablar.getHablar()).getCurrentLanguage().getISO3Language());
	}

	@Test
	public void comprarSinPagoNoSumaYPagadoSumaLasPartidasYEnviaLaVenta() throws Exception {
		// Routes the billing bind intent to an in-process ServicioFacturacion, so Comprar talks to
		// the fake's binder.
		Intent facturacion = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(facturacion,
				new ComponentName("com.android.vending", ServicioFacturacion.class.getName()),
				Robolectric.setupService(ServicioFacturacion.class).onBind(facturacion));
		Principal principal = registrar();
		Comprar comprar = abrirDesde(principal, R.id.principal_imv_comprar, Comprar.class);
		comprar.findViewById(R.id.comprar_bt_item2).performClick();
		// With the starting response the purchase fails with a toast and the available games stay
		// at 20.
		assertEquals("No es posible realizar la compra. Intente más tarde.", ShadowToast.getTextOfLatestToast());
		assertEquals(20, Configuracion.getAccesosDisponibles());

		ServicioFacturacion.respuesta = 0;
		// Response 0 together with a pending intent lets the purchase proceed to launching an
		// intent sender.
		ServicioFacturacion.intencionCompra = PendingIntent.getActivity(app, 0, new Intent("tienda"), PendingIntent.FLAG_IMMUTABLE);
		comprar.findViewById(R.id.comprar_bt_item2).performClick();
		ShadowActivity.IntentSenderRequest pedido = shadowOf(comprar).getLastIntentSenderRequest();
		// Purchase data in JSON, for product bobby_40_partidas with the token ficha that must
		// reach the server.
		String compra = new JSONObject().put("orderId", "GPA.1").put("packageName", app.getPackageName()).put("productId", "bobby_40_partidas")
				.put("purchaseTime", 1700000000000L).put("purchaseState", 0).put("developerPayload", "x").put("purchaseToken", "ficha").toString();
		// Answers the intent-sender request with the purchase, as a successful store flow would.
		shadowOf(comprar).callOnActivityResult(pedido.requestCode, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", compra));
		assertEquals("You now have 40 more games", ShadowToast.getTextOfLatestToast());
		// The 20 games available plus the 40 bought give 60, and Comprar must finish.
		assertEquals(60, Configuracion.getAccesosDisponibles());
		assertTrue(comprar.isFinishing());
		// The wait lets the server update complete before the server is queried.
		Dispositivo.esperar(1000);
		assertEquals(60, Dispositivo.servidor.consultar("SELECT accesosDisponibles FROM usuarios WHERE email1=?", EMAIL).getJSONObject(0).getInt("accesosDisponibles"));
		assertEquals("ficha", Dispositivo.servidor.consultar("SELECT purchase_token FROM ventas WHERE product_id='bobby_40_partidas'").getJSONObject(0).getString("purchase_token"));
	}

	// Principal abre el fin de la prueba cuando no quedan partidas (InicioRegistroPrincipalTest).
	@Test
	public void finDeLaPruebaYAcercaDeMuestranSusTextos() throws Exception {
		Principal principal = registrar();
		// Opened directly with an intent, since reaching it from the menu needs no games left.
		VersionDemoFinalizada fin = Dispositivo.abrir(new Intent(app, VersionDemoFinalizada.class));
		assertEquals("Notice", ((Toolbar) fin.findViewById(R.id.toolbar_version_demo_finalizada)).getTitle().toString());
		assertTrue(muestra(fin, "Your trial games are over"));
		fin.findViewById(R.id.version_demo_finalizada_btn_aceptar).performClick();
		assertTrue(fin.isFinishing());

		AcercaDe acerca = abrirDesde(principal, R.id.principal_btn_acerca, AcercaDe.class);
		assertEquals("About", ((Toolbar) acerca.findViewById(R.id.acercade_toolbar)).getTitle().toString());
		assertEquals("Welcome!", texto(acerca, R.id.acercade_lbl_bienvenido));
		acerca.onBackPressed();
		assertTrue(acerca.isFinishing());
	}

	// ---------------------------------------------------------------------------------------------

	// Un jugador que ya jugo en este equipo: el servidor guarda sus puntos, rango, nivel, logros y dos partidas terminadas.
	private void jugadorConocido() throws Exception {
		// Creates the player on the fake server and returns its id, bound below as idUser for both
		// games.
		int u = Dispositivo.jugador(EMAIL, 350, 2, 12, 3, 20);
		// FINAL TABLE turns the insert into a query that returns the inserted rows, so it can go
		// through consultar; u is bound twice, once for each game.
		Dispositivo.servidor.consultar("SELECT * FROM FINAL TABLE (INSERT INTO partidas (idUser, idMapa, puntaje, tiempoTotal, distanciaRecorrida,"
				+ " objetos, preguntasCorrectas, totalPreguntas) VALUES (?, 1, 100, 60, 900, 4, 3, 4), (?, 1, 250, 90, 1600, 5, 4, 5))", u, u);
	}

	// Ana se registra con su cuenta de Google y llega al menu.
	private Principal registrar() throws Exception {
		return (Principal) Dispositivo.registrar("Ana Gomez", EMAIL, LAT, LON);
	}

	// La aplicacion se vuelve a abrir desde el lanzador y llega al menu.
	private Principal reiniciar() {
		return (Principal) Dispositivo.iniciar(LAT, LON);
	}

	/**
	 * Clicks the button on desde and returns the activity started next, which must be of type
	 * clase, within 5000.
	 */
	private <T extends Activity> T abrirDesde(Activity desde, int boton, Class<T> clase) {
		desde.findViewById(boton).performClick();
		return Dispositivo.siguiente(clase, 5000);
	}

	private void cambiarNombre(DatosJugador datos, String nombre) {
		EditarDatosJugador editar = abrirDesde(datos, R.id.datosjugador_btn_editar, EditarDatosJugador.class);
		((EditText) editar.findViewById(R.id.editardatosjugador_txt_nombre)).setText(nombre);
		editar.findViewById(R.id.editardatosjugador_btn_aceptar).performClick();
		Dispositivo.volver(editar, datos);
	}

	private static String texto(Activity a, int id) {
		// Works for any TextView, EditText included; another kind of view throws
		// ClassCastException and a missing id throws NullPointerException.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int icono(Activity a, int id) {
		// The resource id the background drawable was created from, which is how the settings
		// icons are told apart.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static boolean muestra(Activity a, String texto) {
		java.util.ArrayList<View> vistas = new java.util.ArrayList<>();
		// Collects every view under the window whose text contains texto, ignoring case, so a
		// phrase inside a longer message counts.
		a.getWindow().getDecorView().findViewsWithText(vistas, texto, View.FIND_VIEWS_WITH_TEXT);
		return !vistas.isEmpty();
	}

	private static Bitmap imagen(int color) {
		// A solid bitmap of one colour, so every pixel reads that colour.
		Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	// El color del centro de la vista tal como se dibuja, una vez que Glide cargo su imagen.
	private static int color(View v) {
		// The wait gives Glide time to deliver the image before the view is drawn; the view must
		// have a nonzero size, as createBitmap rejects zero.
		Dispositivo.esperar(1000);
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
	}

	private static void assertParecido(int esperado, int color) {
		// Each channel must differ by less than 16: expected green (0,255,0) accepts (10,240,5)
		// and rejects (0,230,0). The hex of the drawn colour is the failure message.
		assertTrue(Integer.toHexString(color), Math.abs(Color.red(esperado) - Color.red(color)) < 16
				&& Math.abs(Color.green(esperado) - Color.green(color)) < 16 && Math.abs(Color.blue(esperado) - Color.blue(color)) < 16);
	}
}
