/*
 * Shows a full-screen about page made of a toolbar and a column of labels. Each label's text is a
 * string resource passed through Utilitarios.mayusculas with the uppercase preference. When the
 * voice preference is on, opening the page announces it. Tapping the toolbar or any label stops
 * current speech and reads that item's resource aloud through Hablar. Speech is stopped again when
 * the activity pauses, so nothing keeps talking after the user leaves. No state is kept in fields.
 * Every lookup and listener is set up once in onCreate.
 */
package calnodor.com.app.interfaz;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Utilitarios;

public class AcercaDe extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this screen; the flag is set before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_acerca_de);

        // These lookups must follow setContentView, since findViewById searches the inflated
        // layout and returns null before it exists.
        Toolbar toolbar = (Toolbar) findViewById(R.id.acercade_toolbar);
        final TextView lblBienvenido = (TextView) findViewById(R.id.acercade_lbl_bienvenido);
        final TextView lblParrafo1 = (TextView) findViewById(R.id.acercade_lbl_parrafo1);
        final TextView lblParrafo2 = (TextView) findViewById(R.id.acercade_lbl_parrafo2);
        final TextView lblParrafo3 = (TextView) findViewById(R.id.acercade_lbl_parrafo3);
        final TextView lblHistoria = (TextView) findViewById(R.id.acercade_lbl_historia);
        final TextView lblParrafo4 = (TextView) findViewById(R.id.acercade_lbl_parrafo4);
        final TextView lblCaracteristicas = (TextView) findViewById(R.id.acercade_lbl_caracteristicas);
        final TextView lblParrafo5 = (TextView) findViewById(R.id.acercade_lbl_parrafo5);
        final TextView lblDiagnosticos = (TextView) findViewById(R.id.acercade_lbl_diagnosticos);
        final TextView lblParrafo6 = (TextView) findViewById(R.id.acercade_lbl_parrafo6);
        final TextView lblParrafo7 = (TextView) findViewById(R.id.acercade_lbl_parrafo7);
        final TextView lblSitio = (TextView) findViewById(R.id.acercade_lbl_sitio);

        //text
        toolbar.setTitle(Utilitarios.mayusculas(getString(R.string.acercade_lbl_titulo), Preferencia.isMayuscula()));
        // The uppercase preference is read once here, at creation, so a change made elsewhere only
        // shows after the activity is created again.
        lblBienvenido.setText(Utilitarios.mayusculas(getString(R.string.acercade_lbl_bienvenido), Preferencia.isMayuscula()));
        lblParrafo1.setText(Utilitarios.mayusculas(getString(R.string.acercade_lbl_parrafo1), Preferencia.isMayuscula()));
        lblParrafo2.setText(Utilitarios.mayusculas(getString(R.string.acercade_lbl_parrafo2), Preferencia.isMayuscula()));
        lblParrafo3.setText(Utilitarios.mayusculas(getString(R.string.acercade_lbl_parrafo3), Preferencia.isMayuscula()));
        lblHistoria.setText(Utilitarios.mayusculas(getString(R.string.acercade_lbl_historia), Preferencia.isMayuscula()));
        lblParrafo4.setText(Utilitarios.mayusculas(getString(R.string.acercade_lbl_parrafo4), Preferencia.isMayuscula()));
        lblCaracteristicas.setText(Utilitarios.mayusculas(getString(R.string.acercade_lbl_caracteristicas), Preferencia.isMayuscula()));
        lblParrafo5.setText(Utilitarios.mayusculas(getString(R.string.acercade_lbl_parrafo5), Preferencia.isMayuscula()));
        lblDiagnosticos.setText(Utilitarios.mayusculas(getString(R.string.acercade_lbl_diagnosticos), Preferencia.isMayuscula()));
        lblParrafo6.setText(Utilitarios.mayusculas(getString(R.string.acercade_lbl_parrafo6), Preferencia.isMayuscula()));
        lblParrafo7.setText(Utilitarios.mayusculas(getString(R.string.acercade_lbl_parrafo7), Preferencia.isMayuscula()));

        // leer
        if(Preferencia.isVoz()){
            // The opening announcement reads principal_btn_acerca, not the toolbar title resource.
            // Detener runs first so earlier speech is cut before the queue is flushed.
            Hablar.detener();
            Hablar.leer(getString(R.string.principal_btn_acerca), TextToSpeech.QUEUE_FLUSH);
        }

        // click
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isVoz is checked on every tap, not captured at creation, so the current
                // preference always decides whether anything is spoken.
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    // The spoken text is the raw resource from getString, not the uppercased text
                    // shown on screen, so the speech engine never receives the mayusculas version.
                    Hablar.leer(getString(R.string.acercade_lbl_titulo), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        // Each label listener follows the same pattern as the toolbar: check voice, stop speech,
        // then speak that label's own resource with QUEUE_FLUSH so it replaces whatever was
        // queued.
        lblBienvenido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.acercade_lbl_bienvenido), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        lblParrafo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.acercade_lbl_parrafo1), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        lblParrafo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.acercade_lbl_parrafo2), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        lblParrafo3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.acercade_lbl_parrafo3), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        // Section headings such as this one are readable on tap just like the paragraphs, so each
        // visible text has its own listener.
        lblHistoria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.acercade_lbl_historia), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        lblParrafo4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.acercade_lbl_parrafo4), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        lblCaracteristicas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.acercade_lbl_caracteristicas), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        lblParrafo5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.acercade_lbl_parrafo5), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        lblDiagnosticos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.acercade_lbl_diagnosticos), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        lblParrafo6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.acercade_lbl_parrafo6), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        lblParrafo7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.acercade_lbl_parrafo7), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops speech when the screen loses focus; otherwise a long paragraph could keep being
        // read over the next screen.
        Hablar.detener();
    }
}
