package calnodor.com.app.interfaz;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.interfaz.mis_controles.MiImageView;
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

public class Pregunta4Opciones extends AppCompatActivity {

    private RelativeLayout contenedorLayout;
    private TextView txtPregunta, txtAcierto, txtPalabra, lblSumaResta;
    private LinearLayout contenedorImagenes, contenedorLetrasNumeros;
    private ImageView imagen, apuntar;
    private MiImageView imagenPregunta;
    private Button btnOpcion1, btnOpcion2, btnOpcion3, btnOpcion4, btnAprender, btnAceptar, btnListo;
    /**
     * Read by the three overlay views in onDraw: while false they draw nothing, so clearing it and
     * invalidating a view wipes its marks. It is set to true just before a sum, subtraction or
     * grid learning task is started.
     */
    private boolean dibujar;
    /**
     * True from the start of a learning run until a task completes it; onResume combines it with
     * pausar and termino to decide whether an interrupted run must be relaunched.
     */
    private boolean comenzo;
    /**
     * Shared by the three overlay views: while false, the next onDraw builds the paint and decodes
     * the check bitmap again and then sets it. comenzar clears it at the start of each learning
     * run.
     */
    private boolean propiedades;
    /**
     * Shared by both timers: once set, a tick stops waiting for speech to finish. The selection
     * timer clears it after the fourth option, and any finished learning run clears it too.
     */
    private boolean entrar = false;
    /**
     * True while no learning run is active. comenzar only starts a run when it is true; Listo and
     * every task completion set it back to true.
     */
    private boolean termino = true;
    /**
     * Set by the first learning run and never cleared, so the answer accepted afterwards on this
     * screen scores half its points.
     */
    private boolean usoAprender = false;
    /**
     * Keeps the learning timer from launching the same task twice: set when a task is started,
     * cleared when a task completes or when onResume relaunches.
     */
    private boolean pregunta = false;
    /**
     * indexSum1 and indexSum2 record that the first or second row of the sum or subtraction grid
     * has begun. The views only draw a row once its flag is set, and the tasks skip resetting the
     * pointer start when the flag is already set, which is what lets a resumed run continue.
     */
    private boolean indexSum1 = false;
    private boolean indexSum2 = false;
    /**
     * Checked inside every task loop: while true, steps run without animating, counting or
     * speaking, and onPostExecute does not point at the answer. onPause and Listo set it; comenzar
     * and onResume clear it.
     */
    private boolean preguntaCancel = false;
    /**
     * Set in onPause so that onResume can tell a return from pause apart from the first start;
     * cleared once an interrupted learning run is relaunched.
     */
    private boolean pausar;
    /**
     * Makes comenzar configure the 3x10 grid of imagenPregunta only on the first learning run of a
     * sum or subtraction.
     */
    private boolean primerAcceso = false;
    /**
     * Set when the first overlay view is added to the layout; later progress updates only
     * invalidate that view. The question id is fixed for the activity, so only one of the three
     * view types is ever created.
     */
    private boolean flag = false;
    /**
     * Intent extra; when true, Aceptar totals the whole round and opens the score screen before
     * this activity finishes.
     */
    private boolean ultimo;
    /**
     * Set after the on-screen coordinates have been measured once, so later focus changes do not
     * measure again.
     */
    private boolean formatear = false;
    /**
     * Index 0 to 3 into puntos, opciones and the four buttons; -1 means nothing is chosen, and in
     * that case Aceptar does nothing.
     */
    private int opcionSeleccionada = 0;
    /**
     * Cursor into indiceLetras for the word task: comenzar resets it to 0, each step stores the
     * letter being shown, and onResume moves it one past the last shown letter.
     */
    private int indice = 0;
    /**
     * Cursor into posiciones for the grid task. It is -1 before the first step, and Resaltar draws
     * a check for each of the first index positions.
     */
    private int index = 0;
    /**
     * indexSumar and indexSumar2 hold the last column animated in the first and second rows;
     * onResume restarts one column after them.
     */
    private int indexSumar = 0;
    private int indexSumar2 = 0;
    /**
     * Number of items left after taking away, counted up and spoken once the subtraction task
     * passes the subtracted amount.
     */
    private int contadorResta = 0;
    /**
     * Row and column of each correct cell, one pair per correct answer, filled by
     * buscarPosicionesCorrectas.
     */
    private int[][] posiciones;
    /**
     * First column of a block of valor items centred in a row of 10 cells; posicionSumar2 is the
     * same for the second row.
     */
    private int posicionSumar;
    private int posicionSumar2;
    /**
     * indSumar1 and indSumar2 are the column cursors of the sum and subtraction loops; the views
     * also use them as the exclusive end of the drawn run.
     */
    private int indSumar1;
    private int indSumar2;
    /**
     * Tick counter of the selection timer: tick 1 reads the question, ticks 5 to 8 highlight the
     * options, and 9 stops the timer. The Aprender button forces it to 9 so onResume does not
     * restart the reading.
     */
    private int count;
    /**
     * Running count spoken during a learning run; reset by comenzar.
     */
    private int contador;
    /**
     * Tick counter of the learning timer: tick 1 reads the question, and later ticks wait for
     * speech to end before launching the task.
     */
    private int acceso;

    /**
     * Points counted per figure question in the round's maximum score.
     */
    public static int PUNTO_CORRECTA = 10;
    private Resaltar vista;
    private Sumar vistaSumar;
    private Restar vistaRestar;
    /**
     * Row 0 holds each button's x and row 1 its y plus the options container's y, measured in
     * obtenerAnchoContenedorOpciones. The pointer animations read only row 0 and use
     * layoutOpcionesY plus half a button height as the y.
     */
    private float[][] coordenadasOpciones = new float[2][4];
    private float layoutOpcionesY;
    private float objetoX;
    private float objetoY;
    private float objetoAncho;
    private float objetoAlto;
    private float linearLayoutAlto;
    private float altoOpcion;
    private float sumarPosX1;
    private float sumarPosY1;
    private float sumarPosX2;
    private float sumarPosY2;
    private float altoSumar;
    private float anchoSumar;

    /**
     * ix and iy are the end point of the last pointer animation, which becomes the start point of
     * the next one; reset to 0 at the start of a run.
     */
    private float ix;
    private float iy;
    private Timer timerSeleccionar;
    private TimerTask tareaSeleccionar;
    private Timer timerAprender;
    private TimerTask tareaAprender;
    private AprenderPreguntaResto aprenderPreguntaResto;
    private AprenderPreguntaSuma aprenderPreguntaSuma;
    private AprenderPreguntaResta aprenderPreguntaResta;
    private AprenderPregunta aprenderPregunta;
    private MediaPlayer mp;
    private MediaPlayer mpOk;
    private TranslateAnimation animacion;
    private Bitmap mostrarVisto;
    private Bitmap mostrarCruz;
    private PartidaFigura partidaFigura;
    /**
     * Points of each answer, kept in the same shuffled order as opciones so that one index selects
     * both the text and its score.
     */
    private List<Integer> puntos = new ArrayList<>();
    private List<String> opciones = new ArrayList<>();
    /**
     * Holds the start time in whole seconds until the answer is accepted, and after that the
     * elapsed seconds.
     */
    private long tiempoPregunta;

    //PALABRA
    private List<Integer> indiceLetras = new ArrayList<>();

