/*
 * Shows the current player's profile: name, email, points, level, rank, photo, achievement badges
 * and totals summed from finished games. It reads the static Usuario and Preferencia state and the
 * database. onCreate binds the views, then fills texts with setearTextos, loads the photo with
 * fotoUsuario and draws badges with setearLogros. It then wires tap handlers: most labels read
 * their text aloud when voice is on. The photo and edit buttons open other screens for a result,
 * and onActivityResult refreshes the photo or the name when they return.
 */
package calnodor.com.app.interfaz;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.interfaz.mis_controles.ImagenCircular;
import calnodor.com.app.modelo.Partida;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Usuario;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.List;

/**
 * PANTALLA PRINCIPAL PARA LA INFORMACIÓN DE USUARIO.
 */


public class DatosJugador extends AppCompatActivity {

    private Toolbar toolbar;
    private Button foto;
    private Button editar;
    private ImageView imagen;
    private TextView nombreTit;
    private TextView nombre;
    private TextView emailTit;
    private TextView email;
    private TextView puntos;
    private TextView nivel;
    private TextView logro;
    private TextView rango;

    /**
     * Each est label starts with its caption from the layout; setearTextos appends a newline and
     * the value to that caption, so the caption must already be present when it runs.
     */
    private TextView est1; //Partidas jugadas
    private TextView est2; //Objetos encontrados
    private TextView est3; //Preguntas formuladas
    private TextView est4; //Preguntas correctas
    private TextView est5; //Distancia recorrida

