package calnodor.com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import calnodor.com.app.interfaz.Animacion;
import calnodor.com.app.interfaz.Pregunta2Opciones;
import calnodor.com.app.interfaz.Pregunta4Opciones;
import calnodor.com.app.interfaz.PreguntaCarrusel;
import calnodor.com.app.interfaz.Principal;
import calnodor.com.app.interfaz.Puntuacion;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Elemento;
import calnodor.com.app.modelo.Figura;
import calnodor.com.app.modelo.Partida;
import calnodor.com.app.modelo.PartidaElemento;
import calnodor.com.app.modelo.PartidaFigura;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.PreguntaTemporal;
import calnodor.com.app.modelo.generador_preguntas.GeneradorPreguntas;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

// Las preguntas tras cada pista: los 17 tipos del generador en sus tres pantallas, sus respuestas y puntos, y el total de la partida.
@RunWith(RobolectricTestRunner.class)
public class PreguntasTest {

	private static final double LAT = -34.6, LON = -58.4;
	private static final Class<?> P4 = Pregunta4Opciones.class, P2 = Pregunta2Opciones.class, PC = PreguntaCarrusel.class;
	// La pantalla de cada tipo (por su id), como la elige Animacion.
	private static final Class<?>[] PANTALLA = {null, P4, P4, P2, P2, P4, P4, PC, P4, P4, P4, P4, P4, P4, P2, P2, P2, PC};

	private Application app;
	private Database db;
	private final Map<String, String[]> filas = new HashMap<>(), colores = new HashMap<>();

	@Before
	public void preparar() throws Exception {
		Dispositivo.preparar();
		// Un jugador que vuelve en el mismo equipo con 3 logros: el registro le habilita sus criaturas.
		Dispositivo.jugador("ana@correo.com", 600, 1, 2, 3, 20);
		app = RuntimeEnvironment.getApplication();
		assertEquals(Principal.class, Dispositivo.registrar("Ana", "ana@correo.com", LAT, LON).getClass());
		db = Database.getDatabase(app);
		// Los datos de las preguntas, por imagen (y los colores por su nombre en castellano), para calcular las respuestas por cuenta propia.
		for (int raw : new int[] {R.raw.animales, R.raw.cosas, R.raw.fyv, R.raw.geometricos, R.raw.dinosaurios}) {
			BufferedReader r = new BufferedReader(new InputStreamReader(app.getResources().openRawResource(raw), "Cp1252"));
			for (String l; (l = r.readLine()) != null;) filas.put(l.split(";")[0], l.split(";"));
		}
		BufferedReader r = new BufferedReader(new InputStreamReader(app.getResources().openRawResource(R.raw.colores), "Cp1252"));
		for (String l; (l = r.readLine()) != null;) colores.put(sinAcentos(l.split(";")[0]), l.split(";"));
	}

	@After
	public void terminar() throws Exception {
		Preferencia.setVoz(false);
		Preferencia.setMayuscula(false);
		Dispositivo.terminar();
	}

