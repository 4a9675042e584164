/*
 * Runs the main menu screen. On creation it prepares the question generator, starts a background
 * task that inserts an access row and then rewrites it once a minute, and wires the photo, site,
 * buy and title images, the three menu buttons and the message label to a click sound, speech or
 * other screens. onResume recreates the click sound, button texts, rotating message timer and user
 * photo, and reloads the title image if the language preference changed. onPause releases the
 * sound and stops speech and the message timer, while onDestroy cancels the session task and
 * timer. The location from the launching intent goes into the access row and on to the map screen.
 */
package calnodor.com.app.interfaz;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.interfaz.mis_controles.ImagenCircular;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Usuario;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.modelo.generador_preguntas.GeneradorPreguntas;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Principal extends AppCompatActivity {

    // Mensajes informativos
    private int[] mensajes = {R.string.principal_msj1,  R.string.principal_msj2,                                                           R.string.principal_msj3,  R.string.principal_msj4};

    // Componentes de la Interfaz Grafica
    private ImageView imvFoto, imvSitio, imvComprar, imvTitulo;
    private Button btnJugar, btnOpciones, btnAcerca;
    private TextView lblMensajes;

    // Timer para los mensajes constantes
    private MediaPlayer mpOk;
    private Timer timerMsj;
    private TimerTask tareaMsj;
    private boolean pausa = false;
    /**
     * Set on the first message tick; like saludoDemo and indexMsj it is not reset on pause, so the
     * greeting is shown and spoken once per activity instance and the rotation resumes where it
     * stopped.
     */
    private boolean saludo = false;
    /**
     * Set on the second tick, which changes nothing on screen, so the greeting stays visible for
     * two 4 s periods before the rotating messages start.
     */
    private boolean saludoDemo = false;
    private int indexMsj = 0;

    /**
     * Read from the intent extras, 0 when absent; used for the zone lookup of the access row and
     * forwarded to Mapas.
     */
    private double latitud, longitud;

    /**
     * tiempoSesion counts session timer ticks; idDatos is the id returned by the insert and handed
     * to every later update of the same row.
     */
    private int tiempoSesion = 0, idDatos;
    /**
     * Kept so every update writes the same start date as the original insert.
     */
    private long fechaInicioSesion;
    private String[] zona;
    private Timer timerSesion;
    private TimerTask tareaSesion;
    private SesionUser sesionUser;
    /**
     * Language cached here and compared in onResume to detect a preference change made while
     * another screen was on top.
     */
    private int idioma;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_principal);

        // The context is handed to the static generator before the filter and question generation
        // calls, which run in this order.
        GeneradorPreguntas.setContext(getApplicationContext());
        GeneradorPreguntas.generarFiltros();
        GeneradorPreguntas.generarPreguntas();

        idioma = Preferencia.getIdioma();
        sesionUser = new SesionUser();
        // Runs the access row insert off the UI thread; the per-minute timer is started only from
        // its onPostExecute.
        sesionUser.execute();

        // vincular componentes
        imvFoto = (ImageView)findViewById(R.id.principal_imv_foto);
        imvSitio = (ImageView)findViewById(R.id.principal_imv_sitio);
        imvComprar = (ImageView)findViewById(R.id.principal_imv_comprar);
        imvTitulo = (ImageView)findViewById(R.id.principal_imv_titulo);
        btnJugar = (Button)findViewById(R.id.principal_btn_jugar);
        btnOpciones = (Button)findViewById(R.id.principal_btn_opciones);
        btnAcerca = (Button)findViewById(R.id.principal_btn_acerca);
        lblMensajes = (TextView)findViewById(R.id.principal_lbl_avisos);

        latitud = getIntent().getDoubleExtra("latitud", 0);
        longitud = getIntent().getDoubleExtra("longitud", 0);

        // carga la tipografia desde los recursos
        cambiarFont();

        // Recolecta los logros
        if(Usuario.getLogros() == 0) {
            Intent i = new Intent(getApplicationContext(), Logro.class);
            startActivity(i);
        }

        // Caso especial para version demo
        if(Configuracion.getAccesosDisponibles() <= 5) {
            Intent i = new Intent(getApplicationContext(), DialogMsjAceptar.class);
            i.putExtra("msj", (getString(R.string.dialog_msj_aceptar_lbl_version_prueba) + " " + String.valueOf(Configuracion.getAccesosDisponibles())));
            startActivity(i);
        }

        imageTitulo();

        imvFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same pattern recurs in each listener: the click sound only plays when the
                // sound preference is on, and the 150 ms pause gives it a head start before the
                // next screen opens.
                if(Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }
                Intent i = new Intent(getApplicationContext(), DatosJugador.class);
                startActivity(i);
            }
        });

        imvSitio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.estudio.example"));
                startActivity(browserIntent);
            }
        });

        imvComprar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }
                Intent i = new Intent(getApplicationContext(), Comprar.class);
                startActivity(i);
            }
        });

        imvTitulo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Speech is stopped first so QUEUE_FLUSH replaces whatever is being read with the
                // title text.
                if(Preferencia.isVoz()) {
                    Hablar.detener();
                    Hablar.leer(getString(R.string.principal_lbl_titulo), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        /**
         *  Boton Jugar
         *  Inicia la actividad Mapa
         */
        btnJugar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }

                // Only a positive access count opens the map, carrying the stored coordinates;
                // zero or below opens the end-of-trial screen.
                if(Configuracion.getAccesosDisponibles() > 0) {
                    Intent i = new Intent(getApplicationContext(), Mapas.class);
                    i.putExtra("latitud", latitud);
                    i.putExtra("longitud", longitud);
                    startActivity(i);
                }
                else {
                    Intent i = new Intent(getApplicationContext(), VersionDemoFinalizada.class);
                    startActivity(i);
                }
            }
        });

        /**
         *  Boton Opciones
         *  Inicia la actividad Opciones
         */
        btnOpciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }

                Intent i = new Intent(getApplicationContext(), Ajustes.class);
                startActivity(i);
            }
        });

        /**
         *  Boton Acerca
         *  Inicia la actividad Acerca de
         */
        btnAcerca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }

                Intent i = new Intent(getApplicationContext(), AcercaDe.class);
                startActivity(i);
            }
        });

        lblMensajes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads aloud whatever the label shows at the moment of the click, greeting or
                // rotating message.
                if(Preferencia.isVoz()) {
                    Hablar.detener();
                    Hablar.leer(lblMensajes.getText().toString(), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recreated on every resume because onPause stops and releases the previous player; click
        // listeners depend on this instance.
        mpOk = MediaPlayer.create(this, R.raw.select);

        setearTextos();
        iniciarTimerMensajes();
        fotoUsuario();

        // Cambio de idioma
        if(idioma != Preferencia.getIdioma()) {
            idioma = Preferencia.getIdioma();
            imageTitulo();
        }
    }

    private void imageTitulo(){

        // Codes 1 to 6 select a title drawable; any other language value leaves res at 1.
        int res = 1;
        switch (idioma) {
            case 1:
                res = R.drawable.principal_titulo_es;
                break;

            case 2:
                res = R.drawable.principal_titulo_en;
                break;

            case 3:
                res = R.drawable.principal_titulo_de;
                break;

            case 4:
                res = R.drawable.principal_titulo_fr;
                break;

            case 5:
                res = R.drawable.principal_titulo_it;
                break;

            case 6:
                res = R.drawable.principal_titulo_pt;
                break;
        }

        try {
            // Both disk and memory caches are skipped so a switch of language always loads the
            // drawable anew; thumbnail(0.1f) shows a tenth-size version while the full image
            // loads.
            Glide
                    .with(this)
                    .load(res)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .thumbnail(0.1f)
                    .into(imvTitulo);
        }
        catch (Exception e) {
            Log.d("#######", "ERROR GLIDE imageTitulo(): " + e.getMessage());
        }

    }

    private void setearTextos() {
        // Set on each resume so a change of the uppercase preference is reflected; the font setup
        // turns off setAllCaps so only Utilitarios.mayusculas decides the case.
        btnJugar.setText(Utilitarios.mayusculas(getString(R.string.principal_btn_jugar), Preferencia.isMayuscula()));
        btnOpciones.setText(Utilitarios.mayusculas(getString(R.string.principal_btn_opciones), Preferencia.isMayuscula()));
        btnAcerca.setText(Utilitarios.mayusculas(getString(R.string.principal_btn_acerca), Preferencia.isMayuscula()));
    }
    @Override
    protected void onPause() {
        super.onPause();

        // The player is released here and a fresh one is made in onResume, so the two calls stay
        // paired across the lifecycle.
        if (mpOk != null) {
            mpOk.stop();
            mpOk.release();
        }

        Hablar.detener();
        detenerTimerMensajes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(false) lets a running insert finish but, per AsyncTask rules, prevents
        // onPostExecute, so the session timer is not started if the screen is destroyed first.
        sesionUser.cancel(false);
        detenerTimerSesion();
    }

    /**
     *  This function loads the assigned font to the buttons.
     */
    private void cambiarFont() {
        Typeface tipografia = ResourcesCompat.getFont(this, R.font.quite);
        btnJugar.setTypeface(tipografia);
        btnJugar.setAllCaps(false);
        btnOpciones.setTypeface(tipografia);
        btnOpciones.setAllCaps(false);
        btnAcerca.setTypeface(tipografia);
        btnAcerca.setAllCaps(false);
    }

    /**
     *  Timer Mensajes
     */
    private void iniciarTimerMensajes() {
        timerMsj = new Timer();
        iniciarTareaMsj();
        // First tick fires immediately, then every 4000 ms: greeting at 0 s, no change at 4 s,
        // first message at 8 s, fourth at 20 s and the first again at 24 s.
        timerMsj.schedule(tareaMsj, 0, 4000);
    }

    /**
     *  Tarea Mensajes
     */
    private void iniciarTareaMsj() {
        tareaMsj = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so label and speech updates are posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(!saludo) {
                            lblMensajes.setText(Utilitarios.mayusculas(getString(R.string.principal_saludo) + " " + Usuario.getNombre(), Preferencia.isMayuscula()));
                            if(Preferencia.isVoz()) {
                                // The greeting is lowercased with the default locale before
                                // speaking, so uppercase mode does not alter what the speech
                                // engine reads.
                                Hablar.leer(lblMensajes.getText().toString().toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_FLUSH);
                            }
                            saludo = true;
                        }
                        else {
                            if(!saludoDemo) {
                                saludoDemo = true;
                            }
                            else {
                                // The modulo keeps the index within the array before use; with 4
                                // messages an index of 4 becomes 0.
                                indexMsj = indexMsj % mensajes.length;
                                lblMensajes.setText(Utilitarios.mayusculas(getString(mensajes[indexMsj]), Preferencia.isMayuscula()));
                                ++indexMsj;
                            }
                        }
                    }
                });
            }
        };
    }

    private void detenerTimerMensajes() {
        // The null checks and the final null assignment make a second call do nothing, as when
        // onPause follows a resume whose timer was already stopped.
        if(timerMsj != null && tareaMsj != null) {
            tareaMsj.cancel();
            timerMsj.purge();
            timerMsj.cancel();
            timerMsj = null;
        }
    }

    private void fotoUsuario() {

        // The photo lives in a subfolder of the app's external pictures directory; when the file
        // is absent the view keeps its layout image.
        File imgFile = new  File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/ragamese/bb/", "user.jpg");
        if(imgFile.exists()) {
            // Caching is skipped so a replaced photo with the same file name shows on the next
            // resume; ImagenCircular transforms the image before it is displayed.
            Glide.with(getApplicationContext())
                    .load(imgFile)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .thumbnail(0.5f)
                    .skipMemoryCache(true)
                    .transform(new ImagenCircular(getApplicationContext()))
                    .into(imvFoto);
        }
    }

    /**
     * Blocks the calling thread for the given time; from the click listeners that is the UI
     * thread, and an interruption only prints the stack trace.
     */
    private void delay(int milisegundos) {
        try {
            Thread.sleep(milisegundos);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the access row in the background, then starts the per-minute updater on the UI
     * thread once idDatos holds the returned id.
     */
    class SesionUser extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            fechaInicioSesion = System.currentTimeMillis();
            // zona[0], zona[1] and zona[2] fill the city, province and country columns in both the
            // insert and every update.
            zona = Utilitarios.obtenerDatosZona(getApplicationContext(), latitud, longitud);
            // At insert time start and end dates are both the session start and tiempoSesion is 0;
            // text values pass through Utilitarios.textoSQL and are wrapped in asterisks.
            String consulta = "INSERT INTO accesos (idUser, fechaInicio, fechaFin, tiempoSesion, ciudad, provincia, pais) VALUES (" + String.valueOf(Configuracion.getIdUser()) + ",*" + Utilitarios.convertirLongAFecha(fechaInicioSesion) + "*,*" + Utilitarios.convertirLongAFecha(fechaInicioSesion) + "*,0,*" + Utilitarios.textoSQL(zona[0]) + "*,*" + Utilitarios.textoSQL(zona[1]) + "*,*" + Utilitarios.textoSQL(zona[2]) + "*)";
            idDatos = GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()), consulta);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            iniciarTimerSesion();
        }
    }

    private void iniciarTimerSesion() {
        timerSesion = new Timer();
        iniciarTareaSesion();
        // The first run happens at once, so tiempoSesion is 1 at start, 2 after 60 s and 3 after
        // 120 s, counting minutes begun rather than completed.
        timerSesion.schedule(tareaSesion, 0, 60000);
    }

    private void iniciarTareaSesion() {
        tareaSesion = new TimerTask() {
            @Override
            public void run() {
                ++tiempoSesion;
                // Same column list as the insert, but with the current time as end date and the
                // updated tick count, sent as an update of row idDatos.
                String consulta = "INSERT INTO accesos (idUser, fechaInicio, fechaFin, tiempoSesion, ciudad, provincia, pais) VALUES (" + String.valueOf(Configuracion.getIdUser()) + ",*" + Utilitarios.convertirLongAFecha(fechaInicioSesion) + "*,*" + Utilitarios.convertirLongAFecha(System.currentTimeMillis()) + "*," + String.valueOf(tiempoSesion) + ",*" + Utilitarios.textoSQL(zona[0]) + "*,*" + Utilitarios.textoSQL(zona[1]) + "*,*" + Utilitarios.textoSQL(zona[2]) + "*)";
                GestorDB.actualizarDatosServer(Database.getDatabase(getApplicationContext()), idDatos, consulta);
            }
        };
    }

    private void detenerTimerSesion() {
        // Same stop sequence as the message timer: cancel the task, purge, cancel the timer and
        // clear the field so a repeated call is a no-op.
        if(timerSesion != null && tareaSesion != null) {
            tareaSesion.cancel();
            timerSesion.purge();
            timerSesion.cancel();
            timerSesion = null;
        }
    }
}