    /**
     * Reads the PartidaFigura and the last-question flag from the intent, stores the question text
     * in the database, shows the widgets the question id needs, parses the options into the
     * buttons and wires the four option buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pregunta4_opciones);

        //Inicialización
        partidaFigura = (PartidaFigura)getIntent().getExtras().getSerializable("partidaFigura");
        ultimo = getIntent().getBooleanExtra("ultimo",false);
        mostrarVisto = null;
        mostrarCruz = null;
        //Actualizamos la base de datos con la pregunta correspondiente.
        GestorDB.actualizarPreguntaPartidaFigura(Database.getDatabase(getApplicationContext()),partidaFigura.getPregunta().getTexto(),partidaFigura.getFigura().getId(),partidaFigura.getPartida().getId());
        // One row per correct answer; buscarPosicionesCorrectas expects exactly that many cells
        // marked 1 in getCorrectas.
        posiciones = new int[partidaFigura.getPregunta().getTotalCorrectas()][2];
        contenedorLayout = (RelativeLayout)findViewById(R.id.pregunta4opciones_contenedor);
        txtPregunta = (TextView)findViewById(R.id.pregunta4opciones_lbl_pregunta);
        txtAcierto = (TextView)findViewById(R.id.pregunta4opciones_lbl_acierto);
        txtPalabra = (TextView)findViewById(R.id.pregunta4opciones_lbl_palabra);
        lblSumaResta = (TextView)findViewById(R.id.pregunta4opciones_lbl_suma_resta);
        contenedorImagenes = (LinearLayout)findViewById(R.id.pregunta4opciones_contenedor_images);
        contenedorLetrasNumeros = (LinearLayout)findViewById(R.id.pregunta4opciones_contenedor_letras_numeros);
        imagenPregunta = (MiImageView) findViewById(R.id.pregunta4opciones_imv_pregunta);
        imagen = (ImageView)findViewById(R.id.pregunta4opciones_imv_imagen);

        btnOpcion1 = (Button)findViewById(R.id.pregunta4opciones_btn_opcion1);
        btnOpcion2 = (Button)findViewById(R.id.pregunta4opciones_btn_opcion2);
        btnOpcion3 = (Button)findViewById(R.id.pregunta4opciones_btn_opcion3);
        btnOpcion4 = (Button)findViewById(R.id.pregunta4opciones_btn_opcion4);

        //Según el id de la pregunta, se muestra los objetos necesarios.
        switch (partidaFigura.getPregunta().getId()){
            // Ids 1 and 2 show the 4x4 image grid, 5 and 6 an operation label, 8, 9 and 11 a word,
            // 10 and 13 a 4x4 grid of text, and 12 a single image. Any other id shows none of
            // these.
            case 1:
            case 2:
                //Mostramos el contenedor de imagenes y las cargamos con los recursos correspondientes
                contenedorImagenes.setVisibility(View.VISIBLE);
                cargarImagenes();
                break;
            case 5:
            case 6:
                lblSumaResta.setVisibility(View.VISIBLE);
                lblSumaResta.setText(partidaFigura.getPregunta().getLetra());
                break;
            case 8:
            case 9:
            case 11:
                txtPalabra.setVisibility(View.VISIBLE);
                txtPalabra.setText(partidaFigura.getPregunta().getLetra());
                break;
            case 10:
            case 13:
                contenedorLetrasNumeros.setVisibility(View.VISIBLE);
                cargarLetrasNumeros();
                break;
            case 12:
                imagen.setVisibility(View.VISIBLE);
                cargar(getResources().getIdentifier(partidaFigura.getPregunta().getImagen(),"drawable",getPackageName()),imagen);
                break;
        }

        // formatearPregunta also fills puntos and opciones as a side effect, so this line must run
        // before the button texts are set below.
        txtPregunta.setText(Utilitarios.mayusculas(formatearPregunta(partidaFigura.getPregunta().getTexto()),Preferencia.isMayuscula()));
        txtPregunta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping the question stops the automatic reading and reads it again. Ids 5, 6,
                // 10 and 13 are read part by part, the first part in flush mode and the rest in
                // add mode; all other ids read the displayed text.
                if(Preferencia.isVoz()){
                    detenerTimerSeleccionar();
                    Hablar.detener();
                    switch (partidaFigura.getPregunta().getId()){
                        case 5:
                        case 6:
                        case 10:
                        case 13:
                            for(int i=0;i<partidaFigura.getPregunta().getPartesPregunta().size();i++){
                                if(i==0){
                                    Hablar.leer(partidaFigura.getPregunta().getPartesPregunta().get(i).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_FLUSH);
                                }else{
                                    Hablar.leer(partidaFigura.getPregunta().getPartesPregunta().get(i).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                                }
                            }
                            break;
                        default:
                            Hablar.leer(txtPregunta.getText().toString().toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_FLUSH);
                            break;
                    }
                }
            }
        });

        // Start of the answer time in whole seconds; Aceptar subtracts this from the current time
        // to store the seconds taken.
        tiempoPregunta = System.currentTimeMillis() / 1000;
        if(Preferencia.isVoz()){
            // With voice enabled, the selection timer reads the question and then each option in
            // turn, starting at tick 1.
            count = 0;
            iniciarTimerSeleccionar();
        }

        mostrarNoLectores4Opciones();

        // Assumes formatearPregunta produced at least four options; fewer would make these get
        // calls throw.
        btnOpcion1.setText(opciones.get(0));
        btnOpcion2.setText(opciones.get(1));
        btnOpcion3.setText(opciones.get(2));
        btnOpcion4.setText(opciones.get(3));

        // Each option button plays the select sound, reads its own text, records its index and
        // marks itself while resetting the other three. The four handlers differ only in the index
        // and button.
        btnOpcion1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Hablar.detener();
                if(Preferencia.isSonido()){
                    mpOk.start();
                    // Sleeps the calling thread, here the main thread, for 100 ms right after the
                    // select sound starts.
                    delay(100);
                }
                if(Preferencia.isVoz()){
                    detenerTimerSeleccionar();
                    Hablar.leer(btnOpcion1.getText().toString(),TextToSpeech.QUEUE_FLUSH);
                }
                // Index 0 makes puntos.get(0) the score used by Aceptar.
                opcionSeleccionada = 0;
                modificarBoton(btnOpcion1,R.drawable.preguntas4opciones_opcion_seleccionada,R.color.naranjaOscuro);
                modificarBoton(btnOpcion2,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                modificarBoton(btnOpcion3,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                modificarBoton(btnOpcion4,R.drawable.preguntas4opciones_opcion,R.color.blanco);
            }
        });

        btnOpcion2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Hablar.detener();
                if(Preferencia.isSonido()){
                    mpOk.start();
                    delay(100);
                }

                if(Preferencia.isVoz()){
                    detenerTimerSeleccionar();
                    Hablar.leer(btnOpcion2.getText().toString(),TextToSpeech.QUEUE_FLUSH);
                }
                opcionSeleccionada = 1;
                modificarBoton(btnOpcion2,R.drawable.preguntas4opciones_opcion_seleccionada,R.color.naranjaOscuro);
                modificarBoton(btnOpcion1,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                modificarBoton(btnOpcion3,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                modificarBoton(btnOpcion4,R.drawable.preguntas4opciones_opcion,R.color.blanco);
            }
        });

        btnOpcion3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Hablar.detener();
                if(Preferencia.isSonido()){
                    mpOk.start();
                    delay(100);
                }
                if(Preferencia.isVoz()){
                    detenerTimerSeleccionar();
                    Hablar.leer(btnOpcion3.getText().toString(),TextToSpeech.QUEUE_FLUSH);
                }
                opcionSeleccionada = 2;
                modificarBoton(btnOpcion3,R.drawable.preguntas4opciones_opcion_seleccionada,R.color.naranjaOscuro);
                modificarBoton(btnOpcion1,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                modificarBoton(btnOpcion2,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                modificarBoton(btnOpcion4,R.drawable.preguntas4opciones_opcion,R.color.blanco);
            }
        });

        btnOpcion4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Hablar.detener();
                if(Preferencia.isSonido()){
                    mpOk.start();
                    delay(100);
                }
                if(Preferencia.isVoz()){
                    detenerTimerSeleccionar();
                    Hablar.leer(btnOpcion4.getText().toString(),TextToSpeech.QUEUE_FLUSH);
                }
                opcionSeleccionada = 3;
                modificarBoton(btnOpcion4,R.drawable.preguntas4opciones_opcion_seleccionada,R.color.naranjaOscuro);
                modificarBoton(btnOpcion1,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                modificarBoton(btnOpcion2,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                modificarBoton(btnOpcion3,R.drawable.preguntas4opciones_opcion,R.color.blanco);
            }
        });
    }

    /**
     * mpOk is created here instead of in onCreate because onPause releases it; onResume runs after
     * onCreate, so it exists before any click.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mpOk = MediaPlayer.create(Pregunta4Opciones.this,R.raw.select);
        // Restarts the reading only if it was interrupted by a pause and had not reached tick 9;
        // count is kept, so reading continues from the tick it had reached.
        if(Preferencia.isVoz() && count<9 && pausar){
            iniciarTimerSeleccionar();
        }
        // Relaunches a learning run that a pause interrupted. Each branch moves its cursor so that
        // the task continues at the step after the last one it completed.
        if(comenzo && pausar && !termino){
            // The grid task increments index before its first step, so stepping back one here
            // cancels that increment. For example, after two positions index is 2; it becomes 1
            // here, and the task's first increment brings it back to 2, continuing with
            // posiciones[2]. A run paused before any step goes from 0 to -1 and then back to 0.
            index--;
            if(index<0){
                index=-1;
            }
            // Resumes the sum or subtraction loops one column after the last animated one; if a
            // row was already complete, its loop then does not run again.
            if(partidaFigura.getPregunta().getId()==5 || partidaFigura.getPregunta().getId()==6){
                indSumar1 = indexSumar+1;
                indSumar2 = indexSumar2+1;
            }
            // The word task stored in indice the last letter it highlighted, so the relaunched
            // task starts at the next letter.
            indice++;
            // acceso is not reset, so the relaunched timer does not read the question again; it
            // only waits for speech to end before launching the task.
            iniciarTimerAprender();
            pausar = false;
            pregunta = false;
            preguntaCancel = false;
        }
    }

    /**
     * Stops speech, both timers and the select sound. preguntaCancel makes any running task loop
     * stop acting, and pausar lets onResume know a relaunch may be needed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Hablar.detener();
        if(mpOk!=null){
            mpOk.stop();
            mpOk.release();
        }
        detenerTimerSeleccionar();
        detenerTimerAprender();
        pausar = true;
        preguntaCancel = true;
    }

    /**
     * Recycles the bitmaps, clears the overlay views and the pointer animation, and hands the
     * answer MediaPlayer to Utilitarios.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
        liberar();
    }

    /**
     * Back does nothing here; the screen closes only through Aceptar.
     */
    @Override
    public void onBackPressed() {
        //El botón atrás queda desactivado en esta pantalla
    }

    /**
     * Coordinates are read on the first focus change, when the views have been laid out and getX,
     * getY and the sizes hold real values.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(!formatear){
            obtenerAnchoContenedorOpciones();
        }
    }

    /**
     * Builds coordinates that serve as TranslateAnimation deltas for the pointer. Each value adds
     * the offsets of the nested containers: the view container's y, then the grid container's
     * offset, then the first row's offset, then the first cell's offset. The x of the outer
     * container is taken as 0. The first cell's size and the row height then locate every other
     * cell.
     */
    private void obtenerAnchoContenedorOpciones(){
        RelativeLayout contenedorView = (RelativeLayout)findViewById(R.id.pregunta4opciones_contenedor_view);
        float contenedorY = contenedorView.getY();
        switch (partidaFigura.getPregunta().getId()){
            case 1:
            case 2:
                float contenedorImagenesY = contenedorImagenes.getY();
                float contenedorX = 0;
                float contenedorImagenesX = contenedorImagenes.getX();
                float imagenFila1Y = contenedorY+contenedorImagenesY;
                float imagenFila1X = contenedorX+contenedorImagenesX;
                LinearLayout fila1 = (LinearLayout)findViewById(R.id.pregunta4opciones_contenedor_imagenes_fila1);
                float imv1Y = imagenFila1Y+fila1.getY();
                float imv1X = imagenFila1X+fila1.getX();
                // Row height of the grid, used by the grid task to step the pointer down one row
                // per row index.
                linearLayoutAlto = fila1.getHeight();
                ImageView i1 = (ImageView)findViewById(R.id.pregunta4opciones_imv1);
                objetoX = i1.getX()+imv1X;
                objetoY = i1.getY()+imv1Y;
                objetoAncho = i1.getWidth();
                objetoAlto = i1.getHeight();
                break;
            case 5:
            case 6:
                // For sum and subtraction, the grid origin is the operation image itself, offset
                // by the container's y; cell sizes come later from the image size divided by 10
                // columns and 3 rows.
                objetoX = imagenPregunta.getX();
                objetoY = imagenPregunta.getY()+contenedorY;
                break;
            case 10:
            case 13:
                float contenedorLetrasNumerosX = contenedorLetrasNumeros.getX();
                float contenedorLetrasNumerosY = contenedorLetrasNumeros.getY();
                contenedorX = 0;
                imagenFila1Y = contenedorY+contenedorLetrasNumerosY;
                imagenFila1X = contenedorX+contenedorLetrasNumerosX;
                fila1 = (LinearLayout)findViewById(R.id.pregunta4opciones_contenedor_letras_numeros_fila1);
                imv1Y = imagenFila1Y+fila1.getY();
                imv1X = imagenFila1X+fila1.getX();
                linearLayoutAlto = fila1.getHeight();
                TextView lbl = (TextView)findViewById(R.id.pregunta4opciones_lbl1);
                objetoX = lbl.getX()+imv1X;
                objetoY = lbl.getY()+imv1Y;
                objetoAncho = lbl.getWidth();
                objetoAlto = lbl.getHeight();
                break;
        }
        LinearLayout contenedorOpciones = (LinearLayout)findViewById(R.id.pregunta4opciones_contenedor_opciones);
        layoutOpcionesY = contenedorOpciones.getY();

        //Almacenamos las coordenadeas
        coordenadasOpciones[0][0] = btnOpcion1.getX();
        // Each button's y is relative to the options container, so the container's y is added.
        coordenadasOpciones[1][0] = btnOpcion1.getY()+layoutOpcionesY;

        coordenadasOpciones[0][1] = btnOpcion2.getX();
        coordenadasOpciones[1][1] = btnOpcion2.getY()+layoutOpcionesY;

        coordenadasOpciones[0][2] = btnOpcion3.getX();
        coordenadasOpciones[1][2] = btnOpcion3.getY()+layoutOpcionesY;

        coordenadasOpciones[0][3] = btnOpcion4.getX();
        coordenadasOpciones[1][3] = btnOpcion4.getY()+layoutOpcionesY;

        altoOpcion = btnOpcion1.getHeight();

        // Prevents a second measurement on later focus changes.
        formatear = true;
    }

