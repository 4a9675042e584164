/*
 * Shows a settings screen with four boolean preferences (uppercase, voice, time enabled, sound)
 * and three links to other screens (questions, numbers/time, language). A boolean "juego" extra in
 * the launching Intent locks the question, time and language rows and greys their icons. Tapping a
 * row container reads its label, and for some rows a message, aloud when voice is on. Tapping a
 * row's button stops speech, plays a select sound when sound is on, then either flips the
 * Preferencia value and redraws its icon or starts another activity. The sound player lives from
 * onResume to onPause. Every pause also writes the four flags to the database as 0/1 integers.
 */
package calnodor.com.app.interfaz;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

public class Ajustes extends AppCompatActivity {

    /**
     * Created in each onResume and released in each onPause, so click handlers, which only run
     * while the activity is resumed, use the current instance.
     */
    private MediaPlayer mpOk;
    /**
     * Buttons perform the action of their row: four flip a preference, and preguntas, tiempo and
     * idioma open other screens.
     */
    private Button preguntas, mayusculas, voz, idioma, habilitarTiempo, tiempo, sonido;
    /**
     * Row containers only speak their descriptions; they never change settings.
     */
    private RelativeLayout contenedorPregunta, contenedorMayusculas, contenedorVoz, contenedorHabilitarTiempo, contenedorTiempo, contenedorIdioma, contenedorSonido;
    private Toolbar toolbar;
    private TextView lblPreguntas, lblPreguntasMsj;
    private TextView lblMayusculas, lblVoz;
    private TextView lblHabilitarTiempo, lblHabilitarTiempoMsj;
    private TextView lblTiempo, lblTiempoMsj;
    private TextView lblSonido, lblSonidoMsj;
    private TextView lblIdioma;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_ajustes);

        // obtener datos de la pantalla de juego
        boolean desdeJuego = getIntent().getBooleanExtra("juego", false);

        // botones
        toolbar = (Toolbar) findViewById(R.id.ajustes_toolbar);
        contenedorPregunta = (RelativeLayout) findViewById(R.id.ajustes_contenedor_pregunta);
        contenedorMayusculas = (RelativeLayout) findViewById(R.id.ajustes_contenedor_mayuscula);
        contenedorVoz = (RelativeLayout) findViewById(R.id.ajustes_contenedor_voz);
        contenedorHabilitarTiempo = (RelativeLayout) findViewById(R.id.ajustes_contenedor_habilitar_tiempo);
        contenedorTiempo = (RelativeLayout) findViewById(R.id.ajustes_contenedor_tiempo);
        contenedorSonido = (RelativeLayout) findViewById(R.id.ajustes_contenedor_sonido);
        contenedorIdioma = (RelativeLayout) findViewById(R.id.ajustes_contenedor_idioma);
        preguntas = (Button) findViewById(R.id.ajustes_btn_cambiar_preguntas);
        mayusculas = (Button) findViewById(R.id.ajustes_btn_cambiar_mayuscula);
        voz = (Button) findViewById(R.id.ajustes_btn_cambiar_voz);
        habilitarTiempo = (Button) findViewById(R.id.ajustes_btn_cambiar_habilitar_tiempo);
        sonido = (Button) findViewById(R.id.ajustes_btn_cambiar_sonido);
        tiempo = (Button) findViewById(R.id.ajustes_btn_cambiar_tiempo);
        idioma = (Button) findViewById(R.id.ajustes_btn_cambiar_idioma);

        // textos
        lblPreguntas = (TextView) findViewById(R.id.ajustes_lbl_pregunta);
        lblPreguntasMsj = (TextView) findViewById(R.id.ajustes_lbl_pregunta_msj);
        lblMayusculas = (TextView) findViewById(R.id.ajustes_lbl_mayuscula);
        lblVoz = (TextView) findViewById(R.id.ajustes_lbl_voz);
        lblHabilitarTiempo = (TextView) findViewById(R.id.ajustes_lbl_habilitar_tiempo);
        lblHabilitarTiempoMsj = (TextView) findViewById(R.id.ajustes_lbl_habilitar_tiempo_msj);
        lblTiempo = (TextView) findViewById(R.id.ajustes_lbl_tiempo);
        lblTiempoMsj = (TextView) findViewById(R.id.ajustes_lbl_tiempo_msj);
        lblSonido = (TextView) findViewById(R.id.ajustes_lbl_sonido);
        lblSonidoMsj = (TextView) findViewById(R.id.ajustes_lbl_sonido_msj);
        lblIdioma = (TextView) findViewById(R.id.ajustes_lbl_idioma);

        // leer titulo
        if(Preferencia.isVoz()){
            Hablar.detener();
            Hablar.leer(getString(R.string.ajustes_titulo), TextToSpeech.QUEUE_FLUSH);
        }

        // cargar textos
        setearTextos();

        // Outside a game, every setting is editable; from a game some are grey and blocked. The time toggle shows its current state in both.
        if(!desdeJuego){

            // setear iconos
            preguntas.setBackgroundResource(R.drawable.ajustes_preguntas);
            // Example: with time enabled, setearIcono picks ajustes_habilitar_tiempo_si; with it
            // off, ajustes_habilitar_tiempo_no.
            setearIcono(habilitarTiempo, Preferencia.isActivarTiempo(), R.drawable.ajustes_habilitar_tiempo_si, R.drawable.ajustes_habilitar_tiempo_no);
            tiempo.setBackgroundResource(R.drawable.ajustes_tiempo);
            idioma.setBackgroundResource(R.drawable.ajustes_idioma);

        }else{

            // setear iconos
            preguntas.setBackgroundResource(R.drawable.ajustes_preguntas_gris);
            setearIcono(habilitarTiempo, Preferencia.isActivarTiempo(), R.drawable.ajustes_habilitar_tiempo_si_gris, R.drawable.ajustes_habilitar_tiempo_no_gris);
            tiempo.setBackgroundResource(R.drawable.ajustes_tiempo_gris);
            idioma.setBackgroundResource(R.drawable.ajustes_idioma_gris);

            // bloquear botones
            contenedorPregunta.setEnabled(false);
            contenedorHabilitarTiempo.setEnabled(false);
            contenedorTiempo.setEnabled(false);
            contenedorIdioma.setEnabled(false);
            preguntas.setEnabled(false);
            habilitarTiempo.setEnabled(false);
            tiempo.setEnabled(false);
            idioma.setEnabled(false);

        }

        // setear iconos finales
        setearIcono(mayusculas, Preferencia.isMayuscula(), R.drawable.ajustes_mayuscula_si, R.drawable.ajustes_mayuscula_no);
        setearIcono(voz, Preferencia.isVoz(), R.drawable.ajustes_voz_si, R.drawable.ajustes_voz_no);
        setearIcono(sonido, Preferencia.isSonido(), R.drawable.ajustes_sonido_si, R.drawable.ajustes_sonido_no);

        // click
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.ajustes_titulo), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        contenedorPregunta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.ajustes_lbl_pregunta), TextToSpeech.QUEUE_FLUSH);
                    // A 10-unit pause separates the label from its message, and the message uses
                    // QUEUE_ADD so it plays after the label instead of replacing it.
                    Hablar.pausa(10);
                    Hablar.leer(getString(R.string.ajustes_lbl_pregunta_msj), TextToSpeech.QUEUE_ADD);
                }
            }
        });
        preguntas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // detener
                Hablar.detener();
                // sonido
                if(Preferencia.isSonido()){
                    mpOk.start();
                    // Blocks the UI thread for 100 ms after starting the sound and before
                    // launching the next screen. Toggle buttons, which stay on this screen, start
                    // the sound without this wait.
                    delay(100);
                }
                // cambiar
                Intent intent = new Intent(getApplicationContext(), ConfiguracionPreguntas.class);
                startActivity(intent);
            }
        });
        contenedorMayusculas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.ajustes_lbl_mayuscula), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        mayusculas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // detener
                Hablar.detener();
                // sonido
                if(Preferencia.isSonido()){
                    mpOk.start();
                }
                // cambiar
                Preferencia.setMayuscula(!Preferencia.isMayuscula());
                // botones
                setearIcono(mayusculas, Preferencia.isMayuscula(), R.drawable.ajustes_mayuscula_si, R.drawable.ajustes_mayuscula_no);
                // textos
                setearTextos();
            }
        });
        contenedorVoz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.ajustes_lbl_voz), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        voz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // detener
                Hablar.detener();
                // sonido
                if(Preferencia.isSonido()){
                    mpOk.start();
                }
                // cambiar
                Preferencia.setVoz(!Preferencia.isVoz());
                // botones
                setearIcono(voz, Preferencia.isVoz(), R.drawable.ajustes_voz_si, R.drawable.ajustes_voz_no);
            }
        });
        contenedorHabilitarTiempo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.ajustes_lbl_habilitar_tiempo), TextToSpeech.QUEUE_FLUSH);
                    Hablar.pausa(10);
                    Hablar.leer(getString(R.string.ajustes_lbl_habilitar_tiempo_msj), TextToSpeech.QUEUE_ADD);
                }
            }
        });
        habilitarTiempo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // detener
                Hablar.detener();
                // sonido
                if(Preferencia.isSonido()){
                    // The player is outside the flagged code? No: the sound is checked before the
                    // flip. Turning time on or off follows the same order: play with the old sound
                    // setting, then toggle.
                    mpOk.start();
                }
                // cambiar
                Preferencia.setActivarTiempo(!Preferencia.isActivarTiempo());
                // botones
                setearIcono(habilitarTiempo, Preferencia.isActivarTiempo(), R.drawable.ajustes_habilitar_tiempo_si, R.drawable.ajustes_habilitar_tiempo_no);
            }
        });
        contenedorTiempo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.ajustes_lbl_tiempo), TextToSpeech.QUEUE_FLUSH);
                    Hablar.pausa(10);
                    Hablar.leer(getString(R.string.ajustes_lbl_tiempo_msj), TextToSpeech.QUEUE_ADD);
                }
            }
        });
        tiempo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // detener
                Hablar.detener();
                // sonido
                if(Preferencia.isSonido()){
                    mpOk.start();
                    delay(100);
                }
                // cambiar
                Intent intent = new Intent(getApplicationContext(), AjustesNumeros.class);
                // Started without a result request, so returning from it triggers no text refresh
                // here; onResume still recreates the player.
                startActivity(intent);
            }
        });
        contenedorSonido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.ajustes_lbl_sonido), TextToSpeech.QUEUE_FLUSH);
                    Hablar.pausa(10);
                    Hablar.leer(getString(R.string.ajustes_lbl_sonido_msj), TextToSpeech.QUEUE_ADD);
                }
            }
        });
        sonido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // detener
                Hablar.detener();
                // sonido
                if(Preferencia.isSonido()){
                    mpOk.start();
                }
                // cambiar
                Preferencia.setSonido(!Preferencia.isSonido());
                // botones
                setearIcono(sonido, Preferencia.isSonido(), R.drawable.ajustes_sonido_si, R.drawable.ajustes_sonido_no);
            }
        });
        contenedorIdioma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.ajustes_lbl_idioma), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        idioma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // detener
                Hablar.detener();
                // sonido
                if(Preferencia.isSonido()){
                    mpOk.start();
                    delay(100);
                }
                // cambiar
                Intent intent = new Intent(getApplicationContext(), Idioma.class);
                // Request code 100 is matched in onActivityResult to refresh texts after a
                // language change.
                startActivityForResult(intent, 100);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreated on every resume, including on returning from a launched screen, because
        // onPause released the previous instance.
        mpOk = MediaPlayer.create(this, R.raw.select);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Hablar.detener();
        // Null check guards release when no player exists.
        if(mpOk != null){
            mpOk.stop();
            mpOk.release();
        }

        // guardar ajustes en la BD
        this.actualizarAjustes();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 100 with RESULT_OK refreshes the labels; a cancelled language screen or any
        // other result leaves them unchanged.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                setearTextos();
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    private void setearTextos(){
        toolbar.setTitle(Utilitarios.mayusculas(getString(R.string.ajustes_titulo), Preferencia.isMayuscula()));
        lblPreguntas.setText(Utilitarios.mayusculas(getString(R.string.ajustes_lbl_pregunta), Preferencia.isMayuscula()));
        lblPreguntasMsj.setText(Utilitarios.mayusculas(getString(R.string.ajustes_lbl_pregunta_msj), Preferencia.isMayuscula()));
        lblMayusculas.setText(Utilitarios.mayusculas(getString(R.string.ajustes_lbl_mayuscula), Preferencia.isMayuscula()));
        lblVoz.setText(Utilitarios.mayusculas(getString(R.string.ajustes_lbl_voz), Preferencia.isMayuscula()));
        lblHabilitarTiempo.setText(Utilitarios.mayusculas(getString(R.string.ajustes_lbl_habilitar_tiempo), Preferencia.isMayuscula()));
        lblHabilitarTiempoMsj.setText(Utilitarios.mayusculas(getString(R.string.ajustes_lbl_habilitar_tiempo_msj), Preferencia.isMayuscula()));
        lblTiempo.setText(Utilitarios.mayusculas(getString(R.string.ajustes_lbl_tiempo), Preferencia.isMayuscula()));
        lblTiempoMsj.setText(Utilitarios.mayusculas(getString(R.string.ajustes_lbl_tiempo_msj), Preferencia.isMayuscula()));
        lblSonido.setText(Utilitarios.mayusculas(getString(R.string.ajustes_lbl_sonido), Preferencia.isMayuscula()));
        lblSonidoMsj.setText(Utilitarios.mayusculas(getString(R.string.ajustes_lbl_sonido_msj), Preferencia.isMayuscula()));
        lblIdioma.setText(Utilitarios.mayusculas(getString(R.string.ajustes_lbl_idioma), Preferencia.isMayuscula()));
    }

    /**
     * Chooses between two drawables from one boolean; both the normal and the grey icon pairs go
     * through it.
     */
    private void setearIcono(Button btn, boolean activo, int drawableCheck, int drawableUncheck){
        if(activo){
            btn.setBackgroundResource(drawableCheck);
        }else{
            btn.setBackgroundResource(drawableUncheck);
        }
    }

    /**
     * Sleeps the calling thread, here always the UI thread. An interruption is printed and the
     * wait simply ends early.
     */
    private void delay(int milisegundos){
        try {
            Thread.sleep(milisegundos);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // -------------------------------------------------------------------------------------------

    private void actualizarAjustes(){
        // Each flag becomes 1 when true and 0 when false. Example: voice on and the rest off gives
        // mayuscula 0, voz 1, habilitarTiempo 0, sonido 0.
        int mayuscula = Preferencia.isMayuscula() ? 1 : 0;
        int voz = Preferencia.isVoz() ? 1 : 0;
        int habilitarTiempo = Preferencia.isActivarTiempo() ? 1 : 0;
        int sonido = Preferencia.isSonido() ? 1 : 0;

        // Arguments go in the order uppercase, voice, time-enabled, sound. The application context
        // is used to get the database rather than this activity.
        GestorDB.actualizarAjustes(Database.getDatabase(getApplicationContext()),
                mayuscula, voz, habilitarTiempo, sonido);
    }

}