	// Una partida de 17 pistas: cada pista encontrada pasa por Animacion a la pantalla de su tipo; cada tipo sale una vez,
	// muestra lo suyo y su respuesta correcta vale 10. La ultima cierra la partida: perfecta, enviada al servidor.
	@Test
	public void losDiecisieteTiposSeMuestranPuntuanYCierranLaPartida() throws Exception {
		Partida partida = partida(17);
		Set<Integer> tipos = new TreeSet<>();
		for (int n = 0; n < 17; n++) {
			Dispositivo.abrir(encontrar(partida, n));
			Activity a = Dispositivo.siguiente(5000);
			PreguntaTemporal p = ((PartidaFigura) a.getIntent().getSerializableExtra("partidaFigura")).getPregunta();
			tipos.add(p.getId());
			assertEquals("tipo " + p.getId(), PANTALLA[p.getId()], a.getClass());
			responder(a, p, true);
			assertEquals("tipo " + p.getId(), 10, GestorDB.obtenerPartida(db, partida.getId()).getFigurasPartida().get(n).getPuntos());
		}
		assertEquals(17, tipos.size());
		assertEquals(Puntuacion.class, Dispositivo.siguiente(5000).getClass());
		// 17 pistas de 10, 17 respuestas de 10 y 2 criaturas de 10 (360): perfecta, un 40% mas.
		Partida fin = GestorDB.obtenerPartida(db, partida.getId());
		assertEquals(504, fin.getPuntaje());
		assertEquals(17, fin.getPreguntasCorrectas());
		assertEquals(2, fin.getObjetos());
		assertEquals(504, Dispositivo.servidor.consultar("SELECT puntaje FROM partidas").getJSONObject(0).getInt("puntaje"));
		assertEquals(1104, Dispositivo.servidor.consultar("SELECT puntos FROM usuarios_datos").getJSONObject(0).getInt("puntos"));
	}

	// Cuatro opciones: con la voz apagada, volver de una pausa no lee; con voz, lee la pregunta y las opciones;
	// Aprender cuenta las vocales, senala la correcta y deja la mitad de los puntos; se guarda el tiempo.
	@Test
	public void pregunta4OpcionesLeeEnVozYAprenderDaLaMitad() throws Exception {
		PreguntaTemporal p = GeneradorPreguntas.armarPregunta8(GeneradorPreguntas.pregunta8);
		Activity a = pantalla(partida(4), 0, p);
		int desde = dichos().size();
		Dispositivo.pausar(a);
		Dispositivo.esperar(1500);
		assertEquals(desde, dichos().size());

		Preferencia.setVoz(true);
		Dispositivo.pausar(a);
		List<String> esperados = new ArrayList<>();
		esperados.add(texto(a, R.id.pregunta4opciones_lbl_pregunta).toLowerCase());
		for (Button b : botones(a)) esperados.add(b.getText().toString());
		assertTrue(hasta(12000, () -> dichos().subList(desde, dichos().size()).containsAll(esperados)));

		a.findViewById(R.id.pregunta4opciones_btn_aprender).performClick();
		Button correcta = botones(a).stream().filter(b -> correcta(a, p).test(b.getText().toString())).findFirst().get();
		assertTrue(hasta(20000, () -> resaltado(correcta)));
		assertTrue(dichos().contains(app.getString(R.string.respuestaCorrecta).toLowerCase()));
		a.findViewById(R.id.pregunta4opciones_btn_listo).performClick();
		responder(a, p, true);
		PartidaFigura guardada = GestorDB.obtenerPartida(db, ((PartidaFigura) a.getIntent().getSerializableExtra("partidaFigura"))
				.getPartida().getId()).getFigurasPartida().get(0);
		assertEquals(5, guardada.getPuntos());
		assertTrue(guardada.getTiempoPregunta() >= 5);
	}

