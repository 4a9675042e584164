/*
 * Asks one multiple-choice question about a found figure, showing the shuffled answers as pages of
 * a carousel and recording the chosen answer's points and the seconds taken. The question text
 * carries both the prompt and the answers with their points. formatearPregunta splits it into the
 * parallel lists opciones and puntos, which the pager, the arrows and the accept button all index
 * by the current page. On accept, the Aceptar task runs. When this is the game's last question,
 * that task totals the game, saves it locally and on the server (or queues it), updates the user's
 * points and opens the score screen; in every case the activity then finishes with RESULT_OK.
 */
package calnodor.com.app.interfaz;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.JSON;
import calnodor.com.app.modelo.Partida;
import calnodor.com.app.modelo.PartidaElemento;
import calnodor.com.app.modelo.PartidaFigura;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Usuario;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class PreguntaCarrusel extends AppCompatActivity {
    private PartidaFigura partidaFigura;
    /**
     * Points a correct answer is worth in the game's possible total; Aceptar adds it once per
     * figure.
     */
    public static int PUNTO_CORRECTA = 10;
    /**
     * puntos and opciones are filled together by formatearPregunta, so index i of each belongs to
     * the same answer and to page i of the carousel.
     */
    private List<Integer> puntos = new ArrayList<>();
    private List<String> opciones = new ArrayList<>();
    /**
     * Index of the page shown; it starts at the first answer.
     */
    private int opcionSeleccionada = 0;

    private MediaPlayer mpOk,mp;

    private ImageView imagen;

    /**
     * Holds the epoch second when the question was shown, and after accept, the elapsed seconds.
     */
    private long tiempoPregunta;

    /**
     * True when the caller marks this as the game's last question; only then does Aceptar total
     * the game.
     */
    private boolean ultimo;

    /**
     * When true, the gain shown on screen is halved, but the stored points are not.
     */
    private boolean usoAprender = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pregunta_carrusel);

        imagen = (ImageView)findViewById(R.id.preguntacarrusel_imv_imagen);
        Bundle bundle   = getIntent().getExtras();
        // The intent must carry a serialized PartidaFigura under the key partidaFigura;
        // getExtras() and the cast assume it does.
        partidaFigura   = (PartidaFigura) bundle.getSerializable("partidaFigura");
        ultimo          = getIntent().getBooleanExtra("ultimo",false);

        // Stores the raw question text, answers and points included, against this figure and game.
        GestorDB.actualizarPreguntaPartidaFigura(Database.getDatabase(getApplicationContext()),partidaFigura.getPregunta().getTexto(),partidaFigura.getFigura().getId(),partidaFigura.getPartida().getId());

        mostrarNoLectoresCarrusel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mpOk = MediaPlayer.create(this,R.raw.select);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Hablar.detener();

        if(mpOk!=null){
            mpOk.stop();
            mpOk.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // mp is not touched in onPause, so the answer sound can keep playing while the activity
        // finishes; it is handed to Utilitarios.liberarAlTerminar only on destroy.
        if(mp!=null)
            Utilitarios.liberarAlTerminar(mp);
    }

    private void mostrarNoLectoresCarrusel(){
        final TextView pregunta      = (TextView)findViewById(R.id.preguntacarrusel_lbl_pregunta);
        final TextView acierto       = (TextView)findViewById(R.id.preguntacarrusel_lbl_acierto);
        final TextView palabra       = (TextView)findViewById(R.id.preguntacarrusel_lbl_palabra);
        final Button aceptar       = (Button)  findViewById(R.id.preguntacarrusel_btn_aceptar);
        final Button selIzq        = (Button)findViewById(R.id.preguntacarrusel_btn_izq);
        final Button selDer         = (Button)findViewById(R.id.preguntacarrusel_btn_der);
        final ViewPager viewPager    = (ViewPager) findViewById(R.id.preguntacarrusel_view_pager);

        viewPager.setPageTransformer(true, new DepthPageTransformer());

        final FragmentPreguntaAdapter adapter = new FragmentPreguntaAdapter(getSupportFragmentManager());

        // Question ids 7 and 17 add an extra view: either the letter label or a drawable looked up
        // by the name in getImagen(). Other ids show neither.
        switch (partidaFigura.getPregunta().getId()){
            case 7:
                palabra.setVisibility(View.VISIBLE);
                break;
            case 17:
                cargar(getResources().getIdentifier(partidaFigura.getPregunta().getImagen(),"drawable",getPackageName()),imagen);
                imagen.setVisibility(View.VISIBLE);
                break;
        }

        opcionSeleccionada=0;
        // This must run before the loop below, because formatearPregunta is what fills opciones
        // and puntos; calling it later would leave the carousel empty.
        pregunta.setText(Utilitarios.mayusculas(formatearPregunta(partidaFigura.getPregunta().getTexto()), Preferencia.isMayuscula()));
        palabra.setText(partidaFigura.getPregunta().getLetra());

        // One fragment is added per answer, in the shuffled order, so the page position equals the
        // answer index.
        for(int i=0;i<opciones.size();i++){
            adapter.addFragment(FragmentPreguntaCarrusel.newInstance(opciones.get(i),getApplicationContext()));
        }

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                opcionSeleccionada = position;

                // The left arrow is hidden on the first page and the right arrow on the last.
                if(position>0)selIzq.setVisibility(View.VISIBLE); else selIzq.setVisibility(View.INVISIBLE);
                if(position<adapter.getCount()-1) selDer.setVisibility(View.VISIBLE); else selDer.setVisibility(View.INVISIBLE);

                if(Preferencia.isVoz()){
                    Hablar.detener();
                    // detener cuts off whatever was speaking, so QUEUE_ADD here just queues the
                    // new answer.
                    Hablar.leer(opciones.get(position).toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  }

            @Override
            public void onPageScrollStateChanged(int state) {  }
        });

        selIzq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both arrow handlers check bounds against the current option, so taps at either
                // end do nothing, not even play the click sound.
                if(opcionSeleccionada!=0){
                    if(Preferencia.isSonido()) {
                        mpOk.start();
                        delay(150);
                    }

                    int actual = viewPager.getCurrentItem();
                    viewPager.setCurrentItem(actual - 1);
                }
            }
        });

        selDer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(opcionSeleccionada<opciones.size()-1){
                    if(Preferencia.isSonido()){
                        mpOk.start();
                        delay(150);
                    }

                    int actual = viewPager.getCurrentItem();
                    viewPager.setCurrentItem(actual+1);
                }

            }
        });

        // Whole seconds since the epoch; integer division drops the milliseconds.
        tiempoPregunta = System.currentTimeMillis();
        tiempoPregunta /= 1000;

        // Reads the prompt and then the first answer, which is the page shown at start.
        if(Preferencia.isVoz())
            leerPreguntaNoLectorCarrusel(pregunta.getText().toString());

        pregunta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(pregunta.getText().toString().toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        // Created once; since the accept button is disabled on first use, its data source is set
        // only once.
        mp = new MediaPlayer();

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(opcionSeleccionada>-1){
                    try{
                        // Disabled at once, so a second tap cannot record the answer or start the
                        // task again.
                        aceptar.setEnabled(false);
                        Hablar.detener();
                        if(Preferencia.isSonido()) {
                            mpOk.start();
                            delay(150);
                        }
                        AssetFileDescriptor descriptor = null;
                        int valor = puntos.get(opcionSeleccionada);

                        if(usoAprender){
                            // Integer division truncates toward zero: 15 becomes 7 and -5 becomes
                            // -2.
                            valor = valor/2;
                        }

                        // Non-negative values get a plus sign, so 0 shows as +0.
                        String texto = valor<0?String.valueOf(valor):"+"+String.valueOf(valor);
                        imagen.setVisibility(View.INVISIBLE);
                        palabra.setVisibility(View.INVISIBLE);
                        acierto.setVisibility(View.VISIBLE);
                        acierto.setText(texto);
                        // Segundos transcurridos desde que se mostro la pregunta
                        tiempoPregunta = System.currentTimeMillis() / 1000 - tiempoPregunta;

                        // Stores the full points of the chosen answer, not the halved display
                        // value. Example: shown at second 1000 and accepted at 1012, the stored
                        // time is 12 seconds.
                        GestorDB.actualizarPuntosYTiempoPreguntaPartidaFigura(Database.getDatabase(getApplicationContext()),puntos.get(opcionSeleccionada),(int)tiempoPregunta,partidaFigura.getFigura().getId(),partidaFigura.getPartida().getId());

                        if(Preferencia.isSonido()) {
                            // Only a positive answer plays the success sound; zero or negative
                            // plays the other one.
                            if (puntos.get(opcionSeleccionada) > 0) {
                                descriptor = getAssets().openFd("acerto.mp3");
                            } else {
                                descriptor = getAssets().openFd("no_acerto.mp3");
                            }

                            mp.setVolume(100f, 100f);
                            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                            descriptor.close();
                            mp.prepare();
                            mp.start();
                        }
                    }
                    catch (Exception ex){

                    }

                    // This call sits outside the try, so the game moves on even if the sound or
                    // the database update threw.
                    new Aceptar().execute();
                }
            }
        });

    }

    private void leerPreguntaNoLectorCarrusel(String pregunta){
        Hablar.leer(pregunta.toLowerCase(Locale.getDefault()),TextToSpeech.QUEUE_ADD);
        Hablar.leer(opciones.get(0).toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_ADD);
    }

    class FragmentPreguntaAdapter extends FragmentPagerAdapter {
        List<Fragment> fragments = new ArrayList<>();

        public FragmentPreguntaAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment){
            fragments.add(fragment);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getCount() { return fragments.size(); }

    }

    // El texto trae la pregunta hasta el ultimo "?" y despues las respuestas
    // terminadas en ".", cada una con sus puntos como ultima palabra
    private String formatearPregunta(String pregunta){
        // The added space keeps the loops below, which stop one character early, from reading past
        // the real text. Example: "Which one? Dog 10. Cat -5." gives the prompt "Which one?" and
        // the answers "Dog 10." and "Cat -5.".
        pregunta = pregunta.trim() + " ";

        List<String> respuestas = new ArrayList<>();

        String preguntaFinal="";

        int inicio=0;

        for(int i=0;i<pregunta.length()-1;i++){
            String caracter = pregunta.substring(i,i+1);
            // Only the last "?" counts, so any earlier ones stay in the prompt. With no "?", the
            // prompt is empty and answers start at index 0.
            if(caracter.equals("?")){
                preguntaFinal = pregunta.substring(0,i+1);
                inicio=i+1;
            }
        }

        for(int i=inicio;i<pregunta.length()-1;i++){
            String caracter = pregunta.substring(i,i+1);

            // Any text after the last "." is not an answer and is dropped.
            if(caracter.equals(".")){
                String respuesta = pregunta.substring(inicio,i+1);
                respuestas.add(respuesta.trim());
                inicio=i+1;
            }
        }

        // Shuffling whole answers before splitting them keeps each option paired with its points.
        Collections.shuffle(respuestas,new Random(System.nanoTime()));

        for(String respuesta:respuestas){
            int longitud = respuesta.length()-2;
            boolean encontrado = false;
            // Scans back from just before the final "." to find the last space; the number is the
            // text between the two. For "Dog 10." the space is at index 3, giving points 10 and
            // option "Dog". An answer with no space after index 0 adds nothing, and a last word
            // that isn't an integer makes parseInt throw NumberFormatException.
            for(int i=longitud;i>0&&!encontrado;i--){
                String caracter = respuesta.substring(i,i+1);
                if(caracter.equals(" ")){
                    int punto = Integer.parseInt(respuesta.substring(i+1,respuesta.length()-1).trim());

                    puntos.add(punto);
                    opciones.add(respuesta.substring(0,i+1).trim());

                    encontrado = true;
                }
            }
        }

        return preguntaFinal.trim();
    }

    /**
     * super is not called, so back does nothing and the question must be answered.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Runs off the UI thread; onPostExecute then finishes this activity.
     */
    class Aceptar extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... params) {

            if(ultimo){
                // Totals are computed from the game as reloaded from the database, not from this
                // activity's fields.
                Partida partida = GestorDB.obtenerPartida(Database.getDatabase(getApplicationContext()), partidaFigura.getPartida().getId());

                int puntaje             = 0;
                int puntosPosibles      = 0;
                int objetos             = 0;
                int tiempoBusqueda      = 0;
                // This local sum shadows the field of the same name.
                int tiempoPregunta      = 0;
                int preguntasCorrectas  = 0;
                double distancia        = 0;

                for(PartidaElemento partidaElemento:partida.getPartidaElementos()) {
                    // Only elements with a true state count as objects and add to the score, but
                    // every element adds to the possible total.
                    if(partidaElemento.isEstado()) {
                        objetos++;
                        puntaje += partidaElemento.getPuntos();
                    }
                    puntosPosibles += partidaElemento.getPuntos();
                }

                for(PartidaFigura figuraPartida: partida.getFigurasPartida()){
                    // A figure's own points count for every figure. Its answer points count only
                    // when positive, which also marks the answer as correct.
                    puntaje += figuraPartida.getFigura().getPuntos();
                    if(figuraPartida.getPuntos()>0){
                        preguntasCorrectas++;
                        puntaje += figuraPartida.getPuntos();
                    }
                    tiempoBusqueda += figuraPartida.getTiempoBusqueda();
                    tiempoPregunta += figuraPartida.getTiempoPregunta();
                    distancia += figuraPartida.getDistancia();
                    // Each figure can give its own points plus PUNTO_CORRECTA.
                    puntosPosibles+=figuraPartida.getFigura().getPuntos()+PUNTO_CORRECTA;
                }

                // Bonificacion por partida perfecta
                if(puntaje==puntosPosibles){
                    // Adds 40 percent of the possible total, truncated. Example: if all 100
                    // possible points are earned, the score becomes 140. An answer worth other
                    // than PUNTO_CORRECTA makes the sums differ, so the bonus is skipped.
                    puntaje = (int)(puntaje + puntosPosibles*0.4);
                }

                distancia = Utilitarios.formatearDistancia(distancia);
                partida.setPuntaje(puntaje);
                int tiempoTotal = tiempoBusqueda + tiempoPregunta;
                partida.setTiempoTotal(tiempoTotal);
                partida.setDistanciaRecorrida(distancia);
                partida.setPreguntasCorrectas(preguntasCorrectas);

                partida.setObjetos(objetos);

                GestorDB.actualizarDatosPartida(Database.getDatabase(getApplicationContext()),puntaje,tiempoTotal,distancia,objetos,preguntasCorrectas,partida.getId());

                // The user's total is raised before the statements below are built, so the server
                // receives the new total.
                Usuario.setPuntos(Usuario.getPuntos()+puntaje);

                List<String> datos = new ArrayList<>();
                datos.add("UPDATE usuarios_datos SET puntos="+String.valueOf(Usuario.getPuntos())+", rango="+String.valueOf(Usuario.getRango().getId())+", nivel="+String.valueOf(Usuario.getNivel())+", logros="+String.valueOf(Usuario.getLogros())+" WHERE idUser="+ String.valueOf(Configuracion.getIdUser()));
                // monedas and piratas are sent as literal zeros.
                datos.add("INSERT INTO partidas (idUser,idMapa,puntaje,tiempoTotal,distanciaRecorrida,monedas,piratas,objetos,preguntasCorrectas,totalPreguntas) VALUES("+String.valueOf(Configuracion.getIdUser())+","+String.valueOf(partida.getMapa().getId())+","+String.valueOf(partida.getPuntaje())+","+String.valueOf(partida.getTiempoTotal())+","+String.valueOf(partida.getDistanciaRecorrida())+",0,0,"+String.valueOf(partida.getObjetos())+","+String.valueOf(partida.getPreguntasCorrectas())+","+String.valueOf(partida.getTotalPreguntas())+")");

                boolean enviado = false;

                if(Utilitarios.hayInternet(getApplicationContext())){
                    if(JSON.enviarDatosServer(datos))
                        enviado=true;
                }

                // Sin conexion o envio fallido: se guarda para enviarlo mas tarde
                if(!enviado){
                    // Both statements go into the queue together.
                    GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()), datos);
                }

                GestorDB.actualizarPuntosUsuario(Database.getDatabase(getApplicationContext()),Usuario.getPuntos());
                // Started from the background thread with the application context; the score
                // screen receives the totaled game and both time sums.
                Intent siguiente = new Intent(getApplicationContext(),Puntuacion.class);
                siguiente.putExtra("partida",partida);
                siguiente.putExtra("tiempoBusqueda",tiempoBusqueda);
                siguiente.putExtra("tiempoPregunta",tiempoPregunta);

                startActivity(siguiente);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs whether or not this was the last question, handing an empty RESULT_OK back to
            // the caller.
            Intent intent = new Intent();
            setResult(RESULT_OK,intent);
            finish();
        }
    }

    private void delay(int milisegundos){
        try {
            // Blocks the calling thread; the callers use it so the click sound starts before the
            // next step.
            Thread.sleep(milisegundos);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    private void cargar(int id,ImageView imagenView){
        try {
            // Loads the drawable with no disk or memory caching, showing a tenth-size thumbnail
            // first; any failure is logged.
            Glide.with(PreguntaCarrusel.this)
                    .load(id)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .thumbnail(0.1f)
                    .into(imagenView);
        } catch (Exception e1) {
            Log.d("#######", "ERROR GLIDE: "+e1.getMessage());
        }
    }
}
