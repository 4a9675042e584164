/*
 * Lets the user choose one of six languages and, on accept, switches the app to it. The six rows
 * and their labels are kept in parallel arrays. seleccionado holds the chosen row as a 1-based
 * number, and reset uses it to paint that row violet and the others white. Accepting a new
 * language first records which question types are chosen, then changes the locale through
 * setearIdioma. It then rewrites the stored question types with the new language's texts,
 * regenerates the questions and saves the language to SQLite. Cancel, or accepting the language
 * already in use, just closes the screen.
 */
package calnodor.com.app.interfaz;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.modelo.generador_preguntas.GeneradorPreguntas;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Buscando Bobby (extiende de AppCompatActivity)
 * Activity que muestra las opciones para seleccionar el idioma deseado por el usuario de la aplicación
 */
public class Idioma extends AppCompatActivity {

    /**
     * Click sound for the buttons and the rows. It is created in onCreate, recreated on each
     * resume and released on each pause.
     */
    private MediaPlayer mpOk; //sonido botón "Ok"
    /**
     * Rows are indexed 0 to 5 in the order Spanish, English, German, French, Italian and
     * Portuguese. nombres holds each row's label at the same index.
     */
    private LinearLayout[] idiomas = new LinearLayout[6];
    private TextView[] nombres = new TextView[6];
    private Toolbar toolbar;
    private Button btnAceptar, btnCancelar;
    /**
     * The number is 1-based while the arrays are 0-based; reset bridges the two by comparing
     * seleccionado-1 with the array index.
     */
    private int seleccionado = -1; //opcion seleccionada por el usuario: 1 = español, 2 = inglés, 3 = alemán, 4 = francés, 5 = italiano, 6 = portugués (idiomas actualmente soportados)
    private boolean cambio = false; //indicador si se produjo un cambio en el idioma

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_idioma);
        toolbar = findViewById(R.id.toolbar_idioma);
        btnAceptar = findViewById(R.id.idioma_btn_aceptar);
        btnCancelar = findViewById(R.id.idioma_btn_cancelar);
        idiomas[0] = findViewById(R.id.layoutEspañol);
        idiomas[1] = findViewById(R.id.layoutIngles);
        idiomas[2] = findViewById(R.id.layoutAleman);
        idiomas[3] = findViewById(R.id.layoutFrances);
        idiomas[4] = findViewById(R.id.layoutItaliano);
        idiomas[5] = findViewById(R.id.layoutPortugues);
        nombres[0] = findViewById(R.id.idioma_lbl_español);
        nombres[1] = findViewById(R.id.idioma_lbl_ingles);
        nombres[2] = findViewById(R.id.idioma_lbl_aleman);
        nombres[3] = findViewById(R.id.idioma_lbl_frances);
        nombres[4] = findViewById(R.id.idioma_lbl_italiano);
        nombres[5] = findViewById(R.id.idioma_lbl_portugues);
        mpOk = MediaPlayer.create(Idioma.this, R.raw.select);
        setearTextos();

        // Highlights the row of the language already in use. reset(false) skips the click sound
        // because this is not a user tap.
        seleccionado = Preferencia.getIdioma();
        reset(false);

        /*listener del botón "aceptar"*/
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //obtener preferencia de sonido
                if(Preferencia.isSonido()){
                    mpOk.start();
                    delay(150);
                }
                //cambiar el idioma tanto para Preferencia como para Configuración
                if(seleccionado != Preferencia.getIdioma()) {
                    //los tipos de preguntas elegidos se guardan con los textos del idioma: se pasan al nuevo
                    int[] tipos = {R.string.configuracionpregunta_ckb_tipo1, R.string.configuracionpregunta_ckb_tipo2, R.string.configuracionpregunta_ckb_tipo3,
                            R.string.configuracionpregunta_ckb_tipo4, R.string.configuracionpregunta_ckb_tipo5, R.string.configuracionpregunta_ckb_tipo6,
                            R.string.configuracionpregunta_ckb_tipo7, R.string.configuracionpregunta_ckb_tipo8, R.string.configuracionpregunta_ckb_tipo9};
                    // Stored question types are the current language's type texts joined by '#'.
                    // They are split here so they can be matched against getString results before
                    // the language changes.
                    List<String> guardados = Arrays.asList(Preferencia.getPreguntas().split("#"));
                    boolean[] elegidos = new boolean[tipos.length];
                    // Records, for each of the nine type ids, whether its current-language text
                    // was saved. For example, saved "A#C", where A and C are the texts of tipo1
                    // and tipo3, gives true at indexes 0 and 2 only.
                    for (int i = 0; i < tipos.length; i++) elegidos[i] = guardados.contains(getString(tipos[i]));
                    //cambiar el idioma tanto para Preferencia como para Configuración
                    Preferencia.setIdioma(seleccionado);
                    // Must run after the matching above and before the rebuild below. It updates
                    // the resource configuration, and the rebuild then reads the same ids again
                    // under the new locale.
                    setearIdioma();
                    String preguntas = "";
                    // Builds a leading '#' before each chosen type's text, in id order.
                    // substring(1) below drops the first '#', so with tipo1 and tipo3 chosen the
                    // result is "X1#X3".
                    for (int i = 0; i < tipos.length; i++) if (elegidos[i]) preguntas += "#" + getString(tipos[i]);
                    // When no type is chosen, the stored preference and the SQLite settings are
                    // left as they were.
                    if (!preguntas.isEmpty()) {
                        Preferencia.setPreguntas(preguntas.substring(1));
                        GestorDB.actualizarAjustesPreguntas(Database.getDatabase(getApplicationContext()), preguntas.substring(1));
                    }
                    // The question generator is given the application context and rebuilt after
                    // the locale change, filters first and then questions.
                    GeneradorPreguntas.setContext(getApplicationContext());
                    GeneradorPreguntas.generarFiltros();
                    GeneradorPreguntas.generarPreguntas();
                    //actualizar el SQlite
                    GestorDB.actualizarAjustesIdioma(Database.getDatabase(getApplicationContext()), seleccionado);
                    // RESULT_OK is only set when the language changed. Otherwise finish leaves the
                    // Activity's default result, RESULT_CANCELED.
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent); //pasar el resultado al caller
                }
                finish();
            }
        });

        /*listener del botón "cancelar"*/
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //obtener preferencia de sonido
                if(Preferencia.isSonido()){
                    mpOk.start();
                    delay(150);
                }
                finish();
            }
        });

        /*listener del toolbar*/
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.idioma_lbl_titulo), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        /*listeners de los diferentes idiomas funcionalidad de opcion unica*/
        idiomas[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(nombres[0].getText().toString(), TextToSpeech.QUEUE_FLUSH);
                }
                // Each row sets its own 1-based number and then repaints, so only one row is
                // highlighted at a time.
                seleccionado = 1;
                reset(true);
            }
        });

        idiomas[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(nombres[1].getText().toString(), TextToSpeech.QUEUE_FLUSH);
                }
                seleccionado = 2;
                reset(true);
            }
        });

        idiomas[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(nombres[2].getText().toString(), TextToSpeech.QUEUE_FLUSH);
                }
                seleccionado = 3;
                reset(true);
            }
        });

        idiomas[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(nombres[3].getText().toString(), TextToSpeech.QUEUE_FLUSH);
                }
                seleccionado = 4;
                reset(true);
            }
        });

        idiomas[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(nombres[4].getText().toString(), TextToSpeech.QUEUE_FLUSH);
                }
                seleccionado = 5;
                reset(true);
            }
        });

        idiomas[5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(nombres[5].getText().toString(), TextToSpeech.QUEUE_FLUSH);
                }
                seleccionado = 6;
                reset(true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Releases whichever player is held before creating a new one, so a fresh player is ready
        // each time the screen comes back to the foreground.
        if(mpOk != null)
            mpOk.release();
        mpOk = MediaPlayer.create(Idioma.this, R.raw.select);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops and frees the player and cuts off speech whenever the screen leaves the
        // foreground; onResume creates a new player.
        if(mpOk != null){
            mpOk.stop();
            mpOk.release();
        }
        Hablar.detener();
    }

    //asignar textos a los elementos de la Activity
    private void setearTextos() {
        // Each text is read from resources and passed through mayusculas with the uppercase
        // preference.
        toolbar.setTitle(Utilitarios.mayusculas(getString(R.string.idioma_lbl_titulo), Preferencia.isMayuscula()));
        nombres[0].setText(Utilitarios.mayusculas(getString(R.string.idioma_lbl_español), Preferencia.isMayuscula()));
        nombres[1].setText(Utilitarios.mayusculas(getString(R.string.idioma_lbl_ingles), Preferencia.isMayuscula()));
        nombres[2].setText(Utilitarios.mayusculas(getString(R.string.idioma_lbl_aleman), Preferencia.isMayuscula()));
        nombres[3].setText(Utilitarios.mayusculas(getString(R.string.idioma_lbl_frances), Preferencia.isMayuscula()));
        nombres[4].setText(Utilitarios.mayusculas(getString(R.string.idioma_lbl_italiano), Preferencia.isMayuscula()));
        nombres[5].setText(Utilitarios.mayusculas(getString(R.string.idioma_lbl_portugues), Preferencia.isMayuscula()));
    }
    
    //asignar el idioma a los elementos de la aplicación
    private void setearIdioma(){
        // A fresh Configuration carries only the chosen locale into updateConfiguration on the
        // base context's resources.
        Configuration config = new Configuration();
        Locale locale;
        // Reads the value just saved by Preferencia.setIdioma, so this method must be called after
        // that save. Each case sets the default Locale, the resources' locale and a code in
        // Configuracion; for example, 3 gives "de" and "deu_DEU".
        switch (Preferencia.getIdioma()){
            case 1://español
                locale = new Locale("es");
                Locale.setDefault(locale);
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                Configuracion.setLocale("spa_ESP");
                break;
            case 2://inglés
                locale = new Locale("en");
                Locale.setDefault(locale);
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                Configuracion.setLocale("eng_ENG");
                break;
            case 3://alemán
                locale = new Locale("de");
                Locale.setDefault(locale);
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                Configuracion.setLocale("deu_DEU");
                break;
            case 4://francés
                locale = new Locale("fr");
                Locale.setDefault(locale);
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                Configuracion.setLocale("fra_FRA");
                break;
            case 5://italiano
                locale = new Locale("it");
                Locale.setDefault(locale);
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                Configuracion.setLocale("ita_ITA");
                break;
            case 6://portugués
                locale = new Locale("pt");
                Locale.setDefault(locale);
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                Configuracion.setLocale("por_POR");
                break;
            // A value outside 1 to 6 changes nothing, and Hablar below then gets the locale code
            // that Configuracion already held.
            default:
                break;
        }
        // The speech engine takes the code stored in Configuracion, so text-to-speech switches
        // together with the interface.
        Hablar.setIdioma(Configuracion.getLocale());
    }

    private void reset(boolean sonido){ //resetear la seleccion
        // Sound plays only for user taps (sonido true) when the sound preference is on. After
        // starting the sound, the thread waits 150 ms before the rows are repainted.
        if(sonido && Preferencia.isSonido()) {
            //obtener preferencia de sonido
            mpOk.start();
            delay(150);
        }
        // Paints the row at seleccionado-1 violet with white text and every other row white with
        // black text. For example, seleccionado 4 highlights idiomas[3], French. With -1 or any
        // value outside 1 to 6, no row is highlighted.
        for(int i=0; i<6; i++) if(seleccionado-1 != i) {
            idiomas[i].setBackgroundColor(getResources().getColor(R.color.blanco));
            nombres[i].setTextColor(getResources().getColor(R.color.negro));
        }
        else {
            idiomas[i].setBackgroundColor(getResources().getColor(R.color.violeta));
            nombres[i].setTextColor(getResources().getColor(R.color.blanco));
        }
    }

    //delay
    private void delay(int milisegundos){
        try {
            // Blocks the calling thread for the given milliseconds; here that is the UI thread,
            // since it is called from click handlers. An interruption just prints the stack trace
            // and returns early.
            Thread.sleep(milisegundos);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
