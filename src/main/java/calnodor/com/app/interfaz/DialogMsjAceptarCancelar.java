/*
 * Floating confirmation screen that shows the msj extra and reads the title and message aloud when
 * voice is on. It returns the user's choice to the caller. Both buttons finish with RESULT_OK and
 * put a boolean respuesta extra, true for accept and false for cancel, so callers must read that
 * extra rather than the result code. The click sound player exists only between onResume and
 * onPause.
 */
package calnodor.com.app.interfaz;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Utilitarios;

/**
 * PANTALLA DE MENSAJES FLOTANTES PROPÓSITOS GENERALES
 * CON BOTONES DE ACEPTAR Y CANCELAR.
 */

public class DialogMsjAceptarCancelar extends AppCompatActivity {

    //Sonidos
    private MediaPlayer mpOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_msj_aceptar_cancelar);
        Toolbar toolbar = findViewById(R.id.toolbar_dialog_msj_aceptar_cancelar);
        TextView mensaje = findViewById(R.id.dialog_msj_aceptar_cancelar_lbl_msj);
        toolbar.setTitle(Utilitarios.mayusculas(getString(R.string.dialog_msj_aceptar_cancelar_titulo), Preferencia.isMayuscula()));
        // Declared final so the message tap handler can read the same text aloud later.
        final String msj = getIntent().getStringExtra("msj");
        mensaje.setText(Utilitarios.mayusculas(msj,Preferencia.isMayuscula()));

        if(Preferencia.isVoz()){
            Hablar.detener();
            // On entry the title and message are spoken together, separated by a newline, after
            // any earlier speech is stopped.
            Hablar.leer(getString(R.string.dialog_msj_aceptar_cancelar_titulo) +"\n"+msj,TextToSpeech.QUEUE_FLUSH);  //Leer
        }

        final Button aceptar = findViewById(R.id.dialog_msj_aceptar_cancelar_btn_aceptar);
        // System click sounds are off on both buttons so only the custom sound plays.
        aceptar.setSoundEffectsEnabled(false);


        final Button cancelar = findViewById(R.id.dialog_msj_aceptar_cancelar_btn_cancelar);
        cancelar.setSoundEffectsEnabled(false);

     /*
     ****************************************************
     * EVENTOS TOUCH
     *****************************************************
     */

        toolbar.setOnClickListener(new View.OnClickListener() {
            // Tapping the title or the message repeats just that part when voice is on.
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.dialog_msj_aceptar_cancelar_titulo),TextToSpeech.QUEUE_FLUSH);  //Leer
                }
            }
        });

        mensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(msj,TextToSpeech.QUEUE_FLUSH);  //Leer
                }
            }
        });

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //SONIDO
                mpOk.start();

                // PAUSA EN MILISEGUNDOS PARA DEJAR SONAR EL EFECTO ANTES DE CERRAR
                try {
                    // The 150 ms sleep blocks the main thread so the sound begins before the
                    // screen closes.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // PREPARAMOS UN OBJETO INTENT PARA DEVOLVER LA RESPUESTA
                Intent intent = new Intent();
                intent.putExtra("respuesta", true);

                // The result is set before finish so it reaches the caller's onActivityResult.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //SONIDO
                mpOk.start();

                // PAUSA EN MILISEGUNDOS PARA DEJAR SONAR EL EFECTO ANTES DE CERRAR
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // PREPARAMOS UN OBJETO INTENT PARA DEVOLVER LA RESPUESTA
                Intent intent = new Intent();
                intent.putExtra("respuesta", false);

                // Cancel also reports RESULT_OK; only respuesta being false tells it apart from
                // accept.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-created on each resume because onPause releases it.
        mpOk = MediaPlayer.create(this, R.raw.select);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mpOk != null){
            mpOk.stop();
            mpOk.release();
        }
        // Stops speech so the announcement does not keep running once the dialog is paused.
        Hablar.detener();
    }

    /**
     * The empty body swallows the back key, so the dialog can only be closed with one of its two
     * buttons and always returns an answer.
     */
    @Override
    public void onBackPressed() {
        // ANULO EL COMPORTAMIENTO DEL MÉTODO PARA QUE NO CIERRE LA ACTIVITY
    }
}
