/*
 * Prepares a game and hands it to the Jugar screen once it is built. Location fixes from the
 * Google API client update latitud, longitud and lecturas, and a one-second timer whose work runs
 * on the UI thread watches those fields. On the tick where five fixes have arrived, it either
 * picks the map nearest to the current position (detection mode 1) or keeps the map from the
 * intent. It then builds a new game or completes the pending one, which marks figures and places
 * bonus elements on some of them. The listoJuego flag tells the timer to start Jugar, and a
 * 60-tick limit closes the screen with an error toast.
 */
package calnodor.com.app.interfaz;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Elemento;
import calnodor.com.app.modelo.Figura;
import calnodor.com.app.modelo.Mapa;
import calnodor.com.app.modelo.Partida;
import calnodor.com.app.modelo.PartidaElemento;
import calnodor.com.app.modelo.PartidaFigura;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.modelo.generador_preguntas.GeneradorPreguntas;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * CONTROLADOR DE LA VENTANA CARGAR JUEGO
 */
public class CargarJuego extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener{

    /**
     * Connected in onResume and disconnected in onPause; its onConnected callback is what starts
     * location updates, so no fix arrives before it connects.
     */
    private GoogleApiClient mGoogleApiClient; //API DE LOCALIZACION
    /**
     * Rebuilt on every connection in onConnected, so each resume gets a fresh request with
     * high-accuracy priority.
     */
    private LocationRequest mLocationRequest;  //CONFIGURACION DE LOCALIZACION

    /**
     * Element count for a game is this percent of its figures plus one, with a floor of 3. For
     * example, 10 figures gives 30*10/100+1 = 4, and 5 figures gives 1+1 = 2, raised to 3.
     */
    private static int PORCENTAJE_OBJETOS = 30; //PORCENTAJE DE OBJETOS EN LA PARTIDA

    private ImageView imageMapa; //MAPA A CARGAR
    private TextView lblCargando; //MENSAJE CARGANDO...

    private Partida partida; //PARTIDA A JUGAR
    private Mapa mapa; //MAPA SELECCIONADO

    /**
     * Starts from the intent extras (0 when absent) and is overwritten by each fix; used for the
     * nearest-map search and passed on to Jugar.
     */
    private double latitud = 0.0; //LATITUD ACTUAL
    private double longitud = 0.0; //LONGITUD AUTUAL
    /**
     * One counter per enabled element, indexed like the element list from the database. It is only
     * allocated when more than one element exists; with a single element every slot uses index 0
     * and this array is never read.
     */
    private int[] asignados; //VECES QUE SE ASIGNO CADA ELEMENTO A LA PARTIDA
    /**
     * Counts non-null fixes; the timer starts preparation on the tick where this equals 5, which
     * gives the position time to settle.
     */
    private int lecturas = 0; //LECTURAS DE MOVIMIENTO EN LA UBICACIÓN
    /**
     * Only raised by prepararPartidaPendiente, once per element already in the pending game, so it
     * stays 0 for a new game; sent to Jugar as "contador".
     */
    private int contador = 0; //ELEMENTOS YA OBTENIDOS EN LA PARTIDA PENDIENTE
    /**
     * Not reset when onResume restarts the timer, so the 60-second limit counts loading time
     * across pauses.
     */
    private int segundos=0; //TIEMPO TRANSCURRIDO EN CARGAR (SEGUNDOS)
    /**
     * Volatile because prepararJuego sets it on its own thread while the timer's UI-thread
     * runnable reads it.
     */
    private volatile boolean listoJuego = false; //INDICA SI SE TERMINO DE PREPARAR PARTIDA
    /**
     * Set on the tick that starts preparation, so it is started only once even if later ticks
     * still see five readings.
     */
    private boolean preparo = false; //INDICA SI SE PREPARO PARTIDA
    private Timer timerCargando; //TIMER DE CARGA
    private TimerTask tareaCargando; //TAREA DE CARGA

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //SE PONE EN PANTALLA COMPLETA LA ACTIVIDAD
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //ASIGNAR LA VISTA A LA ACTIVDAD
        setContentView(R.layout.activity_cargar_juego);

        //ASIGNAR LAS VISTAS A LOS OBJETOS DEL CONTENIDO
        imageMapa = (ImageView)findViewById(R.id.cargarjuego_imv_fondo);
        lblCargando = (TextView)findViewById(R.id.cargarjuego_lbl_cargando);

