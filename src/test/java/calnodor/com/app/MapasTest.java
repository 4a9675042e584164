/*
 * Exercises a new player's map list under Robolectric: starting a game from a map, sharing,
 * deleting and importing a map, and building maps in the manual and automatic editors, including
 * the inputs each editor refuses. preparar registers and opens Mapas, kept in a field; helpers
 * drive the popup menu, long presses and touches on the map view, while guardar and devolver pass
 * an editor's result back to Mapas. Outcomes are checked both in the local tables through filas
 * and on the fake server through servidor, with coordinates rounded and sorted by pistas and
 * redondear.
 */
package calnodor.com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import calnodor.com.app.interfaz.CapturarMapaImportado;
import calnodor.com.app.interfaz.CargarJuego;
import calnodor.com.app.interfaz.DialogMsjAceptarCancelar;
import calnodor.com.app.interfaz.Mapas;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.Figura;
import calnodor.com.app.modelo.Mapa;
import calnodor.com.app.persistencia.Database;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

// Los mapas de un jugador nuevo: la lista, jugar, compartir, eliminar, importar y los dos editores.
@RunWith(RobolectricTestRunner.class)
public class MapasTest {

	private static final double LAT = -34.6, LON = -58.4;
	/**
	 * Touch offsets in pixels from the map centre as dx,dy pairs: four points in a row 30 pixels
	 * below the centre.
	 */
	private static final int[] PARQUE = {-60, 30, -20, 30, 20, 30, 60, 30};
	/**
	 * Four corners 100 pixels out each way, used as poles in the automatic editor.
	 */
	private static final int[] POSTES = {-100, -100, 100, -100, -100, 100, 100, 100};

	private Application app;
	private Mapas mapas;
	/**
	 * Directory where map images are written, with shared files under share/.
	 */
	private String bb;

	@Before
	public void preparar() throws Exception {
		Dispositivo.preparar();
		app = RuntimeEnvironment.getApplication();
		bb = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/ragamese/bb/";
		// Registers and taps Play, so each test starts on the map list.
		Dispositivo.registrar("Ana Perez", "ana@example.com", LAT, LON).findViewById(R.id.principal_btn_jugar).performClick();
		mapas = Dispositivo.siguiente(Mapas.class, 5000);
	}

	@After
	public void terminar() throws Exception {
		Dispositivo.terminar();
	}

	@Test
	public void tocarUnMapaGastaUnJuegoYAbreLaCarga() throws Exception {
		View celda = celda(0);
		assertEquals(app.getString(R.string.presentacion_lbl_msj), texto(celda, R.id.mapas_item_mapa_inicio));
		assertEquals(View.VISIBLE, celda.findViewById(R.id.mapas_item_mapa_inicio).getVisibility());
		// Local count before the tap; one tap must lower it by one here and on the server.
		int accesos = Integer.parseInt(filas("SELECT accesos_disponibles FROM configuracion").get(0));
		grid().performItemClick(celda, 0, 0);
		Dispositivo.esperar(500);
		assertEquals(Arrays.asList(String.valueOf(accesos - 1)), filas("SELECT accesos_disponibles FROM configuracion"));
		assertEquals(Arrays.asList(String.valueOf(accesos - 1)), servidor("SELECT accesosDisponibles FROM usuarios WHERE estado=1"));
		// The intent Mapas started: CargarJuego, with no saved game, the player's latitude and a
		// map of four figures.
		Intent carga = Dispositivo.pedido(0);
		assertEquals(CargarJuego.class.getName(), carga.getComponent().getClassName());
		assertNull(carga.getSerializableExtra("partida"));
		assertEquals(LAT, carga.getDoubleExtra("latitud", 0), 0);
		Mapa mapa = (Mapa) carga.getSerializableExtra("mapa");
		assertEquals(4, mapa.getFiguras().size());
		for (Figura f : mapa.getFiguras()) {
			float[] d = new float[1];
			// Each figure must lie more than 9.5 and less than 20.5 metres from the player.
			Location.distanceBetween(LAT, LON, f.getLatitud(), f.getLongitud(), d);
			assertTrue(d[0] > 9.5 && d[0] < 20.5);
		}

		// Offline, a second tap still spends a game locally while the server keeps accesos-1 and
		// the new value waits in datosserver, e.g. from 20 the local count becomes 18 and the
		// queued UPDATE sets 18.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		grid().performItemClick(celda(0), 0, 0);
		Dispositivo.esperar(500);
		assertEquals(Arrays.asList(String.valueOf(accesos - 2)), filas("SELECT accesos_disponibles FROM configuracion"));
		assertEquals(Arrays.asList(String.valueOf(accesos - 1)), servidor("SELECT accesosDisponibles FROM usuarios WHERE estado=1"));
		assertEquals(Arrays.asList("UPDATE usuarios SET accesosDisponibles=" + (accesos - 2) + " WHERE idUser=" + Configuracion.getIdUser() + " AND estado=1"),
				filas("SELECT datos FROM datosserver WHERE datos LIKE 'UPDATE usuarios SET accesos%'"));
	}

