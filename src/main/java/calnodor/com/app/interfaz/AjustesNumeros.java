/*
 * Screen for editing the game time kept in Preferencia. It opens with the current value in a text
 * field. Accept parses the trimmed text and, only when the number differs, stores it both in the
 * preference and in the database; both buttons then close the screen. A click sound is created in
 * onResume and released in onPause, and tapping the toolbar reads the title aloud when voice is
 * enabled.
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
import android.widget.EditText;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

public class AjustesNumeros extends AppCompatActivity {

    /**
     * Click sound player, created in onResume and stopped and released in onPause, so it exists
     * only while the screen is in the foreground.
     */
    private MediaPlayer mpOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ajustes_numeros);

        Toolbar toolbar = (Toolbar) findViewById(R.id.ajustesnumeros_toolbar);
        toolbar.setTitle(Utilitarios.mayusculas(getString(R.string.ajustesnumeros_lbl_titulo),
                Preferencia.isMayuscula()));

        final EditText numero = (EditText) findViewById(R.id.ajustesnumeros_txt_tiempo);
        // Prefilling with the stored value means that accepting without editing parses the same
        // number, and nothing is written.
        numero.setText(String.valueOf(Preferencia.getTiempoJuego()));

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Preferencia.isVoz()) {
                    Hablar.detener();
                    Hablar.leer(getString(R.string.ajustesnumeros_lbl_titulo), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        Button aceptar = (Button) findViewById(R.id.ajustesnumeros_btn_aceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Preferencia.isSonido()) {
                    mpOk.start();
                    // Pauses the UI thread for 150 ms so the click sound can start before finish
                    // closes the screen.
                    AjustesNumeros.this.delay(150);
                }
                String num = numero.getText().toString().trim();
                Intent resultIntent = new Intent();
                // Empty or blank input keeps the current time. For example, "  45 " trims to "45",
                // and 45 is stored when the saved value was 30.
                if (!num.isEmpty()) {
                    int n = Integer.parseInt(num);
                    // Both writes happen together only on a change, so the in-memory preference
                    // and the database row stay equal.
                    if (n != Preferencia.getTiempoJuego()) {
                        Preferencia.setTiempoJuego(n);
                        GestorDB.actualizarAjustesTiempoJuego(Database.getDatabase(getApplicationContext()), n);
                    }
                }
                finish();
            }
        });

        Button cancelar = (Button) findViewById(R.id.ajustesnumeros_btn_cancelar);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Preferencia.isSonido()) {
                    mpOk.start();
                    AjustesNumeros.this.delay(150);
                }
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mpOk = MediaPlayer.create(this, R.raw.select);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mpOk != null) {
            mpOk.stop();
            mpOk.release();
        }
        // Cuts off any title reading still in progress when the screen leaves the foreground.
        Hablar.detener();
    }

    /**
     * Blocks the calling thread for the given milliseconds. An interruption is printed and simply
     * ends the wait early.
     */
    private void delay(int milisegundos) {
        try {
            Thread.sleep(milisegundos);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
