/*
 * Full-screen transition shown after a figure of a match is found. It plays a frame animation for
 * about two seconds, then routes on the question setting in Preferencia. With questions on, it
 * generates a question and opens the question screen that fits its id, passing along the figure
 * and the last-figure flag. With questions off, it records an empty question for the figure. Then
 * it either shows PistaEncontrada and reports "listo" to the caller, or, for the last figure,
 * totals the match, queues or sends the server updates and opens Puntuacion. The Back button is
 * ignored.
 */
package calnodor.com.app.interfaz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import calnodor.com.app.R;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.JSON;
import calnodor.com.app.modelo.Partida;
import calnodor.com.app.modelo.PartidaElemento;
import calnodor.com.app.modelo.PartidaFigura;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Usuario;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.modelo.generador_preguntas.GeneradorPreguntas;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import java.util.ArrayList;
import java.util.List;

public class Animacion extends Activity {

    private ImageView imagenAnimacion;
    private PartidaFigura partidaFigura;
    /**
     * True when this figure is the last of the match. It comes from the "ultimo" extra and
     * defaults to false.
     */
    private boolean ultimo;
    private AnimationDrawable animation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_animacion);
        // The launching intent must carry extras with a serializable "partidaFigura"; the rest of
        // the screen works on this object.
        partidaFigura = (PartidaFigura) getIntent().getExtras().getSerializable("partidaFigura");
        ultimo = getIntent().getBooleanExtra("ultimo", false);

        imagenAnimacion = (ImageView) findViewById(R.id.animacion);
        imagenAnimacion.setBackgroundResource(R.drawable.animacion_hueso);
        // The drawable set on the previous line is a frame animation, so its background can be
        // cast and driven with start and stop.
        animation = (AnimationDrawable) imagenAnimacion.getBackground();
        // The timer task is started here, while the animation itself starts in onStart, once the
        // view is attached to the window.
        new GifAnimacion().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        animation.start();
    }

    /**
     * Closes the match. It reloads the match from the database, sums earned and possible points,
     * search time and distance, and applies the full-score bonus. It then writes the totals to the
     * match row, adds the points to the user, sends or queues the user update and match insert
     * statements, and opens the score screen.
     */
    private void obtenerDatosFinales() {
        try {
            Partida p = GestorDB.obtenerPartida(Database.getDatabase(getApplicationContext()),
                    partidaFigura.getPartida().getId());
            int puntos = 0;
            int tiempoJuego = 0;
            int objetoEncontrado = 0;
            int totalPuntos = 0;
            double distancia = 0;

            // Every element adds to totalPuntos, but only found elements add to puntos and the
            // found count, so totalPuntos is the maximum possible.
            for (PartidaElemento pe : p.getPartidaElementos()) {
                if (pe.isEstado()) {
                    objetoEncontrado++;
                    puntos += pe.getPuntos();
                }
                totalPuntos += pe.getPuntos();
            }

            // Every figure counts as earned: its points go to both totals, along with its search
            // time and distance.
            for (PartidaFigura pf : p.getFigurasPartida()) {
                puntos += pf.getFigura().getPuntos();
                tiempoJuego += pf.getTiempoBusqueda();
                distancia += pf.getDistancia();
                totalPuntos += pf.getFigura().getPuntos();
            }

            // Bonificación del 40% si se obtuvieron todos los puntos
            if (puntos == totalPuntos && p.getPartidaElementos().size() > 0) {
                puntos += 0.4 * totalPuntos;
            }
            // Distance is formatted before it is stored, sent and shown, so all copies carry the
            // same value.
            distancia = Utilitarios.formatearDistancia(distancia);
            p.setPuntaje(puntos);
            p.setTiempoTotal(tiempoJuego);
            p.setDistanciaRecorrida(distancia);
            // This path runs only with questions disabled, so no correct answers are recorded.
            p.setPreguntasCorrectas(0);
            p.setObjetos(objetoEncontrado);

            GestorDB.actualizarDatosPartida(Database.getDatabase(getApplicationContext()), puntos, tiempoJuego,
                    distancia, objetoEncontrado, 0, p.getId());

            // The in-memory total must be raised before the UPDATE text is built, because that
            // statement reads its values from Usuario.
            Usuario.setPuntos(Usuario.getPuntos() + puntos);
            List<String> queryData = new ArrayList<>();
            String query = "UPDATE usuarios_datos SET puntos=" + String.valueOf(Usuario.getPuntos()) +
                    ", rango=" + String.valueOf(Usuario.getRango().getId()) +
                    ", nivel=" + String.valueOf(Usuario.getNivel()) +
                    ", logros=" + String.valueOf(Usuario.getLogros()) +
                    " WHERE idUser=" + String.valueOf(Configuracion.getIdUser());
            queryData.add(query);

            // The match row is inserted with monedas and piratas fixed at 0.
            query = "INSERT INTO partidas (idUser,idMapa,puntaje,tiempoTotal,distanciaRecorrida,monedas,piratas,objetos,preguntasCorrectas,totalPreguntas) " +
                    "VALUES(" + String.valueOf(Configuracion.getIdUser()) + "," + String.valueOf(p.getMapa().getId()) + "," +
                    String.valueOf(p.getPuntaje()) + "," +
                    String.valueOf(p.getTiempoTotal()) + "," + String.valueOf(p.getDistanciaRecorrida()) + "," +
                    "0,0," + String.valueOf(p.getObjetos()) +
                    "," + String.valueOf(p.getPreguntasCorrectas()) +
                    "," + String.valueOf(p.getTotalPreguntas()) + ")";
            queryData.add(query);
            boolean server = false;
            if (Utilitarios.hayInternet(getApplicationContext())) {
                server = JSON.enviarDatosServer(queryData);
            }

            // If there is no connection, or the send returns false, both statements are saved
            // locally for a later send. The local user points are updated in either case.
            if (!server) {
                // Guardar en la base local
                GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()), queryData);
            }
            GestorDB.actualizarPuntosUsuario(Database.getDatabase(getApplicationContext()), Usuario.getPuntos());

            Intent intent = new Intent(getApplicationContext(), Puntuacion.class);
            intent.putExtra("partida", p);
            intent.putExtra("tiempoBusqueda", tiempoJuego);
            startActivity(intent);

        } catch (Exception e) {
            Log.d("######", "obtenerDatosFinales: " + e.getMessage());
        }
    }

    /**
     * Waits two seconds off the UI thread, then stops the animation. onPostExecute runs on the
     * main thread and does all routing and finishing.
     */
    private class GifAnimacion extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
                Log.d("######", "ERROR1: " + e.getMessage());
            }
            animation.stop();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // A non-empty question setting means questions are enabled for this match.
                String pregunta = Preferencia.getPreguntas();
                if (!pregunta.isEmpty()) {
                    partidaFigura.setPregunta(GeneradorPreguntas.obtenerPregunta());
                    Intent intent = null;
                    // The question id chooses the screen: ten ids open four options, five open two
                    // options, and two open the carousel.
                    switch (partidaFigura.getPregunta().getId()) {
                        case 1:
                        case 2:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            intent = new Intent(getApplicationContext(), Pregunta4Opciones.class);
                            break;
                        case 3:
                        case 4:
                        case 14:
                        case 15:
                        case 16:
                            intent = new Intent(getApplicationContext(), Pregunta2Opciones.class);
                            break;
                        case 7:
                        case 17:
                            intent = new Intent(getApplicationContext(), PreguntaCarrusel.class);
                            break;
                    }
                    intent.putExtra("partidaFigura", partidaFigura);
                    intent.putExtra("ultimo", ultimo);
                    startActivity(intent);
                } else {
                    // With questions off, the figure is stored with an empty question, its own
                    // points and zero answer time.
                    GestorDB.actualizarPreguntaPartidaFigura(Database.getDatabase(getApplicationContext()), "",
                            partidaFigura.getFigura().getId(),
                            partidaFigura.getPartida().getId());
                    GestorDB.actualizarPuntosYTiempoPreguntaPartidaFigura(Database.getDatabase(getApplicationContext()),
                            partidaFigura.getPuntos(), 0, partidaFigura.getFigura().getId(),
                            partidaFigura.getPartida().getId());
                }

                Intent resultIntent = new Intent();
                // With questions on, the question screen received ultimo and handles what comes
                // next. Here a non-last figure only opens PistaEncontrada when questions are off.
                if (!ultimo) {
                    if (pregunta.isEmpty()) {
                        Intent intent = new Intent(getApplicationContext(), PistaEncontrada.class);
                        startActivity(intent);
                    }
                    resultIntent.putExtra("listo", true);
                } else {
                    // The match is closed here only for the last figure with questions off.
                    if (pregunta.isEmpty())
                        obtenerDatosFinales();
                }

                // The result is always RESULT_OK. Only non-last figures carry "listo" set to true.
                setResult(RESULT_OK, resultIntent);
                finish();
                imagenAnimacion.clearAnimation();
                imagenAnimacion = null;
            } catch (Exception e) {
                Log.d("######", "ERROR2: " + e.getMessage());
                finish();
            }
        }
    }

    /**
     * The empty body ignores Back, so the animation and routing cannot be interrupted.
     */
    @Override
    public void onBackPressed() {

    }
}