    //Sonidos
    private MediaPlayer mpOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_datos_jugador);
        toolbar = findViewById(R.id.datosjugador_toolbar);
        foto = findViewById(R.id.datosjugador_btn_foto);
        imagen = findViewById(R.id.datosjugador_imv_foto);
        nombreTit = findViewById(R.id.datosjugador_lbl_nombre_titulo);
        nombre = findViewById(R.id.datosjugador_lbl_nombre);
        editar = findViewById(R.id.datosjugador_btn_editar);
        emailTit = findViewById(R.id.datosjugador_lbl_email_titulo);
        email = findViewById(R.id.datosjugador_lbl_email);
        puntos = findViewById(R.id.datosjugador_lbl_puntos);
        nivel = findViewById(R.id.datosjugador_lbl_nivel);
        logro = findViewById(R.id.datosjugador_lbl_logro);
        rango = findViewById(R.id.datosjugador_lbl_rango);
        est1 = findViewById(R.id.datosjugador_lbl_est1);
        est2 = findViewById(R.id.datosjugador_lbl_est2);
        est3 = findViewById(R.id.datosjugador_lbl_est3);
        est4 = findViewById(R.id.datosjugador_lbl_est4);
        est5 = findViewById(R.id.datosjugador_lbl_est5);
        // Points and level are set once here from Usuario and are not refreshed when returning
        // from the other screens.
        puntos.setText(String.valueOf(Usuario.getPuntos()));
        nivel.setText(String.valueOf(Usuario.getNivel()));

        // Loads the bundled font resource; setAllCaps(false) keeps the case chosen by
        // Utilitarios.mayusculas instead of letting the view force capitals.
        Typeface tipoLetra = ResourcesCompat.getFont(DatosJugador.this, R.font.top_secret);
        rango.setTypeface(tipoLetra);
        rango.setAllCaps(false);
        String rangoNombre = Utilitarios.mayusculas(getString(R.string.rango), Preferencia.isMayuscula()) + ": ";
        // The rank's name holds a string resource id written as text: it is parsed to an int and
        // resolved with getString, so a non-numeric value throws NumberFormatException and
        // onCreate stops here.
        rangoNombre += Utilitarios.mayusculas(getString(Integer.parseInt(Usuario.getRango().getNombre())), Preferencia.isMayuscula());
        rango.setText(rangoNombre);

        // Announces the screen title on entry after stopping any current speech; QUEUE_FLUSH
        // replaces anything still queued in the speech engine.
        if(Preferencia.isVoz()){
            Hablar.detener();
            Hablar.leer(getString(R.string.datosjugador_lbl_titulo),TextToSpeech.QUEUE_FLUSH);  //Leer
        }

        // setearTextos must run only once per creation, because it appends to the est labels and a
        // second call would add the values again.
        setearTextos();
        fotoUsuario();
        setearLogros();

     /*
     ****************************************************
     * EVENTOS TOUCH
     *****************************************************
     */

        toolbar.setOnClickListener(new View.OnClickListener() {
            // The title and every label handler follow this pattern: when voice is on, stop
            // current speech and read either a resource string or the label's current text.
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.datosjugador_lbl_titulo),TextToSpeech.QUEUE_FLUSH);  //Leer
                }
            }
        });

        nombreTit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.datosjugador_lbl_nombre_titulo),TextToSpeech.QUEUE_FLUSH);  //Leer
                }
            }
        });

        // Reads the displayed text, so the name is spoken in whatever case mayusculas produced.
        nombre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(nombre.getText().toString(),TextToSpeech.QUEUE_FLUSH);  //Leer
                }
            }
        });

        emailTit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.datosjugador_lbl_email_titulo),TextToSpeech.QUEUE_FLUSH);  //Leer
                }
            }
        });

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(email.getText().toString(),TextToSpeech.QUEUE_FLUSH);  //Leer
                }
            }
        });

        foto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sound and pause happen only when the sound preference is on; the 150 ms sleep
                // blocks the main thread so the click is heard before the next screen starts.
                if (Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }
                Intent intent = new Intent(getApplicationContext(), CapturarFoto.class);
                // Request code 1 is matched in onActivityResult to reload the photo.
                startActivityForResult(intent,1);
            }
        });


        editar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }

                Intent intent = new Intent(getApplicationContext(), EditarDatosJugador.class);
                // Request code 2 makes onActivityResult reload the name from Usuario.
                startActivityForResult(intent,2);
            }
        });

        puntos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(puntos.getText().toString(),TextToSpeech.QUEUE_FLUSH);  //Leer
                }
            }
        });

        nivel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(nivel.getText().toString(),TextToSpeech.QUEUE_FLUSH);  //Leer
                }
            }
        });

        logro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(logro.getText().toString(),TextToSpeech.QUEUE_FLUSH);  //Leer
                }
            }
        });

        est1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(est1.getText().toString(),TextToSpeech.QUEUE_FLUSH);  //Leer
                }
            }
        });

        est2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(est2.getText().toString(),TextToSpeech.QUEUE_FLUSH);  //Leer
                }
            }
        });

        est3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(est3.getText().toString(),TextToSpeech.QUEUE_FLUSH);  //Leer
                }
            }
        });

        est4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(est4.getText().toString(),TextToSpeech.QUEUE_FLUSH);  //Leer
                }
            }
        });

        est5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(est5.getText().toString(),TextToSpeech.QUEUE_FLUSH);  //Leer
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new player is created on every resume because onPause releases the previous one.
        mpOk = MediaPlayer.create(this, R.raw.select);  //Sonido
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers MediaPlayer.create returning null; after release the field still
        // holds the released player until the next onResume replaces it.
        if(mpOk != null){
            mpOk.stop();
            mpOk.release();
        }
        // Also cuts off any speech so it does not keep playing over another screen.
        Hablar.detener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // The photo is reloaded only when the camera screen returns RESULT_OK with the boolean
        // extra resul set to true; otherwise the current image stays.
        if(requestCode==1){	//Si es la respuesta de la cámara.
            if(resultCode == AppCompatActivity.RESULT_OK){
                if(data.getExtras().getBoolean("resul")){   //true
                    fotoUsuario();
                }
            }
        }

        if(requestCode==2){	//Si es la respuesta de la edición de datos del jugador.
            if(resultCode == AppCompatActivity.RESULT_OK){
                // Only the name is refreshed; email and the other texts keep the values set in
                // onCreate.
                nombre.setText(Utilitarios.mayusculas(Usuario.getNombre(),Preferencia.isMayuscula()));
            }
        }

    }

                    /*------------------------
                            LÓGICA
                    -------------------------*/

    private void setearTextos() {
        // Titles and player data go through Utilitarios.mayusculas so the case follows the user's
        // preference; statistics are computed afterwards.
        toolbar.setTitle(Utilitarios.mayusculas(getString(R.string.datosjugador_lbl_titulo),Preferencia.isMayuscula()));
        nombreTit.setText(Utilitarios.mayusculas(getString(R.string.datosjugador_lbl_nombre_titulo),Preferencia.isMayuscula()));
        nombre.setText(Utilitarios.mayusculas(Usuario.getNombre(),Preferencia.isMayuscula()));
        emailTit.setText(Utilitarios.mayusculas(getString(R.string.datosjugador_lbl_email_titulo),Preferencia.isMayuscula()));
        email.setText(Utilitarios.mayusculas(Usuario.getEmail1(),Preferencia.isMayuscula()));
        logro.setText(Utilitarios.mayusculas(getString(R.string.datosjugador_lbl_logro),Preferencia.isMayuscula()));

        //Seteamos las estadísticas
        List<Partida> partidas = GestorDB.obtenerPartidasFinalizadas(Database.getDatabase(getApplicationContext()));
        // Totals are summed over every finished game returned by GestorDB; with no games every
        // count stays 0 and the distance 0.0.
        int partidasJugadas = partidas.size(),objetosEncontrados = 0,preguntasFormuladas = 0,preguntasCorrectas = 0;
        double distanciaRecorrida = 0;
        for (Partida partida:partidas) {
            objetosEncontrados += partida.getObjetos();
            preguntasFormuladas += partida.getTotalPreguntas();
            preguntasCorrectas += partida.getPreguntasCorrectas();
            distanciaRecorrida += partida.getDistanciaRecorrida();
        }

        //Formato de distancia
        String d = (distanciaRecorrida < 1000) ? String.valueOf(distanciaRecorrida) + "m." :
                String.valueOf(Utilitarios.formatearDistancia((distanciaRecorrida / 1000))) + "km.";

        // The distance string d shows metres below 1000 (850.0 gives 850.0m.) and otherwise
        // divides by 1000 before formatting, so 2500 becomes formatearDistancia(2.5) followed by
        // km.; each label becomes its caption, a newline and the value, with case applied to the
        // whole.
        est1.setText(Utilitarios.mayusculas(est1.getText().toString()+"\n" + String.valueOf(partidasJugadas),Preferencia.isMayuscula()));
        est2.setText(Utilitarios.mayusculas(est2.getText().toString()+"\n" + String.valueOf(objetosEncontrados),Preferencia.isMayuscula()));
        est3.setText(Utilitarios.mayusculas(est3.getText().toString()+"\n" + String.valueOf(preguntasFormuladas),Preferencia.isMayuscula()));
        est4.setText(Utilitarios.mayusculas(est4.getText().toString()+"\n" + String.valueOf(preguntasCorrectas),Preferencia.isMayuscula()));
        est5.setText(Utilitarios.mayusculas(est5.getText().toString()+"\n" + d,Preferencia.isMayuscula()));

    }

    /**
     * MÉTODO QUE CARGA LA FOTO GUARDADA DEL USUARIO
     * O, SI NO EXISTE, LA IMAGEN POR DEFECTO.
     */
    private void fotoUsuario(){
        // Looks for user.jpg in a subfolder of the app-specific external pictures directory,
        // falling back to the bundled default drawable when the file does not exist.
        String directorio = getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/ragamese/bb/";
        File file = new File(directorio, "user.jpg");

        if(file.exists()){
            // Both Glide caches are off because a new capture keeps the same path; with caching,
            // the reload from onActivityResult could show the earlier image.
            Glide.with(getApplicationContext())
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .transform(new ImagenCircular(getApplicationContext()))
                    .into(imagen);
        }else{
            Glide.with(getApplicationContext())
                    .load(R.drawable.principal_foto_user)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .transform(new ImagenCircular(getApplicationContext()))
                    .into(imagen);
        }


    }

    /**
     * MÉTODO QUE MUESTRA EN COLOR LOS LOGROS ALCANZADOS
     * Y EN GRIS LOS RESTANTES.
     */
    private void setearLogros() {
        // Badge views are looked up by fixed ids, the array index matching the order of the
        // drawable ids returned by Utilitarios.
        ImageView[] logros = new ImageView[12];

        logros[0] = findViewById(R.id.datosjugador_logro1);
        logros[1] = findViewById(R.id.datosjugador_logro2);
        logros[2] = findViewById(R.id.datosjugador_logro3);
        logros[3] = findViewById(R.id.datosjugador_logro4);
        logros[4] = findViewById(R.id.datosjugador_logro5);
        logros[5] = findViewById(R.id.datosjugador_logro6);
        logros[6] = findViewById(R.id.datosjugador_logro7);

        int[] logrosColor = Utilitarios.obtenerLogros();
        int[] logrosGris = Utilitarios.obtenerLogrosGris();

        // j holds the last index drawn in colour so grey drawing resumes right after it: with 3
        // achievements, indices 0 to 2 get colour, j becomes 2 and grey starts at 3; with none, j
        // stays -1 and grey starts at 0.
        int j=-1;
        for(int i=0;i<Usuario.getLogros();i++){
            cargar(logrosColor[i],logros[i]);
            j = i;
        }
        for(int k=j+1;k<logrosGris.length;k++){
            cargar(logrosGris[k],logros[k]);
        }
    }

    /**
     * MÉTODO QUE SE ENCARGA DE CARGAR UNA IMAGEN DE RECURSOS
     * EN LA VISTA INDICADA.
     * @param id identificador del recurso de imagen
     * @param imageView vista donde se carga la imagen
     */
    private void cargar(int id,ImageView imageView){
        try{
            // thumbnail(0.1f) first shows a version at a tenth of the size while the full image
            // loads; exceptions thrown while building the request are logged and the view is left
            // unchanged.
            Glide.with(this)
                    .load(id)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .thumbnail(0.1f)
                    .into(imageView);
        }catch (Exception e){
            Log.d("#######","ERROR GLIDE: " + e.getMessage());
        }
    }

    /*------------------------
            UTILITARIOS
    -------------------------*/

    /**
     * Método que hace una pausa dependiendo del tiempo en milisegundos pasado por parámetro.
     * @param milis tiempo de pausa en milisegundos
     */
    private void delay(int milis){

        try {
            // Blocks the calling thread, which is the main thread when called from the click
            // handlers, so the screen freezes for the given milliseconds; an interruption only
            // prints the trace and ends the pause early.
            Thread.sleep(milis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
