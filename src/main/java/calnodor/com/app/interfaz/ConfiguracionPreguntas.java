/*
 * Lets the user choose which question categories are used, with nine category checkboxes and a
 * tenth box that stands for all of them. On creation the screen shows the labels and rebuilds the
 * checkbox state from the stored preference. That preference is either "*" for all categories, or
 * the chosen category texts joined with '#'. Accepting turns the boxes back into that string and
 * stores it in Preferencia and through GestorDB, then asks GeneradorPreguntas to rebuild its
 * filters and questions before closing. Cancelling closes without saving.
 */
package calnodor.com.app.interfaz;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.modelo.generador_preguntas.GeneradorPreguntas;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import java.util.ArrayList;
import java.util.List;

/**
 * The selection is held only in the checkbox views while the screen is open. Nothing is written
 * anywhere until Aceptar is pressed.
 */
public class ConfiguracionPreguntas extends AppCompatActivity  {

    Toolbar toolbar;
    TextView lblSubtitulo;
    CheckBox animales;
    CheckBox cosas;
    CheckBox dinosaurios;
    CheckBox geometria;
    CheckBox fyv;
    CheckBox letras;
    CheckBox numeros;
    CheckBox sumas;
    CheckBox restas;
    CheckBox todos;
    /**
     * The click sound for both buttons. It is created in onResume and released in onPause, so it
     * is only used while the activity is resumed.
     */
    private MediaPlayer mpOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_configuracion_preguntas);
        toolbar = (Toolbar)findViewById(R.id.configuracionpreguntas_toolbar);
        lblSubtitulo = (TextView)findViewById(R.id.configuracionpreguntas_lbl_subtitulo);
        Button btnAceptar = (Button)findViewById(R.id.configuracionpreguntas_btn_aceptar);
        Button btnCancelar = (Button)findViewById(R.id.configuracionpreguntas_btn_cancelar);
        animales = (CheckBox)findViewById(R.id.configuracionpregunta_ckb_tipo1);
        cosas = (CheckBox)findViewById(R.id.configuracionpregunta_ckb_tipo2);
        dinosaurios = (CheckBox)findViewById(R.id.configuracionpregunta_ckb_tipo3);
        geometria = (CheckBox)findViewById(R.id.configuracionpregunta_ckb_tipo4);
        fyv = (CheckBox)findViewById(R.id.configuracionpregunta_ckb_tipo5);
        letras = (CheckBox)findViewById(R.id.configuracionpregunta_ckb_tipo6);
        numeros = (CheckBox)findViewById(R.id.configuracionpregunta_ckb_tipo7);
        sumas = (CheckBox)findViewById(R.id.configuracionpregunta_ckb_tipo8);
        restas = (CheckBox)findViewById(R.id.configuracionpregunta_ckb_tipo9);
        todos = (CheckBox)findViewById(R.id.configuracionpregunta_ckb_tipo10);

        // Labels are set before the saved state is restored. The restore step only changes checked
        // states, not texts.
        setearTextos();
        if(!Preferencia.getPreguntas().isEmpty()){
            if(Preferencia.getPreguntas().equals("*"))
                todos.setChecked(true);
            else
                setearTipos();
        }

        //------ Voz Titulo
        this.toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isVoz()) {
                    Hablar.leer(ConfiguracionPreguntas.this.getString(R.string.configuracionpreguntas_lbl_titulo), TextToSpeech.QUEUE_FLUSH);
                    delay(100);
                }
            }
        });

        this.lblSubtitulo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isVoz()) {
                    Hablar.leer(ConfiguracionPreguntas.this.getString(R.string.configuracionpreguntas_lbl_subtitulo), TextToSpeech.QUEUE_FLUSH);
                    delay(100);
                }
            }
        });

        // Saving follows a fixed order: preference, then database, then filters, then questions,
        // then finish. The comments below note that questions are generated from the filters just
        // rebuilt.
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }
                String tipos = obtenerTipos(); //Obtengo los tipos de preguntas elegidas
                Preferencia.setPreguntas(tipos); //Guardo en preferencia la cadena para pregunta
                // The application context is passed here instead of the activity.
                GestorDB.actualizarAjustesPreguntas(Database.getDatabase(getApplicationContext()), tipos); //Actualizo la DB
                GeneradorPreguntas.generarFiltros(); //Genero el array con los filtros ya que se cambio alguno
                GeneradorPreguntas.generarPreguntas(); //Genero las nuevas preguntas con los nuevos filtros seteados
                finish();
            }
        });
        // Cancel writes nothing, so the preference keeps the value this screen loaded. The box
        // changes made on screen are dropped.
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }
                finish();
            }
        });

        // Each of the nine category listeners follows the same pattern. It speaks its own label
        // when voice is on, then checks the other eight boxes it passes in, which never include
        // itself.
        this.animales.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isVoz()) {
                    Hablar.leer(getString(R.string.configuracionpregunta_ckb_tipo1), TextToSpeech.QUEUE_FLUSH);
                    delay(100);
                }
                if(!existenSinSeleccionar(cosas,dinosaurios,geometria,fyv,letras,numeros,sumas,restas)){
                    reset();
                    todos.setChecked(true);
                }else
                    todos.setChecked(false);
            }
        });
        this.cosas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isVoz()) {
                    Hablar.leer(getString(R.string.configuracionpregunta_ckb_tipo2), TextToSpeech.QUEUE_FLUSH);
                    delay(100);
                }
                if(!existenSinSeleccionar(animales,dinosaurios,geometria,fyv,letras,numeros,sumas,restas)){
                    reset();
                    todos.setChecked(true);
                }else
                    todos.setChecked(false);
            }
        });
        this.dinosaurios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isVoz()) {
                    Hablar.leer(getString(R.string.configuracionpregunta_ckb_tipo3), TextToSpeech.QUEUE_FLUSH);
                    delay(100);
                }
                if(!existenSinSeleccionar(animales,cosas,geometria,fyv,letras,numeros,sumas,restas)){
                    reset();
                    todos.setChecked(true);
                }else
                    todos.setChecked(false);
            }
        });
        this.geometria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isVoz()) {
                    Hablar.leer(getString(R.string.configuracionpregunta_ckb_tipo4), TextToSpeech.QUEUE_FLUSH);
                    delay(100);
                }
                if(!existenSinSeleccionar(animales,cosas,dinosaurios,fyv,letras,numeros,sumas,restas)){
                    reset();
                    todos.setChecked(true);
                }else
                    todos.setChecked(false);
            }
        });
        this.fyv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isVoz()) {
                    Hablar.leer(getString(R.string.configuracionpregunta_ckb_tipo5), TextToSpeech.QUEUE_FLUSH);
                    delay(100);
                }
                if(!existenSinSeleccionar(animales,cosas,dinosaurios,geometria,letras,numeros,sumas,restas)){
                    reset();
                    todos.setChecked(true);
                }else
                    todos.setChecked(false);
            }
        });
        this.letras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isVoz()) {
                    Hablar.leer(getString(R.string.configuracionpregunta_ckb_tipo6), TextToSpeech.QUEUE_FLUSH);
                    delay(100);
                }
                if(!existenSinSeleccionar(animales,cosas,dinosaurios,geometria,fyv,numeros,sumas,restas)){
                    reset();
                    todos.setChecked(true);
                }else
                    todos.setChecked(false);
            }
        });
        this.numeros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isVoz()) {
                    Hablar.leer(getString(R.string.configuracionpregunta_ckb_tipo7), TextToSpeech.QUEUE_FLUSH);
                    delay(100);
                }
                if(!existenSinSeleccionar(animales,cosas,dinosaurios,geometria,fyv,letras,sumas,restas)){
                    reset();
                    todos.setChecked(true);
                }else
                    todos.setChecked(false);
            }
        });
        this.sumas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isVoz()) {
                    Hablar.leer(getString(R.string.configuracionpregunta_ckb_tipo8), TextToSpeech.QUEUE_FLUSH);
                    delay(100);
                }
                if(!existenSinSeleccionar(animales,cosas,dinosaurios,geometria,fyv,letras,numeros,restas)){
                    reset();
                    todos.setChecked(true);
                }else
                    todos.setChecked(false);
            }
        });
        this.restas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isVoz()) {
                    Hablar.leer(getString(R.string.configuracionpregunta_ckb_tipo9), TextToSpeech.QUEUE_FLUSH);
                    delay(100);
                }
                if(!existenSinSeleccionar(animales,cosas,dinosaurios,geometria,fyv,letras,numeros,sumas)){
                    reset();
                    todos.setChecked(true);
                }else
                    todos.setChecked(false);
            }
        });
        this.todos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isVoz()) {
                    Hablar.leer(getString(R.string.configuracionpregunta_ckb_tipo10), TextToSpeech.QUEUE_FLUSH);
                    delay(100);
                }
                if(todos.isChecked())
                    reset();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new player is created on every resume because onPause releases the previous one.
        this.mpOk = MediaPlayer.create(this,R.raw.select);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Speech is stopped whenever the screen leaves the foreground.
        Hablar.detener();
        //Si existe el reproductor lo detengo y lo libero
        if( this.mpOk != null ) {
            this.mpOk.stop();
            this.mpOk.release();
        }
    }

    // --- PRIVATE METODOS ---

    private void setearTipos() {
        // Splits the stored string on '#' and checks every box whose resource text equals a token.
        // It is only called with a non-empty value other than "*".
        String tipos = Preferencia.getPreguntas(); //Obtengo la cadena de tipos de preguntas con un #
        List<String> preguntas = new ArrayList<>(); //Guardo cada palabra que separe por #

        //paso la cadena a un List de String y cada elemento es una palabra separada por #
        int i = 0, j=0;
        // The last character is never tested as a separator. For "A#B" (length 3), i runs over 0
        // and 1: at i=1 "A" is added and j becomes 2. The loop stops at i=2, and the line after it
        // adds "B".
        while( i<tipos.length()-1 ){
            if( tipos.subSequence(i,i+1).equals("#")){ //si existe un # guardo la palabra anterior y seteo j
                preguntas.add(tipos.substring(j,i));
                j = i+1;
            }
            i++;
        }
        // This also handles strings with no '#'. For "A", the loop finds nothing and this adds the
        // whole string.
        preguntas.add(tipos.substring(j)); //añado la ultima o única palabra de la cadena

        //recorro la lista y voy seleccionando los checkbox
        for( String pregunta : preguntas ){
            // Tokens are compared with the raw resource strings, not with the text on screen. This
            // is the same form obtenerTipos writes, so the case setting applied in setearTextos
            // does not affect matching. Unknown tokens are ignored.
            if(pregunta.equals(this.getResources().getString(R.string.configuracionpregunta_ckb_tipo1)))
                this.animales.setChecked(true);
            if(pregunta.equals(this.getResources().getString(R.string.configuracionpregunta_ckb_tipo2)))
                this.cosas.setChecked(true);
            if(pregunta.equals(this.getResources().getString(R.string.configuracionpregunta_ckb_tipo3)))
                this.dinosaurios.setChecked(true);
            if(pregunta.equals(this.getResources().getString(R.string.configuracionpregunta_ckb_tipo4)))
                this.geometria.setChecked(true);

            if(pregunta.equals(this.getResources().getString(R.string.configuracionpregunta_ckb_tipo5)))
                this.fyv.setChecked(true);
            if(pregunta.equals(this.getResources().getString(R.string.configuracionpregunta_ckb_tipo6)))
                this.letras.setChecked(true);
            if(pregunta.equals(this.getResources().getString(R.string.configuracionpregunta_ckb_tipo7)))
                this.numeros.setChecked(true);
            if(pregunta.equals(this.getResources().getString(R.string.configuracionpregunta_ckb_tipo8)))
                this.sumas.setChecked(true);
            if(pregunta.equals(this.getResources().getString(R.string.configuracionpregunta_ckb_tipo9)))
                this.restas.setChecked(true);
        }
    }

    /**
     * Builds the value stored for the selection. The categories are added in the fixed order tipo1
     * to tipo9, whatever order they were clicked in.
     */
    private String obtenerTipos(){
        String cadena = "";
        if(todos.isChecked())
            return "*";
        if(animales.isChecked())
            cadena = this.getResources().getString(R.string.configuracionpregunta_ckb_tipo1)+"#";
        if(cosas.isChecked())
            cadena += this.getResources().getString(R.string.configuracionpregunta_ckb_tipo2)+"#";
        if(dinosaurios.isChecked())
            cadena += this.getResources().getString(R.string.configuracionpregunta_ckb_tipo3)+"#";
        if(geometria.isChecked())
            cadena += this.getResources().getString(R.string.configuracionpregunta_ckb_tipo4)+"#";
        if(fyv.isChecked())
            cadena += this.getResources().getString(R.string.configuracionpregunta_ckb_tipo5)+"#";
        if(letras.isChecked())
            cadena += this.getResources().getString(R.string.configuracionpregunta_ckb_tipo6)+"#";
        if(numeros.isChecked())
            cadena += this.getResources().getString(R.string.configuracionpregunta_ckb_tipo7)+"#";
        if(sumas.isChecked())
            cadena += this.getResources().getString(R.string.configuracionpregunta_ckb_tipo8)+"#";
        if(restas.isChecked())
            cadena += this.getResources().getString(R.string.configuracionpregunta_ckb_tipo9)+"#";
        // Every token was written with a trailing '#', so removing one character drops the last
        // separator. For example, animales and sumas give "<tipo1>#<tipo8>#", which becomes
        // "<tipo1>#<tipo8>".
        if(!cadena.isEmpty())
            return cadena.substring(0,cadena.length()-1);
        return cadena;
    }

    /**
     * Returns true as soon as any of the eight boxes is unchecked. It returns false only when all
     * eight are checked.
     */
    private boolean existenSinSeleccionar(CheckBox ckb1,CheckBox ckb2,CheckBox ckb3,CheckBox ckb4,CheckBox ckb5,CheckBox ckb6,CheckBox ckb7,CheckBox ckb8){
        if( !ckb1.isChecked() )
            return true;
        if( !ckb2.isChecked() )
            return true;
        if( !ckb3.isChecked() )
            return true;
        if( !ckb4.isChecked() )
            return true;
        if( !ckb5.isChecked() )
            return true;
        if( !ckb6.isChecked() )
            return true;
        if( !ckb7.isChecked() )
            return true;
        if( !ckb8.isChecked() )
            return true;
        return false;
    }

    private void reset(){
        animales.setChecked(false);
        cosas.setChecked(false);
        dinosaurios.setChecked(false);
        geometria.setChecked(false);
        fyv.setChecked(false);
        letras.setChecked(false);
        numeros.setChecked(false);
        sumas.setChecked(false);
        restas.setChecked(false);
    }

    private void setearTextos(){
        this.toolbar.setTitle(Utilitarios.mayusculas(this.getString(R.string.configuracionpreguntas_lbl_titulo), Preferencia.isMayuscula()));
        this.lblSubtitulo.setText(Utilitarios.mayusculas(this.getString(R.string.configuracionpreguntas_lbl_subtitulo), Preferencia.isMayuscula()));
        this.animales.setText(Utilitarios.mayusculas(this.getString(R.string.configuracionpregunta_ckb_tipo1), Preferencia.isMayuscula()));
        this.cosas.setText(Utilitarios.mayusculas(this.getString(R.string.configuracionpregunta_ckb_tipo2), Preferencia.isMayuscula()));
        this.dinosaurios.setText(Utilitarios.mayusculas(this.getString(R.string.configuracionpregunta_ckb_tipo3), Preferencia.isMayuscula()));
        this.geometria.setText(Utilitarios.mayusculas(this.getString(R.string.configuracionpregunta_ckb_tipo4), Preferencia.isMayuscula()));
        this.fyv.setText(Utilitarios.mayusculas(this.getString(R.string.configuracionpregunta_ckb_tipo5), Preferencia.isMayuscula()));
        this.letras.setText(Utilitarios.mayusculas(this.getString(R.string.configuracionpregunta_ckb_tipo6), Preferencia.isMayuscula()));
        this.numeros.setText(Utilitarios.mayusculas(this.getString(R.string.configuracionpregunta_ckb_tipo7), Preferencia.isMayuscula()));
        this.sumas.setText(Utilitarios.mayusculas(this.getString(R.string.configuracionpregunta_ckb_tipo8), Preferencia.isMayuscula()));
        this.restas.setText(Utilitarios.mayusculas(this.getString(R.string.configuracionpregunta_ckb_tipo9), Preferencia.isMayuscula()));
        this.todos.setText(Utilitarios.mayusculas(this.getString(R.string.configuracionpregunta_ckb_tipo10), Preferencia.isMayuscula()));
    }

    /**
     * Blocks the calling thread for the given number of milliseconds. All callers here are click
     * listeners, so that is the UI thread. If the sleep is interrupted, the stack trace is printed
     * and the pause ends early.
     */
    private void delay(int milisegundos){
        try { Thread.sleep(milisegundos); } catch (InterruptedException e) {e.printStackTrace();}
    }

}