	// Dos opciones con mayusculas: volver de una pausa con la voz apagada no lee; Aprender senala primero el boton
	// IZQUIERDA y despues el DERECHA, y una pausa en medio no vuelve a leer las opciones; tras Listo, otra pausa no
	// retoma Aprender; la respuesta correcta tras aprender vale la mitad; al cerrar, cada reproductor queda liberado.
	@Test
	public void pregunta2OpcionesConMayusculasSenalaCadaLado() throws Exception {
		Preferencia.setMayuscula(true);
		List<ShadowMediaPlayer> reproductores = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((m, sombra) -> reproductores.add(sombra));
		PreguntaTemporal p = GeneradorPreguntas.armarPregunta3(GeneradorPreguntas.pregunta3);
		Activity a = pantalla(partida(4), 0, p);
		int desde = dichos().size();
		Dispositivo.pausar(a);
		Dispositivo.esperar(1500);
		assertEquals(desde, dichos().size());

		Button izquierda = null, derecha = null;
		for (Button b : botones(a)) {
			if (b.getText().toString().equals(app.getString(R.string.izquierda).toUpperCase())) izquierda = b;
			if (b.getText().toString().equals(app.getString(R.string.derecha).toUpperCase())) derecha = b;
		}
		Preferencia.setVoz(true);
		int aprendiendo = dichos().size();
		a.findViewById(R.id.pregunta2opciones_btn_aprender).performClick();
		Dispositivo.pausar(a);
		// Paso 2: la mano izquierda y su boton; paso 3: la derecha y el suyo; el paso 4 apaga los dos.
		boolean izquierdaSenalada = false, derechaSenalada = false;
		for (long fin = System.currentTimeMillis() + 10000; System.currentTimeMillis() < fin;) {
			Dispositivo.esperar(50);
			boolean i = resaltado(izquierda), d = resaltado(derecha);
			if ((izquierdaSenalada || derechaSenalada) && !i && !d) break;
			izquierdaSenalada |= i && !d && !derechaSenalada;
			derechaSenalada |= d && !i && izquierdaSenalada;
		}
		assertTrue(izquierdaSenalada);
		assertTrue(derechaSenalada);
		a.findViewById(R.id.pregunta2opciones_btn_listo).performClick();
		int listo = dichos().size();
		Dispositivo.pausar(a);
		Dispositivo.esperar(2500);
		assertEquals(listo, dichos().size());
		List<String> aprender = dichos().subList(aprendiendo, listo);
		assertEquals(1, Collections.frequency(aprender, app.getString(R.string.izquierda).toLowerCase()));
		assertEquals(1, Collections.frequency(aprender, app.getString(R.string.derecha).toLowerCase()));
		responder(a, p, true);
		assertEquals(5, GestorDB.obtenerPartida(db, ((PartidaFigura) a.getIntent().getSerializableExtra("partidaFigura"))
				.getPartida().getId()).getFigurasPartida().get(0).getPuntos());
		Dispositivo.esperar(500);
		for (ShadowMediaPlayer r : reproductores) assertEquals(ShadowMediaPlayer.State.END, r.getState());
	}

	// Carrusel en la ultima pista, con voz y sin internet: lee la pregunta y cada opcion al pasarla; una respuesta
	// incorrecta vale 0, la partida no es perfecta (sin bono), queda en la cola para el servidor y abre la puntuacion.
	@Test
	public void preguntaCarruselLeeYUltimaPistaQuedaEnCola() throws Exception {
		Preferencia.setVoz(true);
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Partida partida = partida(1);
		int desde = dichos().size();
		PreguntaTemporal p = GeneradorPreguntas.armarPregunta17(GeneradorPreguntas.pregunta17);
		Activity a = pantalla(partida, 0, p);
		ViewPager carrusel = a.findViewById(R.id.preguntacarrusel_view_pager);
		assertEquals(texto(a, R.id.preguntacarrusel_lbl_pregunta).toLowerCase(), dichos().get(desde));
		assertEquals(opcion(carrusel, 0).toLowerCase(), dichos().get(desde + 1));
		a.findViewById(R.id.preguntacarrusel_btn_der).performClick();
		assertEquals(opcion(carrusel, 1).toLowerCase(), dichos().get(dichos().size() - 1));
		View pagina = ((FragmentPagerAdapter) carrusel.getAdapter()).getItem(0).getView();
		assertEquals(opcion(carrusel, 0), ((TextView) pagina.findViewById(R.id.preguntacarrusel_lbl_dato)).getText().toString());
		pagina.performClick();
		assertEquals(opcion(carrusel, 0).toLowerCase(), dichos().get(dichos().size() - 1));

		int enCola = GestorDB.obtenerDatosServer(db).size();
		responder(a, p, false);
		assertEquals(Puntuacion.class, Dispositivo.siguiente(5000).getClass());
		Partida fin = GestorDB.obtenerPartida(db, partida.getId());
		assertEquals(0, fin.getFigurasPartida().get(0).getPuntos());
		// Una pista de 10 y una criatura de 10 de 30 posibles: sin bono.
		assertEquals(20, fin.getPuntaje());
		assertEquals(0, fin.getPreguntasCorrectas());
		assertEquals(1, fin.getObjetos());
		assertEquals(enCola + 2, GestorDB.obtenerDatosServer(db).size());
		assertEquals(0, Dispositivo.servidor.consultar("SELECT * FROM partidas").length());
	}

