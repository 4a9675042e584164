package calnodor.com.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import calnodor.com.app.persistencia.Database;
import calnodor.com.app.servidor.ServidorJuego;

// Hace de dispositivo y de persona en las pruebas: sensores, GPS, permisos, ubicaciones, sonidos y el servidor.
public class Dispositivo {

	public static ServidorJuego servidor;
	private static final List<ActivityController<?>> abiertas = new ArrayList<>();

	// Una instalacion nueva en un equipo con brujula, GPS encendido, permisos dados y el servidor andando.
	public static void preparar() throws Exception {
		Field f = Database.class.getDeclaredField("database");
		f.setAccessible(true);
		f.set(null, null);
		abiertas.clear();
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

	public static void terminar() throws Exception {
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

	// Espera hasta que la aplicacion abra otra pantalla y la devuelve creada y visible (null si no abre ninguna).
	public static Activity siguiente(long ms) {
		long fin = System.currentTimeMillis() + ms;
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
			if (System.currentTimeMillis() > fin) return null;
			esperar(50);
		}
		return abrir(i);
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

	// El inicio de la aplicacion: el lanzador del manifiesto, tres ubicaciones, y la pantalla que abre.
	public static Activity iniciar(double latitud, double longitud) {
		Application app = RuntimeEnvironment.getApplication();
		Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		android.content.pm.ResolveInfo r = app.getPackageManager().resolveActivity(lanzador, 0);
		lanzador.setClassName(app, r.activityInfo.name);
		Activity inicio = abrir(lanzador);
		for (int n = 0; n < 3 && !inicio.isFinishing(); n++) ubicar(latitud, longitud);
		return siguiente(5000);
	}

	// Un jugador nuevo se registra con su cuenta de Google: devuelve la pantalla que abre el registro (Principal).
	public static Activity registrar(String nombre, String email, double latitud, double longitud) throws Exception {
		Activity registro = iniciar(latitud, longitud);
		registro.findViewById(R.id.registro_btn_google).performClick();
		Intent pedido = shadowOf(registro).getNextStartedActivity();
		shadowOf(registro).receiveResult(pedido, Activity.RESULT_OK, cuenta(nombre, email));
		return siguiente(10000);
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
