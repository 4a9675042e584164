/*
 * Shows the achievement screen for the user's next achievement and records it. onCreate passes the
 * current count from Usuario to the updateLogro task and loads the matching image through Glide,
 * and only then adds one to the in-memory count. The background task plays an asset sound, stores
 * count+1 locally and sends an UPDATE to the server, or hands it to GestorDB.nuevoDatoServer when
 * there is no connection or the send fails. When the task ends, actualizarElementos uses the
 * stored value to enable a game element. mpOk exists only between onResume and onPause.
 */
package calnodor.com.app.interfaz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.JSON;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Usuario;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Permite mostrar el logro obtenido
 */
public class Logro extends AppCompatActivity {

    //Componentes
    private MediaPlayer mpOk,mp;
    /**
     * Written by updateLogro on its worker thread as count+1. It is read in actualizarElementos,
     * which runs from onPostExecute after doInBackground has finished.
     */
    private int logro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the call fails.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_logro);

        //Componentes
        Toolbar barraSuperior = (Toolbar) findViewById(R.id.logros_toolbar);
        barraSuperior.setTitle(Utilitarios.mayusculas(getString(R.string.logros_lbl_titulo),Preferencia.isMayuscula()));
        // The task and the image lookup both get the count from before the increment on the next
        // lines. For example, with 2 stored achievements the image is the one for 2, and the task
        // writes 3.
        new updateLogro().execute(Usuario.getLogros());
        ImageView imagenLogro = (ImageView) findViewById(R.id.logros_imv_logro);
        int idLogro = Utilitarios.obtenerLogro(Usuario.getLogros());
        cargar(idLogro,imagenLogro);
        // Keeps the in-memory count equal to the value the task saves (params[0] + 1).
        Usuario.setLogros(Usuario.getLogros() + 1);

        barraSuperior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.logros_lbl_titulo),TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        //Aceptar
        Button aceptar = (Button) findViewById(R.id.logros_btn_aceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isSonido()){
                    mpOk.start();
                    // The 150 ms pause lets the click sound start before finish() closes the
                    // screen. It blocks the thread it runs on.
                    delay(150);
                }
                finish();
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Created again on each resume because onPause releases it.
        mpOk = MediaPlayer.create(this,R.raw.select);
    }

    @Override
    protected void onPause(){
        super.onPause();
        if(mpOk != null){
            mpOk.stop();
            mpOk.release();
        }
        if(mp != null){
            mp.stop();
            mp.release();
            // Setting it to null means a later pause will not stop or release the same player
            // twice.
            mp = null;
        }
        Hablar.detener();
    }

    /**
     * Permite hacer una pausa en la ejecuccion
     * @param mSec Pausa en milisegundos
     */
    private void delay(int mSec){
        //Realizar pausa
        try {
            Thread.sleep(mSec);
        } catch (InterruptedException e) {
            // An interruption only prints the trace, so the pause can end early.
            e.printStackTrace();
        }
    }

    /**
     * Permite cargar la imagen del logro con el uso de Glide
     * @param imagen Imagen a cargar
     * @param imv Vista donde se muestra la imagen
     */
    private void cargar(int imagen,ImageView imv) {
        try {
            // Caching on disk and in memory is turned off, so the resource is decoded each time.
            // The 0.1f thumbnail shows a one-tenth-size preview first. Load errors are only
            // logged.
            Glide.with(this)
                    .load(imagen)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .thumbnail(0.1f)
                    .into(imv);
        } catch (Exception ex) {
            Log.d("#######","ERROR GLIDE: "+ex.getMessage());
        }
    }

    /**
     * Este AsyncTask actualizara los logros obtenidos
     */
    private class updateLogro extends AsyncTask<Integer,Void,Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            try {
                // The player is prepared synchronously on the worker thread and then started. Any
                // failure is ignored so the database update below still runs. onPause releases
                // this same field.
                mp = new MediaPlayer();
                AssetFileDescriptor afd = getAssets().openFd("logro.mp3");
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closing the descriptor is done once setDataSource has received its file
                // descriptor, offset and length.
                afd.close();
                mp.prepare();
                mp.start();
            }catch (Exception ex){

            }
            try {
                // For example, params[0] = 4 gives logro = 5.
                logro = params[0] + 1;

                // The local database is updated first, whether or not the server can be reached.
                GestorDB.actualizarLogrosUsuario(Database.getDatabase(getApplicationContext()), logro );

                List<String> sentencias = new ArrayList<>();
                String sentencia = "UPDATE usuarios_datos SET logros="+String.valueOf(logro) + " WHERE idUser="+String.valueOf(Configuracion.getIdUser());
                sentencias.add(sentencia);
                boolean enviado = false;
                // Because of the short-circuit, the server send is attempted only when hayInternet
                // reports a connection.
                if (Utilitarios.hayInternet(getApplicationContext()) && JSON.enviarDatosServer(sentencias)){
                    enviado = true;
                }
                if(!enviado){
                    // The same statement text is kept locally when the send was skipped or
                    // returned false.
                    GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()),sentencia);
                }

            }catch (Exception ex){

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void resultado) {
            super.onPostExecute(resultado);
            // Runs on the main thread even if doInBackground ignored an exception.
            actualizarElementos();
        }
    }

    /**
     * Permite habilitar elementos cuando se han ganado retos
     * para poder ser utilizados en el juego
     */
    private void actualizarElementos(){
        String elemento = "";
        // Maps the new achievement number to an element name. For example, 4 gives "vaca". Numbers
        // outside 2–7 leave elemento at its initial value.
        switch (logro){
            case 2: elemento = "pelota";
                break;
            case 3: elemento = "loro";
                break;
            case 4: elemento = "vaca";
                break;
            case 5: elemento = "ogro";
                break;
            case 6: elemento = "dinosaurio";
                break;
            case 7: elemento = "esqueleto";
                break;
            default:break;
        }

        // Achievement 1 or lower enables nothing. Above 7 the call still runs, with elemento
        // unchanged from its initial value.
        if(logro > 1){
            GestorDB.actualizarEstadoElemento(Database.getDatabase(getApplicationContext()),1,elemento);
        }

    }

}
