/*
 * Shows a floating message taken from the intent extra msj under a fixed title and closes when its
 * single button is pressed, without setting a result.
 */
package calnodor.com.app.interfaz;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Utilitarios;

/**
 * PANTALLA DE MENSAJES FLOTANTES PROPÓSITOS GENERALES
 * CON BOTÓN ÚNICO DE ACEPTAR.
 */

public class DialogMsjAceptar extends AppCompatActivity {

    //Sonidos
    private MediaPlayer mpOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_msj_aceptar);
        Toolbar toolbar = findViewById(R.id.toolbar_dialog_msj_aceptar);
        TextView mensaje = findViewById(R.id.dialog_msj_aceptar_lbl_msj);
        toolbar.setTitle(Utilitarios.mayusculas(getString(R.string.dialog_msj_aceptar_titulo), Preferencia.isMayuscula()));
        String msj = getIntent().getStringExtra("msj");
        // Title and message both go through mayusculas, so their case follows the user's
        // preference.
        mensaje.setText(Utilitarios.mayusculas(msj,Preferencia.isMayuscula()));

        Button aceptar = findViewById(R.id.dialog_msj_aceptar_btn_aceptar);
        // The system click sound is turned off so only the custom sound is heard.
        aceptar.setSoundEffectsEnabled(false);

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //SONIDO
                mpOk.start();

                // PAUSA EN MILISEGUNDOS PARA DEJAR SONAR EL EFECTO ANTES DE CERRAR
                try {
                    // The sound plays whatever the sound preference is; the 150 ms sleep on the
                    // main thread lets it start before finish closes the screen.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Created on each resume because onPause releases it, so the button uses a live player
        // while the screen is visible.
        mpOk = MediaPlayer.create(this, R.raw.select);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mpOk != null){
            mpOk.stop();
            mpOk.release();
        }
    }
}
