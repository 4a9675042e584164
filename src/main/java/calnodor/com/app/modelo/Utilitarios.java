/*
 * Static helpers for the game: achievement thresholds paired by index with two image sets,
 * formatting of distances, clock times and dates, latitude and longitude math, reverse geocoding,
 * a connectivity check, a clock-seeded random number, sound file choice, smoothing of float arrays
 * and reading a stream to text. The only shared state is the three static arrays, which the
 * getters return directly, so writing into a returned array changes it for every caller.
 * calcularPuntoCentralYMayorDistancia builds on calcularDistancia, and obtenerNombreSonido draws
 * its choices from random.
 */
package calnodor.com.app.modelo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import calnodor.com.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Utilitarios {

	/**
	 * Seven ascending thresholds; position i here goes with position i in logrosImg and
	 * logrosImgGris, so the three arrays must keep the same length and order.
	 */
	static final int[] logros =
			{ 0, 500, 1000, 1500, 2200, 3000, 3900 };
	// logros desbloqueados
	static final int[] logrosImg =
			{ R.drawable.logro1, R.drawable.logro2, R.drawable.logro3,
					R.drawable.logro4,
					R.drawable.logro5, R.drawable.logro6, R.drawable.logro7 };
	static final int[] logrosImgGris =
			{ R.drawable.logro1_gris, R.drawable.logro2_gris,
					R.drawable.logro3_gris, R.drawable.logro4_gris,
					R.drawable.logro5_gris, R.drawable.logro6_gris,
					R.drawable.logro7_gris };

	public static int[] getLogros() {
		return logros;
	}

	public static int[] obtenerLogros() {
		return logrosImg;
	}

	public static int[] obtenerLogrosGris() {
		return logrosImgGris;
	}

	/**
	 * Valid indexes are 0 to 6; anything else throws ArrayIndexOutOfBoundsException.
	 */
	public static int obtenerLogro(int logro) {
		return logrosImg[logro];
	}

	/**
	 * Rounds to at most two decimals, half-even by default: 3.14159 formats as "3.14" and returns
	 * 3.14, and 0.5 formats as ".5", which Double.valueOf still parses.
	 */
	public static double formatearDistancia(Double distanciaDouble) {
		NumberFormat numberFormat = new DecimalFormat(".##");
		String nuevoValor = numberFormat.format(distanciaDouble);
		// The format follows the device locale, so with a decimal comma the text reads "3,14",
		// which Double.valueOf rejects without this swap.
		nuevoValor = nuevoValor.replace(",", ".");
		return Double.valueOf(nuevoValor);
	}

	/**
	 * Text put between the * marks of a statement the server runs (it reads each * as a quote):
	 * quotes and * marks are doubled, so the text stays one value. A null text stays null.
	 */
	public static String textoSQL(String texto) {
		return texto == null ? null : texto.replace("'", "''").replace("*", "**");
	}

	/**
	 * Releases the player, once its sound has ended when it is still playing.
	 */
	public static void liberarAlTerminar(MediaPlayer reproductor) {
		if (reproductor.isPlaying()) {
			reproductor.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
		} else {
			reproductor.release();
		}
	}

	public static String mayusculas(String pNombre, boolean pMayuscula) {
		if (pMayuscula) {
			return pNombre.toUpperCase(Locale.getDefault());
		} else {
			return pNombre;
		}
	}

	/**
	 * The hour part appears only when there is at least one whole hour, and each part below 10
	 * gets a leading zero. 3725 gives 1 hour with 125 left, then 2 minutes and 5 seconds, so
	 * "01:02:05", while 59 gives "00:59".
	 */
	public static String obtenerTiempo(int segundos) {
		int minutos = 0, horas = 0;
		String tiempo = "";

		if (segundos >= 3600) {
			horas = segundos / 3600;
			segundos = segundos % 3600;
		}

		if (segundos > 59) {
			minutos = segundos / 60;
			segundos = segundos % 60;
		}

		if (horas > 0) {
			if (horas > 9) {
				tiempo = String.valueOf(horas) + ":";
			} else {
				tiempo = "0" + String.valueOf(horas) + ":";
			}
		}

		if (minutos > 9) {
			tiempo = tiempo + String.valueOf(minutos) + ":";
		} else {
			tiempo = tiempo + "0" + String.valueOf(minutos) + ":";
		}

		if (segundos > 9) {
			tiempo = tiempo + String.valueOf(segundos);
		} else {
			tiempo = tiempo + "0" + String.valueOf(segundos);
		}

		return tiempo;
	}

	public static boolean hayInternet(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the text before the first space: "uno dos" gives "uno", and text with no space comes
	 * back whole.
	 */
	public static String obtenerNombre(String nombre) {
		for (int i = 0; i < nombre.length(); i++) {
			if (nombre.substring(i, i + 1).equals(" ")) {
				return nombre.substring(0, i);
			}
		}
		return nombre;
	}

	/**
	 * Slots 0, 1 and 2 get locality, admin area and country name; each stays null when either
	 * coordinate is exactly 0, or when the geocoder finds nothing or throws.
	 */
	public static String[] obtenerDatosZona(Context ctx, double lat,
			double log) {
		String[] valores = new String[3];
		String ciudad = null, pais = null, provincia = null;
		Address adress = null;
		if ((lat != 0) && (log != 0)) {
			Geocoder geocoder = new Geocoder(ctx);
			try {
				List<Address> list = geocoder.getFromLocation(lat, log, 1);
				int i;
				for (i = 0; i < list.size(); i++) {
					adress = list.get(i);
				}

				// sin resultados del geocoder los datos quedan en null
				if (adress != null) {
					ciudad = adress.getLocality();
					provincia = adress.getAdminArea();
					pais = adress.getCountryName();
				}
			} catch (IOException e) {
			} catch (IllegalArgumentException e) {
			}
		}
		valores[0] = ciudad;
		valores[1] = provincia;
		valores[2] = pais;
		return valores;
	}

	/**
	 * Returns 0 to rango inclusive; nextInt throws unless rango + 1 is positive. The seed is the
	 * nanosecond clock divided by its last four digits with a 1 appended, which keeps the divisor
	 * at least 1: a reading of 123456789 gives divisor 67891 and seed 1818.
	 */
	public static int random(int rango) {
		String tiempo = String.valueOf(System.nanoTime());
		Long seed = (Long.parseLong(tiempo))
				/ (Long.parseLong(tiempo.substring(tiempo.length() - 4) + "1"));
		Random random = new Random(seed);
		return random.nextInt(rango + 1);
	}

	public static double calcularDistancia(double lat1, double log1,
			double lat2, double log2) {
		Location locationA = new Location("");
		locationA.setLatitude(lat1);
		locationA.setLongitude(log1);
		Location locationB = new Location("");
		locationB.setLatitude(lat2);
		locationB.setLongitude(log2);
		return locationB.distanceTo(locationA);
	}

	/**
	 * Heading is in degrees, 0 raising the latitude and 90 raising the longitude. The scaled
	 * distance over 60 is the degree offset: its cosine part shifts the latitude, and its sine
	 * part, divided by the cosine of the mean of old and new latitude, shifts the longitude, since
	 * a degree of longitude spans less ground away from the equator. Near the poles that cosine
	 * nears 0 and the shift grows without bound.
	 */
	public static Location obtenerNuevaPosicion(double lat1, double log1,
			int orientation, double distancia) {
		Location nuevaPos = new Location("");
		double VAR_V = 0.000539957;

		distancia = distancia * VAR_V;

		nuevaPos.setLatitude(lat1 + (Math.cos(Math.toRadians(orientation))
				* distancia / 60));

		double varCos = (nuevaPos.getLatitude() + lat1) / 2;
		nuevaPos.setLongitude(log1
				+ (distancia * (Math.sin(Math.toRadians(orientation)))
						/ (Math.cos(Math.toRadians(varCos))) / 60));
		return nuevaPos;
	}

	/**
	 * The center is the plain average of the figures' coordinates, and slot 2 is the largest
	 * calcularDistancia from a figure to it. An empty list gives 0.0/0, which is NaN, for both
	 * averages and leaves slot 2 at 0.
	 */
	public static double[] calcularPuntoCentralYMayorDistancia(
			List<PartidaFigura> data) {
		/*
		 * EN LA POSICION 0 --> LATITUD DEL PUNTO CENTRAL EN LA POSICION 1 ->
		 * LONGITUD DEL PUNTO CENTRAL EN LA POSICION 2 -> LA MAYOR DISTANCIA DE
		 * LOS PUNTOS AL CENTRAL
		 */
		double[] vector = new double[3];
		double puntoCentrolLat = 0, puntoCentralLong = 0, distancia = 0;
		boolean primeraVuelta = true;

		for (PartidaFigura partidaFigura : data) {
			puntoCentrolLat = puntoCentrolLat
					+ partidaFigura.getFigura().getLatitud();
			puntoCentralLong = puntoCentralLong
					+ partidaFigura.getFigura().getLongitud();
		}

		vector[0] = puntoCentrolLat / data.size();
		vector[1] = puntoCentralLong / data.size();
		for (PartidaFigura pf : data) {
			distancia = Utilitarios.calcularDistancia(pf.getFigura()
					.getLatitud(), pf.getFigura().getLongitud(), vector[0],
					vector[1]);

			if (primeraVuelta) {
				primeraVuelta = false;
				vector[2] = distancia;
			} else if (distancia > vector[2]) {
				vector[2] = distancia;
			}
		}

		return vector;
	}

	static final float ALPHA = 0.8f; // constant for our filter below

	/**
	 * Each call keeps ALPHA of the old value and takes the rest from the new sample: old 10 and
	 * new 20 give 10 * 0.8 + 20 * 0.2 = 12. A null output returns the input array itself, seeding
	 * the history for the next call; output must be at least as long as input.
	 */
	public static float[] filtroPasoBajo(float[] input, float[] output) {
		if (output == null)
			return input;

		for (int i = 0; i < input.length; i++) {
			output[i] = output[i] * ALPHA + (1 - ALPHA) * input[i];
		}
		return output;
	}

	/**
	 * A later keyword match overwrites an earlier one, so "ogro" wins over "loro" when both
	 * appear; no match returns an empty string.
	 */
	public static String obtenerNombreSonido(String descripcion) {
		String nombre = "";

		if (descripcion.contains("dino")) {
			// random(1) gives 0 or 1, so each of the two files has its case.
			switch (Utilitarios.random(1) + 1) {
			case 1:
				nombre = "dino1.mp3";
				break;
			case 2:
				nombre = "dino2.mp3";
				break;
			}
		}

		if (descripcion.contains("loro")) {
			switch (Utilitarios.random(1) + 1) {
			case 1:
				nombre = "loro1.mp3";
				break;
			case 2:
				nombre = "loro2.mp3";
				break;
			}
		}

		if (descripcion.contains("ogro")) {
			switch (Utilitarios.random(1) + 1) {
			case 1:
				nombre = "ogro1.mp3";
				break;
			case 2:
				nombre = "ogro2.mp3";
				break;
			}
		}

		// random(0) calls nextInt(1), which always gives 0, so these three choices depend only on
		// the keyword.
		if (descripcion.contains("vaca") && Utilitarios.random(0) + 1 == 1) {
			nombre = "vaca1.mp3";
		}

		if (descripcion.contains("pelota") && Utilitarios.random(0) + 1 == 1) {
			nombre = "pelota1.mp3";
		}

		if (descripcion.contains("esqueleto") && Utilitarios.random(0) + 1 == 1) {
			nombre = "huesos1.mp3";
		}

		return nombre;
	}

	/**
	 * Formats epoch milliseconds in the device's default time zone as day-month-year with a
	 * 24-hour clock.
	 */
	public static String convertirLongAFecha(long pFecha) {
		try {
			Calendar calendario = Calendar.getInstance();
			calendario.setTimeInMillis(pFecha);
			return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
					.format(calendario.getTime());
		} catch (Exception exception) {
			Log.d("####", "ERROR: " + exception.getMessage());
			return "";
		}
	}

	/**
	 * Every line gets a trailing "\n", so "\r\n" endings come back as "\n". A null stream gives
	 * "", and the stream is closed also when the read fails.
	 */
	public static String convertStreamToString(InputStream pInputStream) {
		try {
			if (pInputStream != null) {
				StringBuilder sb = new StringBuilder();
				String line;
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(pInputStream, "UTF-8"));
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				pInputStream.close();
				return sb.toString();
			} else {
				return "";
			}
		} catch (Exception exception) {
			Log.d("####", "ERROR " + "convertStreamToString: "
					+ exception.getMessage());
			try {
				pInputStream.close();
			} catch (Exception e) {
			}
			return "";
		}
	}
}
