package calnodor.com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import calnodor.com.app.interfaz.CapturarMapaImportado;
import calnodor.com.app.interfaz.CargarJuego;
import calnodor.com.app.interfaz.DialogMsjAceptarCancelar;
import calnodor.com.app.interfaz.MapaAutomatico;
import calnodor.com.app.interfaz.MapaManual;
import calnodor.com.app.interfaz.Mapas;
import calnodor.com.app.modelo.Figura;
import calnodor.com.app.modelo.Mapa;
import calnodor.com.app.persistencia.Database;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

// Los mapas de un jugador nuevo: la lista, jugar, compartir, eliminar, importar y los dos editores.
@RunWith(RobolectricTestRunner.class)
public class MapasTest {

	private static final double LAT = -34.6, LON = -58.4;

	private Application app;
	private Mapas mapas;
	private ShadowActivity.IntentForResult pedido;
	private String bb;

	@Before
	public void preparar() throws Exception {
		Dispositivo.preparar();
		app = RuntimeEnvironment.getApplication();
		bb = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/ragamese/bb/";
		Activity principal = Dispositivo.registrar("Ana Perez", "ana@example.com", LAT, LON);
		principal.findViewById(R.id.principal_btn_jugar).performClick();
		Intent i;
		while (!(i = shadowOf(app).getNextStartedActivity()).getComponent().getClassName().equals(Mapas.class.getName())) {}
		mapas = Dispositivo.abrir(i);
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
		int accesos = Integer.parseInt(filas("SELECT accesos_disponibles FROM configuracion").get(0));
		grid().performItemClick(celda, 0, 0);
		Dispositivo.esperar(500);
		assertEquals(Arrays.asList(String.valueOf(accesos - 1)), filas("SELECT accesos_disponibles FROM configuracion"));
		assertEquals(Arrays.asList(String.valueOf(accesos - 1)), servidor("SELECT accesosDisponibles AS f FROM usuarios WHERE estado=1"));
		Intent carga = shadowOf(app).getNextStartedActivity();
		assertEquals(CargarJuego.class.getName(), carga.getComponent().getClassName());
		assertNull(carga.getSerializableExtra("partida"));
		assertEquals(LAT, carga.getDoubleExtra("latitud", 0), 0);
		Mapa mapa = (Mapa) carga.getSerializableExtra("mapa");
		assertEquals(4, mapa.getFiguras().size());
		for (Figura f : mapa.getFiguras()) {
			float[] d = new float[1];
			Location.distanceBetween(LAT, LON, f.getLatitud(), f.getLongitud(), d);
			assertTrue(d[0] > 9.5 && d[0] < 20.5);
		}
	}

	@Test
	public void mapaManualGuardaNombrePistasEImagen() throws Exception {
		FragmentActivity editor = nuevo(R.id.mapas_opt_mapa);
		for (int n = 0; n < 4; n++) tocar(editor, R.id.mapamanual_map, n * 40 - 60, 30);
		((EditText) editor.findViewById(R.id.mapa_manual_txt_nombre)).setText("Parque");
		guardar(editor, R.id.mapamanual_btn_guardar);
		String id = filas("SELECT id FROM mapa WHERE nombre='Parque'").get(0);
		assertEquals(Arrays.asList("Parque|1|0|bb_" + id + ".png"), filas("SELECT nombre, estado, secuencial, image_path FROM mapa WHERE id=?", id));
		List<String> pistas = new ArrayList<>();
		for (int n = 0; n < 4; n++) pistas.add(pista(n * 40 - 60, 30));
		assertEquals(pistas, redondear(filas("SELECT latitud, longitud, puntos FROM figura WHERE id_mapa=? AND estado=1 ORDER BY longitud", id)));
		assertEquals(Arrays.asList("Parque|1|0"), servidor("SELECT CONCAT(nombre,'|',estado,'|',secuencial) AS f FROM mapas WHERE idMapa=" + id));
		assertEquals(pistas, redondear(servidor("SELECT CONCAT(latitud,'|',longitud,'|',puntos) AS f FROM pistas_mapa WHERE idMapa=" + id + " ORDER BY longitud")));
		assertTrue(new File(bb, "bb_" + id + ".png").length() > 0);
		View celda = celda(1);
		assertEquals("Parque", texto(celda, R.id.mapas_item_mapa_nombre));
		assertEquals("4", texto(celda, R.id.mapas_item_mapa_cantidad));
		assertNotNull(((ImageView) celda.findViewById(R.id.mapas_item_mapa_image)).getDrawable());
	}

