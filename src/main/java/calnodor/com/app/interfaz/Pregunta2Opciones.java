/*
 * Shows one two-option question for a game figure and scores the answer. onCreate splits the
 * question text into a prompt plus shuffled options with their scores, fills the views and wires
 * every button. The user picks an option and confirms with Aceptar, which stores points and
 * elapsed seconds, then runs the Aceptar task. On the last figure, that task totals the whole
 * game, sends or queues the server updates and opens the score screen. A one-second timer can read
 * the question and options aloud. A separate two-second timer drives the "aprender" demo, which
 * animates hands and a pointer over the images. Both timers share step counters and flags with the
 * lifecycle methods.
 */
package calnodor.com.app.interfaz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.JSON;
import calnodor.com.app.modelo.Partida;
import calnodor.com.app.modelo.PartidaElemento;
import calnodor.com.app.modelo.PartidaFigura;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Usuario;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Pregunta2Opciones extends AppCompatActivity {
    /**
     * Figure-in-game record received through the intent. Its question decides the layout and the
     * options, and its figure and game ids key every database update.
     */
    private PartidaFigura partidaFigura;
    /**
     * ultimo makes Aceptar total the game. comenzo and termino track whether the demo is running
     * or finished, and ticks are skipped while termino is true. pausar is set in onPause so
     * onResume restarts timers. dibujar tells Resaltar to draw the check mark once. flag2 makes
     * the layout measurements be captured only once.
     */
    private boolean ultimo, comenzo, termino, pausar, dibujar, flag2;
    private Button btnOpcion1, btnOpcion2, btnAceptar, btnAprender, btnListo;
    private TextView txtPregunta, txtAcierto;
    private ImageView imagen, apuntar, manoDerecha, manoIzquierda, manoAcostadaArriba, manoAcostadaAbajo, izquierdaG, derechaG, izquierdaC, derechaC;
    private Bitmap mostrarVisto;
    /**
     * Pixel sizes and positions captured in onWindowFocusChanged for question ids 3 and 4 only;
     * for any other id they keep their default 0. The demo steps and Resaltar compute all their
     * coordinates from these values.
     */
    private float apuntaAncho, apuntarAlto, manoIAncho, manoIAlto, manoDAncho, manoDAlto, manoArribaAncho, manoArribaAlto, manoAbajoAlto, contenedorIY, contenedorIAlto, contenedorIAncho, contenedorDY, contenedorDX, contenedorDAlto, contenedorDAncho, botonY, boton1X, boton1Ancho, boton1Alto, boton2X, boton2Ancho, boton2Alto, imagenIY, imagenIAlto, imagenDY, imagenDAlto;
    /**
     * orden is 1 when the big image is on the left and 2 when it is on the right. columna (1 left,
     * 2 right) tells Resaltar which column gets the check mark.
     */
    private int orden, columna;
    /**
     * Added once per figure to the maximum possible game score in Aceptar, matching the points of
     * a correct answer.
     */
    public static int PUNTO_CORRECTA = 10;
    private TranslateAnimation animacion, animacionMI, animacionMD, animacionMArriba, animacionMAbajo;
    /**
     * End point of the pointer's move in demo step 6, kept as fields because each tick creates a
     * new Runnable, so that Runnable's own coordinates are lost before step 7 starts from here.
     */
    private float vx, vy;
    private LinearLayout contenedorID;
    private RelativeLayout contenedor;
    private Timer timerAprender, timerSeleccionar;
    /**
     * acceso counts demo ticks (1 to 8). access counts voice-cycle ticks (1 to 6). Aprender sets
     * access to 6 so onResume never restarts the reading.
     */
    private int acceso, access;
    /**
     * Overlay view that draws the check mark, created lazily at demo step 7 and added to
     * contenedor.
     */
    private Resaltar vista;
    /**
     * flag records that vista was created and added, so later code only invalidates it.
     * usoAprender halves the awarded points once the demo was used. entrar ends the voice cycle's
     * wait for the question to finish being spoken.
     */
    private boolean flag = false, usoAprender = false, entrar = false;
    /**
     * -1 means nothing is selected; 0 or 1 indexes both opciones and puntos.
     */
    private int opcionSeleccionada = 0;
    /**
     * Milliseconds between demo ticks, also used as the duration of every demo animation, so each
     * move finishes as the next step begins.
     */
    private int DELAY = 2000;
    private MediaPlayer mp, mpOk;
    private TimerTask tareaAprender, tareaSeleccionar;
    /**
     * Parallel lists filled by formatearPregunta in shuffled order. Index i of puntos is the score
     * of option i.
     */
    private List<String> opciones = new ArrayList<>();
    private List<Integer> puntos = new ArrayList<>();
    /**
     * Holds the start second until Aceptar replaces it with the elapsed seconds.
     */
    private long tiempoPregunta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window is set fullscreen before setContentView inflates the layout.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pregunta2_opciones);

        // Requires the "partidaFigura" serializable extra. "ultimo" defaults to false, so a
        // missing flag never triggers the game totals.
        partidaFigura = (PartidaFigura) getIntent().getExtras().getSerializable("partidaFigura");
        ultimo = getIntent().getBooleanExtra("ultimo", false);

        // Records in the database which question text was used for this figure of this game.
        GestorDB.actualizarPreguntaPartidaFigura(Database.getDatabase(getApplicationContext()), partidaFigura.getPregunta().getTexto(), partidaFigura.getFigura().getId(), partidaFigura.getPartida().getId());

        contenedor = (RelativeLayout) findViewById(R.id.pregunta2opciones_contenedor);
        btnOpcion1 = (Button) findViewById(R.id.pregunta2opciones_btn_opcion1);
        btnOpcion1.setAllCaps(false);
        btnOpcion2 = (Button) findViewById(R.id.pregunta2opciones_btn_opcion2);
        btnOpcion2.setAllCaps(false);
        txtPregunta = (TextView) findViewById(R.id.pregunta2opciones_lbl_pregunta);
        txtAcierto = (TextView) findViewById(R.id.pregunta2opciones_lbl_acierto);
        btnAceptar = (Button) findViewById(R.id.pregunta2opciones_btn_aceptar);
        btnAprender = (Button) findViewById(R.id.pregunta2opciones_btn_aprender);
        btnListo = (Button) findViewById(R.id.pregunta2opciones_btn_listo);
        imagen = (ImageView) findViewById(R.id.pregunta2opciones_imv_imagen);
        apuntar = (ImageView) findViewById(R.id.pregunta2opciones_imv_apuntar);
        manoDerecha = (ImageView) findViewById(R.id.pregunta2opciones_imv_derecha);
        manoIzquierda = (ImageView) findViewById(R.id.pregunta2opciones_imv_izquierda);
        manoAcostadaArriba = (ImageView) findViewById(R.id.pregunta2opciones_imv_arriba);
        manoAcostadaAbajo = (ImageView) findViewById(R.id.pregunta2opciones_imv_abajo);
        contenedorID = (LinearLayout) findViewById(R.id.pregunta2opciones_contenedor_layout);
        izquierdaG = (ImageView) findViewById(R.id.pregunta2opciones_imv_izquierda_grande);
        izquierdaC = (ImageView) findViewById(R.id.pregunta2opciones_imv_izquierda_chico);
        derechaG = (ImageView) findViewById(R.id.pregunta2opciones_imv_derecha_grande);
        derechaC = (ImageView) findViewById(R.id.pregunta2opciones_imv_derecha_chico);

        // Resets the check-mark bitmap and the selection before the option listeners can change
        // them.
        mostrarVisto = null;
        opcionSeleccionada = -1;

        // Question ids 3 and 4 show two images side by side. Ids 14 to 16 show one image and hide
        // Aprender. Any other id shows neither.
        switch (partidaFigura.getPregunta().getId()) {
            case 3:
            case 4:
                contenedorID.setVisibility(LinearLayout.VISIBLE);

                // When the cell holds the string "100", the first image goes big on the left and
                // the second small on the right (orden 1). Otherwise, the sizes are swapped (orden
                // 2). Demo steps 4 to 6 use orden to pick sizes and the target column.
                if (partidaFigura.getPregunta().getImagenes()[1][0].equals("100")) {
                    cargar(getResources().getIdentifier(partidaFigura.getPregunta().getImagenes()[0][0], "drawable", getPackageName()), izquierdaG);
                    cargar(getResources().getIdentifier(partidaFigura.getPregunta().getImagenes()[0][1], "drawable", getPackageName()), derechaC);

                    izquierdaG.setVisibility(View.VISIBLE);
                    derechaC.setVisibility(View.VISIBLE);

                    orden = 1;
                } else {
                    cargar(getResources().getIdentifier(partidaFigura.getPregunta().getImagenes()[0][0], "drawable", getPackageName()), izquierdaC);
                    cargar(getResources().getIdentifier(partidaFigura.getPregunta().getImagenes()[0][1], "drawable", getPackageName()), derechaG);

                    izquierdaC.setVisibility(View.VISIBLE);
                    derechaG.setVisibility(View.VISIBLE);

                    orden = 2;
                }
                break;
            case 14:
            case 15:
            case 16:
                btnAprender.setVisibility(Button.INVISIBLE);

                cargar(getResources().getIdentifier(partidaFigura.getPregunta().getImagen(), "drawable", getPackageName()), imagen);
                imagen.setVisibility(ImageView.VISIBLE);
                break;
        }

        // formatearPregunta fills opciones and puntos as a side effect, so it must run before the
        // two button labels below read indexes 0 and 1. The question text must therefore yield at
        // least two options.
        txtPregunta.setText(Utilitarios.mayusculas(formatearPregunta(partidaFigura.getPregunta().getTexto()), Preferencia.isMayuscula()));

        btnOpcion1.setText(Utilitarios.mayusculas(opciones.get(0), Preferencia.isMayuscula()));
        btnOpcion1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the click sound and briefly blocks before any speech starts.
                if (Preferencia.isSonido()) {
                    mpOk.start();
                    delay(100);
                }

                // With voice on, stops the automatic reading cycle so it cannot highlight or read
                // over the user's choice, then reads the chosen option.
                if (Preferencia.isVoz()) {
                    detenerTimerSeleccionar();
                    Hablar.detener();
                    Hablar.leer(btnOpcion1.getText().toString().toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_FLUSH);
                }

                // Index 0 later selects puntos.get(0) in Aceptar.
                opcionSeleccionada = 0;

                // Marks option 1 as selected and resets option 2, so only one button ever looks
                // selected.
                modificarBoton(btnOpcion1, R.drawable.preguntas2opciones_opcion_seleccionada, R.color.naranjaOscuro);
                modificarBoton(btnOpcion2, R.drawable.preguntas2opciones_opcion, R.color.blanco);
            }
        });

        btnOpcion2.setText(Utilitarios.mayusculas(opciones.get(1), Preferencia.isMayuscula()));
        btnOpcion2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Preferencia.isSonido()) {
                    mpOk.start();
                    delay(100);
                }

                if (Preferencia.isVoz()) {
                    detenerTimerSeleccionar();
                    Hablar.detener();
                    Hablar.leer(btnOpcion2.getText().toString().toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_FLUSH);
                }

                // Mirrors option 1: index 1 selects puntos.get(1).
                opcionSeleccionada = 1;

                modificarBoton(btnOpcion2, R.drawable.preguntas2opciones_opcion_seleccionada, R.color.naranjaOscuro);
                modificarBoton(btnOpcion1, R.drawable.preguntas2opciones_opcion, R.color.blanco);
            }
        });

        // Start time in whole seconds since the epoch. Aceptar subtracts it from the confirm time.
        tiempoPregunta = System.currentTimeMillis() / 1000;

        if (Preferencia.isVoz()) {
            // Resets the voice counter so the first tick reads the question.
            access = 0;
            iniciarTimerSeleccionar();
        }

        txtPregunta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the question re-reads it and stops the automatic cycle for good, because
                // detenerTimerSeleccionar discards the timer.
                if (Preferencia.isVoz()) {
                    detenerTimerSeleccionar();
                    Hablar.detener();
                    Hablar.leer(txtPregunta.getText().toString().toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        btnAprender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any selection, because the demo highlights buttons itself and a stale
                // choice must not be accepted.
                opcionSeleccionada = -1;

                detenerTimerSeleccionar();
                // Stops the voice cycle. Setting access to 6 keeps onResume from restarting it.
                access = 6;

                Hablar.detener();

                if (Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }

                // While the demo runs, only Listo is shown and the options and question are
                // disabled.
                btnAprender.setVisibility(Button.INVISIBLE);
                btnAceptar.setVisibility(Button.INVISIBLE);
                btnListo.setVisibility(Button.VISIBLE);

                txtPregunta.setEnabled(false);
                btnOpcion1.setEnabled(false);
                btnOpcion2.setEnabled(false);

                modificarBoton(btnOpcion1, R.drawable.preguntas2opciones_opcion, R.color.blanco);
                modificarBoton(btnOpcion2, R.drawable.preguntas2opciones_opcion, R.color.blanco);

                // comenzar also sets usoAprender, which halves the points of whatever answer is
                // accepted afterwards.
                comenzar();
            }
        });

        btnListo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the timer. termino = true makes any tick already queued on the UI thread
                // do nothing.
                detenerTimerAprender();
                termino = true;
                detenerAnimaciones();

                if (Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }

                // flag is true only after step 7 created the overlay. Since Resaltar clears
                // dibujar after drawing, this redraw erases the check mark.
                if (flag) {
                    vista.invalidate();
                }

                Hablar.detener();

                btnAceptar.setVisibility(Button.VISIBLE);
                btnListo.setVisibility(Button.INVISIBLE);

                // Aprender reappears except for ids 14 to 16, where onCreate hid it.
                if (partidaFigura.getPregunta().getId() != 14 && partidaFigura.getPregunta().getId() != 15 && partidaFigura.getPregunta().getId() != 16) {
                    btnAprender.setVisibility(Button.VISIBLE);
                }

                txtPregunta.setEnabled(true);
                btnOpcion1.setEnabled(true);
                btnOpcion2.setEnabled(true);

                modificarBoton(btnOpcion1, R.drawable.preguntas2opciones_opcion, R.color.blanco);
                modificarBoton(btnOpcion2, R.drawable.preguntas2opciones_opcion, R.color.blanco);
            }
        });

        // Player for the result sound, prepared once in the Aceptar handler and freed in liberar.
        mp = new MediaPlayer();

        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming does nothing until an option is selected.
                if (opcionSeleccionada > -1) {
                    try {
                        //Para que no toque dos veces el botón
                        btnAceptar.setEnabled(false);

                        Hablar.detener();

                        if (Preferencia.isSonido()) {
                            mpOk.start();
                            delay(150);
                        }

                        // Example: a score of 10 shows "+10". After the demo, 10 / 2 = 5 shows
                        // "+5", and -5 / 2 truncates toward zero to -2, shown as "-2". A score of
                        // 0 shows "+0".
                        int valor = puntos.get(opcionSeleccionada);

                        if (usoAprender) {
                            valor = valor / 2;
                        }

                        String sumar = (valor < 0) ? String.valueOf(valor) : "+" + String.valueOf(valor);

                        // Hides the images so the score text replaces them.
                        contenedorID.setVisibility(LinearLayout.INVISIBLE);
                        imagen.setVisibility(ImageView.INVISIBLE);

                        txtAcierto.setText(sumar);
                        txtAcierto.setVisibility(TextView.VISIBLE);

                        // Converts the start second to elapsed seconds. Example: started at 1000
                        // and confirmed at 1042 gives 42.
                        tiempoPregunta = ((System.currentTimeMillis() / 1000) - tiempoPregunta);

                        // Stores the possibly halved value, so the game totals in Aceptar see the
                        // reduced score.
                        GestorDB.actualizarPuntosYTiempoPreguntaPartidaFigura(Database.getDatabase(getApplicationContext()), valor, (int) tiempoPregunta, partidaFigura.getFigura().getId(), partidaFigura.getPartida().getId());

                        if (Preferencia.isSonido()) {
                            AssetFileDescriptor descriptor;

                            // The sound is chosen from the unhalved score. Any positive score
                            // plays the success sound; zero or negative plays the failure sound.
                            if (puntos.get(opcionSeleccionada) > 0) {
                                descriptor = getAssets().openFd("acerto.mp3");
                            } else {
                                descriptor = getAssets().openFd("no_acerto.mp3");
                            }

                            mp.setVolume(100, 100);
                            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                            descriptor.close();
                            mp.prepare();
                            mp.start();
                        }
                    } catch (Exception e) {
                    }

                    // Runs after the try block, so the screen moves on even if the sound or the
                    // database update threw.
                    new Aceptar().execute();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recreated on every resume because onPause stops and releases the click player.
        mpOk = MediaPlayer.create(Pregunta2Opciones.this, R.raw.select);

        // The voice cycle resumes only after a pause and only while it has not finished or been
        // stopped by Aprender. access is not reset, so it continues from the step it reached.
        if (Preferencia.isVoz() && access < 6) {
            if (pausar) {
                iniciarTimerSeleccionar();
            }
        }

        // The demo resumes only if it was started, paused and not finished. acceso keeps its
        // value, so the next tick runs the following step.
        if (comenzo) {
            if (pausar) {
                if (!termino) {
                    iniciarTimerAprender();
                    pausar = false;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Silences speech, frees the click player and stops both timers so no tick runs while the
        // activity is hidden.
        Hablar.detener();

        if (mpOk != null) {
            mpOk.stop();
            mpOk.release();
        }

        detenerTimerSeleccionar();
        detenerTimerAprender();

        // Tells onResume that the timers were stopped by this pause.
        pausar = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Frees the bitmap, animations and result player, then stops any speech still queued.
        liberar();
        Hablar.detener();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // View sizes and positions are known only after layout, which is why they are read here
        // rather than in onCreate. flag2 limits the capture to the first focus change.
        super.onWindowFocusChanged(hasFocus);

        if (!flag2) {
            RelativeLayout imagen_contenedor = (RelativeLayout) findViewById(R.id.pregunta2opciones_contenedor_view);

            switch (partidaFigura.getPregunta().getId()) {
                case 3:
                case 4:
                    RelativeLayout contIZ = (RelativeLayout) findViewById(R.id.pregunta2opciones_contenedor_izquierdo);
                    RelativeLayout contDE = (RelativeLayout) findViewById(R.id.pregunta2opciones_contenedor_derecho);
                    LinearLayout contenedorOpciones = (LinearLayout) findViewById(R.id.pregunta2opciones_contenedor_opciones);

                    apuntarAlto = (float) apuntar.getHeight();
                    apuntaAncho = (float) apuntar.getWidth();

                    manoIAlto = (float) manoIzquierda.getHeight();
                    manoIAncho = (float) manoIzquierda.getWidth();
                    manoDAlto = (float) manoDerecha.getHeight();
                    manoDAncho = (float) manoDerecha.getWidth();
                    manoArribaAlto = (float) manoAcostadaArriba.getHeight();
                    manoArribaAncho = (float) manoAcostadaArriba.getWidth();
                    manoAbajoAlto = (float) manoAcostadaAbajo.getHeight();

                    // Both columns take their vertical origin from the same outer container, so
                    // the left and right hands share one Y reference.
                    contenedorIY = imagen_contenedor.getY();
                    contenedorIAlto = (float) contIZ.getHeight();
                    contenedorIAncho = (float) contIZ.getWidth();
                    contenedorDX = contDE.getX();
                    contenedorDY = imagen_contenedor.getY();
                    contenedorDAlto = (float) contDE.getHeight();
                    contenedorDAncho = (float) contDE.getWidth();

                    // Reads the image views that onCreate made visible for the chosen orden.
                    if (orden == 1) {
                        imagenIY = izquierdaG.getY();
                        imagenIAlto = izquierdaG.getHeight();
                        imagenDY = derechaC.getY();
                        imagenDAlto = derechaC.getHeight();
                    } else {
                        imagenIY = izquierdaC.getY();
                        imagenIAlto = izquierdaC.getHeight();
                        imagenDY = derechaG.getY();
                        imagenDAlto = derechaG.getHeight();
                    }

                    // Adds the options row's offset to the button's offset inside that row. Both
                    // buttons share this Y.
                    botonY = contenedorOpciones.getY() + btnOpcion1.getY();

                    boton1X = btnOpcion1.getX();
                    boton1Ancho = (float) btnOpcion1.getWidth();
                    boton1Alto = (float) btnOpcion1.getHeight();
                    boton2X = btnOpcion2.getX();
                    boton2Ancho = (float) btnOpcion2.getWidth();
                    boton2Alto = (float) btnOpcion2.getHeight();
                    break;
                default:
                    break;
            }

            flag2 = true;
        }
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Splits text such as "Which one? Left 10. Right -5." into a prompt and scored options.
     * Everything up to the last '?' is the prompt. Each '.'-terminated piece after it is one
     * option, whose last word before the '.' is its integer score. The pieces are shuffled before
     * being appended to opciones and puntos, and the prompt is returned.
     */
    private String formatearPregunta(String cadena) {
        int anterior = 0;
        String pregunta = "";
        // The appended space lets both scanning loops stop at length - 1 while still visiting the
        // final real character.
        cadena = cadena.trim() + " ";
        List<String> listado = new ArrayList<>();
        String caracter;
        int i;

        // Keeps the last '?' found, so a prompt with several question marks keeps all of them.
        // With no '?', the prompt is empty and options are parsed from the start.
        for (i = 0; i < cadena.length() - 1; i++) {
            caracter = cadena.substring(i, i + 1);
            if (caracter.equals("?")) {
                pregunta = cadena.substring(0, i + 1);
                anterior = i + 1;
            }
        }

        i = anterior;

        // Cuts one trimmed piece at each '.'. In the example, this gives "Left 10." and "Right
        // -5." Any text after the last '.' is dropped.
        while (i < cadena.length() - 1) {
            caracter = cadena.substring(i, i + 1);
            if (caracter.equals(".")) {
                listado.add(cadena.substring(anterior, i + 1).trim());
                anterior = i + 1;
            }
            i++;
        }

        // Random order, seeded from the clock, so the correct option does not always land on the
        // same button.
        Collections.shuffle(listado, new Random(System.nanoTime()));

        for (String item : listado) {
            // Starts before the trailing '.' and walks back to the last space. In "Left 10." the
            // space is at index 4, so the score is parseInt("10") and the option is "Left". A
            // score that is not an integer throws NumberFormatException out of onCreate.
            i = item.length() - 2;

            boolean encontrado = false;

            // i > 0 means a piece with no space after index 0 adds nothing to either list, which
            // keeps the two lists the same length.
            while (i > 0) {
                caracter = item.substring(i, i + 1);

                if (encontrado == false && caracter.equals(" ")) {
                    puntos.add(Integer.parseInt(item.substring(i + 1, item.length() - 1).trim()));
                    opciones.add(item.substring(0, i + 1).trim());

                    encontrado = true;
                    break;
                }

                i--;
            }
        }

        return pregunta.trim();
    }

    private void comenzar() {
        // Marks that help was used and the demo started. It also restarts cleanly: any running
        // timer, animations, speech and check mark are cleared first.
        usoAprender = true;
        comenzo = true;

        detenerTimerAprender();
        detenerAnimaciones();
        Hablar.detener();

        if (flag) {
            vista.invalidate();
        }

        modificarBoton(btnOpcion1, R.drawable.preguntas2opciones_opcion, R.color.blanco);
        modificarBoton(btnOpcion2, R.drawable.preguntas2opciones_opcion, R.color.blanco);

        // Resets acceso so the first tick is step 1. termino = false re-enables the ticks.
        acceso = 0;
        termino = false;
        iniciarTimerAprender();
    }

    private void iniciarTimerAprender() {
        // A cancelled java.util.Timer or TimerTask cannot be scheduled again, so each start builds
        // a new timer and a new task.
        timerAprender = new Timer();
        iniciarTareaAprender();
        // First tick runs at once, then every DELAY ms. Steps 1 to 8 therefore run at 0, 2, 4 … 14
        // seconds.
        timerAprender.scheduleAtFixedRate(tareaAprender, 0, DELAY);
    }

    private void iniciarTareaAprender() {
        tareaAprender = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's thread. Every view and speech call is posted to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    float x, y, x1, y1;
                    float xx, yy, xx1, yy1;

                    @Override
                    public void run() {
                        // Skips ticks that were already queued when Listo or step 8 set termino.
                        if (!termino) {
                            acceso++;

                            switch (acceso) {
                                case 1:
                                    Hablar.leer(txtPregunta.getText().toString().toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_ADD);
                                    break;
                                case 2:
                                    // Slides the left hand in from just beyond the left edge to
                                    // the column centre. Example: column width 400 and hand width
                                    // 100 move it from -100 to 150, vertically centred in the
                                    // column.
                                    x = 0 - manoIAncho;
                                    x1 = (contenedorIAncho - manoIAncho) / 2;
                                    y = (contenedorIAlto - manoIAlto) / 2 + contenedorIY;
                                    y1 = y;

                                    animacionMI = new TranslateAnimation(x, x1, y, y1);
                                    animacionMI.setDuration(DELAY);
                                    animacionMI.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            // Announces "left" as the hand starts moving and
                                            // highlights whichever button's text equals that word,
                                            // in the same case conversion as the labels.
                                            Hablar.leer(getString(R.string.izquierda).toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_ADD);

                                            String izquierda = Utilitarios.mayusculas(getString(R.string.izquierda), Preferencia.isMayuscula());

                                            if (btnOpcion1.getText().toString().equals(izquierda)) {
                                                modificarBoton(btnOpcion1, R.drawable.preguntas2opciones_opcion_seleccionada, R.color.naranjaOscuro);
                                                modificarBoton(btnOpcion2, R.drawable.preguntas2opciones_opcion, R.color.blanco);
                                            } else {
                                                modificarBoton(btnOpcion2, R.drawable.preguntas2opciones_opcion_seleccionada, R.color.naranjaOscuro);
                                                modificarBoton(btnOpcion1, R.drawable.preguntas2opciones_opcion, R.color.blanco);
                                            }
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                                    manoIzquierda.startAnimation(animacionMI);
                                    break;
                                case 3:
                                    manoIzquierda.destroyDrawingCache();
                                    // Slides the right hand from beyond the right column's edge to
                                    // its centre. Example: column at x 400, width 400, hand 100
                                    // moves it from 900 to 550.
                                    x = contenedorDX + contenedorDAncho + manoDAncho;
                                    x1 = (contenedorDAncho - manoDAncho) / 2 + contenedorDX;
                                    y = (contenedorDAlto - manoDAlto) / 2 + contenedorDY;
                                    y1 = y;

                                    animacionMD = new TranslateAnimation(x, x1, y, y1);
                                    animacionMD.setDuration(DELAY);
                                    animacionMD.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            Hablar.leer(getString(R.string.derecha).toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_ADD);

                                            String derecha = Utilitarios.mayusculas(getString(R.string.derecha), Preferencia.isMayuscula());

                                            if (btnOpcion1.getText().toString().equals(derecha)) {
                                                modificarBoton(btnOpcion1, R.drawable.preguntas2opciones_opcion_seleccionada, R.color.naranjaOscuro);
                                                modificarBoton(btnOpcion2, R.drawable.preguntas2opciones_opcion, R.color.blanco);
                                            } else {
                                                modificarBoton(btnOpcion2, R.drawable.preguntas2opciones_opcion_seleccionada, R.color.naranjaOscuro);
                                                modificarBoton(btnOpcion1, R.drawable.preguntas2opciones_opcion, R.color.blanco);
                                            }
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });
                                    manoDerecha.startAnimation(animacionMD);
                                    break;
                                case 4:
                                    manoDerecha.destroyDrawingCache();

                                    // Clears the highlight left by step 3 before the size
                                    // demonstration.
                                    modificarBoton(btnOpcion1, R.drawable.preguntas2opciones_opcion, R.color.blanco);
                                    modificarBoton(btnOpcion2, R.drawable.preguntas2opciones_opcion, R.color.blanco);

                                    String tamanio;

                                    // Two lying hands close in on the left image from above and
                                    // below. With orden 1 (big image on the left), they start
                                    // stacked at the column centre and end just outside the
                                    // image's top and bottom. With orden 2, they start at the
                                    // column's top and bottom edges and end half over the small
                                    // image's edges.
                                    if (orden == 1) {
                                        x = (contenedorIAncho - manoArribaAncho) / 2;
                                        x1 = x;
                                        y = (contenedorIAlto - (manoArribaAlto + manoAbajoAlto)) / 2 + contenedorIY;
                                        y1 = contenedorIY + imagenIY - manoArribaAlto;
                                        xx = x;
                                        xx1 = x;
                                        yy = y + manoArribaAlto;
                                        yy1 = y1 + manoArribaAlto + imagenIAlto;
                                        tamanio = getString(R.string.grande).toLowerCase(Locale.getDefault());
                                    } else {
                                        x = (contenedorIAncho - manoArribaAncho) / 2;
                                        x1 = x;
                                        y = contenedorIY;
                                        y1 = contenedorIY + imagenIY - manoArribaAlto / 2;
                                        xx = x;
                                        xx1 = x;
                                        yy = contenedorIY + contenedorIAlto - manoAbajoAlto;
                                        yy1 = contenedorIY + imagenIY + imagenIAlto - manoAbajoAlto / 2;
                                        tamanio = getString(R.string.chico).toLowerCase(Locale.getDefault());
                                    }

                                    animacionMArriba = new TranslateAnimation(x, x1, y, y1);
                                    animacionMArriba.setDuration(DELAY);

                                    manoAcostadaArriba.startAnimation(animacionMArriba);

                                    animacionMAbajo = new TranslateAnimation(xx, xx1, yy, yy1);
                                    animacionMAbajo.setDuration(DELAY);

                                    manoAcostadaAbajo.startAnimation(animacionMAbajo);

                                    // Speaks "big" or "small" to match the image the hands frame.
                                    Hablar.leer(tamanio, TextToSpeech.QUEUE_ADD);
                                    break;
                                case 5:
                                    // Mirrors step 4 on the right column with the opposite size:
                                    // small for orden 1, big for orden 2.
                                    if (orden == 1) {
                                        x = (contenedorDAncho - manoArribaAncho) / 2 + contenedorDX;
                                        x1 = x;
                                        y = contenedorDY;
                                        y1 = contenedorDY + imagenDY - manoArribaAlto / 2;
                                        xx = x;
                                        xx1 = x;
                                        yy = contenedorDY + contenedorDAlto - manoAbajoAlto;
                                        yy1 = contenedorDY + imagenDY + imagenDAlto - manoAbajoAlto / 2;
                                        tamanio = getString(R.string.chico).toLowerCase(Locale.getDefault());
                                    } else {
                                        x = (contenedorDAncho - manoArribaAncho) / 2 + contenedorDX;
                                        x1 = x;
                                        y = (contenedorDAlto - (manoArribaAlto + manoAbajoAlto)) / 2 + contenedorDY;
                                        y1 = contenedorDY + imagenDY - manoArribaAlto;
                                        xx = x;
                                        xx1 = x;
                                        yy = y + manoArribaAlto;
                                        yy1 = y1 + manoArribaAlto + imagenDAlto;
                                        tamanio = getString(R.string.grande).toLowerCase(Locale.getDefault());
                                    }

                                    animacionMArriba = new TranslateAnimation(x, x1, y, y1);
                                    animacionMArriba.setDuration(DELAY);

                                    manoAcostadaArriba.startAnimation(animacionMArriba);

                                    animacionMAbajo = new TranslateAnimation(xx, xx1, yy, yy1);
                                    animacionMAbajo.setDuration(DELAY);

                                    manoAcostadaAbajo.startAnimation(animacionMAbajo);

                                    Hablar.leer(tamanio, TextToSpeech.QUEUE_ADD);
                                    break;
                                // Moves the pointer from the origin to the centre of one column.
                                // Id 3 targets the big image's column and any other id targets the
                                // small image's column. columna records the choice for Resaltar.
                                case 6:
                                    x = 0;
                                    y = 0;
                                    y1 = (contenedorIAlto - apuntarAlto) / 2 + contenedorIY;

                                    if (partidaFigura.getPregunta().getId() == 3) {
                                        if (orden == 1) {
                                            x1 = (contenedorIAncho - apuntaAncho) / 2;
                                            columna = 1;
                                        } else {
                                            x1 = (contenedorDAncho - apuntaAncho) / 2 + contenedorDX;
                                            columna = 2;
                                        }
                                    } else {
                                        if (orden == 1) {
                                            x1 = (contenedorDAncho - apuntaAncho) / 2 + contenedorDX;
                                            columna = 2;
                                        } else {
                                            x1 = (contenedorIAncho - apuntaAncho) / 2;
                                            columna = 1;
                                        }
                                    }

                                    // Saved so step 7 starts the pointer from where this step
                                    // leaves it.
                                    vx = x1;
                                    vy = y1;

                                    animacion = new TranslateAnimation(x, x1, y, y1);
                                    animacion.setDuration(DELAY);

                                    apuntar.startAnimation(animacion);
                                    break;
                                case 7:
                                    // Asks the overlay to draw the check mark. The overlay is
                                    // created and added on the first pass and only invalidated
                                    // afterwards.
                                    dibujar = true;

                                    if (flag) {
                                        vista.invalidate();
                                    } else {
                                        vista = new Resaltar(getApplicationContext());
                                        contenedor.addView(vista);
                                        flag = true;
                                    }

                                    Button btn = null;
                                    // Número (1 o 2) de la opción correcta
                                    int correcta = 2;

                                    // Option 1 is taken as correct only when its score is exactly
                                    // 10. Otherwise, option 2 is. correcta then selects the spoken
                                    // option text.
                                    if (puntos.get(0) == 10) {
                                        btn = btnOpcion1;
                                        xx = ((boton1X + boton1Ancho) - apuntaAncho) / 2;
                                        yy = (boton1Alto / 2) + botonY;
                                        correcta = 1;
                                    } else {
                                        btn = btnOpcion2;
                                        xx = ((boton2Ancho) - apuntaAncho) / 2 + boton2X;
                                        yy = (boton2Alto / 2) + botonY;
                                    }

                                    // Moves the pointer from its step-6 position to the correct
                                    // button.
                                    animacion = new TranslateAnimation(vx, xx, vy, yy);
                                    animacion.setDuration(DELAY);

                                    apuntar.startAnimation(animacion);

                                    // Queued after the movement speech: "correct answer", a 100 ms
                                    // pause, then the correct option's text.
                                    Hablar.leer(getString(R.string.respuestaCorrecta).toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_ADD);
                                    Hablar.pausa(100);
                                    Hablar.leer(opciones.get(correcta - 1).toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_ADD);

                                    modificarBoton(btn, R.drawable.preguntas2opciones_opcion_seleccionada, R.color.naranjaOscuro);
                                    break;
                                case 8:
                                    // Ends the demo. comenzo = false keeps onResume from
                                    // restarting it. The options stay disabled until Listo is
                                    // tapped.
                                    termino = true;
                                    detenerTimerAprender();
                                    comenzo = false;
                                    break;
                            }
                        }
                    }
                });
            }
        };
    }

    private void detenerTimerAprender() {
        // Cancels only when both exist. Nulling the timer makes later calls, such as from onPause
        // after step 8, do nothing.
        if (timerAprender != null && tareaAprender != null) {
            tareaAprender.cancel();
            timerAprender.cancel();
            timerAprender.purge();
            timerAprender = null;
        }
    }

    private void iniciarTimerSeleccionar() {
        // Same pattern as the demo timer, with a one-second period and the first tick immediate.
        timerSeleccionar = new Timer();
        iniciarTareaSeleccionar();
        timerSeleccionar.scheduleAtFixedRate(tareaSeleccionar, 0, 1000);
    }

    private void iniciarTareaSeleccionar() {
        tareaSeleccionar = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // access 1 queues the question. On later ticks, while that speech lasts
                        // and entrar is false, access is forced back to 3. Once speech ends,
                        // entrar is set and the counter moves on: 4 highlights and reads option 1,
                        // 5 does option 2, and 6 clears both and stops. Example: a question spoken
                        // for three seconds holds ticks at 3, then the next silent tick reaches 4.
                        access++;

                        if (access == 1) {
                            Hablar.leer(txtPregunta.getText().toString().toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_ADD);
                        } else {
                            if (Hablar.estaHablando() && !entrar) {
                                access = 3;
                            } else {
                                // Once set, entrar stays true, so later pauses in speech never
                                // hold the cycle back again.
                                entrar = true;

                                if (access == 4) {
                                    modificarBoton(btnOpcion1, R.drawable.preguntas2opciones_opcion_seleccionada, R.color.naranjaOscuro);
                                    modificarBoton(btnOpcion2, R.drawable.preguntas2opciones_opcion, R.color.blanco);

                                    Hablar.leer(btnOpcion1.getText().toString().toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_ADD);
                                }

                                if (access == 5) {
                                    modificarBoton(btnOpcion2, R.drawable.preguntas2opciones_opcion_seleccionada, R.color.naranjaOscuro);
                                    modificarBoton(btnOpcion1, R.drawable.preguntas2opciones_opcion, R.color.blanco);

                                    Hablar.leer(btnOpcion2.getText().toString().toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_ADD);
                                }

                                if (access == 6) {
                                    modificarBoton(btnOpcion1, R.drawable.preguntas2opciones_opcion, R.color.blanco);
                                    modificarBoton(btnOpcion2, R.drawable.preguntas2opciones_opcion, R.color.blanco);

                                    detenerTimerSeleccionar();
                                }
                            }
                        }
                    }
                });
            }
        };
    }

    private void detenerTimerSeleccionar() {
        // Same guard as detenerTimerAprender. Nulling the timer lets onResume build a new one.
        if (timerSeleccionar != null && tareaSeleccionar != null) {
            tareaSeleccionar.cancel();
            timerSeleccionar.cancel();
            timerSeleccionar.purge();
            timerSeleccionar = null;
        }
    }

    private void modificarBoton(Button btn, int fondo, int letra) {
        // fondo is a drawable resource id and letra a colour resource id. Every highlight and
        // reset in this class goes through here.
        btn.setBackgroundResource(fondo);
        btn.setTextColor(getApplicationContext().getResources().getColor(letra));
    }

    private void detenerAnimaciones() {
        // Detaches each hand's and the pointer's animation, so a demo restart or Listo leaves none
        // attached.
        manoIzquierda.setAnimation(null);
        manoDerecha.setAnimation(null);
        manoAcostadaAbajo.setAnimation(null);
        manoAcostadaArriba.setAnimation(null);
        apuntar.setAnimation(null);
    }

    private void liberar() {
        // Frees the check-mark bitmap decoded by Resaltar, if one was ever drawn.
        if (mostrarVisto != null) {
            mostrarVisto.recycle();
        }

        if (vista != null) {
            vista.clearAnimation();
            vista = null;
        }

        // Cancels every demo animation that was created and drops its reference.
        if (animacion != null) {
            animacion.cancel();
            animacion = null;
        }

        if (animacionMI != null) {
            animacionMI.cancel();
            animacionMI = null;
        }

        if (animacionMD != null) {
            animacionMD.cancel();
            animacionMD = null;
        }

        if (animacionMArriba != null) {
            animacionMArriba.cancel();
            animacionMArriba = null;
        }

        if (animacionMAbajo != null) {
            animacionMAbajo.cancel();
            animacionMAbajo = null;
        }

        // The result player is handed to Utilitarios for release.
        if (mp != null)
            Utilitarios.liberarAlTerminar(mp);
    }

    private void cargar(int idRec, ImageView img) {
        try {
            // Loads a drawable resource id with both Glide caches bypassed, showing a 10%
            // thumbnail first. Load errors are only logged, so a bad id leaves the view empty.
            Glide.with(this).load(idRec).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).thumbnail(0.10f).into(img);
        } catch (Exception e) {
            Log.d("#######", "ERROR GLIDE: " + e.getMessage());
        }
    }

    private void delay(int milseg) {
        try {
            // Blocks the calling thread, which is the UI thread in every click handler that uses
            // it.
            Thread.sleep(milseg);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after every confirmed answer. Only for the last figure does it total the game in the
     * background. onPostExecute then always closes this screen with RESULT_OK.
     */
    private class Aceptar extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (ultimo) {
                Partida partida = GestorDB.obtenerPartida(Database.getDatabase(getApplicationContext()), partidaFigura.getPartida().getId());
                int puntaje = 0;
                int objetos = 0;
                int puntajeMaximo = 0;
                // Counts collected elements (estado true) and adds their points. Every element's
                // points count toward the maximum, collected or not.
                for (PartidaElemento elemento : partida.getPartidaElementos()) {
                    if (elemento.isEstado() == true) {
                        objetos++;
                        puntaje += elemento.getPuntos();
                    }
                    puntajeMaximo += elemento.getPuntos();
                }

                double distancia = 0;
                int tiempoBusqueda = 0;
                int tiempoPregunta = 0;
                int correctas = 0;
                // Each figure's own points always count. Its question points count only when
                // positive, and then it is also a correct answer. The maximum adds figure points
                // plus PUNTO_CORRECTA. A stored score of 5 after using the demo therefore still
                // counts as correct but prevents a perfect game.
                for (PartidaFigura aux : partida.getFigurasPartida()) {
                    puntaje += aux.getFigura().getPuntos();

                    if (aux.getPuntos() > 0) {
                        correctas++;

                        puntaje += aux.getPuntos();
                    }

                    tiempoBusqueda += aux.getTiempoBusqueda();
                    tiempoPregunta += aux.getTiempoPregunta();
                    distancia += aux.getDistancia();

                    puntajeMaximo += aux.getFigura().getPuntos() + PUNTO_CORRECTA;
                }

                // A perfect game earns a 40% bonus on the maximum. Example: 200 of 200 becomes 200
                // + 80 = 280.
                if (puntaje == puntajeMaximo) {
                    puntaje = (int) (puntaje + puntajeMaximo * 0.40);
                }

                distancia = Utilitarios.formatearDistancia(distancia);

                partida.setPuntaje(puntaje);
                // Both times are sums of per-figure seconds stored by the question and search
                // screens.
                int tiempoTotal = tiempoBusqueda + tiempoPregunta;
                partida.setTiempoTotal(tiempoTotal);
                partida.setDistanciaRecorrida(distancia);
                partida.setPreguntasCorrectas(correctas);
                partida.setObjetos(objetos);

                // Saves the game totals locally before the user's running points are updated.
                GestorDB.actualizarDatosPartida(Database.getDatabase(getApplicationContext()), puntaje,
                        tiempoTotal, distancia, objetos, correctas, partida.getId());

                //Actualiza rango, puntos, logros y nivel
                Usuario.setPuntos(Usuario.getPuntos() + puntaje);

                List<String> consultas = new ArrayList<>();
                // Two SQL statements built from the user's current totals and this game's results.
                // They go to the server as one batch.
                consultas.add("UPDATE usuarios_datos SET puntos=" + String.valueOf(Usuario.getPuntos()) + ", rango=" + String.valueOf(Usuario.getRango().getId()) + ", nivel=" + String.valueOf(Usuario.getNivel()) + ", logros=" + String.valueOf(Usuario.getLogros()) + " WHERE idUser=" + String.valueOf(Configuracion.getIdUser()));
                consultas.add("INSERT INTO partidas (idUser,idMapa,puntaje,tiempoTotal,distanciaRecorrida,monedas,piratas,objetos,preguntasCorrectas,totalPreguntas) VALUES(" + String.valueOf(Configuracion.getIdUser()) + "," + String.valueOf(partida.getMapa().getId()) + "," + String.valueOf(partida.getPuntaje()) + "," + String.valueOf(partida.getTiempoTotal()) + "," + String.valueOf(partida.getDistanciaRecorrida()) + ",0,0," + String.valueOf(partida.getObjetos()) + "," + String.valueOf(partida.getPreguntasCorrectas()) + "," + String.valueOf(partida.getTotalPreguntas()) + ")");

                boolean ok = false;

                // Sent only when a connection is available. If there is none, or the send reports
                // failure, the batch is stored locally through nuevoDatoServer.
                ok = Utilitarios.hayInternet(getApplicationContext()) ? JSON.enviarDatosServer(consultas) : false;

                if (!ok) {
                    GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()), consultas);
                }

                // Stores the user's new point total locally, whichever path the server update
                // took.
                GestorDB.actualizarPuntosUsuario(Database.getDatabase(getApplicationContext()), Usuario.getPuntos());

                // Opens the score screen with the game and both time totals. This runs before
                // onPostExecute finishes this activity.
                Intent intent = new Intent(getApplicationContext(), Puntuacion.class);
                intent.putExtra("partida", partida);
                intent.putExtra("tiempoBusqueda", tiempoBusqueda);
                intent.putExtra("tiempoPregunta", tiempoPregunta);
                startActivity(intent);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread for every figure and returns RESULT_OK with an empty intent to
            // the caller.
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Transparent overlay covering contenedor. It draws the check mark once per request from demo
     * step 7, then nothing on the next draw, which is how Listo and comenzar erase it.
     */
    class Resaltar extends View {
        private float cx, cy;

        public Resaltar(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.OVERLAY);

            if (dibujar) {
                Paint paint = new Paint();
                final float densidad = getResources().getDisplayMetrics().density;

                // Target size is 40% of the left column, divided by density. Example: a 400 px
                // wide, 600 px tall column at density 2 gives a target width of 80. It relies on
                // the measurements from onWindowFocusChanged being non-zero.
                int deseadoAncho = (int) ((contenedorIAncho * 40 / 100) / densidad);
                int deseadoAlto = (int) ((contenedorIAlto * 40 / 100) / densidad);

                int anchoActual, altoActual;

                final BitmapFactory.Options opcion = new BitmapFactory.Options();
                // The first decode reads only the bitmap's size. The sample size is then the ratio
                // along the column's shorter side. Example: a 320-wide bitmap and target 80 give
                // inSampleSize 4.
                opcion.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), R.drawable.visto, opcion);
                altoActual = opcion.outHeight;
                anchoActual = opcion.outWidth;
                opcion.inSampleSize = contenedorIAlto > contenedorIAncho ? anchoActual / deseadoAncho : altoActual / deseadoAlto;
                opcion.inJustDecodeBounds = false;

                mostrarVisto = BitmapFactory.decodeResource(getResources(), R.drawable.visto, opcion);

                // Centres the mark horizontally in the column chosen by step 6. Vertical centring
                // always uses the left column's height and Y, which the two columns share.
                if (columna == 1) {
                    cx = (contenedorIAncho - mostrarVisto.getWidth()) / 2;
                } else {
                    cx = ((contenedorDAncho - mostrarVisto.getWidth()) / 2) + contenedorDX;
                }

                cy = (contenedorIAlto - mostrarVisto.getHeight()) / 2 + contenedorIY;

                canvas.drawBitmap(mostrarVisto, cx, cy, paint);

                // Cleared after drawing, so the next invalidate draws nothing.
                dibujar = false;
            }
        }
    }
}