        //RECIBIR LATITUD Y LONGITUD
        latitud = this.getIntent().getDoubleExtra("latitud",0);
        longitud = this.getIntent().getDoubleExtra("longitud",0);

        //RECIBIR PARTIDA PENDIENNTE Y MAPA SELECCIONADO
        Bundle extras = this.getIntent().getExtras();
        // The intent must carry extras because the bundle is used without a null check; mapa and
        // partida themselves may be null, and a null partida means a new game is built.
        mapa = (Mapa) extras.getSerializable("mapa");
        partida = (Partida) extras.getSerializable("partida");

        //OTRAS CONFIGURACIONES
        if (Preferencia.getDeteccionMapa() == 1)
            lblCargando.setText(Utilitarios.mayusculas(getString
                            (R.string.cargarjuego_lbl_obtener_mapa),
                    Preferencia.isMayuscula()));
        else
            lblCargando.setText(Utilitarios.mayusculas(getString
                            (R.string.cargarjuego_lbl_cargando),
                    Preferencia.isMayuscula()));

        //INICIANDO API DE LOCALIZACION
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        //PONER EL MAPA DE FONDO SELECCIONADO
        if (Preferencia.getDeteccionMapa() == 2 && mapa != null) {
            // In mode 2 the chosen map's stored image name is resolved under the app's Pictures
            // folder, in the same subfolder where CapturarMapaImportado writes its captures; a map
            // with no stored name gets the bundled placeholder instead.
            if (!mapa.getPath().isEmpty()){
                String path = this.getExternalFilesDir
                        (Environment.DIRECTORY_PICTURES).getPath()+"/ragamese/bb/"+mapa.getPath();
                File imagen = new File(path);
                // A missing file loads nothing, so the view keeps whatever the layout gives it.
                // Glide's memory and disk caches are skipped, so the file on disk is read each
                // time.
                if (imagen.exists())
                    Glide.with(this.getApplicationContext())
                            .load(imagen)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(imageMapa);
            } else{
                Glide.with(this.getApplicationContext())
                        .load(R.drawable.mapas_fondo_item)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(imageMapa);
            }

        }