	@Test
	public void mapaManualSinNombreOConMenosDeCuatroPistasNoGuarda() throws Exception {
		FragmentActivity editor = nuevo(R.id.mapas_opt_mapa);
		GoogleMap mapa = mapa(editor, R.id.mapamanual_map);
		editor.findViewById(R.id.mapamanual_btn_tipo).performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapa.getMapType());
		editor.findViewById(R.id.mapamanual_btn_tipo).performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapa.getMapType());
		((EditText) editor.findViewById(R.id.mapa_manual_txt_nombre)).setText("Plaza");
		for (int n = 0; n < 4; n++) tocar(editor, R.id.mapamanual_map, n * 40 - 60, 30);
		tocar(editor, R.id.mapamanual_map, 20, 30);
		editor.findViewById(R.id.mapamanual_btn_guardar).performClick();
		assertEquals(app.getString(R.string.mapamanual_error_pistas), ShadowToast.getTextOfLatestToast());
		tocar(editor, R.id.mapamanual_map, 20, 30);
		((EditText) editor.findViewById(R.id.mapa_manual_txt_nombre)).setText("");
		editor.findViewById(R.id.mapamanual_btn_guardar).performClick();
		assertEquals(app.getString(R.string.mapamanual_error_nombre), ShadowToast.getTextOfLatestToast());
		Dispositivo.esperar(300);
		assertTrue(!editor.isFinishing());
		assertEquals(Arrays.asList("1"), filas("SELECT count(*) FROM mapa"));
		assertEquals(0, Dispositivo.servidor.consultar("SELECT * FROM mapas").length());
	}

	@Test
	public void mapaSecuencialYEdicion() throws Exception {
		FragmentActivity editor = nuevo(R.id.mapas_opt_mapa_secuencial);
		for (int n = 0; n < 4; n++) tocar(editor, R.id.mapamanual_map, n % 2 == 0 ? -50 : 50, n < 2 ? -50 : 50);
		((EditText) editor.findViewById(R.id.mapa_manual_txt_nombre)).setText("Ruta");
		guardar(editor, R.id.mapamanual_btn_guardar);
		String id = filas("SELECT id FROM mapa WHERE nombre='Ruta'").get(0);
		assertEquals(Arrays.asList("1"), filas("SELECT secuencial FROM mapa WHERE id=?", id));
		assertEquals(Arrays.asList("1"), servidor("SELECT secuencial AS f FROM mapas WHERE idMapa=" + id));

		mantener(1);
		elegir(R.id.optModificar);
		pedido = shadowOf(mapas).getNextStartedActivityForResult();
		editor = Dispositivo.abrir(pedido.intent);
		assertEquals("Ruta", ((EditText) editor.findViewById(R.id.mapa_manual_txt_nombre)).getText().toString());
		tocar(editor, R.id.mapamanual_map, -50, -50);
		tocar(editor, R.id.mapamanual_map, 0, 0);
		tocar(editor, R.id.mapamanual_map, 0, 80);
		((EditText) editor.findViewById(R.id.mapa_manual_txt_nombre)).setText("Ruta larga");
		guardar(editor, R.id.mapamanual_btn_guardar);
		assertEquals(Arrays.asList("Ruta larga|1|bb_" + id + ".png"), filas("SELECT nombre, secuencial, image_path FROM mapa WHERE id=?", id));
		List<String> pistas = Arrays.asList(pista(50, -50), pista(-50, 50), pista(50, 50), pista(0, 0), pista(0, 80));
		Collections.sort(pistas);
		List<String> guardadas = redondear(filas("SELECT latitud, longitud, puntos FROM figura WHERE id_mapa=? AND estado=1", id));
		Collections.sort(guardadas);
		assertEquals(pistas, guardadas);
		assertEquals(Arrays.asList("Ruta larga|1"), servidor("SELECT CONCAT(nombre,'|',secuencial) AS f FROM mapas WHERE idMapa=" + id));
		guardadas = redondear(servidor("SELECT CONCAT(latitud,'|',longitud,'|',puntos) AS f FROM pistas_mapa WHERE idMapa=" + id));
		Collections.sort(guardadas);
		assertEquals(pistas, guardadas);
		assertEquals("Ruta larga", texto(celda(1), R.id.mapas_item_mapa_nombre));
		assertEquals("5", texto(celda(1), R.id.mapas_item_mapa_cantidad));
	}

	@Test
	public void mapaAutomaticoGeneraCadaCantidadDentroDeLosPostes() throws Exception {
		Spinner cantidades = null;
		for (int c = 0; c < 6; c++) {
			FragmentActivity editor = nuevo(R.id.mapas_opt_mapa_automatico);
			for (int n = 0; n < 4; n++) tocar(editor, R.id.mapaautomatico_map, n % 2 == 0 ? -100 : 100, n < 2 ? -100 : 100);
			cantidades = editor.findViewById(R.id.mapaautomatico_spn_cantidad);
			cantidades.setSelection(c);
			Dispositivo.esperar(0);
			editor.findViewById(R.id.mapaautomatico_btn_generar).performClick();
			((EditText) editor.findViewById(R.id.mapaautomatico_txt_nombre)).setText("Auto " + c);
			guardar(editor, R.id.mapaautomatico_btn_guardar);
			int cantidad = Integer.parseInt(cantidades.getItemAtPosition(c).toString());
			String id = filas("SELECT id FROM mapa WHERE nombre=?", "Auto " + c).get(0);
			assertEquals(Arrays.asList("0|bb_" + id + ".png"), filas("SELECT secuencial, image_path FROM mapa WHERE id=?", id));
			assertEquals(Arrays.asList("" + cantidad), filas("SELECT count(*) FROM figura WHERE id_mapa=? AND estado=1 AND latitud BETWEEN ? AND ? AND longitud BETWEEN ? AND ?",
					id, "" + (LAT - 1e-3), "" + (LAT + 1e-3), "" + (LON - 1e-3), "" + (LON + 1e-3)));
			assertEquals(Arrays.asList("Auto " + c + "|" + cantidad), servidor("SELECT CONCAT(m.nombre,'|',count(*)) AS f FROM mapas m JOIN pistas_mapa p ON p.idMapa=m.idMapa WHERE m.idMapa=" + id + " GROUP BY m.nombre"));
			assertTrue(new File(bb, "bb_" + id + ".png").length() > 0);
		}
		assertEquals(6, cantidades.getCount());
	}

	@Test
	public void mapaAutomaticoSinPostesNombreOPistasNoGuarda() throws Exception {
		FragmentActivity editor = nuevo(R.id.mapas_opt_mapa_automatico);
		for (int n = 0; n < 3; n++) tocar(editor, R.id.mapaautomatico_map, n % 2 == 0 ? -100 : 100, n < 2 ? -100 : 100);
		editor.findViewById(R.id.mapaautomatico_btn_generar).performClick();
		assertEquals(app.getString(R.string.mapaautomatico_error_cantidad_postes), ShadowToast.getTextOfLatestToast());
		editor.findViewById(R.id.mapaautomatico_btn_guardar).performClick();
		assertEquals(app.getString(R.string.mapaautomatico_error_nombre), ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.mapaautomatico_txt_nombre)).setText("Bosque");
		editor.findViewById(R.id.mapaautomatico_btn_guardar).performClick();
		assertEquals(app.getString(R.string.mapaautomatico_error_cantidad_postes), ShadowToast.getTextOfLatestToast());
		tocar(editor, R.id.mapaautomatico_map, 100, 100);
		editor.findViewById(R.id.mapaautomatico_btn_guardar).performClick();
		assertEquals(app.getString(R.string.mapaautomatico_error_sin_pistas), ShadowToast.getTextOfLatestToast());
		Dispositivo.esperar(300);
		assertTrue(!editor.isFinishing());
		assertEquals(Arrays.asList("1"), filas("SELECT count(*) FROM mapa"));
		assertEquals(0, Dispositivo.servidor.consultar("SELECT * FROM mapas").length());
	}

	@Test
	public void compartirEliminarEImportarUnMapa() throws Exception {
		FragmentActivity editor = nuevo(R.id.mapas_opt_mapa);
		for (int n = 0; n < 4; n++) tocar(editor, R.id.mapamanual_map, n * 40 - 60, 30);
		((EditText) editor.findViewById(R.id.mapa_manual_txt_nombre)).setText("Parque");
		guardar(editor, R.id.mapamanual_btn_guardar);
		String id = filas("SELECT id FROM mapa WHERE nombre='Parque'").get(0);

		mantener(1);
		elegir(R.id.optCompartir);
		Intent envio = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, envio.getAction());
		envio = envio.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		File archivo = new File(bb, "share/Parque.rge");
		assertEquals(Uri.fromFile(archivo), envio.getParcelableExtra(Intent.EXTRA_STREAM));
		List<String> lineas = Files.readAllLines(archivo.toPath());
		assertEquals("*Parque.rge0", lineas.remove(0));
		List<String> pistas = new ArrayList<>();
		for (int n = 0; n < 4; n++) pistas.add(pista(n * 40 - 60, 30));
		assertEquals(pistas, redondear(Arrays.asList(String.join("", lineas).substring(1).split("#"))));

		mantener(1);
		elegir(R.id.optEliminar);
		pedido = shadowOf(mapas).getNextStartedActivityForResult();
		Activity dialogo = Dispositivo.abrir(pedido.intent);
		assertEquals(DialogMsjAceptarCancelar.class, dialogo.getClass());
		assertEquals(app.getString(R.string.mapas_confirmar_eliminar_mapa), pedido.intent.getStringExtra("msj"));
		dialogo.findViewById(R.id.dialog_msj_aceptar_cancelar_btn_aceptar).performClick();
		devolver(dialogo);
		assertEquals(1, grid().getCount());
		assertEquals(Arrays.asList("0"), filas("SELECT DISTINCT estado FROM mapa WHERE id=?", id));
		assertEquals(Arrays.asList("0"), filas("SELECT DISTINCT estado FROM figura WHERE id_mapa=?", id));
		assertEquals(Arrays.asList("0"), servidor("SELECT DISTINCT estado AS f FROM mapas WHERE idMapa=" + id));
		assertEquals(Arrays.asList("0"), servidor("SELECT DISTINCT estado AS f FROM pistas_mapa WHERE idMapa=" + id));

		mapas.findViewById(R.id.mapas_btn_nuevo).performClick();
		elegir(R.id.mapas_opt_importar);
		pedido = shadowOf(mapas).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pedido.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri elegido = Uri.parse("content://descargas/Parque.rge");
		shadowOf(app.getContentResolver()).registerInputStream(elegido, new FileInputStream(archivo));
		shadowOf(mapas).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(elegido));
		String nuevo = filas("SELECT id FROM mapa WHERE nombre='Parque' AND estado=1").get(0);
		assertEquals(filas("SELECT latitud, longitud, puntos FROM figura WHERE id_mapa=? ORDER BY longitud", id),
				filas("SELECT latitud, longitud, puntos FROM figura WHERE id_mapa=? AND estado=1 ORDER BY longitud", nuevo));
		pedido = shadowOf(mapas).getNextStartedActivityForResult();
		Activity captura = Dispositivo.abrir(pedido.intent);
		assertEquals(CapturarMapaImportado.class, captura.getClass());
		for (int n = 0; n < 150 && !captura.isFinishing(); n++) Dispositivo.esperar(100);
		devolver(captura);
		assertEquals(Arrays.asList("bb_" + nuevo + ".png"), filas("SELECT image_path FROM mapa WHERE id=?", nuevo));
		assertTrue(new File(bb, "bb_" + nuevo + ".png").length() > 0);
		View celda = celda(1);
		assertEquals("Parque", texto(celda, R.id.mapas_item_mapa_nombre));
		assertEquals("4", texto(celda, R.id.mapas_item_mapa_cantidad));
		assertNotNull(((ImageView) celda.findViewById(R.id.mapas_item_mapa_image)).getDrawable());
	}

	// Nuevo, y la opcion del menu: abre el editor que Mapas pide.
	private FragmentActivity nuevo(int opcion) {
		mapas.findViewById(R.id.mapas_btn_nuevo).performClick();
		elegir(opcion);
		pedido = shadowOf(mapas).getNextStartedActivityForResult();
		return Dispositivo.abrir(pedido.intent);
	}

	private void elegir(int opcion) {
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(opcion));
	}

	// La pulsacion larga de la persona sobre un mapa de la lista.
	private void mantener(int posicion) {
		grid().getOnItemLongClickListener().onItemLongClick(grid(), celda(posicion), posicion, posicion);
	}

	// Un toque en la vista del mapa, a dx,dy pixeles de su centro.
	private void tocar(FragmentActivity a, int idMapa, float dx, float dy) {
		View v = a.getSupportFragmentManager().findFragmentById(idMapa).getView();
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, v.getWidth() / 2f + dx, v.getHeight() / 2f + dy, 0));
	}

	private GoogleMap mapa(FragmentActivity a, int idMapa) {
		GoogleMap[] m = new GoogleMap[1];
		((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(idMapa)).getMapAsync(g -> m[0] = g);
		Dispositivo.esperar(0);
		return m[0];
	}

	// Guardar en el editor, esperar que cierre y devolver su resultado a Mapas.
	private void guardar(Activity editor, int idBoton) {
		editor.findViewById(idBoton).performClick();
		for (int n = 0; n < 100 && !editor.isFinishing(); n++) Dispositivo.esperar(100);
		devolver(editor);
	}

	private void devolver(Activity a) {
		assertTrue(a.isFinishing());
		shadowOf(mapas).receiveResult(pedido.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		Dispositivo.esperar(300);
	}

	private GridView grid() {
		return mapas.findViewById(R.id.mapas_gdv_mapas);
	}

	private View celda(int posicion) {
		Dispositivo.esperar(0);
		return grid().getChildAt(posicion);
	}

	private static String texto(View celda, int id) {
		return ((TextView) celda.findViewById(id)).getText().toString();
	}

	private List<String> filas(String sql, String... valores) {
		List<String> filas = new ArrayList<>();
		try (Cursor c = Database.getDatabase(app).getReadableDatabase().rawQuery(sql, valores)) {
			while (c.moveToNext()) {
				String[] f = new String[c.getColumnCount()];
				for (int i = 0; i < f.length; i++) f[i] = c.getString(i);
				filas.add(String.join("|", f));
			}
		}
		return filas;
	}

	private static List<String> servidor(String sql) throws Exception {
		List<String> filas = new ArrayList<>();
		JSONArray r = Dispositivo.servidor.consultar(sql);
		for (int i = 0; i < r.length(); i++) filas.add(r.getJSONObject(i).get(r.getJSONObject(i).keys().next()).toString());
		return filas;
	}

	// La pista que deja un toque a dx,dy pixeles del centro del mapa puesto en la posicion del jugador.
	private static String pista(double dx, double dy) {
		return redondear(Arrays.asList((LAT - dy * 1e-5) + "|" + (LON + dx * 1e-5) + "|10")).get(0);
	}

	// Coordenadas con 9 decimales, para comparar las que vienen de la base de datos con las esperadas.
	private static List<String> redondear(List<String> filas) {
		List<String> r = new ArrayList<>();
		for (String f : filas) {
			String[] v = f.split("[|;:]");
			r.add(String.format("%.9f|%.9f|%s", Double.parseDouble(v[0]), Double.parseDouble(v[1]), v[2]));
		}
		return r;
	}
}
