package calnodor.com.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import calnodor.com.app.interfaz.Registro;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.servidor.ServidorJuego;

// Hace de dispositivo y de persona en las pruebas: sensores, GPS, permisos, ubicaciones, sonidos y el servidor.
public class Dispositivo {

	public static ServidorJuego servidor;
	private static final List<ActivityController<?>> abiertas = new ArrayList<>();
	// Las pantallas que la aplicacion pidio abrir, en el orden en que las pidio (Robolectric las da de la ultima a la primera).
	private static final ArrayDeque<Intent> pedidos = new ArrayDeque<>();

	// Una instalacion nueva en un equipo con brujula, GPS encendido, permisos dados y el servidor andando.
	public static void preparar() throws Exception {
		Field f = Database.class.getDeclaredField("database");
		f.setAccessible(true);
		f.set(null, null);
		abiertas.clear();
		pedidos.clear();
		ServerSocket socket = new ServerSocket(0);
		int puerto = socket.getLocalPort();
		socket.close();
		servidor = new ServidorJuego(puerto);
		servidor.iniciar();
		System.setProperty("servidor.url", "http://127.0.0.1:" + puerto);
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-prueba");
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	// Al terminar la prueba la aplicacion se cierra: ninguna pantalla ni su Timer sigue en la prueba siguiente.
	public static void terminar() throws Exception {
		cerrar();
		System.clearProperty("servidor.url");
		servidor.detener();
	}

	public static void ubicar(double latitud, double longitud) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitud);
		l.setLongitude(longitud);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		esperar(0);
	}

	// Deja correr el hilo principal, los AsyncTask y los Timer durante ms milisegundos; el reloj del hilo principal avanza con ellos.
	public static void esperar(long ms) {
		long fin = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
			cerrarTerminadas();
		} while (System.currentTimeMillis() < fin);
	}

	// Como el sistema: una pantalla que termina pasa por onPause, onStop y onDestroy.
	private static void cerrarTerminadas() {
		for (ActivityController<?> c : new ArrayList<>(abiertas)) {
			if (c.get().isFinishing()) {
				abiertas.remove(c);
				c.pause().stop().destroy();
			}
		}
	}

	// La persona cierra la aplicacion: los AsyncTask ya lanzados terminan (uno que siguiera arrancaria su Timer tras onDestroy),
	// cada pantalla abierta pasa por onPause, onStop y onDestroy, y lo que pidieron abrir no se abre.
	public static void cerrar() throws InterruptedException {
		CountDownLatch hechos = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(hechos::countDown);
		hechos.await(10, TimeUnit.SECONDS);
		Collections.reverse(abiertas);
		for (ActivityController<?> c : abiertas) c.pause().stop().destroy();
		abiertas.clear();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
		pedidos.clear();
	}

	// La proxima pantalla (o accion) que pidio abrir la aplicacion, en el orden en que las pidio, sin abrirla (null si en ms no pide
	// ninguna). Un pedido de permisos es un dialogo del sistema, que se contesta con onRequestPermissionsResult: no cuenta.
	public static Intent pedido(long ms) {
		long fin = System.currentTimeMillis() + ms;
		while (true) {
			List<Intent> nuevos = new ArrayList<>();
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) nuevos.add(0, i);
			pedidos.addAll(nuevos);
			if (!pedidos.isEmpty()) return pedidos.poll();
			if (System.currentTimeMillis() > fin) return null;
			esperar(50);
		}
	}

	// Espera hasta que la aplicacion abra otra pantalla y la devuelve creada y visible (null si no abre ninguna).
	public static Activity siguiente(long ms) {
		Intent i = pedido(ms);
		return i == null ? null : abrir(i);
	}

	// La proxima pantalla de esa clase que abre la aplicacion, creada y visible; las que pidio antes quedan sin abrir.
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T siguiente(Class<T> clase, long ms) {
		long fin = System.currentTimeMillis() + ms;
		for (Intent i; (i = pedido(Math.max(0, fin - System.currentTimeMillis()))) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(clase.getName())) return (T) abrir(i);
		throw new AssertionError("no se abrio " + clase.getSimpleName());
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T abrir(Intent i) {
		try {
			Class<T> clase = (Class<T>) Class.forName(i.getComponent().getClassName());
			ActivityController<T> c = Robolectric.buildActivity(clase, i).create();
			if (c.get().isFinishing()) {
				c.destroy();
			} else {
				c.start().postCreate(null).resume().visible();
				abiertas.add(c);
			}
			esperar(0);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	// La pantalla deja el frente un momento y vuelve a el: onPause y onResume.
	public static void pausar(Activity a) {
		for (ActivityController<?> c : abiertas) if (c.get() == a) c.pause().resume();
		esperar(0);
	}

	// La persona vuelve de una pantalla a la que la abrio (con Atras si no termino sola): el sistema la cierra, la otra
	// recibe su resultado si lo dio y, si no termino, vuelve al frente.
	public static void volver(Activity hija, Activity padre) {
		if (!hija.isFinishing()) hija.onBackPressed();
		esperar(0);
		if (shadowOf(hija).getResultIntent() != null)
			shadowOf(padre).receiveResult(hija.getIntent(), shadowOf(hija).getResultCode(), shadowOf(hija).getResultIntent());
		if (!padre.isFinishing()) pausar(padre);
		esperar(0);
	}

	// La persona toca el icono: el lanzador del manifiesto abre la pantalla de inicio.
	public static Activity lanzar() {
		Application app = RuntimeEnvironment.getApplication();
		Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		lanzador.setClassName(app, app.getPackageManager().resolveActivity(lanzador, 0).activityInfo.name);
		return abrir(lanzador);
	}

	// El inicio de la aplicacion: el lanzador del manifiesto, tres ubicaciones, y la pantalla que abre.
	public static Activity iniciar(double latitud, double longitud) {
		return iniciar(lanzar(), latitud, longitud);
	}

	// Tres ubicaciones para la pantalla de inicio ya abierta, y la pantalla que abre.
	public static Activity iniciar(Activity inicio, double latitud, double longitud) {
		for (int n = 0; n < 3 && !inicio.isFinishing(); n++) ubicar(latitud, longitud);
		return siguiente(10000);
	}

	// Un jugador se registra con su cuenta de Google: devuelve la pantalla que abre el registro (Principal).
	public static Activity registrar(String nombre, String email, double latitud, double longitud) throws Exception {
		Activity registro = iniciar(latitud, longitud);
		org.junit.Assert.assertEquals(Registro.class, registro.getClass());
		firmar(registro, nombre, email);
		return siguiente(10000);
	}

	// La persona entra en Registro con su cuenta de Google.
	public static void firmar(Activity registro, String nombre, String email) throws Exception {
		registro.findViewById(R.id.registro_btn_google).performClick();
		shadowOf(registro).receiveResult(pedido(0), Activity.RESULT_OK, cuenta(nombre, email));
	}

	// Un jugador que ya jugo: el servidor guarda sus datos y su copia activa en este equipo, con 'Ana' de nombre; devuelve su idUser.
	public static int jugador(String email, int puntos, int rango, int nivel, int logros, int partidasDisponibles) throws Exception {
		int idUser = servidor.consultar("SELECT idUser FROM FINAL TABLE (INSERT INTO usuarios_datos (puntos, rango, nivel, logros) VALUES (?, ?, ?, ?))",
				puntos, rango, nivel, logros).getJSONObject(0).getInt("idUser");
		servidor.consultar("SELECT id FROM FINAL TABLE (INSERT INTO usuarios (idUser, nombre, email1, imei, accesosDisponibles, estado, demo)"
				+ " VALUES (?, 'Ana', ?, 'imei-prueba', ?, 1, 1))", idUser, email, partidasDisponibles);
		return idUser;
	}

	// La respuesta del inicio de sesion de Google para esa cuenta, con una foto en un archivo local.
	public static Intent cuenta(String nombre, String email) throws Exception {
		File foto = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cuenta.png");
		Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(foto)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return new Intent().putExtra("displayName", nombre).putExtra("email", email).putExtra("idToken", "token-" + email)
				.putExtra("photoUrl", foto.toURI().toString());
	}
}