	@Test
	public void mapaManualGuardaNombrePistasEImagen() throws Exception {
		String id = crearManual(R.id.mapas_opt_mapa, "Casa d'Ana", PARQUE);
		// Columns joined by |: the name with its apostrophe, estado 1, secuencial 0 and an image
		// file named after the id.
		assertEquals(Arrays.asList("Casa d'Ana|1|0|bb_" + id + ".png"), filas("SELECT nombre, estado, secuencial, image_path FROM mapa WHERE id=?", id));
		assertEquals(pistas(PARQUE), redondear(filas("SELECT latitud, longitud, puntos FROM figura WHERE id_mapa=? AND estado=1", id)));
		assertEquals(Arrays.asList("Casa d'Ana|1|0"), servidor("SELECT CONCAT(nombre,'|',estado,'|',secuencial) FROM mapas WHERE idMapa=" + id));
		assertEquals(pistas(PARQUE), redondear(servidor("SELECT CONCAT(latitud,'|',longitud,'|',puntos) FROM pistas_mapa WHERE idMapa=" + id)));
		// Online, nothing about the map may be left queued.
		assertEquals(Collections.emptyList(), filas("SELECT datos FROM datosserver WHERE datos LIKE '%mapa%'"));
		assertTrue(new File(bb, "bb_" + id + ".png").length() > 0);
		// The new map sits at grid position 1, after the cell at position 0, showing its name and
		// 4 pistas.
		enLista(1, "Casa d'Ana", "4");
	}

