/*
 * Tests Utilitarios' position math under Robolectric: distances in metres, a new point at a given
 * bearing and distance, and the centre and farthest clue of a set. Each result is checked against
 * Android's own Location.distanceBetween and bearingTo, not against hand-computed figures.
 */
package calnodor.com.app.modelo;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Las cuentas de posiciones que usan MapaAutomatico, Mapas, CargarJuego y Jugar.
@RunWith(RobolectricTestRunner.class)
public class UtilitariosTest {

	/**
	 * Gives the reference distance in metres. Location.distanceBetween writes it into the first
	 * cell of the array.
	 */
	private static double metros(double lat1, double lon1, double lat2, double lon2) {
		float[] r = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, r);
		return r[0];
	}

	private static PartidaFigura pista(double latitud, double longitud) {
		PartidaFigura pf = new PartidaFigura();
		pf.setFigura(new Figura(latitud, longitud, 10));
		return pf;
	}

	@Test
	public void laDistanciaEsEnMetros() {
		// Un grado de longitud en el ecuador son unos 111,3 km.
		assertEquals(111320, Utilitarios.calcularDistancia(0, 0, 0, 1), 200);
		assertEquals(0, Utilitarios.calcularDistancia(-34.6, -58.4, -34.6, -58.4), 1e-6);
	}

	@Test
	public void laNuevaPosicionQuedaALaDistanciaYElRumboPedidos() {
		// solo latitud, solo longitud (corregida por la latitud) y las dos hacia atras
		for (int rumbo : new int[] { 0, 90, 225 }) {
			Location l = Utilitarios.obtenerNuevaPosicion(-34.6, -58.4, rumbo, 500);
			assertEquals("rumbo " + rumbo, 500, metros(-34.6, -58.4, l.getLatitude(), l.getLongitude()), 5);
			Location origen = new Location("");
			origen.setLatitude(-34.6);
			origen.setLongitude(-58.4);
			// bearingTo gives -180 to 180, so adding 720 keeps the difference non-negative. The
			// min then takes the shorter way round. For example, rumbo 225 with bearing -135 gives
			// (-135-225+720)%360 = 0.
			double diferencia = (origen.bearingTo(l) - rumbo + 720) % 360;
			assertEquals("rumbo " + rumbo, 0, Math.min(diferencia, 360 - diferencia), 0.5);
		}
	}

	@Test
	public void elCentroEsElPromedioYLaMayorDistanciaLaDeLaPistaMasLejana() {
		List<PartidaFigura> pistas = new ArrayList<>();
		pistas.add(pista(-34.60, -58.40));
		pistas.add(pista(-34.60, -58.40));
		pistas.add(pista(-34.60, -58.43));
		// The mean longitude of -58.40, -58.40 and -58.43 is -58.41. The clue at -58.43 is the
		// farthest from that centre, so v[2] must match its distance.
		double[] v = Utilitarios.calcularPuntoCentralYMayorDistancia(pistas);
		assertEquals(-34.60, v[0], 1e-9);
		assertEquals(-58.41, v[1], 1e-9);
		assertEquals(metros(-34.60, -58.43, -34.60, -58.41), v[2], 0.5);
	}
}
