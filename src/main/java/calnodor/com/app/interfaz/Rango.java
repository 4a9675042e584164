/*
 * Shows the rank-up screen. On creation it advances the user's rank by one, both in the in-memory
 * Usuario and, through the updateRango task, in the local database and on the server, while a rank
 * sound plays. Labels are read aloud on tap when voice is on. Accepting or going back closes the
 * screen and then opens the Logro screen if the user's points reach the next achievement
 * threshold.
 */
package calnodor.com.app.interfaz;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.JSON;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Usuario;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Actividad Rango
 *
 */

public class Rango extends AppCompatActivity {
    /**
     * mp plays the rank asset sound and is created inside the background task; mpOk is the click
     * sound, recreated in every onResume and released in onPause.
     */
    private MediaPlayer mp, mpOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_rango);

        // The current id is read before Usuario's rank is replaced. The task receives this old id
        // and adds one itself, so both paths use the same new rank: old id 3 gives rank 4.
        int rangoAnterior = Usuario.getRango().getId();
        Usuario.setRango(GestorDB.obtenerRango(Database.getDatabase(getApplicationContext()), rangoAnterior + 1));
        new updateRango().execute(rangoAnterior);
        TextView mensajeRango = (TextView) findViewById(R.id.rango_lbl_mensaje);
        mensajeRango.setText(Utilitarios.mayusculas(getString(R.string.nivel_lbl_mensaje), Preferencia.isMayuscula()));
        final TextView rango = (TextView) findViewById(R.id.rango_lbl_rango);
        // The rank's name field holds a string resource id as text, so it is parsed to int and
        // resolved with getString; a non-numeric name throws NumberFormatException here.
        rango.setText(Utilitarios.mayusculas(getString(Integer.parseInt(Usuario.getRango().getNombre())), Preferencia.isMayuscula()));
        Button aceptar = (Button) findViewById(R.id.rango_btn_aceptar);



        mensajeRango.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With voice enabled, any speech in progress is stopped and the message is read
                // with QUEUE_FLUSH, replacing anything queued.
                if (Preferencia.isVoz()) {
                    Hablar.detener();
                    Hablar.leer(getString(R.string.nivel_lbl_mensaje), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        rango.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Preferencia.isVoz()) {
                    Hablar.detener();
                    Hablar.leer(rango.getText().toString(), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Preferencia.isSonido()) {
                    mpOk.start();
                    // Blocks the UI thread for 150 ms so the click sound can start before the
                    // activity finishes.
                    delay(150);
                }
                // verificar runs after finish(), so a Logro activity started there opens as this
                // screen closes.
                finish();
                verificar();
            }
        });
    }

    protected void onResume(){
        super.onResume();
        mpOk = MediaPlayer.create(this, R.raw.select);
    }

    protected void onPause(){
        super.onPause();
        if(mpOk!=null) {
            mpOk.stop();
            mpOk.release();
        }
        // mp is nulled after release but mpOk is not, so the click handler relies on onResume
        // having created a new mpOk since the last onPause.
        if(mp!=null){
            mp.stop();
            mp.release();
            mp = null;
        }
        Hablar.detener();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        verificar();
    }

    /* PRIVATE */
    private void verificar() {
        // Usuario.getLogros() is the index of the next achievement threshold, and the length check
        // stops the lookup once every threshold is passed. Example: with 5 thresholds and 2
        // achievements earned, Logro opens when points reach the third threshold.
        if (Usuario.getLogros() < Utilitarios.getLogros().length && Usuario.getPuntos() >= Utilitarios.getLogros()[Usuario.getLogros()])
            startActivity(new Intent(getApplicationContext(), Logro.class));
    }
    private void delay(int milisegundos){
        try
        {
            Thread.sleep(milisegundos);
        }
        catch(InterruptedException ie)
        {
            ie.printStackTrace();
        }
    }

    /**
     * Clase updateRango
     *
     * Actualiza rango del usuario en BD, JSON y Servidor
     *
     */
    private class updateRango extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... datos) {
            try {
                // Playback failures, such as a missing asset, are swallowed so the rank update
                // below still runs.
                mp = new MediaPlayer();
                AssetFileDescriptor afd = getAssets().openFd("rango.mp3");
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mp.prepare();
                mp.start();
            } catch (Exception e) {

            }
            try {
                int rango = datos[0] + 1; //Rango de nivel
                GestorDB.actualizarRangoUsuario(Database.getDatabase(getApplicationContext()), rango);
                List<String> consultaServer = new ArrayList<String>();
                // This text is what gets sent or queued. For example, rank 4 and user id 7 give
                // UPDATE usuarios_datos SET rango=4 WHERE idUser=7.
                String consulta = "UPDATE usuarios_datos SET rango=" + String.valueOf(rango) + " WHERE idUser=" + String.valueOf(Configuracion.getIdUser());
                consultaServer.add(consulta);
                // A send is attempted only when there is internet. If there is none, or
                // enviarDatosServer returns false, the query is stored locally with
                // nuevoDatoServer.
                if (!(Utilitarios.hayInternet(getApplicationContext()) && JSON.enviarDatosServer(consultaServer)))
                    GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()),consulta);
            } catch (Exception e) {

            }
            return null;
        }
    }
}