	@Test
	public void mapaManualSinNombreOConMenosDeCuatroPistasNoGuarda() throws Exception {
		FragmentActivity editor = nuevo(R.id.mapas_opt_mapa);
		GoogleMap[] mapa = new GoogleMap[1];
		((SupportMapFragment) editor.getSupportFragmentManager().findFragmentById(R.id.mapamanual_map)).getMapAsync(g -> mapa[0] = g);
		Dispositivo.esperar(0);
		editor.findViewById(R.id.mapamanual_btn_tipo).performClick();
		// The type button toggles between the hybrid and normal map types.
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapa[0].getMapType());
		editor.findViewById(R.id.mapamanual_btn_tipo).performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapa[0].getMapType());
		((EditText) editor.findViewById(R.id.mapa_manual_txt_nombre)).setText("Plaza");
		tocar(editor, R.id.mapamanual_map, PARQUE);
		// Touching (20,30) again, already a pista, removes it and leaves three, so saving is
		// refused for too few pistas; the next touch restores four, after which only the empty
		// name is refused.
		tocar(editor, R.id.mapamanual_map, 20, 30);
		rechaza(editor, R.id.mapamanual_btn_guardar, R.string.mapamanual_error_pistas);
		tocar(editor, R.id.mapamanual_map, 20, 30);
		((EditText) editor.findViewById(R.id.mapa_manual_txt_nombre)).setText("");
		rechaza(editor, R.id.mapamanual_btn_guardar, R.string.mapamanual_error_nombre);
	}

	@Test
	public void mapaSecuencialYEdicion() throws Exception {
		// Corners 50 pixels out, made with the sequential option, so secuencial must be 1 locally
		// and on the server.
		String id = crearManual(R.id.mapas_opt_mapa_secuencial, "Ruta", -50, -50, 50, -50, -50, 50, 50, 50);
		assertEquals(Arrays.asList("1"), filas("SELECT secuencial FROM mapa WHERE id=?", id));
		assertEquals(Arrays.asList("1"), servidor("SELECT secuencial FROM mapas WHERE idMapa=" + id));

		// Sin permiso de ubicacion el editor igual muestra, pone y guarda las pistas.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		mantener(1);
		elegir(R.id.optModificar);
		FragmentActivity editor = (FragmentActivity) Dispositivo.siguiente(5000);
		EditText nombre = editor.findViewById(R.id.mapa_manual_txt_nombre);
		assertEquals("Ruta", nombre.getText().toString());
		// Touching (-50,-50) removes that corner, and (0,0) and (0,80) add two, giving five
		// pistas: (50,-50), (-50,50), (50,50), (0,0) and (0,80).
		tocar(editor, R.id.mapamanual_map, -50, -50, 0, 0, 0, 80);
		nombre.setText("Ruta d'Ana");
		guardar(editor, R.id.mapamanual_btn_guardar);
		// The edited map keeps its id and image name, so the same row is updated.
		assertEquals(Arrays.asList("Ruta d'Ana|1|bb_" + id + ".png"), filas("SELECT nombre, secuencial, image_path FROM mapa WHERE id=?", id));
		List<String> pistas = pistas(50, -50, -50, 50, 50, 50, 0, 0, 0, 80);
		assertEquals(pistas, redondear(filas("SELECT latitud, longitud, puntos FROM figura WHERE id_mapa=? AND estado=1", id)));
		assertEquals(Arrays.asList("Ruta d'Ana|1"), servidor("SELECT CONCAT(nombre,'|',secuencial) FROM mapas WHERE idMapa=" + id));
		assertEquals(pistas, redondear(servidor("SELECT CONCAT(latitud,'|',longitud,'|',puntos) FROM pistas_mapa WHERE idMapa=" + id)));
		assertEquals(Collections.emptyList(), filas("SELECT datos FROM datosserver WHERE datos LIKE '%mapa%'"));
		enLista(1, "Ruta d'Ana", "5");
	}

	@Test
	public void mapaAutomaticoGeneraLaCantidadElegidaDentroDeLosPostes() throws Exception {
		// Sin permiso de ubicacion el editor igual pone los postes y guarda.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		FragmentActivity editor = nuevo(R.id.mapas_opt_mapa_automatico);
		tocar(editor, R.id.mapaautomatico_map, POSTES);
		Spinner cantidades = editor.findViewById(R.id.mapaautomatico_spn_cantidad);
		// Index 1 of the quantity spinner; the checks below expect eight pistas to be generated.
		cantidades.setSelection(1);
		Dispositivo.esperar(0);
		editor.findViewById(R.id.mapaautomatico_btn_generar).performClick();
		((EditText) editor.findViewById(R.id.mapaautomatico_txt_nombre)).setText("Auto d'Ana");
		guardar(editor, R.id.mapaautomatico_btn_guardar);
		String id = filas("SELECT id FROM mapa WHERE nombre=?", "Auto d'Ana").get(0);
		assertEquals(Arrays.asList("0|bb_" + id + ".png"), filas("SELECT secuencial, image_path FROM mapa WHERE id=?", id));
		// At 1e-5 degrees per pixel, poles 100 pixels out sit 1e-3 degrees from the player, so all
		// eight pistas must fall inside that box.
		assertEquals(Arrays.asList("8"), filas("SELECT count(*) FROM figura WHERE id_mapa=? AND estado=1 AND latitud BETWEEN ? AND ? AND longitud BETWEEN ? AND ?",
				id, "" + (LAT - 1e-3), "" + (LAT + 1e-3), "" + (LON - 1e-3), "" + (LON + 1e-3)));
		assertEquals(Arrays.asList("Auto d'Ana|0|8"), servidor("SELECT CONCAT(m.nombre,'|',m.secuencial,'|',count(*)) FROM mapas m JOIN pistas_mapa p ON p.idMapa=m.idMapa WHERE m.idMapa=" + id + " GROUP BY m.nombre, m.secuencial"));
		assertEquals(Collections.emptyList(), filas("SELECT datos FROM datosserver WHERE datos LIKE '%mapa%'"));
		assertTrue(new File(bb, "bb_" + id + ".png").length() > 0);
	}

	@Test
	public void mapaAutomaticoSinPostesNombreOPistasNoGuarda() throws Exception {
		FragmentActivity editor = nuevo(R.id.mapas_opt_mapa_automatico);
		// Only three of the four poles are placed, so generating is refused for the pole count.
		tocar(editor, R.id.mapaautomatico_map, Arrays.copyOf(POSTES, 6));
		rechaza(editor, R.id.mapaautomatico_btn_generar, R.string.mapaautomatico_error_cantidad_postes);
		rechaza(editor, R.id.mapaautomatico_btn_guardar, R.string.mapaautomatico_error_nombre);
		((EditText) editor.findViewById(R.id.mapaautomatico_txt_nombre)).setText("Bosque");
		// With a name, saving still fails on the pole count; once the fourth pole is in, it fails
		// because nothing has been generated.
		rechaza(editor, R.id.mapaautomatico_btn_guardar, R.string.mapaautomatico_error_cantidad_postes);
		tocar(editor, R.id.mapaautomatico_map, 100, 100);
		rechaza(editor, R.id.mapaautomatico_btn_guardar, R.string.mapaautomatico_error_sin_pistas);
	}

	@Test
	public void compartirEliminarEImportarUnMapa() throws Exception {
		String id = crearManual(R.id.mapas_opt_mapa, "Parque", PARQUE);
		mantener(1);
		elegir(R.id.optCompartir);
		Intent envio = Dispositivo.pedido(0);
		assertEquals(Intent.ACTION_CHOOSER, envio.getAction());
		// The chooser wraps a SEND intent whose stream is the .rge file written under share/.
		envio = envio.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		File archivo = new File(bb, "share/Parque.rge");
		assertEquals(Uri.fromFile(archivo), envio.getParcelableExtra(Intent.EXTRA_STREAM));
		List<String> lineas = Files.readAllLines(archivo.toPath());
		// The first line must read exactly *Parque.rge0; the rest, joined, with its first
		// character dropped and split on #, must give the same four pistas.
		assertEquals("*Parque.rge0", lineas.remove(0));
		assertEquals(pistas(PARQUE), redondear(Arrays.asList(String.join("", lineas).substring(1).split("#"))));

		mantener(1);
		elegir(R.id.optEliminar);
		Activity dialogo = Dispositivo.siguiente(5000);
		assertEquals(app.getString(R.string.mapas_confirmar_eliminar_mapa), dialogo.getIntent().getStringExtra("msj"));
		assertEquals(DialogMsjAceptarCancelar.class, dialogo.getClass());
		dialogo.findViewById(R.id.dialog_msj_aceptar_cancelar_btn_aceptar).performClick();
		// Deleting keeps the rows with estado 0 for the map and its pistas, locally and on the
		// server, and leaves one cell in the grid.
		devolver(dialogo);
		assertEquals(1, grid().getCount());
		assertEquals(Arrays.asList("0|0"), filas("SELECT DISTINCT m.estado, f.estado FROM mapa m JOIN figura f ON f.id_mapa=m.id WHERE m.id=?", id));
		assertEquals(Arrays.asList("0|0"), servidor("SELECT DISTINCT CONCAT(m.estado,'|',p.estado) FROM mapas m JOIN pistas_mapa p ON p.idMapa=m.idMapa WHERE m.idMapa=" + id));

		mapas.findViewById(R.id.mapas_btn_nuevo).performClick();
		elegir(R.id.mapas_opt_importar);
		Intent pedido = Dispositivo.pedido(0);
		// The import request is a chooser around GET_CONTENT; the file shared above is served back
		// for the chosen Uri.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pedido.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri elegido = Uri.parse("content://descargas/Parque.rge");
		shadowOf(app.getContentResolver()).registerInputStream(elegido, new FileInputStream(archivo));
		shadowOf(mapas).receiveResult(pedido, Activity.RESULT_OK, new Intent().setData(elegido));
		// Importing creates a new active map named Parque with the same pistas.
		String nuevo = filas("SELECT id FROM mapa WHERE nombre='Parque' AND estado=1").get(0);
		assertEquals(pistas(PARQUE), redondear(filas("SELECT latitud, longitud, puntos FROM figura WHERE id_mapa=? AND estado=1", nuevo)));
		Activity captura = Dispositivo.siguiente(5000);
		assertEquals(CapturarMapaImportado.class, captura.getClass());
		// CapturarMapaImportado gets up to 150 waits of 100 to finish on its own before its result
		// is passed back.
		for (int n = 0; n < 150 && !captura.isFinishing(); n++) Dispositivo.esperar(100);
		devolver(captura);
		assertEquals(Arrays.asList("bb_" + nuevo + ".png"), filas("SELECT image_path FROM mapa WHERE id=?", nuevo));
		assertTrue(new File(bb, "bb_" + nuevo + ".png").length() > 0);
		enLista(1, "Parque", "4");
	}

	// Un mapa hecho en el editor manual: Nuevo, la opcion, los toques, el nombre y Guardar; devuelve su id.
	private String crearManual(int opcion, String nombre, int... toques) {
		FragmentActivity editor = nuevo(opcion);
		tocar(editor, R.id.mapamanual_map, toques);
		((EditText) editor.findViewById(R.id.mapa_manual_txt_nombre)).setText(nombre);
		guardar(editor, R.id.mapamanual_btn_guardar);
		// Looks the id up by name among active maps, so names must not repeat within a test.
		return filas("SELECT id FROM mapa WHERE nombre=? AND estado=1", nombre).get(0);
	}

	// El boton no guarda: su mensaje, el editor sigue abierto y no hay mapa nuevo aqui ni en el servidor.
	private void rechaza(Activity editor, int boton, int mensaje) throws Exception {
		editor.findViewById(boton).performClick();
		Dispositivo.esperar(300);
		assertEquals(app.getString(mensaje), ShadowToast.getTextOfLatestToast());
		assertTrue(!editor.isFinishing());
		// The mapa table must still hold its one row from before and the server no maps.
		assertEquals(Arrays.asList("1"), filas("SELECT count(*) FROM mapa"));
		assertEquals(0, Dispositivo.servidor.consultar("SELECT * FROM mapas").length());
	}

	private void enLista(int posicion, String nombre, String pistas) {
		// Checks the cell's name, its pista count and that it shows an image.
		View celda = celda(posicion);
		assertEquals(nombre, texto(celda, R.id.mapas_item_mapa_nombre));
		assertEquals(pistas, texto(celda, R.id.mapas_item_mapa_cantidad));
		assertNotNull(((ImageView) celda.findViewById(R.id.mapas_item_mapa_image)).getDrawable());
	}

	// Nuevo, y la opcion del menu: abre el editor que Mapas pide.
	private FragmentActivity nuevo(int opcion) {
		mapas.findViewById(R.id.mapas_btn_nuevo).performClick();
		elegir(opcion);
		return (FragmentActivity) Dispositivo.siguiente(5000);
	}

	private void elegir(int opcion) {
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the latest popup's item listener directly with the item for opcion, without
		// showing a menu.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(opcion));
	}

	// La pulsacion larga de la persona sobre un mapa de la lista.
	private void mantener(int posicion) {
		// Calls the grid's long-click listener as if posicion were pressed, with the position also
		// passed as the item id.
		grid().getOnItemLongClickListener().onItemLongClick(grid(), celda(posicion), posicion, posicion);
	}

	// Toques en la vista del mapa, cada uno a dx,dy pixeles de su centro.
	private void tocar(FragmentActivity a, int idMapa, int... toques) {
		View v = a.getSupportFragmentManager().findFragmentById(idMapa).getView();
		// toques must hold dx,dy pairs; an odd count reads past the end of the array. Each touch
		// is a single ACTION_UP at the centre plus the offset.
		for (int n = 0; n < toques.length; n += 2)
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, v.getWidth() / 2f + toques[n], v.getHeight() / 2f + toques[n + 1], 0));
	}

	// Guardar en el editor, esperar que cierre y devolver su resultado a Mapas.
	private void guardar(Activity editor, int idBoton) {
		editor.findViewById(idBoton).performClick();
		// Waits up to 100 times 100 for the editor to finish after saving.
		for (int n = 0; n < 100 && !editor.isFinishing(); n++) Dispositivo.esperar(100);
		devolver(editor);
	}

	private void devolver(Activity a) {
		// The activity must already be finishing; volver then delivers its result to Mapas, and
		// the wait lets the list reload.
		assertTrue(a.isFinishing());
		Dispositivo.volver(a, mapas);
		Dispositivo.esperar(300);
	}

	private GridView grid() {
		return mapas.findViewById(R.id.mapas_gdv_mapas);
	}

	private View celda(int posicion) {
		Dispositivo.esperar(0);
		// getChildAt indexes the children currently in the grid, so posicion is a child index, and
		// a cell that is not there gives null.
		return grid().getChildAt(posicion);
	}

	private static String texto(View celda, int id) {
		return ((TextView) celda.findViewById(id)).getText().toString();
	}

	private List<String> filas(String sql, String... valores) {
		List<String> filas = new ArrayList<>();
		// Queries the local database with each ? bound to valores; the cursor closes when the try
		// block ends.
		try (Cursor c = Database.getDatabase(app).getReadableDatabase().rawQuery(sql, valores)) {
			while (c.moveToNext()) {
				String[] f = new String[c.getColumnCount()];
				for (int i = 0; i < f.length; i++) f[i] = c.getString(i);
				// Columns joined with |, so SELECT nombre, estado gives e.g. Parque|1; a null
				// column turns into the text null.
				filas.add(String.join("|", f));
			}
		}
		return filas;
	}

	private static List<String> servidor(String sql) throws Exception {
		List<String> filas = new ArrayList<>();
		JSONArray r = Dispositivo.servidor.consultar(sql);
		// Only the first key of each row object is read, so these queries select a single column
		// and use CONCAT to combine several.
		for (int i = 0; i < r.length(); i++) filas.add(r.getJSONObject(i).get(r.getJSONObject(i).keys().next()).toString());
		return filas;
	}

	// Las pistas que dejan los toques (dx,dy) en el mapa puesto en la posicion del jugador, en orden.
	private static List<String> pistas(int... toques) {
		List<String> r = new ArrayList<>();
		// dx moves longitude east and dy moves latitude south at 1e-5 degrees per pixel, with
		// points always 10: (20,30) gives latitude -34.6003 and longitude -58.3998.
		for (int n = 0; n < toques.length; n += 2) r.add((LAT - toques[n + 1] * 1e-5) + "|" + (LON + toques[n] * 1e-5) + "|10");
		return redondear(r);
	}

	// Coordenadas con 9 decimales y en orden, para comparar las guardadas con las esperadas.
	private static List<String> redondear(List<String> filas) {
		List<String> r = new ArrayList<>();
		for (String f : filas) {
			// Fields may be split by |, ; or :, so rows from SQL, from the server and from the
			// share file all parse the same way.
			String[] v = f.split("[|;:]");
			// Nine decimals absorb floating-point noise: -34.60030000000001 becomes -34.600300000.
			r.add(String.format("%.9f|%.9f|%s", Double.parseDouble(v[0]), Double.parseDouble(v[1]), v[2]));
		}
		// Sorting makes the comparison independent of the order rows are stored or returned in.
		Collections.sort(r);
		return r;
	}
}