	// Una partida de n pistas preparada como CargarJuego (criaturas habilitadas en las dos primeras, contadores de
	// preguntas) y guardada como Jugar.
	private Partida partida(int pistas) {
		List<Figura> figuras = new ArrayList<>();
		for (int i = 0; i < pistas; i++) figuras.add(new Figura(LAT + i * 1e-4, LON, 10));
		int idMapa = GestorDB.nuevoMapa(db, "Plaza", "", 1);
		GestorDB.guardarFigurasDeMapa(db, figuras, idMapa);
		Partida partida = new Partida(GestorDB.obtenerMapa(db, idMapa), 2);
		List<Elemento> criaturas = GestorDB.obtenerElementosHabilitados(db);
		for (Figura f : partida.getMapa().getFiguras()) {
			PartidaFigura pf = new PartidaFigura();
			pf.setFigura(f);
			pf.setPartida(partida);
			if (partida.getFigurasPartida().size() < 2) {
				pf.setElemento(true);
				PartidaElemento pe = new PartidaElemento();
				pe.setElemento(criaturas.get(partida.getFigurasPartida().size()));
				pe.setPartida(partida);
				pe.setPuntos(10);
				partida.getPartidaElementos().add(pe);
			}
			partida.getFigurasPartida().add(pf);
		}
		GeneradorPreguntas.clearContadorPreguntas();
		GeneradorPreguntas.obtenerLimite(pistas);
		GeneradorPreguntas.setContadorPreguntas();
		partida.setId(GestorDB.nuevaPartida(db, partida));
		GestorDB.guardarPartidaFigura(db, partida, partida.getId());
		return partida;
	}

	// Lo que hace Jugar al tocar la pista n (con su criatura atrapada): la guarda encontrada y da el Intent de Animacion.
	private Intent encontrar(Partida partida, int n) {
		PartidaFigura pf = partida.getFigurasPartida().get(n);
		boolean ultimo = n == partida.getFigurasPartida().size() - 1;
		pf.setEstado(true);
		GestorDB.actualizarEstadoDistanciaYTiempoBusquedaPartidaFigura(db, 1, 20, 15.0, pf.getFigura().getId(), partida.getId());
		if (pf.isElemento()) {
			partida.getPartidaElementos().get(n).setEstado(true);
			GestorDB.guardarPartidaElemento(db, partida.getPartidaElementos().get(n));
		}
		if (ultimo) GestorDB.actualizarEstadoPartida(db, 1, partida.getId());
		return new Intent(app, Animacion.class).putExtra("partidaFigura", pf).putExtra("ultimo", ultimo);
	}

	// La pantalla de la pregunta p abierta con el Intent que le da Animacion tras la pista n.
	private Activity pantalla(Partida partida, int n, PreguntaTemporal p) {
		Intent animacion = encontrar(partida, n);
		PartidaFigura pf = (PartidaFigura) animacion.getSerializableExtra("partidaFigura");
		pf.setPregunta(p);
		Intent i = new Intent(app, PANTALLA[p.getId()]).putExtra("partidaFigura", pf).putExtra("ultimo", animacion.getBooleanExtra("ultimo", false));
		return Dispositivo.abrir(i);
	}