    /**
     * Wires the Aprender, Listo and Aceptar buttons and creates the MediaPlayer for the result
     * sound; onCreate calls it before setting the button texts.
     */
    private void mostrarNoLectores4Opciones(){
        btnAprender = (Button)findViewById(R.id.pregunta4opciones_btn_aprender);
        apuntar = (ImageView)findViewById(R.id.pregunta4opciones_imv_apuntar);
        btnAceptar = (Button)findViewById(R.id.pregunta4opciones_btn_aceptar);
        btnListo = (Button)findViewById(R.id.pregunta4opciones_btn_listo);

        // Id 12 offers no learning mode.
        if(partidaFigura.getPregunta().getId() == 12) btnAprender.setVisibility(View.INVISIBLE);

        opcionSeleccionada = -1;

        // Aprender stops the reading, disables the question and option buttons, shows Listo in
        // place of Aprender and Aceptar, clears any selection and starts a learning run.
        btnAprender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opcionSeleccionada = -1;
                detenerTimerSeleccionar();
                Hablar.detener();
                // A count of 9 keeps onResume from restarting the automatic reading.
                count = 9;
                if(Preferencia.isSonido()){
                    mpOk.start();
                    delay(150);
                }
                btnAprender.setVisibility(View.INVISIBLE);
                btnAceptar.setVisibility(View.INVISIBLE);
                btnListo.setVisibility(View.VISIBLE);
                modificarBoton(btnOpcion1,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                modificarBoton(btnOpcion2,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                modificarBoton(btnOpcion3,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                modificarBoton(btnOpcion4,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                txtPregunta.setEnabled(false);
                btnOpcion1.setEnabled(false);
                btnOpcion2.setEnabled(false);
                btnOpcion3.setEnabled(false);
                btnOpcion4.setEnabled(false);
                comenzar();
            }
        });

        // Listo cancels the learning run: it stops the timer and the task, clears the marks and
        // the pointer animation, restores the question display and re-enables the answer controls.
        btnListo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Hablar.detener();
                detenerTimerAprender();
                if(Preferencia.isSonido()){
                    mpOk.start();
                    delay(150);
                }
                // cancel(true) interrupts the worker thread, but the task sleeps swallow the
                // interruption, so the loops only stop acting through preguntaCancel.
                preguntaCancel = true;
                termino = true;
                apuntar.setAnimation(null);
                if(partidaFigura.getPregunta().getId()==8 || partidaFigura.getPregunta().getId()==9 || partidaFigura.getPregunta().getId()==11){
                    // Setting the displayed text back as plain text drops the HTML highlight left
                    // by the word task.
                    String palabra = txtPalabra.getText().toString();
                    txtPalabra.setText(palabra);
                    if(aprenderPregunta!=null){
                        aprenderPregunta.cancel(true);
                    }
                }else{
                    if(aprenderPreguntaResto!=null){
                        aprenderPreguntaResto.cancel(true);
                    }
                }
                // With dibujar false, the invalidated grid view draws nothing.
                dibujar = false;
                if(vista!=null){
                    vista.invalidate();
                }

                // For sum and subtraction, this restores the full question text, clears that
                // operation's view, hides the grid image and shows the operation label again.
                if(partidaFigura.getPregunta().getId()==5 || partidaFigura.getPregunta().getId()==6){
                    txtPregunta.setText(partidaFigura.getPregunta().getPregunta());
                    if(partidaFigura.getPregunta().getId()==5){
                        if(aprenderPreguntaSuma!=null){
                            aprenderPreguntaSuma.cancel(true);
                        }
                        if(vistaSumar!=null){
                            vistaSumar.invalidate();
                        }
                    }else{
                        if(aprenderPreguntaResta!=null){
                            aprenderPreguntaResta.cancel(true);
                        }
                        if(vistaRestar!=null){
                            vistaRestar.invalidate();
                        }
                    }
                    imagenPregunta.setVisibility(View.INVISIBLE);
                    lblSumaResta.setVisibility(View.VISIBLE);
                }
                modificarBoton(btnOpcion1,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                modificarBoton(btnOpcion2,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                modificarBoton(btnOpcion3,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                modificarBoton(btnOpcion4,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                btnAprender.setVisibility(View.VISIBLE);
                btnAceptar.setVisibility(View.VISIBLE);
                btnListo.setVisibility(View.INVISIBLE);
                txtPregunta.setEnabled(true);
                btnOpcion1.setEnabled(true);
                btnOpcion2.setEnabled(true);
                btnOpcion3.setEnabled(true);
                btnOpcion4.setEnabled(true);
            }
        });

        // One MediaPlayer for the result sound; Aceptar disables its own button, so the player is
        // prepared at most once.
        mp = new MediaPlayer();
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a selection (-1), the press is ignored.
                if(opcionSeleccionada>-1){
                    try{
                        btnAceptar.setEnabled(false);
                        Hablar.detener();
                        if(Preferencia.isSonido()){
                            mpOk.start();
                            delay(150);
                        }
                        // The local value shadows the puntos list, so the list is reached through
                        // Pregunta4Opciones.this.
                        int puntos = Pregunta4Opciones.this.puntos.get(opcionSeleccionada);
                        if(usoAprender){
                            // Integer division truncates toward zero: 10 becomes 5, and -5 becomes
                            // -2.
                            puntos /= 2;
                        }
                        // Positive and zero scores get a leading plus sign, for example "+5";
                        // negative ones keep their own minus sign, for example "-2".
                        String punto = puntos < 0 ? String.valueOf(puntos) : "+" + String.valueOf(puntos);
                        txtPalabra.setVisibility(View.INVISIBLE);
                        lblSumaResta.setVisibility(View.INVISIBLE);
                        contenedorImagenes.setVisibility(View.INVISIBLE);
                        contenedorLetrasNumeros.setVisibility(View.INVISIBLE);
                        imagen.setVisibility(View.INVISIBLE);
                        // After showing the score, the elapsed seconds and the possibly halved
                        // points are stored for this figure in this round before the closing task
                        // reads the round back.
                        txtAcierto.setText(punto);
                        txtAcierto.setVisibility(View.VISIBLE);
                        //Obtenemos los segundos que tardo en responder la pregunta
                        tiempoPregunta = System.currentTimeMillis() / 1000-tiempoPregunta;
                        //Actualizamos el puntaje y el tiempo de la pregunta
                        GestorDB.actualizarPuntosYTiempoPreguntaPartidaFigura(Database.getDatabase(getApplicationContext()),puntos,(int)tiempoPregunta,partidaFigura.getFigura().getId(),partidaFigura.getPartida().getId());
                        // The result sound depends on the unhalved score, so a correct answer
                        // still plays the success sound after learning mode.
                        if(Preferencia.isSonido()){
                            AssetFileDescriptor descriptor;
                            if(Pregunta4Opciones.this.puntos.get(opcionSeleccionada)>0){
                                descriptor = getAssets().openFd("acerto.mp3");
                            }else{
                                descriptor = getAssets().openFd("no_acerto.mp3");
                            }
                            mp.setVolume(100,100);
                            mp.setDataSource(descriptor.getFileDescriptor(),descriptor.getStartOffset(),descriptor.getLength());
                            descriptor.close();
                            mp.prepare();
                            mp.start();
                        }
                    }catch (Exception e){}
                    // Runs after the try block, so the task is started even when an exception
                    // inside the try skips the rest of it, for example when the result sound
                    // cannot be played.
                    new Aceptar().execute();
                }
            }
        });
    }

    /**
     * Starts a learning run only when no run is active. It resets the shared flags and counters,
     * prepares the display for the question type, clears the answer marks and starts the learning
     * timer, which launches the task.
     */
    private void comenzar(){
        if(termino){
            propiedades = false;
            // From this point on, the answer is scored at half its points.
            usoAprender = true;
            comenzo = true;
            pregunta = false;
            entrar = false;
            preguntaCancel = false;
            apuntar.setAnimation(null);
            detenerTimerAprender();
            Hablar.detener();
            if(partidaFigura.getPregunta().getId()==5 || partidaFigura.getPregunta().getId()==6){
                lblSumaResta.setVisibility(View.INVISIBLE);
                String pregunta;
                if(partidaFigura.getPregunta().getId()==5){
                    // Rebuilds the question from parts 0, 1 and 3 with the operator symbol in
                    // place of part 2, ending with a question mark.
                    pregunta = partidaFigura.getPregunta().getPartesPregunta().get(0)+" "+partidaFigura.getPregunta().getPartesPregunta().get(1)+" + "+partidaFigura.getPregunta().getPartesPregunta().get(3)+"?";
                }else{
                    pregunta = partidaFigura.getPregunta().getPartesPregunta().get(0)+" "+partidaFigura.getPregunta().getPartesPregunta().get(1)+" - "+partidaFigura.getPregunta().getPartesPregunta().get(3)+"?";
                }
                txtPregunta.setText(pregunta);
                // Gives imagenPregunta its 3x10 grid, question id, both operands and the resource
                // id of the fill image as text; this is done only on the first run.
                if(!primerAcceso){
                    imagenPregunta.setFilas(3);
                    imagenPregunta.setColumnas(10);
                    imagenPregunta.setDibujar(true);
                    imagenPregunta.setIdPregunta(partidaFigura.getPregunta().getId());
                    imagenPregunta.setValor1(partidaFigura.getPregunta().getValor1());
                    imagenPregunta.setValor2(partidaFigura.getPregunta().getValor2());
                    String color = String.valueOf(R.drawable.aprender);
                    imagenPregunta.setImagen(color);
                    primerAcceso = true;
                }
                imagenPregunta.setVisibility(View.VISIBLE);
                dibujar = false;
                if(vistaSumar!=null){
                    vistaSumar.invalidate();
                }
                // Resets the column cursors and row flags so the sum or subtraction view draws
                // nothing until the task begins a row again.
                indSumar1 = 0;
                indSumar2 = 0;
                indexSum1 = false;
                indexSum2 = false;
                if(vistaRestar!=null){
                    vistaRestar.invalidate();
                }
                // Each run starts the pointer animation from the origin.
                iy = 0;
                ix = 0;
            }else if(partidaFigura.getPregunta().getId()==8||partidaFigura.getPregunta().getId()==9||partidaFigura.getPregunta().getId()==11){
                // For word questions, clears the letter list and restores the plain word; the
                // timer rebuilds the list before the task starts.
                indiceLetras.clear();
                txtPalabra.setText(partidaFigura.getPregunta().getLetra());
                if(aprenderPregunta!=null){
                    aprenderPregunta.cancel(true);
                }
                String acierto = txtAcierto.getText().toString();
                txtAcierto.setText(acierto);
                // The word task starts again at the first letter.
                indice=0;
            }else{
                // Any id not handled above uses the grid task: clears the checks, cancels a
                // previous grid task and collects the correct cells again.
                dibujar = false;
                if(vista!=null){
                    vista.invalidate();
                }
                if(aprenderPreguntaResto!=null){
                    aprenderPreguntaResto.cancel(true);
                }
                iy = 0;
                ix = 0;
                buscarPosicionesCorrectas();
            }
            modificarBoton(btnOpcion1,R.drawable.preguntas4opciones_opcion,R.color.blanco);
            modificarBoton(btnOpcion2,R.drawable.preguntas4opciones_opcion,R.color.blanco);
            modificarBoton(btnOpcion3,R.drawable.preguntas4opciones_opcion,R.color.blanco);
            modificarBoton(btnOpcion4,R.drawable.preguntas4opciones_opcion,R.color.blanco);
            // contador, contadorResta and acceso restart at 0 so the count and the question
            // reading begin again.
            contador = 0;
            contadorResta = 0;
            acceso = 0;
            // termino must be false before the timer starts, because the timer's ticks do nothing
            // while it is true.
            termino = false;
            iniciarTimerAprender();
        }
    }

    /**
     * Sleeps the calling thread; an interruption is printed and the method returns early.
     */
    private void delay(int milisegundos){
        try {
            Thread.sleep(milisegundos);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * fondo is a drawable resource and color a color resource id, resolved here to a colour value.
     */
    private void modificarBoton(Button boton,int fondo, int color){
        boton.setBackgroundResource(fondo);
        boton.setTextColor(getApplicationContext().getResources().getColor(color));
    }

    /**
     * Splits the stored text into the question and its scored answers, filling opciones and puntos
     * in the same shuffled order, and returns the question. For example, "How many? 3 10. 4 -5. 5
     * -5. 6 -5." returns "How many?", and the answer "3 10." yields the text "3" with 10 points.
     */
    private String formatearPregunta(String cadena){
        // The added space makes the scanning loops, which stop one character early, still cover
        // every character of the trimmed text.
        cadena = cadena.trim()+" ";
        String pregunta = "";
        List<String> opciones4 = new ArrayList<>();
        int ini = 0;
        int fin = 0;
        //Buscamos la pregunta
        for(int i=0;i<cadena.length()-1;i++){
            // Keeps overwriting the match, so the question ends at the last question mark.
            if(cadena.substring(i,i+1).equals("?")){
                pregunta = cadena.substring(0,i+1);
                fin = i+1;
            }
        }
        // Answers start right after the question. Each answer runs up to and including a period,
        // so an answer text cannot contain a period of its own.
        ini = fin;
        //Cargar las opciones
        for(int i=fin;i<cadena.length()-1;i++){
            if(cadena.substring(i,i+1).equals(".")){
                opciones4.add(cadena.substring(ini,i+1).trim());
                ini=i+1;
            }
        }
        //Mezclamos las opciones para no tener un orden fijo
        Collections.shuffle(opciones4,new Random(System.currentTimeMillis()));
        // Shuffles the answers twice with time-based seeds, so the order differs between runs.
        Collections.shuffle(opciones4,new Random(System.nanoTime()));
        //Obtenermos el puntaje de cada una y el texto
        for(String o:opciones4){
            // Scans backwards from the character before the final period to the last space. The
            // number after it is the score, and the part before it is the answer text. An answer
            // with no space after its first character adds nothing to either list.
            for(int i=o.length()-2;i>0;i--){
                if(o.substring(i,i+1).equals(" ")){
                    // parseInt throws if the part between the last space and the period is not an
                    // integer.
                    puntos.add(Integer.parseInt(o.substring(i+1,o.length()-1).trim()));
                    opciones.add(o.substring(0,i+1).trim());
                    break;
                }
            }
        }
        // Returns an empty string when the text has no question mark.
        return pregunta.trim();
    }

    /**
     * A cancelled Timer cannot be scheduled again, so each start creates a new one. The task runs
     * at once and then every 1000 ms.
     */
    private void iniciarTimerSeleccionar() {
        timerSeleccionar = new Timer();
        iniciarTareaSeleccionar();
        timerSeleccionar.scheduleAtFixedRate(tareaSeleccionar,0,1000);
    }

    /**
     * Builds the reading task. Its body is posted with runOnUiThread, so count and the buttons are
     * only touched on the main thread.
     */
    private void iniciarTareaSeleccionar(){
        tareaSeleccionar = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        count++;
                        // Tick 1 reads the question. Ids 5, 6, 10 and 13 are read by parts; the
                        // others read the displayed text, appended to anything already queued.
                        if(count==1){
                            switch (partidaFigura.getPregunta().getId()){
                                case 5:
                                case 6:
                                case 10:
                                case 13:
                                    for(int i=0;i<partidaFigura.getPregunta().getPartesPregunta().size();i++){
                                        if(i==0){
                                            Hablar.leer(partidaFigura.getPregunta().getPartesPregunta().get(i).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_FLUSH);
                                        }else{
                                            Hablar.leer(partidaFigura.getPregunta().getPartesPregunta().get(i).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                                        }
                                    }
                                    break;
                                default:
                                    Hablar.leer(txtPregunta.getText().toString().toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                                    break;
                            }
                        }else{
                            // While the question is still being read and the options have not
                            // begun, count is reset to 4, so the next tick tries option 1 again.
                            // If speech has already ended at tick 2, ticks 2 to 4 do nothing and
                            // option 1 follows at tick 5.
                            if(Hablar.estaHablando() && !entrar){
                                count = 4;
                            }else{
                                entrar = true;
                                // Ticks 5 to 8 highlight and read options 1 to 4 in turn, each
                                // resetting the options before it.
                                if(count==5){
                                    modificarBoton(btnOpcion1,R.drawable.preguntas4opciones_opcion_seleccionada,R.color.naranjaOscuro);
                                    Hablar.leer(btnOpcion1.getText().toString(),TextToSpeech.QUEUE_ADD);
                                }
                                if(count==6){
                                    modificarBoton(btnOpcion2,R.drawable.preguntas4opciones_opcion_seleccionada,R.color.naranjaOscuro);
                                    modificarBoton(btnOpcion1,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                                    Hablar.leer(btnOpcion2.getText().toString(),TextToSpeech.QUEUE_ADD);
                                }
                                if(count==7){
                                    modificarBoton(btnOpcion3,R.drawable.preguntas4opciones_opcion_seleccionada,R.color.naranjaOscuro);
                                    modificarBoton(btnOpcion1,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                                    modificarBoton(btnOpcion2,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                                    Hablar.leer(btnOpcion3.getText().toString(),TextToSpeech.QUEUE_ADD);
                                }
                                if(count==8){
                                    modificarBoton(btnOpcion4,R.drawable.preguntas4opciones_opcion_seleccionada,R.color.naranjaOscuro);
                                    modificarBoton(btnOpcion1,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                                    modificarBoton(btnOpcion2,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                                    modificarBoton(btnOpcion3,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                                    Hablar.leer(btnOpcion4.getText().toString().toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                                }
                                // Tick 9 clears all highlights, stops the timer and clears entrar
                                // for the learning timer.
                                if(count==9){
                                    modificarBoton(btnOpcion1,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                                    modificarBoton(btnOpcion2,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                                    modificarBoton(btnOpcion3,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                                    modificarBoton(btnOpcion4,R.drawable.preguntas4opciones_opcion,R.color.blanco);
                                    detenerTimerSeleccionar();
                                    entrar = false;
                                }
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Cancels the task and the timer and drops the timer reference; with the timer null, repeated
     * calls do nothing.
     */
    private void detenerTimerSeleccionar(){
        if((timerSeleccionar!=null) && (tareaSeleccionar!=null)){
            tareaSeleccionar.cancel();
            timerSeleccionar.cancel();
            timerSeleccionar.purge();
            timerSeleccionar = null;
        }
    }

    /**
     * A new Timer per start, ticking immediately and then every 1000 ms.
     */
    private void iniciarTimerAprender() {
        timerAprender = new Timer();
        iniciarTareaAprender();
        timerAprender.scheduleAtFixedRate(tareaAprender,0,1000);
    }

    /**
     * Learning timer task: the first tick reads the question, later ticks wait until speech has
     * ended, and then exactly one task is launched for the question id before the timer stops
     * itself. The body runs on the main thread and does nothing while termino is true.
     */
    private void iniciarTareaAprender(){
        tareaAprender = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!termino){
                            acceso++;
                            if(acceso==1){
                                switch (partidaFigura.getPregunta().getId()){
                                    case 5:
                                    case 6:
                                    case 10:
                                    case 13:
                                        for(int i=0;i<partidaFigura.getPregunta().getPartesPregunta().size();i++){
                                            if(i==0){
                                                Hablar.leer(partidaFigura.getPregunta().getPartesPregunta().get(i).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_FLUSH);
                                            }else{
                                                Hablar.leer(partidaFigura.getPregunta().getPartesPregunta().get(i).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                                            }
                                        }
                                        break;
                                    default:
                                        Hablar.leer(txtPregunta.getText().toString().toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_FLUSH);
                                        break;
                                }
                            }else{
                                // Proceeds when speech is over or a previous tick already got
                                // through; from then on, entrar lets later ticks through without
                                // checking speech.
                                if(!Hablar.estaHablando() || entrar){
                                    entrar = true;

                                    // Id 8 collects the positions of uppercase vowels, plain or
                                    // accented, in the displayed word. For example, "CASA" gives
                                    // [1, 3], so the task highlights A and A and counts to 2.
                                    if(partidaFigura.getPregunta().getId()==8){
                                        if(!pregunta){
                                            String palabra = txtPalabra.getText().toString();
                                            indiceLetras.clear();
                                            for(int i=0;i<palabra.length();i++){
                                                if(palabra.substring(i,i+1).equals("A")||palabra.substring(i,i+1).equals("E")||palabra.substring(i,i+1).equals("I")||palabra.substring(i,i+1).equals("O")||palabra.substring(i,i+1).equals("U")||palabra.substring(i,i+1).equals("Á")||palabra.substring(i,i+1).equals("É")||palabra.substring(i,i+1).equals("Í")||palabra.substring(i,i+1).equals("Ó")||palabra.substring(i,i+1).equals("Ú")||palabra.substring(i,i+1).equals("À")||palabra.substring(i,i+1).equals("È")||palabra.substring(i,i+1).equals("Ì")||palabra.substring(i,i+1).equals("Ò")||palabra.substring(i,i+1).equals("Ù")||palabra.substring(i,i+1).equals("Ä")||palabra.substring(i,i+1).equals("Ë")||palabra.substring(i,i+1).equals("Ï")||palabra.substring(i,i+1).equals("Ö")||palabra.substring(i,i+1).equals("Ü")){
                                                    indiceLetras.add(i);
                                                }
                                            }
                                            aprenderPregunta = new AprenderPregunta();
                                            aprenderPregunta.execute();
                                            pregunta = true;
                                            detenerTimerAprender();
                                        }
                                    }else if(partidaFigura.getPregunta().getId()==11){
                                        if(!pregunta){
                                            String palabra = txtPalabra.getText().toString();
                                            indiceLetras.clear();
                                            for(int i=0;i<palabra.length();i++){
                                                if(!palabra.substring(i,i+1).equals("A")&&
                                                        !palabra.substring(i,i+1).equals("E") &&
                                                        !palabra.substring(i,i+1).equals("I")&&
                                                        !palabra.substring(i,i+1).equals("O")&&
                                                        !palabra.substring(i,i+1).equals("U")&&
                                                        !palabra.substring(i,i+1).equals(" ")&&
                                                        !palabra.substring(i,i+1).equals("Á")&&
                                                        !palabra.substring(i,i+1).equals("É")&&
                                                        !palabra.substring(i,i+1).equals("Í")&&
                                                        !palabra.substring(i,i+1).equals("Ó")&&
                                                        !palabra.substring(i,i+1).equals("Ú")&&
                                                        !palabra.substring(i,i+1).equals("À")&&
                                                        !palabra.substring(i,i+1).equals("È")&&
                                                        !palabra.substring(i,i+1).equals("Ì")&&
                                                        !palabra.substring(i,i+1).equals("Ò")&&
                                                        !palabra.substring(i,i+1).equals("Ù")&&
                                                        !palabra.substring(i,i+1).equals("Ä")&&
                                                        !palabra.substring(i,i+1).equals("Ë")&&
                                                        !palabra.substring(i,i+1).equals("Ï")&&
                                                        !palabra.substring(i,i+1).equals("Ö")&&
                                                        !palabra.substring(i,i+1).equals("Ü")){
                                                    indiceLetras.add(i);
                                                }
                                            }
                                            aprenderPregunta = new AprenderPregunta();
                                            aprenderPregunta.execute();
                                            pregunta = true;
                                            detenerTimerAprender();
                                        }
                                    }else if(partidaFigura.getPregunta().getId()==9){
                                        if(!pregunta){
                                            String palabra = txtPalabra.getText().toString();
                                            indiceLetras.clear();
                                            for(int i=0;i<palabra.length();i++){
                                                if(!palabra.substring(i,i+1).equals(" ")){
                                                    indiceLetras.add(i);
                                                }
                                            }
                                            aprenderPregunta = new AprenderPregunta();
                                            aprenderPregunta.execute();
                                            pregunta = true;
                                            detenerTimerAprender();
                                        }
                                    }else if(partidaFigura.getPregunta().getId()==5){
                                        if(!pregunta){
                                            dibujar = true;
                                            aprenderPreguntaSuma = new AprenderPreguntaSuma();
                                            aprenderPreguntaSuma.execute();
                                            pregunta = true;
                                            detenerTimerAprender();
                                        }
                                    }else if(partidaFigura.getPregunta().getId()==6){
                                        if(!pregunta){
                                            dibujar = true;
                                            aprenderPreguntaResta = new AprenderPreguntaResta();
                                            aprenderPreguntaResta.execute();
                                            pregunta = true;
                                            detenerTimerAprender();
                                        }
                                    }else{
                                        if(!pregunta){
                                            dibujar = true;
                                            aprenderPreguntaResto = new AprenderPreguntaResto();
                                            aprenderPreguntaResto.execute();
                                            pregunta = true;
                                            detenerTimerAprender();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Same stop pattern as the reading timer; a null timer means there is nothing to stop.
     */
    private void detenerTimerAprender(){
        if((timerAprender!=null) && (tareaAprender!=null)){
            tareaAprender.cancel();
            timerAprender.cancel();
            timerAprender.purge();
            timerAprender = null;
        }
    }

    //region Tareas
    class AprenderPreguntaResta extends AsyncTask<Void,Integer,Void>{

        /**
         * Subtraction walkthrough in one row of 10 cells. Starting at the centred column, it
         * animates the pointer over valor1 cells and speaks the count taken away and then the
         * count left. The view draws crosses on the first valor2 cells and checks on the rest, and
         * at the end the task speaks the correct answer. For example, 7 minus 3 starts at column
         * 1, crosses columns 1 to 3, checks columns 4 to 7, says 1 to 3 and then "queda" with 1 to
         * 4.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // The image height and width are ints, so these divisions truncate before the result
            // becomes a float.
            altoSumar = imagenPregunta.getHeight()/3;
            anchoSumar = imagenPregunta.getWidth()/10;
            // Centres the block: for valor1 = 7, the free space is 3 and the block starts at
            // column 1. A valor1 of 10 or more starts at column 0.
            int disponible = 10-partidaFigura.getPregunta().getValor1();
            posicionSumar = 0;
            if(disponible>0){
                posicionSumar = disponible/2;
            }

            // Only a fresh run positions the pointer and announces the starting amount; a resumed
            // run keeps the column it reached. The pointer x is objetoX plus (start column - 1)
            // times the cell width, and the y is the lower edge of the middle row.
            if(!indexSum1){
                sumarPosX1 = objetoX-anchoSumar;
                sumarPosY1 = objetoY+altoSumar*2;
                sumarPosX1 = sumarPosX1+(posicionSumar*anchoSumar);
                indSumar1 = posicionSumar;
                if(Preferencia.isVoz()){
                    Hablar.leer(getString(R.string.tenemos).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                    Hablar.leer(String.valueOf(partidaFigura.getPregunta().getValor1()).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                    try {
                        Thread.sleep(1000);
                    }catch (Exception e){}
                }
            }

            // indSumar1 advances even when the step is skipped after a cancel, so the loop still
            // ends.
            while (indSumar1<(posicionSumar+partidaFigura.getPregunta().getValor1())){

                if(!preguntaCancel){
                    indexSumar = indSumar1;
                    indexSum1 = true;
                    animacion = new TranslateAnimation(ix,sumarPosX1,iy,sumarPosY1);
                    // Before the first cell, the subtraction is announced; with valor2 equal to 0,
                    // the number 0 is spoken too.
                    if(contador==0){
                        Hablar.leer(getString(R.string.restamos).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                        if(partidaFigura.getPregunta().getValor2()==0){
                            Hablar.leer(String.valueOf(0).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                        }
                        try {
                            Thread.sleep(1800);
                        }catch (Exception e){}
                    }
                    publishProgress(1);
                    try {
                        Thread.sleep(1000);
                    }catch (Exception e){}
                    // The first valor2 steps speak 1, 2 and so on, as the items taken away.
                    if(contador<partidaFigura.getPregunta().getValor2()){
                        if(Preferencia.isVoz()){
                            Hablar.leer(String.valueOf(contador+1).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                        }
                    }
                    contador++;
                    // After the subtracted items, "queda" is announced once, and every further
                    // step speaks the count left.
                    if(contador>partidaFigura.getPregunta().getValor2()){
                        if(!indexSum2){
                            if(Preferencia.isVoz()){
                                Hablar.leer(getString(R.string.queda).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                                try {
                                    Thread.sleep(1000);
                                }catch (Exception e){}
                            }
                            indexSum2 = true;
                        }
                        contadorResta++;
                        if(Preferencia.isVoz()){
                            Hablar.leer(String.valueOf(contadorResta).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                        }
                    }
                    ix = sumarPosX1;
                    iy = sumarPosY1;
                    sumarPosX1 = sumarPosX1+anchoSumar;
                }
                indSumar1++;
            }

            // If every item was taken away (for example 5 minus 5), contador equals valor2 and
            // "queda" was never said, so it is said here; with an answer of 0, the count 0 is then
            // spoken.
            if(!preguntaCancel){
                if(contador==partidaFigura.getPregunta().getValor2()){
                    if(Preferencia.isVoz()){
                        Hablar.leer(getString(R.string.queda).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                        try {
                            Thread.sleep(1000);
                        }catch (Exception e){}
                    }
                }
                publishProgress(0);
                // A correct answer of 0 has its count spoken again before the answer announcement.
                if(partidaFigura.getPregunta().getTotalCorrectas()==0){
                    if(Preferencia.isVoz()){
                        Hablar.leer(String.valueOf(contadorResta).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                    }
                }
                if(Preferencia.isVoz()){
                    Hablar.pausa(100);
                    Hablar.leer(getString(R.string.respuestaCorrecta).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                    Hablar.leer(String.valueOf(partidaFigura.getPregunta().getTotalCorrectas()).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                }
            }

            return null;
        }

        /**
         * Runs on the main thread: value 1 plays the prepared pointer animation for one second,
         * and every update creates the overlay view on first use and otherwise redraws it.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            if(values[0]==1){
                animacion.setDuration(1000);
                apuntar.startAnimation(animacion);
            }

            if(flag){
                vistaRestar.invalidate();
            }else{
                vistaRestar = new Restar(getApplicationContext());
                contenedorLayout.addView(vistaRestar);
                flag = true;
            }
        }

        /**
         * Unless cancelled, highlights the button whose text equals the number of correct answers.
         * It then sends the pointer there in 2.5 s, using the button tag parsed as a 1-based
         * number, and marks the run as finished.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            if(!preguntaCancel){
                Button respuesta = seleccionarOpcion();
                modificarBoton(respuesta,R.drawable.preguntas4opciones_opcion_seleccionada,R.color.naranjaOscuro);
                int n = Integer.parseInt(respuesta.getTag().toString())-1;
                animacion = new TranslateAnimation(ix,coordenadasOpciones[0][n],iy,layoutOpcionesY+(altoOpcion/2));
                animacion.setDuration(2500);
                apuntar.startAnimation(animacion);
                termino = true;
                comenzo = false;
                pregunta = false;
                entrar = false;
            }
        }
    }

    /**
     * Addition walkthrough on a 3x10 grid: the first operand fills the centred block of row 0 and
     * the second the centred block of row 2. contador counts across both rows, so 4 + 3 speaks 1
     * to 7 and ends on the correct answer. The pointer targets the lower edge of the row being
     * filled.
     */
    class AprenderPreguntaSuma extends AsyncTask<Void,Integer,Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            altoSumar = imagenPregunta.getHeight()/3;
            anchoSumar = imagenPregunta.getWidth()/10;
            // A zero operand skips its row entirely, and its row flag stays false, so the view
            // draws nothing there.
            if(partidaFigura.getPregunta().getValor1()>0) {
                int disponible = 10 - partidaFigura.getPregunta().getValor1();
                posicionSumar = 0;
                if (disponible > 0) {
                    posicionSumar = disponible / 2;
                }

                if(!indexSum1){
                    sumarPosX1 = objetoX-anchoSumar;
                    sumarPosY1 = objetoY+altoSumar;
                    sumarPosX1 = sumarPosX1+(posicionSumar*anchoSumar);
                    indSumar1 = posicionSumar;
                }

                // The loop ends at the start column plus the operand; for 4, that is columns 3 to
                // 6.
                while (indSumar1 < (posicionSumar + partidaFigura.getPregunta().getValor1())) {
                    if(!preguntaCancel){
                        indexSumar = indSumar1;
                        indexSum1 = true;
                        animacion = new TranslateAnimation(ix,sumarPosX1,iy,sumarPosY1);
                        publishProgress(1);
                        contador++;
                        try {
                            Thread.sleep(1000);
                        }catch (Exception e){}
                        if(Preferencia.isVoz()){
                            Hablar.leer(String.valueOf(contador).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                        }
                        ix = sumarPosX1;
                        iy = sumarPosY1;
                        sumarPosX1 = sumarPosX1+anchoSumar;
                    }
                    indSumar1++;
                }
            }
            // The second operand uses its own centring: 3 gives free space 7 and start column 3.
            if(partidaFigura.getPregunta().getValor2()>0){
                int disponible = 10 - partidaFigura.getPregunta().getValor2();
                posicionSumar2 = 0;
                if (disponible > 0) {
                    posicionSumar2 = disponible / 2;
                }

                if(!indexSum2){
                    sumarPosX2 = objetoX-anchoSumar;
                    // Three cell heights down is the lower edge of row 2, where the second operand
                    // is drawn.
                    sumarPosY2 = objetoY+(altoSumar*3);
                    sumarPosX2 = sumarPosX2+(posicionSumar2*anchoSumar);
                    indSumar2 = posicionSumar2;
                }

                while (indSumar2 < (posicionSumar2 + partidaFigura.getPregunta().getValor2())) {
                    if(!preguntaCancel){
                        indexSumar2 = indSumar2;
                        indexSum2 = true;
                        animacion = new TranslateAnimation(ix,sumarPosX2,iy,sumarPosY2);
                        publishProgress(1);
                        contador++;
                        try {
                            Thread.sleep(1000);
                        }catch (Exception e){}
                        if(Preferencia.isVoz()){
                            Hablar.leer(String.valueOf(contador).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                        }
                        ix = sumarPosX2;
                        iy = sumarPosY2;
                        sumarPosX2 = sumarPosX2+anchoSumar;
                    }
                    indSumar2++;
                }
            }
            // publishProgress(0) only redraws the view, leaving the pointer where it is.
            if(!preguntaCancel){
                publishProgress(0);
                if(partidaFigura.getPregunta().getTotalCorrectas()==0){
                    if(Preferencia.isVoz()){
                        Hablar.leer(String.valueOf(contador).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                    }
                }
                if(Preferencia.isVoz()){
                    Hablar.pausa(100);
                    Hablar.leer(getString(R.string.respuestaCorrecta).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                    Hablar.leer(String.valueOf(partidaFigura.getPregunta().getTotalCorrectas()).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                }
            }

            return null;
        }

        /**
         * Same as the subtraction update, but with the sum view.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            if(values[0]==1){
                animacion.setDuration(1000);
                apuntar.startAnimation(animacion);
            }

            if(flag){
                vistaSumar.invalidate();
            }else{
                vistaSumar = new Sumar(getApplicationContext());
                contenedorLayout.addView(vistaSumar);
                flag = true;
            }
        }

        /**
         * Same ending as the subtraction task: the correct button is highlighted and the pointer
         * moves to it.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            if(!preguntaCancel){
                Button respuesta = seleccionarOpcion();
                modificarBoton(respuesta,R.drawable.preguntas4opciones_opcion_seleccionada,R.color.naranjaOscuro);
                int n = Integer.parseInt(respuesta.getTag().toString())-1;
                animacion = new TranslateAnimation(ix,coordenadasOpciones[0][n],iy,layoutOpcionesY+(altoOpcion/2));
                animacion.setDuration(2500);
                apuntar.startAnimation(animacion);
                termino = true;
                comenzo = false;
                pregunta = false;
                entrar = false;
            }
        }
    }

    /**
     * Grid walkthrough: the pointer visits each correct cell in posiciones order, one per second,
     * the running count is spoken, and the view marks the cells visited so far. The task ends on
     * the correct answer.
     */
    class AprenderPreguntaResto extends AsyncTask<Void,Integer,Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            // Moves from -1 (set by buscarPosicionesCorrectas) to 0, or back to the resumed
            // position.
            index++;
            for(int i=index;i<partidaFigura.getPregunta().getTotalCorrectas();i++){
                if(!preguntaCancel){
                    // Cell column times cell width gives x; row times row height plus half a cell
                    // height gives y. For example, with objetoX 40, a width of 100 and column 2, x
                    // is 240.
                    float x = objetoX+(posiciones[index][1]*objetoAncho);
                    float y = objetoY+(posiciones[index][0]*linearLayoutAlto)+(objetoAlto/2);
                    animacion = new TranslateAnimation(ix,x,iy,y);
                    ix = x;
                    iy = y;
                    publishProgress(1);
                    contador++;
                    try {
                        Thread.sleep(1000);
                    }catch (Exception e){}
                    if(Preferencia.isVoz()){
                        Hablar.leer(String.valueOf(contador).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                    }
                    // index only advances for steps that ran, while i advances regardless, so
                    // after a cancel the loop runs out without moving further.
                    index++;
                }
            }
            if(!preguntaCancel){
                publishProgress(0);
                if(partidaFigura.getPregunta().getTotalCorrectas()==0){
                    if(Preferencia.isVoz()){
                        Hablar.leer(String.valueOf(contador).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                    }
                }
                if(Preferencia.isVoz()){
                    Hablar.pausa(100);
                    Hablar.leer(getString(R.string.respuestaCorrecta).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                    Hablar.leer(String.valueOf(partidaFigura.getPregunta().getTotalCorrectas()).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                }
            }
            return null;
        }

        /**
         * The grid view draws checks for the first index positions, so each update reflects the
         * cells visited so far.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            if(values[0]==1){
                animacion.setDuration(1000);
                apuntar.startAnimation(animacion);
            }

            if(flag){
                vista.invalidate();
            }else{
                vista = new Resaltar(getApplicationContext());
                contenedorLayout.addView(vista);
                flag = true;
            }
        }

        /**
         * Same ending as the other tasks, pointing at the button whose text equals the number of
         * correct answers.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            if(!preguntaCancel){
                Button respuesta = seleccionarOpcion();
                modificarBoton(respuesta,R.drawable.preguntas4opciones_opcion_seleccionada,R.color.naranjaOscuro);
                int n = Integer.parseInt(respuesta.getTag().toString())-1;
                animacion = new TranslateAnimation(ix,coordenadasOpciones[0][n],iy,layoutOpcionesY+(altoOpcion/2));
                animacion.setDuration(2500);
                apuntar.startAnimation(animacion);
                termino = true;
                comenzo = false;
                pregunta = false;
                entrar = false;
            }
        }
    }

    /**
     * Word walkthrough: highlights one letter of the word each second, starting at indice, speaks
     * the running count and finally restores the plain word before pointing at the answer.
     */
    class AprenderPregunta extends AsyncTask<Void,String,Void>{

        @Override
        protected Void doInBackground(Void... arg0) {
            String texto;
            String palabra = txtPalabra.getText().toString();
            // Stores each position in indice so that a resumed run can continue after it.
            for (int cont = indice; cont < indiceLetras.size(); cont++) {
                if (!preguntaCancel) {
                    indice = cont;
                    int pos = indiceLetras.get(indice);
                    // Wraps the letter at pos in its own font colour and the text before and after
                    // it in another; the update renders this markup with Html.fromHtml.
                    texto = "<font color=#000000>" + palabra.substring(0, pos) + "</font>";
                    texto += "<font color=#ff6a00>" + palabra.substring(pos, pos + 1) + "</font>";
                    texto += "<font color=#000000>" + palabra.substring(pos + 1) + "</font>";
                    // The count never exceeds the number of collected letters, so a resumed run
                    // does not count past it.
                    if(contador<indiceLetras.size()){
                        contador++;
                        Hablar.leer(String.valueOf(contador).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                    }
                    publishProgress(texto);
                    try{
                        Thread.sleep(1000);
                    }catch (Exception ex){}
                }
            }
            // Sent even after a cancel, so the word is left without highlight.
            publishProgress(partidaFigura.getPregunta().getLetra());
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            txtPalabra.setText(Html.fromHtml(values[0]));
        }

        /**
         * apuntarCorrecta speaks the answer and moves the pointer; skipped when the run was
         * cancelled.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if(!preguntaCancel){
                apuntarCorrecta();
            }
        }
    }

    /**
     * Closing task. On the last question it totals the round from the database, then stores the
     * result and sends it or queues it. It adds the score to the user and opens the score screen
     * with the round and both times. Every question then finishes with RESULT_OK.
     */
    class Aceptar extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... voids) {

            // The answered question's points were written to the database before this task
            // started, so the round read here already includes them.
            if(ultimo){
                //Obtenemos la partida completa.
                Partida partida = GestorDB.obtenerPartida(Database.getDatabase(getApplicationContext()),Pregunta4Opciones.this.partidaFigura.getPartida().getId());

                int puntos = 0;
                int puntajeMaximo = 0;
                int objetos = 0;
                // Elements add their points only when isEstado is true, but every element counts
                // toward the maximum.
                for(PartidaElemento p:partida.getPartidaElementos()){
                    if(p.isEstado()){
                        objetos++;
                        puntos+=p.getPuntos();
                    }
                    puntajeMaximo += p.getPuntos();
                }
                double distancia = 0;
                int tiempoBusqueda = 0;
                int tiempoPregunta = 0;
                int preguntasCorrectas = 0;
                // Each figure adds its own points. Its question score is added only when it is
                // above 0, so wrong answers subtract nothing. The maximum adds the figure points
                // plus PUNTO_CORRECTA.
                for(PartidaFigura p:partida.getFigurasPartida()){
                    puntos+=p.getFigura().getPuntos();
                    if(p.getPuntos()>0){
                        preguntasCorrectas++;
                        puntos+=p.getPuntos();
                    }
                    tiempoBusqueda+=p.getTiempoBusqueda();
                    tiempoPregunta+=p.getTiempoPregunta();
                    distancia+=p.getDistancia();
                    puntajeMaximo += p.getFigura().getPuntos()+PUNTO_CORRECTA;
                }
                // A perfect round earns 40% of the maximum on top; the compound assignment
                // truncates to int, so a maximum of 155 adds 62.
                if(puntos==puntajeMaximo){
                    puntos += puntajeMaximo*0.4;
                }
                distancia = Utilitarios.formatearDistancia(distancia);
                partida.setPuntaje(puntos);
                int tiempoTotal = tiempoBusqueda+tiempoPregunta;
                partida.setTiempoTotal(tiempoTotal);
                partida.setDistanciaRecorrida(distancia);
                partida.setPreguntasCorrectas(preguntasCorrectas);
                partida.setObjetos(objetos);
                GestorDB.actualizarDatosPartida(Database.getDatabase(getApplicationContext()),puntos,tiempoTotal,distancia,objetos,preguntasCorrectas,partida.getId());

                //Sumamos los puntos al usuario
                Usuario.setPuntos(Usuario.getPuntos()+puntos);

                // Two statements: one updates the user's totals and one inserts the round, with
                // monedas and piratas written as 0.
                List<String> sql = new ArrayList<>();
                sql.add("UPDATE usuarios_datos SET puntos="+String.valueOf(Usuario.getPuntos())+", rango="+String.valueOf(Usuario.getRango().getId())+", nivel="+String.valueOf(Usuario.getNivel())+", logros="+String.valueOf(Usuario.getLogros())+" WHERE idUser="+String.valueOf(Configuracion.getIdUser()));
                sql.add("INSERT INTO partidas (idUser,idMapa,puntaje,tiempoTotal,distanciaRecorrida,monedas,piratas,objetos,preguntasCorrectas,totalPreguntas) " +
                        "VALUES("+String.valueOf(Configuracion.getIdUser())+","+String.valueOf(partida.getMapa().getId())+","+String.valueOf(partida.getPuntaje())+","+String.valueOf(partida.getTiempoTotal())+","+String.valueOf(partida.getDistanciaRecorrida())+",0,0,"+String.valueOf(partida.getObjetos())+","+String.valueOf(partida.getPreguntasCorrectas())+","+String.valueOf(partida.getTotalPreguntas())+")");
                //Enviamos los datos y en caso de no enviar los almacenamos en la base de datos
                boolean enviado = false;
                // Without connection, or when sending fails, the statements are stored in the
                // local database for a later send.
                if(Utilitarios.hayInternet(getApplicationContext())){
                    if(JSON.enviarDatosServer(sql)){
                        enviado = true;
                    }
                }
                if(!enviado){
                    //Almacenamos los nuevos datos en la base de datos para ser enviados posteriormente
                    GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()),sql);
                }
                //Actualizamos los datos del usuario
                GestorDB.actualizarPuntosUsuario(Database.getDatabase(getApplicationContext()),Usuario.getPuntos());


                // The score screen receives the round and both summed times in seconds.
                Intent intent = new Intent(getApplicationContext(),Puntuacion.class);
                //Enviamos la partida completa
                intent.putExtra("partida",partida);
                intent.putExtra("tiempoBusqueda",tiempoBusqueda);
                intent.putExtra("tiempoPregunta",tiempoPregunta);
                startActivity(intent);
            }
            return null;
        }

        /**
         * Runs on the main thread after the background work, for every question, last or not.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            Intent intent = new Intent();
            setResult(RESULT_OK,intent);
            finish();
        }
    }
    //endregion

    //region Funciones
    private void apuntarCorrecta(){
        // Word-task ending: speaks the answer announcement and the final count, highlights the
        // button matching the number of correct answers and sends the pointer there in 2.5 s.
        Hablar.leer(getString(R.string.respuestaCorrecta).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
        Hablar.leer(String.valueOf(contador).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
        Button respuesta = seleccionarOpcion();
        modificarBoton(respuesta,R.drawable.preguntas4opciones_opcion_seleccionada,R.color.naranjaOscuro);
        int n = Integer.parseInt(respuesta.getTag().toString())-1;
        animacion = new TranslateAnimation(ix,coordenadasOpciones[0][n],iy,layoutOpcionesY+(altoOpcion/2));
        animacion.setDuration(2500);
        apuntar.startAnimation(animacion);
        termino = true;
        comenzo = false;
        pregunta = false;
        entrar = false;
    }

    /**
     * Scans the 4x4 correctness matrix row by row and records each cell marked 1, then sets index
     * to -1 so the grid task starts at position 0. More marked cells than correct answers would
     * overflow posiciones.
     */
    private void buscarPosicionesCorrectas(){
        index = 0;
        for(int i=0;i<4;i++){
            for(int j=0;j<4;j++){
                if(partidaFigura.getPregunta().getCorrectas()[i][j]==1){
                    posiciones[index][0]=i;
                    posiciones[index][1]=j;
                    index++;
                }
            }
        }
        index = -1;
    }

    /**
     * Picks the button whose text equals the number of correct answers; when none matches, the
     * fourth button is returned.
     */
    private Button seleccionarOpcion(){
        if(btnOpcion1.getText().toString().equals(String.valueOf(partidaFigura.getPregunta().getTotalCorrectas()))){
            return btnOpcion1;
        }else if(btnOpcion2.getText().toString().equals(String.valueOf(partidaFigura.getPregunta().getTotalCorrectas()))){
            return btnOpcion2;
        }else if(btnOpcion3.getText().toString().equals(String.valueOf(partidaFigura.getPregunta().getTotalCorrectas()))){
            return btnOpcion3;
        }else{
            return btnOpcion4;
        }
    }

    /**
     * Any of these may be null when no learning run drew anything, hence the checks.
     */
    private void liberar(){
        if(mostrarCruz!=null){
            mostrarCruz.recycle();
        }
        if(mostrarVisto!=null){
            mostrarVisto.recycle();
        }
        if(vista!=null){
            vista.clearAnimation();
            vista = null;
        }
        if(vistaSumar!=null){
            vistaSumar.clearAnimation();
            vistaSumar = null;
        }
        if(vistaRestar!=null){
            vistaRestar.clearAnimation();
            vistaRestar = null;
        }
        if(animacion!=null){
            animacion.cancel();
            animacion = null;
        }
        if(mp!=null)
            Utilitarios.liberarAlTerminar(mp);
    }

    /**
     * Maps the 16 image views onto a 4x4 array in reading order, then loads each drawable named in
     * the question's grid of image names.
     */
    private void cargarImagenes(){
        ImageView[][] imagenes = new ImageView[4][4];
        imagenes[0][0] = (ImageView)findViewById(R.id.pregunta4opciones_imv1);
        imagenes[0][1] = (ImageView)findViewById(R.id.pregunta4opciones_imv2);
        imagenes[0][2] = (ImageView)findViewById(R.id.pregunta4opciones_imv3);
        imagenes[0][3] = (ImageView)findViewById(R.id.pregunta4opciones_imv4);
        imagenes[1][0] = (ImageView)findViewById(R.id.pregunta4opciones_imv5);
        imagenes[1][1] = (ImageView)findViewById(R.id.pregunta4opciones_imv6);
        imagenes[1][2] = (ImageView)findViewById(R.id.pregunta4opciones_imv7);
        imagenes[1][3] = (ImageView)findViewById(R.id.pregunta4opciones_imv8);
        imagenes[2][0] = (ImageView)findViewById(R.id.pregunta4opciones_imv9);
        imagenes[2][1] = (ImageView)findViewById(R.id.pregunta4opciones_imv10);
        imagenes[2][2] = (ImageView)findViewById(R.id.pregunta4opciones_imv11);
        imagenes[2][3] = (ImageView)findViewById(R.id.pregunta4opciones_imv12);
        imagenes[3][0] = (ImageView)findViewById(R.id.pregunta4opciones_imv13);
        imagenes[3][1] = (ImageView)findViewById(R.id.pregunta4opciones_imv14);
        imagenes[3][2] = (ImageView)findViewById(R.id.pregunta4opciones_imv15);
        imagenes[3][3] = (ImageView)findViewById(R.id.pregunta4opciones_imv16);

        for(int i=0;i<4;i++){
            for(int j=0;j<4;j++){
                int idResource = getResources().getIdentifier(partidaFigura.getPregunta().getImagenes()[i][j],"drawable",getPackageName());
                // Id 1 shows the images as they are; otherwise the cell is tinted with its colour
                // from getColores.
                if(partidaFigura.getPregunta().getId()==1){
                    cargar(idResource,imagenes[i][j]);
                }else{
                    cargarColor(idResource,imagenes[i][j],partidaFigura.getPregunta().getColores()[i][j]);
                }
            }
        }
    }

    /**
     * Loads a drawable resource with Glide, without disk or memory cache and with a 10% thumbnail
     * first; a failure is only logged.
     */
    private void cargar(int id,ImageView imagenView){
        try{
            Glide.with(this).load(id).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).thumbnail(0.1f).into(imagenView);
        }catch (Exception ex){
            Log.d("#######","ERROR GLIDE: "+ex.getMessage());
        }
    }

    /**
     * The LightingColorFilter multiplies each pixel by the given colour and adds nothing. The
     * colour value comes from a colour resource id.
     */
    private void cargarColor(int id,ImageView imagenView, int color){
        try{
            Glide.with(this).load(id).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).thumbnail(0.1f).into(imagenView);
            imagenView.setColorFilter(new LightingColorFilter( getResources().getColor(color),0));

        }catch (Exception ex){
            Log.d("#######","ERROR cargarColor: "+ex.getMessage());
        }
    }

    /**
     * Fills the 16 labels, in reading order, with the strings from the question's grid of image
     * names.
     */
    private void cargarLetrasNumeros(){
        TextView[][] letrasNumero = new TextView[4][4];
        letrasNumero[0][0] = (TextView)findViewById(R.id.pregunta4opciones_lbl1);
        letrasNumero[0][1] = (TextView)findViewById(R.id.pregunta4opciones_lbl2);
        letrasNumero[0][2] = (TextView)findViewById(R.id.pregunta4opciones_lbl3);
        letrasNumero[0][3] = (TextView)findViewById(R.id.pregunta4opciones_lbl4);
        letrasNumero[1][0] = (TextView)findViewById(R.id.pregunta4opciones_lbl5);
        letrasNumero[1][1] = (TextView)findViewById(R.id.pregunta4opciones_lbl6);
        letrasNumero[1][2] = (TextView)findViewById(R.id.pregunta4opciones_lbl7);
        letrasNumero[1][3] = (TextView)findViewById(R.id.pregunta4opciones_lbl8);
        letrasNumero[2][0] = (TextView)findViewById(R.id.pregunta4opciones_lbl9);
        letrasNumero[2][1] = (TextView)findViewById(R.id.pregunta4opciones_lbl10);
        letrasNumero[2][2] = (TextView)findViewById(R.id.pregunta4opciones_lbl11);
        letrasNumero[2][3] = (TextView)findViewById(R.id.pregunta4opciones_lbl12);
        letrasNumero[3][0] = (TextView)findViewById(R.id.pregunta4opciones_lbl13);
        letrasNumero[3][1] = (TextView)findViewById(R.id.pregunta4opciones_lbl14);
        letrasNumero[3][2] = (TextView)findViewById(R.id.pregunta4opciones_lbl15);
        letrasNumero[3][3] = (TextView)findViewById(R.id.pregunta4opciones_lbl16);

        for(int i=0;i<4;i++){
            for(int j=0;j<4;j++){
                letrasNumero[i][j].setText(partidaFigura.getPregunta().getImagenes()[i][j]);
            }
        }
    }
    //endregion

    //region Vista
    class Resaltar extends View {

        private Paint pincel;
        private int anchoNuevo,altoNuevo;
        private float cx,cy;
        private int escala;

        public Resaltar(Context context) {
            super(context);
        }

        /**
         * Draws a check bitmap centred in each grid cell that the grid task has visited; nothing
         * is drawn while dibujar is false.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            PorterDuff.Mode mode = PorterDuff.Mode.OVERLAY;
            canvas.drawColor(Color.TRANSPARENT,mode);

            if(dibujar){
                if(!propiedades){
                    pincel = new Paint();
                    pincel.setColor(Color.RED);

                    //Convertimos los px a dp
                    float desidad = getResources().getDisplayMetrics().density;

                    // Target size is half a cell, converted from pixels to dp. For example, a 180
                    // px cell at density 3 gives 30.
                    anchoNuevo = (int)(objetoAncho*50/100/desidad);
                    altoNuevo = (int)(objetoAlto*50/100/desidad);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(getResources(),R.drawable.visto,options);

                    final int alto  = options.outHeight;
                    final int ancho  = options.outWidth;

                    // The sample size is the decoded side divided by the target; for a bitmap 256
                    // px high and a target of 30, escala is 8. BitmapFactory rounds any other
                    // value down to a power of two.
                    if(objetoAlto>objetoAncho){
                        escala = ancho/anchoNuevo;
                    }else{
                        escala = alto/altoNuevo;
                    }

                    options.inSampleSize = escala;
                    options.inJustDecodeBounds = false;

                    //Obtenemos el mapa de bits de la imagen
                    mostrarVisto = BitmapFactory.decodeResource(getResources(),R.drawable.visto,options);

                    propiedades = true;
                }
                // Rows use the cell height here, while the pointer uses the row height, so each
                // check is centred within the first cell's own height.
                for(int i=0;i<index;i++){
                    cx = objetoX + (objetoAncho*posiciones[i][1]) + ((objetoAncho-mostrarVisto.getWidth())/2);
                    cy = objetoY + (objetoAlto*posiciones[i][0]) + ((objetoAlto-mostrarVisto.getHeight())/2);
                    canvas.drawBitmap(mostrarVisto,cx,cy,pincel);
                }
            }
        }
    }
    /**
     * Draws one check per filled column of the sum grid: the first operand in row 0 and the second
     * in row 2, each from its start column up to its cursor.
     */
    class Sumar extends View{

        private Paint pincel;
        private int anchoNuevo,altoNuevo;
        private float cx,cy;
        private int escala;
        private int altoCanvas = 0;
        private int anchoCanvas = 0;

        public Sumar(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            PorterDuff.Mode mode = PorterDuff.Mode.OVERLAY;
            canvas.drawColor(Color.TRANSPARENT,mode);

            if(dibujar){

                if(!propiedades){
                    pincel = new Paint();
                    pincel.setColor(Color.RED);

                    //Convertimos los px a dp
                    float densidad = getResources().getDisplayMetrics().density;
                    // Cell size as in the tasks: a tenth of the image width and a third of its
                    // height. The target is 60% of a cell in dp, so a 100 px cell at density 2
                    // gives 30.
                    altoCanvas = imagenPregunta.getHeight()/3;
                    anchoCanvas = imagenPregunta.getWidth()/10;
                    anchoNuevo = (int)(anchoCanvas*60/100/densidad);
                    altoNuevo = (int)(altoCanvas*60/100/densidad);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(getResources(),R.drawable.visto,options);

                    final int alto  = options.outHeight;
                    final int ancho  = options.outWidth;

                    if(altoCanvas>anchoCanvas){
                        escala = ancho/anchoNuevo;
                    }else{
                        escala = alto/altoNuevo;
                    }

                    options.inSampleSize = escala;
                    options.inJustDecodeBounds = false;

                    //Obtenemos el mapa de bits de la imagen
                    mostrarVisto = BitmapFactory.decodeResource(getResources(),R.drawable.visto,options);

                    propiedades = true;
                }

                // The row is drawn from posicionSumar up to indSumar1, so a resumed run redraws
                // the columns it had already reached.
                if(indexSum1){
                    cx = objetoX;
                    cy = objetoY+((altoSumar-mostrarVisto.getHeight())/2);
                    cx = cx+(posicionSumar*anchoSumar)+((anchoSumar-mostrarVisto.getWidth())/2);
                    for(int i=posicionSumar;i<indSumar1;i++){
                        canvas.drawBitmap(mostrarVisto,cx,cy,pincel);
                        cx = cx+anchoSumar;
                    }
                }
                // Two cell heights down places the second operand in the bottom row.
                if(indexSum2){
                    cx = objetoX;
                    cy = objetoY+(altoSumar*2)+((altoSumar-mostrarVisto.getHeight())/2);
                    cx = cx+(posicionSumar2*anchoSumar)+((anchoSumar-mostrarVisto.getWidth())/2);
                    for(int i=posicionSumar2;i<indSumar2;i++){
                        canvas.drawBitmap(mostrarVisto,cx,cy,pincel);
                        cx = cx+anchoSumar;
                    }
                }
            }
        }
    }

    /**
     * Draws the subtraction row in the middle of the 3x10 grid: crosses for the first valor2 cells
     * and checks for the rest.
     */
    class Restar extends View {

        private Paint pincel;
        private int anchoNuevo,altoNuevo;
        private float cx,cy;
        private int escala;
        private int altoCanvas = 0;
        private int anchoCanvas = 0;
        private BitmapFactory.Options options;

        public Restar(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            PorterDuff.Mode mode = PorterDuff.Mode.OVERLAY;
            canvas.drawColor(Color.TRANSPARENT,mode);
            int dibujados = 0;

            if(dibujar){

                if(!propiedades){
                    pincel = new Paint();
                    pincel.setColor(Color.RED);

                    //Convertimos los px a dp
                    float densidad = getResources().getDisplayMetrics().density;
                    altoCanvas = imagenPregunta.getHeight()/3;
                    anchoCanvas = imagenPregunta.getWidth()/10;
                    anchoNuevo = (int)(anchoCanvas*60/100/densidad);
                    altoNuevo = (int)(altoCanvas*60/100/densidad);

                    options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(getResources(),R.drawable.visto,options);

                    final int alto  = options.outHeight;
                    final int ancho  = options.outWidth;

                    if(altoCanvas>anchoCanvas){
                        escala = ancho/anchoNuevo;
                    }else{
                        escala = alto/altoNuevo;
                    }

                    options.inSampleSize = escala;
                    options.inJustDecodeBounds = false;

                    //Obtenemos el mapa de bits de la imagen
                    mostrarVisto = BitmapFactory.decodeResource(getResources(),R.drawable.visto,options);
                    // Reuses the same options, so the cross is sampled at the scale computed for
                    // the check bitmap.
                    mostrarCruz = BitmapFactory.decodeResource(getResources(),R.drawable.cruz,options);

                    propiedades = true;
                }

                // One cell height down places the marks in the middle row, matching the pointer
                // target of the subtraction task.
                if(indexSum1){
                    cx = objetoX;
                    cy = objetoY+altoSumar+((altoSumar-mostrarVisto.getHeight())/2);
                    cx = cx+(posicionSumar*anchoSumar)+((anchoSumar-mostrarVisto.getWidth())/2);
                    for(int i=posicionSumar;i<indSumar1;i++){
                        dibujados++;
                        // Cells beyond the subtracted count, or every cell when nothing is
                        // subtracted, get a check. For example, in 7 minus 3 the first three cells
                        // show crosses and the last four show checks.
                        if(dibujados>partidaFigura.getPregunta().getValor2() || partidaFigura.getPregunta().getValor2()==0){
                            canvas.drawBitmap(mostrarVisto,cx,cy,pincel);
                        }else{
                            canvas.drawBitmap(mostrarCruz,cx,cy,pincel);
                        }
                        cx = cx+anchoSumar;
                    }
                }
            }
        }
    }
    //endregion
}