        //DIGA MENSAJE DE INCIO
        if (Preferencia.isVoz()){
            // Flushing the queue drops anything still being spoken so the loading message is heard
            // at once.
            Hablar.leer(this.getResources().getString(R.string.cargarjuego_lbl_cargando),TextToSpeech.QUEUE_FLUSH);
        }
    }

    @Override
    protected void onStart(){
        // Permissions are requested only when neither is granted; either one alone is enough for
        // onConnected to request updates.
        super.onStart();

        //PERMITIR LOCALIZACION
        if( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED &&
                ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED  ) {
            //INDICAR PERMSOS PARA GEOLOCALIZACION
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION  }, 100);
        }
    }

    @Override
    protected void onResume() {
        // Connecting and starting the timer on every resume pairs with onPause, which disconnects
        // and stops the timer, so a paused screen neither counts fixes nor ticks.
        super.onResume();

        //COMENZAR UBICACION
        mGoogleApiClient.connect();

        //INICIAR TIMER DE CARGAR JUEGO
        iniciarTimerCargando();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Disconnect only when connected, since onPause can run before the connection finishes.
        if ( mGoogleApiClient.isConnected() )
            mGoogleApiClient.disconnect(); //DESABILITAR LA UBICACION

        //DETENER TIMER
        detenerTimerCargando();
        //DETENER LA VOZ
        Hablar.detener();
    }

    /**
     * Back is ignored, so this screen ends only by starting Jugar or by the timeout.
     */
    @Override
    public void onBackPressed(){
        //DESHABILITADO
    }

    @Override
    public void onConnectionSuspended(int cause) {
        //NO UTILIZADO
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        //NO UTILIZADO
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        //CONFIGURACION DE LOCALIZACION
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000); // Update location every second

        mLocationRequest.setFastestInterval(2000);

        // Without either permission no updates are requested; lecturas then stays 0 and the screen
        // ends through the 60-tick timeout.
        if( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED &&
                ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_DENIED  ) {
            return;
        }
        // This activity is the listener, so fixes arrive through onLocationChanged until the
        // client disconnects in onPause.
        LocationServices.FusedLocationApi.requestLocationUpdates( mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        //CADA SEGUNDO SE OBTIENE UNA UBICACION ACTUAL
        if (location != null){
            // Each fix overwrites the position that comenzarJuego passes on, so Jugar receives the
            // latest one, not the one used when the map was chosen.
            latitud = location.getLatitude();
            longitud = location.getLongitude();
            lecturas++;
        }
    }

    /**
     * Runs on the UI thread from the timer tick once listoJuego is true.
     */
    private void comenzarJuego(){
        //ENVIAR LA PARTIDA CONFIGURADA
        this.detenerTimerCargando();
        // finish only schedules the close, so the intent below is still built and started from
        // this activity.
        finish();
        Intent i = new Intent(this.getApplicationContext(), Jugar.class);
        i.putExtra("partida",partida);
        i.putExtra("latitud",latitud);
        i.putExtra("longitud",longitud);
        i.putExtra("contador",contador);
        this.startActivity(i);
    }

    /**
     * Runs on the thread started by iniciarPrepararJuego and builds a new game for mapa, with all
     * figures unfound and worth 0 points at first.
     */
    private void prepararJuego(){

        try{
            //CREAR LA NUEVA PARTIDA
            partida = new Partida(mapa,2);

            //RELLENAR LAS FIGURAS DEL MAPA
            for (Figura figura: mapa.getFiguras()){
                // The image id is stored as the text of the fig1 drawable resource id, and it is
                // written into the map's own Figura objects.
                figura.setIdFigura(String.valueOf(R.drawable.fig1));
                PartidaFigura partidaFigura = new PartidaFigura();
                partidaFigura.setFigura(figura);
                partidaFigura.setPartida(partida);
                partidaFigura.setEstado(false);
                partidaFigura.setElemento(false);
                partidaFigura.setPuntos(0);
                partida.getFigurasPartida().add(partidaFigura);
            }

            //ALEATORIZAR SOLO SI EL MAPA ASI LO ESPECIFIQUE
            if (mapa.getSecuencial() == 0)
                Collections.shuffle(partida.getFigurasPartida(), new Random(System.nanoTime()));

            //RELLENAR LOS ELEMENTOS APORTADORES
            List<Elemento> elementos = GestorDB.obtenerElementosHabilitados
                    (Database.getDatabase(this.getApplicationContext()));

            // With no enabled elements the game has figures only, and no element is placed.
            if (elementos.size() > 0){
                // DEFINIR EL NUMERO DE OBJETOS EN EL MAPA
                int cantidadElementos = (PORCENTAJE_OBJETOS *
                        partida.getFigurasPartida().size() / 100) + 1;

                //MINIMO 3
                if (cantidadElementos < 3)
                    cantidadElementos = 3;

                int numElementos = elementos.size();
                int indiceElemento = 0;

                //DEFINIR EL NUMERO DE ELEMENTOS ASIGNADOS
                if (numElementos > 1){
                    // Counters start at 0 so the first picks are spread evenly: with 3 elements
                    // and 4 slots, three distinct elements are used before any is repeated.
                    asignados = new int[numElementos];
                    for (int i=0; i<asignados.length;i++)
                        asignados[i] = 0;
                }

                // At most one element on each figure.
                List<Integer> posiciones = this.obtenerPosicionesFiguras
                        (partida.getFigurasPartida().size(), Math.min(cantidadElementos, partida.getFigurasPartida().size()));

                //GENERAR ID ELEMENTOS
                for (int i=0; i < posiciones.size(); i++) {
                    // A single element is used for every slot and bypasses the balancing counters.
                    if (numElementos == 1)
                        indiceElemento = 0;
                    else{
                        indiceElemento = this.obtenerIdElemento();
                    }

                    // Positions index the list after any shuffle, so elements land on figures in
                    // play order.
                    partida.getFigurasPartida().get(posiciones.get(i)).setElemento(true);

                    // Each placed element is worth 10 points and starts uncollected.
                    PartidaElemento elemento = new PartidaElemento();
                    elemento.setElemento(elementos.get(indiceElemento));
                    elemento.setPartida(partida);
                    elemento.setPuntos(10);
                    elemento.setEstado(false);
                    partida.getPartidaElementos().add(elemento);
                }
            }

            //PREPARAR PREGUNTAS
            GeneradorPreguntas.clearContadorPreguntas();
            // The question counters are cleared, sized from the figure count, then set, in that
            // order, before the game is flagged ready.
            GeneradorPreguntas.obtenerLimite(partida.getFigurasPartida().size());
            GeneradorPreguntas.setContadorPreguntas();

            // Set last, so the timer only sees true once figures, elements and questions are all
            // in place.
            this.listoJuego = true;

        }catch (Exception e){
            // Any failure leaves listoJuego false, so the timer ends the screen after its 60-tick
            // limit.
            Log.d("Error prepararJuego()",e.getMessage());
            listoJuego = false;
        }
    }

    /**
     * Picks the element index used least so far and counts it. For example, asignados {1,0,0} has
     * minimum 0 at indexes 1 and 2, and one of them is drawn through Utilitarios.random; if 2 is
     * drawn the array becomes {1,0,1}. Any error returns index 0.
     */
    private int obtenerIdElemento(){
        try{
            List<Integer> listaReducida = buscarPosicionesConValorMinimo(buscarMinimoValor());
            int indice = 0;
            if (listaReducida.size() > 1)
                indice = listaReducida.get(Utilitarios.random(listaReducida.size() - 1));
            else
                indice = listaReducida.get(0);
            asignados[indice] += 1;
            return indice;
        }catch (Exception e){
            Log.d("####","ERROR obtenerIdElemento(): "+e.getMessage());
            return 0;
        }
    }

    /**
     * Returns, in ascending order, every index whose count equals minimo.
     */
    private List<Integer> buscarPosicionesConValorMinimo(int minimo){
        List<Integer> result = new ArrayList<>();

        try {
            for (int i = 0; i < asignados.length; i++) {
                if (asignados[i] == minimo)
                    result.add(i);
            }
        }catch (Exception e){
            Log.d("####","ERROR buscarPosicionesConValorMinimo(): "+e.getMessage());
        }
        return result;
    }

    /**
     * Seeds the minimum from the first slot, so asignados must have at least one entry.
     */
    private int buscarMinimoValor(){
        int minimo = asignados[0];

        try {
            for (int i = 1; i < asignados.length; i++) {
                if (asignados[i] < minimo) {
                    minimo = asignados[i];
                }
            }
        }catch (Exception e){
            Log.d("####","ERROR buscarMinimoValor(): "+e.getMessage());
        }
        return minimo;
    }

    /**
     * Draws random indexes and redraws any already taken, so the result holds cantidad distinct
     * positions in draw order. Both callers cap cantidad at tamano, so that many distinct
     * positions exist.
     */
    private List<Integer> obtenerPosicionesFiguras(int tamano, int cantidad){
        List<Integer> ids = new ArrayList<>();
        int numero;

        for (int i=0; i<cantidad; i++) {
            numero = Utilitarios.random(tamano-1);

            while (existePosicion(numero,ids)) {
                numero = Utilitarios.random(tamano-1);
                Log.d("####","WHILE");
            }
            ids.add(numero);
        }
        return ids;
    }

    /**
     * The Integer from the list is unboxed for ==, so values are compared, not references.
     */
    private boolean existePosicion(int numero, List<Integer> ids){
        for (int i=0; i<ids.size(); i++)
            if (ids.get(i) == numero)
                return true;
        return false;
    }

    /**
     * Building a new game off the UI thread keeps database work away from the timer; its only
     * result signal is listoJuego.
     */
    private void iniciarPrepararJuego(){
        Thread hiloPrepararJuego = new Thread(){
            @Override
            public void run(){
                prepararJuego();
            }
        };
        hiloPrepararJuego.start();
    }

    /**
     * Runs directly on the UI thread from the timer tick or from obtenerMapaMasCercano, and keeps
     * figures already found while preparing the rest.
     */
    private void prepararPartidaPendiente(){
        try{
            //OBTENER LOS ELEMENTOS HABILITADOS
            List<Elemento> elementos = GestorDB.obtenerElementosHabilitados
                    (Database.getDatabase(this.getApplicationContext()));

            // Only figures not yet found get their image reset; found ones keep what the saved
            // game holds.
            for (PartidaFigura partidaFigura: partida.getFigurasPartida()){
                if (!partidaFigura.isEstado())
                    partidaFigura.getFigura().setIdFigura(String.valueOf(R.drawable.fig1));
            }

            if (elementos.size() > 0){
                //DEFINIR EL NUMERO DE OBJETOS EN EL MAPA
                int cantidadElementos = (PORCENTAJE_OBJETOS *
                        partida.getFigurasPartida().size() / 100) + 1;

                //MINIMO 3
                if (cantidadElementos < 3)
                    cantidadElementos = 3;

                int numElementos = elementos.size();
                int indiceElemento = 0;

                //DEFINIR EL NUMERO DE ELEMENTOS ASIGNADOS
                if (numElementos > 1){
                    asignados = new int[numElementos];
                    for (int i=0; i<asignados.length;i++)
                        asignados[i] = 0;
                }

                // Elements already collected in the pending game reduce the number still to place.
                // Every element already shown (collected or not) is counted in contador, which is
                // handed to Jugar, so its index starts at the first new one. For example, a target
                // of 4 with 1 collected places 3 more.
                for (PartidaElemento elemento: partida.getPartidaElementos()){
                    if (elemento.isEstado())
                        cantidadElementos--;
                    contador++;
                }

                // When collected elements already meet or exceed the target, nothing new is
                // placed.
                if (cantidadElementos > 0){
                    List<PartidaFigura> figurasPartidaPendiente = new ArrayList<>();

                    for (PartidaFigura partidaFigura: partida.getFigurasPartida()){
                        if (!partidaFigura.isEstado())
                            figurasPartidaPendiente.add(partidaFigura);
                    }

                    // At most one new element on each figure not yet found.
                    List<Integer> posiciones = this.obtenerPosicionesFiguras
                            (figurasPartidaPendiente.size(), Math.min(cantidadElementos, figurasPartidaPendiente.size()));

                    //GENERAR ID ELEMENTOS
                    for (int i=0; i < posiciones.size(); i++) {
                        if (numElementos == 1)
                            indiceElemento = 0;
                        else{
                            indiceElemento = this.obtenerIdElemento();
                        }

                        figurasPartidaPendiente.get(posiciones.get(i)).setElemento(true);

                        PartidaElemento elemento = new PartidaElemento();
                        elemento.setElemento(elementos.get(indiceElemento));
                        elemento.setPartida(partida);
                        elemento.setPuntos(10);
                        elemento.setEstado(false);
                        partida.getPartidaElementos().add(elemento);
                    }
                }
            }

            //PREPARAR PREGUNTAS
            GeneradorPreguntas.clearContadorPreguntas();
            GeneradorPreguntas.obtenerLimite(partida.getFigurasPartida().size());
            GeneradorPreguntas.setContadorPreguntas();
            // As in prepararJuego, the flag is set only after questions are prepared, and on
            // failure it stays false until the timeout.
            this.listoJuego = true;
        }catch (Exception e){
            Log.d("####","ERROR prepararPartidaPendiente(): "+e.getMessage());
            listoJuego = false;
        }
    }

    /**
     * Measures each figure of each enabled map against the current position, and the map owning
     * the single closest figure wins. Ties keep the earlier map; with no maps or figures, mapa
     * stays as received in the intent.
     */
    private void obtenerMapaMasCercano(){
        try{
            //BUSCAR EL MAPA MÁS CERCANO
            List<Mapa> mapas = GestorDB.obtenerMapasHabilitados(Database.getDatabase(this.getApplicationContext()));
            Mapa mapaCercano = null;
            double minimo = 0;
            double distancia;
            // The first figure seen seeds the minimum, so no sentinel distance is needed.
            int cont = 1; //INICIALIZAR MINIMO CON EL PRIMER MAPA

            for (Mapa m: mapas){

                for (Figura f: m.getFiguras()){
                    distancia = Utilitarios.calcularDistancia(f.getLatitud(),f.getLongitud(),latitud,longitud);

                    if (cont == 1){
                        minimo = distancia;
                        mapaCercano = m;
                        cont = 0;
                    }else{
                        if (distancia < minimo){
                            minimo = distancia;
                            mapaCercano = m;
                        }
                    }
                }
            }

            if (mapaCercano != null)
                mapa = mapaCercano;

            //PONER EL MAPA DE FONDO
            if (mapa != null) {
                // Unlike onCreate, no empty-name check is made here; a file that does not exist
                // simply loads nothing.
                String path = this.getExternalFilesDir
                        (Environment.DIRECTORY_PICTURES).getPath()+"/ragamese/bb/"+mapa.getPath();
                File imagen = new File(path);
                if (imagen.exists())
                    Glide.with(this.getApplicationContext())
                            .load(imagen)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(imageMapa);
            }

            //CAMBIAR MENSAJE
            lblCargando.setText(Utilitarios.mayusculas(getString
                            (R.string.cargarjuego_lbl_cargando),
                    Preferencia.isMayuscula()));

            //BUSCAR SI EXISTE ALGUNA PARTIDA PENDIENTE
            partida = GestorDB.obtenerPartidaPendiente
                    (Database.getDatabase(this.getApplicationContext()),mapa);
            // A new game is prepared only when no pending game exists for the chosen map;
            // otherwise the pending game is completed.
            if (partida == null)
                iniciarPrepararJuego();
            else
                prepararPartidaPendiente();

        }catch (Exception e){
            // Errors are only logged; listoJuego stays false, so the 60-tick limit closes the
            // screen.
            Log.d("##########","Error obtenerMapaMasCercano()"+e.getMessage());
        }
    }

    /**
     * A new Timer is made on each resume; the first tick runs at once (delay 0) and then every
     * 1000 ms.
     */
    private void iniciarTimerCargando(){
        //INICIO LA TAREA Y EL TIEMPO DE INTERVALOS
        timerCargando = new Timer();
        iniciarTareaCargando();
        timerCargando.schedule(tareaCargando, 0, 1000);
    }

    private void iniciarTareaCargando(){
        //SE INICIA LA TAREA A REALIZAR (CODIGO)
        tareaCargando = new TimerTask() {
            @Override
            public void run() {
                //HILO
                CargarJuego.this.runOnUiThread(new Runnable() {
                    // Every check runs on the UI thread, so the nearest-map search, the
                    // pending-game path and the label and image updates all run there.
                    @Override
                    public void run() {
                        //CONTAR EL SEGUNDO
                        segundos++;

                        //ESTABLECER UN DELAY (PARA AJUSTAR PRECISIÓN DE LA LOCALIZACIÓN)
                        if (lecturas == 5 && !preparo){//UBICACION OPTIMA
                            // Mode 1 chooses the map by position first; any other mode uses the
                            // map and pending game from the intent.
                            if (Preferencia.getDeteccionMapa() == 1) {
                                obtenerMapaMasCercano(); //OBTENER EL MAPA MAS CERCANO
                                Log.d("####", "MAPA CERCANO");
                            }else{
                                if (partida == null){
                                    iniciarPrepararJuego();
                                    Log.d("####", "PREPARAR");
                                }else{
                                    prepararPartidaPendiente();
                                    Log.d("####", "PENDIENTE");
                                }
                            }
                            // Set even if preparation fails, so a failed preparation is not
                            // retried and only the timeout ends the screen.
                            preparo = true;
                        }

                        //VERIFICAR SI YA SE PREPARO LA PARTIDA PARA COMENZAR A JUGAR
                        if (listoJuego){
                            // This is checked before the timeout, so a game ready on the 60th tick
                            // still starts.
                            comenzarJuego();
                        }

                        //ESTABLECER UN DELAY MAXIMO DE 1 MINUTO (CERRAR LA PANTALLA)
                        if (segundos>59){
                            // From the tick where segundos reaches 60 the error toast shows and
                            // the screen closes; onPause then stops the timer.
                            Toast toast = Toast.makeText(CargarJuego.this.getBaseContext(),
                                    Utilitarios.mayusculas(getString
                                    (R.string.cargarjuego_error),Preferencia.isMayuscula()),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                            CargarJuego.this.finish();
                        }
                    }
                });
            }
        };
    }

    /**
     * The null checks and clearing timerCargando make a second call do nothing, as when
     * comenzarJuego stops the timer and onPause runs afterwards.
     */
    private void detenerTimerCargando(){
        if(timerCargando!=null && tareaCargando!=null){
            tareaCargando.cancel();
            timerCargando.purge();
            timerCargando.cancel();
            timerCargando = null;
        }
    }
}