	// Elige, segun lo que muestra la pantalla, una opcion correcta (o una incorrecta), acepta y espera a que cierre.
	private void responder(Activity a, PreguntaTemporal p, boolean bien) {
		Predicate<String> esCorrecta = correcta(a, p);
		ViewPager carrusel = a.findViewById(R.id.preguntacarrusel_view_pager);
		List<String> opciones = new ArrayList<>();
		if (carrusel != null) for (int i = 0; i < carrusel.getAdapter().getCount(); i++) opciones.add(opcion(carrusel, i));
		else for (Button b : botones(a)) opciones.add(b.getText().toString());
		int elegida = -1;
		for (int i = opciones.size() - 1; i >= 0; i--) if (esCorrecta.test(opciones.get(i)) == bien) elegida = i;
		assertTrue("tipo " + p.getId() + " " + opciones, elegida >= 0);
		if (carrusel == null) botones(a).get(elegida).performClick();
		else while (carrusel.getCurrentItem() != elegida)
			a.findViewById(carrusel.getCurrentItem() < elegida ? R.id.preguntacarrusel_btn_der : R.id.preguntacarrusel_btn_izq).performClick();
		a.findViewById(a instanceof Pregunta4Opciones ? R.id.pregunta4opciones_btn_aceptar
				: a instanceof Pregunta2Opciones ? R.id.pregunta2opciones_btn_aceptar : R.id.preguntacarrusel_btn_aceptar).performClick();
		assertTrue(hasta(10000, () -> a.isFinishing()));
	}

	// Comprueba que la pantalla muestra lo propio del tipo (imagenes, cuadricula, palabra o cuenta) y calcula de eso
	// mismo, y de los datos de las preguntas, cuales opciones son correctas.
	private Predicate<String> correcta(Activity a, PreguntaTemporal p) {
		int lblPregunta = a instanceof Pregunta4Opciones ? R.id.pregunta4opciones_lbl_pregunta
				: a instanceof Pregunta2Opciones ? R.id.pregunta2opciones_lbl_pregunta : R.id.preguntacarrusel_lbl_pregunta;
		String pregunta = sinAcentos(texto(a, lblPregunta));
		assertTrue(pregunta, pregunta.endsWith("?"));
		String respuesta = null;
		int id = p.getId();
		if (id == 12 || id >= 14) {
			int imagen = id == 17 ? R.id.preguntacarrusel_imv_imagen : id == 12 ? R.id.pregunta4opciones_imv_imagen : R.id.pregunta2opciones_imv_imagen;
			assertEquals(View.VISIBLE, a.findViewById(imagen).getVisibility());
			assertNotEquals(0, app.getResources().getIdentifier(p.getImagen(), "drawable", app.getPackageName()));
			String[] fila = filas.get(p.getImagen());
			if (id == 12) respuesta = fila[8];
			else if (id == 17) respuesta = app.getString(new int[] {R.string.carne, R.string.verduras, R.string.insectos, R.string.varios}[Integer.parseInt(fila[11])]);
			else respuesta = app.getString(fila[new int[] {7, 9, 10}[id - 14]].equals("0") ? R.string.botonNo : R.string.botonSi);
		} else if (id == 1 || id == 2 || id == 10 || id == 13) {
			assertEquals(View.VISIBLE, a.findViewById(id < 10 ? R.id.pregunta4opciones_contenedor_images : R.id.pregunta4opciones_contenedor_letras_numeros).getVisibility());
			List<String> celdas = new ArrayList<>();
			for (int i = 0; i < 16; i++) {
				String imagen = p.getImagenes()[i / 4][i % 4];
				if (id < 10) assertNotEquals(imagen, 0, app.getResources().getIdentifier(imagen, "drawable", app.getPackageName()));
				int celda = app.getResources().getIdentifier("pregunta4opciones_lbl" + (i + 1), "id", app.getPackageName());
				celdas.add(sinAcentos(id == 1 ? filas.get(imagen)[Preferencia.getIdioma()] : id == 2 ? colores.get(app.getResources()
						.getResourceEntryName(p.getColores()[i / 4][i % 4]))[Preferencia.getIdioma() - 1] : texto(a, celda)));
			}
			// Lo que pide contar: el nombre mas largo con que termina la pregunta ("light blue", no "blue").
			List<String> nombres = new ArrayList<>(celdas);
			for (String[] f : id == 1 ? filas.values() : id == 2 ? colores.values() : new ArrayList<String[]>())
				nombres.add(sinAcentos(f[Preferencia.getIdioma() - (id == 2 ? 1 : 0)]));
			String pedido = "";
			for (String n : nombres) if (pregunta.endsWith(" " + n + "?") && n.length() > pedido.length()) pedido = n;
			respuesta = String.valueOf(Collections.frequency(celdas, pedido));
		} else if (id == 3 || id == 4) {
			assertEquals(View.VISIBLE, a.findViewById(R.id.pregunta2opciones_contenedor_layout).getVisibility());
			boolean izquierdaGrande = a.findViewById(R.id.pregunta2opciones_imv_izquierda_grande).getVisibility() == View.VISIBLE;
			assertEquals(izquierdaGrande, a.findViewById(R.id.pregunta2opciones_imv_derecha_chico).getVisibility() == View.VISIBLE);
			assertEquals(!izquierdaGrande, a.findViewById(R.id.pregunta2opciones_imv_izquierda_chico).getVisibility() == View.VISIBLE);
			respuesta = app.getString(izquierdaGrande == (id == 3) ? R.string.izquierda : R.string.derecha);
		} else if (id == 5 || id == 6) {
			String[] cuenta = texto(a, R.id.pregunta4opciones_lbl_suma_resta).split(" ");
			int x = Integer.parseInt(cuenta[0]), y = Integer.parseInt(cuenta[2]);
			assertEquals(id == 5 ? "+" : "-", cuenta[1]);
			respuesta = String.valueOf(id == 5 ? x + y : x - y);
		} else if (id == 7) {
			String letra = texto(a, R.id.preguntacarrusel_lbl_palabra);
			assertEquals(1, letra.length());
			return o -> o.toUpperCase().contains(letra);
		} else {
			String palabra = sinAcentos(texto(a, R.id.pregunta4opciones_lbl_palabra));
			assertTrue(palabra, palabra.length() > 0);
			int cuenta = 0;
			for (char l : palabra.toCharArray()) {
				boolean vocal = "aeiou".indexOf(l) >= 0;
				if (id == 8 ? vocal : Character.isLetter(l) && (id == 9 || !vocal)) cuenta++;
			}
			respuesta = String.valueOf(cuenta);
		}
		String r = respuesta;
		return o -> o.equalsIgnoreCase(r);
	}

