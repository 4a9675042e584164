/*
 * Shows the user's new level and, in the background, plays a level-up sound and saves that level
 * to the local database and to the server. If the server update can't be sent, it is queued
 * instead. Tapping the message or the number reads it aloud when voice is enabled. Leaving through
 * the accept button or back calls verificar, which may open the rank screen or, failing that, the
 * achievement screen, depending on the user's points. The click player is created in onResume and
 * released in onPause, so the accept handler relies on the activity having been resumed.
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

public class Nivel extends AppCompatActivity {
    /**
     * mp plays the level sound from the background task; mpOk plays the click sound and is
     * recreated on every resume.
     */
    private MediaPlayer mp,mpOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_nivel);

        // The task reads Usuario.getNivel() just as the label below does, so the screen shows the
        // same value that is stored and sent.
        new updateNivel().execute();

        final TextView mensaje = (TextView)findViewById(R.id.nivel_lbl_mensaje);
        mensaje.setText(Utilitarios.mayusculas(getString(R.string.nivel_lbl_mensaje),Preferencia.isMayuscula()));

        final TextView nivel = (TextView)findViewById(R.id.nivel_lbl_nivel);

        nivel.setText(String.valueOf(Usuario.getNivel()));

        mensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    // QUEUE_FLUSH drops any speech still pending, so repeated taps don't pile up.
                    Hablar.leer(getString(R.string.nivel_lbl_mensaje),TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        nivel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(nivel.getText().toString(),TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        Button aceptar = (Button)findViewById(R.id.nivel_btn_aceptar);

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isSonido()){
                    mpOk.start();
                    // A short pause lets the click sound start before the screen closes.
                    delay(150);
                }
                finish();
                // Runs after finish() is requested, so any rank or achievement screen opens in
                // place of this one.
                verificar();
            }
        });
    }

    private class updateNivel extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... params) {
            // Audio and saving are in separate try blocks, so a missing or unreadable sound asset
            // does not stop the level from being saved; failures in either block are ignored.
            try{
                mp = new MediaPlayer();
                final AssetFileDescriptor descriptor = getAssets().openFd("nivel.mp3");
                mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                mp.prepare();
                mp.start();
            }
            catch (Exception ex){

            }
            try{
                GestorDB.actualizarNivelUsuario(Database.getDatabase(getApplicationContext()),Usuario.getNivel());

                boolean enviado = false;
                List<String> datos = new ArrayList<>();
                // The same statement is either sent now or stored with nuevoDatoServer for a later
                // send.
                String cadena = "UPDATE usuarios_datos SET nivel="+String.valueOf(Usuario.getNivel())+" WHERE idUser="+String.valueOf(Configuracion.getIdUser());
                datos.add(cadena);

                if(Utilitarios.hayInternet(getApplicationContext())){
                    if(JSON.enviarDatosServer(datos))
                        enviado=true;
                }

                // Sin conexion o envio fallido: se guarda para enviarlo mas tarde
                if(!enviado){
                    GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()),cadena);
                }
            }
            catch (Exception ex){

            }

            return null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        mpOk = MediaPlayer.create(this,R.raw.select);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mpOk!=null){
            mpOk.stop();
            mpOk.release();
        }

        if(mp!=null){
            mp.stop();
            mp.release();
            mp = null;
        }

        Hablar.detener();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        verificar();
    }

    private void verificar(){
        // A rank-up takes priority: when both conditions hold, only the rank screen opens.
        // Example: rank points 100 and hasta 5 give a threshold of 500; a user with 520 points
        // moves on only if a rank with the next id exists in the database.
        boolean rango = false;
        if(Usuario.getPuntos()>=(Usuario.getRango().getPuntos()*Usuario.getRango().getHasta())
                && GestorDB.obtenerRango(Database.getDatabase(getApplicationContext()),Usuario.getRango().getId()+1)!=null){
            rango=true;
            Intent siguiente = new Intent(getApplicationContext(),calnodor.com.app.interfaz.Rango.class);
            startActivity(siguiente);
        }

        // Usuario.getLogros() is used as an index into the thresholds array, and the length check
        // keeps it in bounds once every entry has been reached. Example: with logros 2, the user
        // needs at least getLogros()[2] points.
        if(Usuario.getLogros()<Utilitarios.getLogros().length && Usuario.getPuntos()>=Utilitarios.getLogros()[Usuario.getLogros()]){
            if(!rango){
                Intent siguiente = new Intent(getApplicationContext(),Logro.class);
                startActivity(siguiente);
            }
        }
    }

    private void delay(int milisegundos){
        try {
            // Blocks the calling thread, which here is the UI thread, since it is called from
            // click handlers.
            Thread.sleep(milisegundos);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }
}
