package calnodor.com.app.modelo.generador_preguntas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calnodor.com.app.R;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.PreguntaTemporal;

// El generador de preguntas como lo usan Principal, Idioma, ConfiguracionPreguntas, CargarJuego y Animacion.
@RunWith(RobolectricTestRunner.class)
public class GeneradorPreguntasTest {

	private static final Pattern OPCION = Pattern.compile("(.*\\S) (\\d+)\\.");

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	// Principal e Idioma: setContext, generarFiltros, generarPreguntas; ConfiguracionPreguntas repite los dos ultimos.
	private static void generar(int idioma, String tipos) {
		Preferencia.setIdioma(idioma);
		Preferencia.setPreguntas(tipos);
		GeneradorPreguntas.setContext(app());
		GeneradorPreguntas.generarFiltros();
		GeneradorPreguntas.generarPreguntas();
	}

	// CargarJuego prepara una partida de n pistas; Animacion pide una pregunta por pista.
	private static List<PreguntaTemporal> jugar(int pistas) {
		GeneradorPreguntas.clearContadorPreguntas();
		GeneradorPreguntas.obtenerLimite(pistas);
		GeneradorPreguntas.setContadorPreguntas();
		// Con un limite menor obtenerPregunta no termina nunca.
		assertTrue("limite " + GeneradorPreguntas.LIMITE_PREGUNTAS, GeneradorPreguntas.LIMITE_PREGUNTAS * GeneradorPreguntas.preguntas.size() >= pistas);
		List<PreguntaTemporal> lista = new ArrayList<>();
		for (int i = 0; i < pistas; i++) lista.add(GeneradorPreguntas.obtenerPregunta());
		return lista;
	}

	private static String tipo(int n) {
		int[] ids = {R.string.configuracionpregunta_ckb_tipo1, R.string.configuracionpregunta_ckb_tipo2, R.string.configuracionpregunta_ckb_tipo3,
				R.string.configuracionpregunta_ckb_tipo4, R.string.configuracionpregunta_ckb_tipo5, R.string.configuracionpregunta_ckb_tipo6,
				R.string.configuracionpregunta_ckb_tipo7, R.string.configuracionpregunta_ckb_tipo8, R.string.configuracionpregunta_ckb_tipo9};
		return app().getString(ids[n - 1]);
	}

	@Test
	public void cadaTipoDaSusPreguntasYSoloEsas() {
		int[][] esperadas = {{1, 2, 12, 14, 15, 16, 17}, {1, 2, 3, 4}, {1, 2}, {1, 2, 3, 4}, {1, 2}, {7, 8, 9, 10, 11}, {13}, {5}, {6}};
		for (int t = 1; t <= 9; t++) {
			generar(1, tipo(t));
			// Cada clase sale tres veces en una partida de tres pistas por clase.
			List<Integer> esperado = new ArrayList<>();
			for (int e : esperadas[t - 1]) esperado.addAll(Arrays.asList(e, e, e));
			List<Integer> vistas = new ArrayList<>();
			for (PreguntaTemporal p : jugar(esperado.size())) vistas.add(p.getId());
			Collections.sort(vistas);
			assertEquals("tipo " + t, esperado, vistas);
		}
		// Dos tipos juntos, como los guarda ConfiguracionPreguntas.
		generar(1, tipo(8) + "#" + tipo(9));
		Set<Integer> ids = new TreeSet<>();
		for (PreguntaTemporal p : jugar(6)) ids.add(p.getId());
		assertEquals(new TreeSet<>(Arrays.asList(5, 6)), ids);
	}

	@Test
	public void elLimitePorPartidaNoCambiaAlVolverAGenerar() {
		generar(1, "*");
		generar(1, tipo(8));
		generar(1, tipo(8));
		GeneradorPreguntas.clearContadorPreguntas();
		GeneradorPreguntas.obtenerLimite(4);
		GeneradorPreguntas.setContadorPreguntas();
		assertEquals(4, GeneradorPreguntas.LIMITE_PREGUNTAS);
		for (PreguntaTemporal p : jugar(4)) assertEquals(5, p.getId());
	}

	@Test
	public void losFiltrosDeImagenesNoSeAcumulanEntreLlamadas() {
		generar(1, "*");
		generar(1, tipo(2));
		for (PreguntaTemporal p : jugar(40)) {
			// 1 y 2: la cuadricula de 4x4; 3 y 4: la fila 0 con la imagen dos veces.
			for (String[] fila : p.getId() <= 2 ? p.getImagenes() : new String[][]{p.getImagenes()[0]}) {
				for (String imagen : fila) assertTrue(p.getId() + " " + imagen, imagen.startsWith("cosa_"));
			}
		}
	}

	// Como lo parten Pregunta2Opciones, Pregunta4Opciones y PreguntaCarrusel: la pregunta hasta el ultimo '?', luego
	// opciones que terminan en '.' y cuya ultima palabra son sus puntos.
	@Test
	public void cadaClaseSeParteEnPreguntaYOpcionesConSusPuntosEnCadaIdioma() {
		String[] calificadores = {"es", "en", "de", "fr", "it", "pt"};
		for (int idioma = 1; idioma <= 6; idioma++) {
			RuntimeEnvironment.setQualifiers(calificadores[idioma - 1]);
			generar(idioma, "*");
			Set<Integer> vistas = new TreeSet<>();
			for (PreguntaTemporal p : jugar(17 * 4)) {
				String texto = p.getTexto().trim() + " ";
				String msj = idioma + " " + p.getId() + ": " + texto;
				vistas.add(p.getId());
				int fin = texto.lastIndexOf('?');
				assertTrue(msj, fin > 0);
				String pregunta = texto.substring(0, fin + 1).trim();
				// Los marcadores reemplazados y los acentos leidos en el juego de caracteres de los CSV.
				assertFalse(msj, pregunta.contains("$") || pregunta.contains("&") || texto.contains("\uFFFD") || pregunta.length() < 5);
				List<Integer> puntos = new ArrayList<>();
				int inicio = fin + 1;
				for (int i = fin + 1; i < texto.length() - 1; i++) {
					if (texto.charAt(i) == '.') {
						Matcher m = OPCION.matcher(texto.substring(inicio, i + 1).trim());
						assertTrue(msj, m.matches());
						puntos.add(Integer.parseInt(m.group(2)));
						inicio = i + 1;
					}
				}
				assertEquals(msj, "", texto.substring(inicio).trim());
				boolean dos = Arrays.asList(3, 4, 14, 15, 16).contains(p.getId());
				assertEquals(msj, dos ? 2 : 4, puntos.size());
				int correctas = 0;
				for (int pts : puntos) {
					assertTrue(msj, pts == 0 || pts == GeneradorPreguntas.PUNTO_CORRECTA);
					if (pts > 0) correctas++;
				}
				// En la 7 puntua cada palabra que tiene la letra; en las demas una sola opcion.
				assertTrue(msj, p.getId() == 7 ? correctas >= 1 : correctas == 1);
			}
			assertEquals(17, vistas.size());
		}
	}
}