	private boolean hasta(long ms, BooleanSupplier condicion) {
		for (long fin = System.currentTimeMillis() + ms; !condicion.getAsBoolean() && System.currentTimeMillis() < fin;) Dispositivo.esperar(50);
		return condicion.getAsBoolean();
	}

	private List<Button> botones(Activity a) {
		List<Button> botones = new ArrayList<>();
		int[] ids = a instanceof Pregunta4Opciones ? new int[] {R.id.pregunta4opciones_btn_opcion1, R.id.pregunta4opciones_btn_opcion2,
				R.id.pregunta4opciones_btn_opcion3, R.id.pregunta4opciones_btn_opcion4}
				: new int[] {R.id.pregunta2opciones_btn_opcion1, R.id.pregunta2opciones_btn_opcion2};
		for (int id : ids) botones.add((Button) a.findViewById(id));
		return botones;
	}

	private String opcion(ViewPager carrusel, int i) {
		return ((FragmentPagerAdapter) carrusel.getAdapter()).getItem(i).getArguments().getString("opcion");
	}

	private boolean resaltado(Button b) {
		return b.getCurrentTextColor() == app.getResources().getColor(R.color.naranjaOscuro);
	}

	private String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private List<String> dichos() {
		return shadowOf(Hablar.getHablar()).getSpokenTextList();
	}

	private static String sinAcentos(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
	}
}
