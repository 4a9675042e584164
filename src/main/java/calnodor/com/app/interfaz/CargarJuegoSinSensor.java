/*
 * Loading screen for a game played without sensors. It waits for location fixes and then either
 * picks the map nearest the player or uses the map passed in. It then either builds a new game or
 * completes a pending one, placing collectable elements on random figures. Finally it opens
 * JugarSinSensor with the game, the coordinates and the count of elements already present. A
 * one-second timer drives the flow on the UI thread: it starts preparation once after five fixes,
 * launches the game when listoJuego turns true, and gives up after sixty ticks. Location
 * callbacks, the timer and a background preparation thread communicate only through the activity's
 * fields.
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
 * The activity is its own connection and location listener, so the fixes it receives feed the
 * counters that the loading timer reads.
 */
public class CargarJuegoSinSensor extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Recreated on every resume and cancelled on pause or when the game starts, because a
     * cancelled Timer cannot be reused.
     */
    private Timer timerCargando;
    private TimerTask tareaCargando;
    private ImageView imageMapa;
    private TextView lblCargando;
    private Mapa mapa;
    private Partida partida;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    /**
     * Start from the intent extras and are overwritten by every fix; the last values are forwarded
     * to the game screen.
     */
    private double latitud = 0.0;
    private double longitud = 0.0;
    /**
     * Counts non-null fixes only; preparation starts on the tick where this equals exactly five.
     */
    private int lecturas = 0;
    /**
     * Percentage of figures that receive an element, before the plus-one and the minimum of three
     * are applied.
     */
    private static int PORCENTAJE_OBJETOS = 30;
    /**
     * For a pending game, the number of element records it already had; it is forwarded as the
     * "contador" extra.
     */
    private int contador = 0;
    /**
     * Usage count per enabled element, parallel to the element list; allocated only when there is
     * more than one element.
     */
    private int[] asignados;
    /**
     * Timer ticks since creation; it is not reset on resume, so the sixty-tick limit spans pauses.
     */
    private int segundos = 0;
    /**
     * Volatile because prepararJuego sets it on a background thread while the timer runnable reads
     * it on the UI thread.
     */
    private volatile boolean listoJuego = false;
    /**
     * Makes the preparation branch run once even though lecturas keeps growing.
     */
    private boolean preparo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cargar_juego);
        imageMapa = findViewById(R.id.cargarjuego_imv_fondo);
        lblCargando = findViewById(R.id.cargarjuego_lbl_cargando);
        // Both default to 0.0 when the extras are absent; real fixes replace them before
        // preparation starts.
        latitud = getIntent().getDoubleExtra("latitud", 0.0);
        longitud = getIntent().getDoubleExtra("longitud", 0.0);
        Bundle bundle = getIntent().getExtras();
        mapa = (Mapa)bundle.getSerializable("mapa");
        partida = (Partida)bundle.getSerializable("partida");
        // In mode 1 the label asks the player to wait for the map; obtenerMapaMasCercano switches
        // it to the loading text once a map is chosen.
        if (Preferencia.getDeteccionMapa() == 1)
            lblCargando.setText(Utilitarios.mayusculas(getString(R.string.cargarjuego_lbl_obtener_mapa), Preferencia.isMayuscula()));
        else
            lblCargando.setText(Utilitarios.mayusculas(getString(R.string.cargarjuego_lbl_cargando), Preferencia.isMayuscula()));

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // The background is drawn now only in mode 2, where the map is already known; mode 1 draws
        // it after choosing the nearest map. Glide skips its caches, so the file is read from disk
        // on each load.
        if (Preferencia.getDeteccionMapa() == 2 && mapa != null) {
            if (!mapa.getPath().isEmpty()) {
                String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/ragamese/bb/" + mapa.getPath();
                final File imgFile = new File(path);
                if (imgFile.exists()) {
                    Glide.with(getApplicationContext())
                            .load(imgFile)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                            .into(imageMapa);
                }
            } else {
                // A map with an empty path gets the generic background.
                Glide.with(getApplicationContext())
                        .load(R.drawable.mapas_fondo_item)
                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                        .into(imageMapa);
            }
        }
        if (Preferencia.isVoz())
            Hablar.leer(getString(R.string.cargarjuego_lbl_cargando), TextToSpeech.QUEUE_FLUSH);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only asks when neither permission is granted and does not wait for the answer;
        // onConnected checks again before requesting updates.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    100);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connecting leads to onConnected, which requests updates; a fresh timer is started each
        // time because onPause destroys the previous one.
        mGoogleApiClient.connect();
        iniciarTimerCargando();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disconnecting stops the location updates, so lecturas does not change while paused.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        detenerTimerCargando();
        Hablar.detener();
    }

    /**
     * Back presses are ignored, so the screen can only be left by starting the game or by the
     * timeout.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Asks for a fix about every second. Five fixes therefore take at least a few seconds
        // before preparation begins.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000).setFastestInterval(2000);
        // Without permission no updates arrive, so lecturas stays 0, preparation never runs, and
        // the timer finishes the activity after sixty ticks.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null locations are neither stored nor counted toward the five fixes.
        if (location != null) {
            latitud = location.getLatitude();
            longitud = location.getLongitude();
            lecturas++;
        }
    }

    /**
     * Stopping the timer first keeps a later tick from launching the game a second time. Calling
     * finish removes this screen from the back stack.
     */
    private void comenzarJuego() {
        detenerTimerCargando();
        finish();
        Intent intent = new Intent(getApplicationContext(), JugarSinSensor.class);
        intent.putExtra("partida", partida);
        intent.putExtra("latitud", latitud);
        intent.putExtra("longitud", longitud);
        intent.putExtra("contador", contador);
        startActivity(intent);
    }

    /**
     * Runs on the thread started by iniciarPrepararJuego. It replaces partida with a new game for
     * mapa, and every figure gets the fig1 image and a zero, unfinished state.
     */
    private void prepararJuego() {
        try {
            this.partida = new Partida(this.mapa, 2);
            for (Figura figura : this.mapa.getFiguras()) {
                figura.setIdFigura(String.valueOf(R.drawable.fig1));
                PartidaFigura pf = new PartidaFigura();
                pf.setFigura(figura);
                pf.setPartida(partida);
                pf.setEstado(false);
                pf.setElemento(false);
                pf.setPuntos(0);
                this.partida.getFigurasPartida().add(pf);
            }
            // Only non-sequential maps are shuffled; sequential ones keep the map's order.
            if (this.mapa.getSecuencial() == 0)
                Collections.shuffle(this.partida.getFigurasPartida(), new Random(System.nanoTime()));
            List<Elemento> elementos = GestorDB.obtenerElementosHabilitados(Database.getDatabase(getApplicationContext()));
            if (elementos.size() > 0) {
                // Elements go on 30% of the figures plus one, with a minimum of 3, and at most one
                // per figure. For example, 10 figures gives 3.0, so 4; 5 figures gives 1.5, so 2,
                // raised to 3; 2 figures get 2.
                int cantidadElementos = (int) ((double) (PORCENTAJE_OBJETOS * this.partida.getFigurasPartida().size()) / 100) + 1;
                if (cantidadElementos < 3)
                    cantidadElementos = 3;
                // With a single element asignados stays unallocated and index 0 is always used.
                if (elementos.size() > 1) {
                    asignados = new int[elementos.size()];
                    for (int i = 0; i < elementos.size(); i++)
                        asignados[i] = 0;
                }
                // The count is capped at the number of figures, so each figure holds at most one
                // element; for example, 2 figures with a quota of 3 give 2 positions.
                List<Integer> colocar = obtenerPosicionesFiguras(this.partida.getFigurasPartida().size(), Math.min(cantidadElementos, this.partida.getFigurasPartida().size()));
                for (int i = 0; i < colocar.size(); i++) {
                    int indiceElemento = 0;
                    if (elementos.size() > 1) {
                        indiceElemento = obtenerIdElemento();
                    }
                    // The figure is only flagged; the element record itself is appended to the
                    // game's list in placement order.
                    this.partida.getFigurasPartida().get(colocar.get(i)).setElemento(true);
                    PartidaElemento partidaElemento = new PartidaElemento();
                    partidaElemento.setElemento(elementos.get(indiceElemento));
                    partidaElemento.setPartida(this.partida);
                    partidaElemento.setPuntos(10);
                    partidaElemento.setEstado(false);
                    this.partida.getPartidaElementos().add(partidaElemento);
                }
            }
            // The question generator is reset and limited by the figure count before listoJuego is
            // set, so its state is ready when the timer starts the game.
            GeneradorPreguntas.clearContadorPreguntas();
            GeneradorPreguntas.obtenerLimite(partida.getFigurasPartida().size());
            GeneradorPreguntas.setContadorPreguntas();
            this.listoJuego = true;
        } catch (Exception e) {
            Log.d("Error prepararJuego()", e.getMessage());
            this.listoJuego = false;
        }
    }

    /**
     * Picks the least-used element, breaking ties at random, and counts the pick. Repeated calls
     * therefore keep usage within one of each other; for example, with three elements and four
     * placements the counts become one each and then two for one of them. Returns 0 if anything
     * fails.
     */
    private int obtenerIdElemento() {
        int idElemento = 0;
        try {
            List<Integer> lista = buscarPosicionesConValorMinimo(buscarMinimoValor());
            if (lista.size() > 1) {
                idElemento = lista.get(Utilitarios.random(lista.size() - 1));
            } else {
                idElemento = lista.get(0);
            }
            this.asignados[idElemento]++;
        } catch (Exception e) {
            Log.d("####", "ERROR obtenerIdElemento(): " + e.getMessage());
        }
        return idElemento;
    }

    /**
     * Collects every index whose count equals valor; given the current minimum, the list has at
     * least one entry.
     */
    private List<Integer> buscarPosicionesConValorMinimo(int valor) {
        List<Integer> posiciones = new ArrayList<>();
        try {
            for (int i = 0; i < this.asignados.length; i++) {
                if (this.asignados[i] == valor) {
                    posiciones.add(i);
                }
            }
        } catch (Exception e) {
            Log.d("####", "ERROR buscarPosicionesConValorMinimo(): " + e.getMessage());
        }
        return posiciones;
    }

    /**
     * Reads the first entry before the try, so an unallocated array throws to the caller, whose
     * own catch returns index 0.
     */
    private int buscarMinimoValor() {
        int minimo = this.asignados[0];
        try {
            for (int i = 1; i < this.asignados.length; i++) {
                if (this.asignados[i] < minimo) {
                    minimo = this.asignados[i];
                }
            }
        } catch (Exception e) {
            Log.d("####", "ERROR buscarMinimoValor(): " + e.getMessage());
        }
        return minimo;
    }

    /**
     * Draws positions with Utilitarios.random and redraws any position already taken, so the
     * result holds distinct values. Callers cap objetos at figuras so that enough distinct
     * positions can exist.
     */
    private List<Integer> obtenerPosicionesFiguras(int figuras, int objetos) {
        List<Integer> colocar = new ArrayList<>();
        for (int i = 0; i < objetos; i++) {
            int p = Utilitarios.random(figuras - 1);
            while (existePosicion(p, colocar)) {
                p = Utilitarios.random(figuras - 1);
                Log.d("####", "WHILE");
            }
            colocar.add(p);
        }
        return colocar;
    }

    /**
     * Compares with intValue, so the match is by value and not by Integer identity.
     */
    private boolean existePosicion(int valor, List<Integer> lista) {
        for (int i = 0; i < lista.size(); i++) {
            if (lista.get(i).intValue() == valor)
                return true;
        }
        return false;
    }

    /**
     * Only new-game preparation runs off the UI thread; prepararPartidaPendiente runs directly on
     * the timer's UI runnable.
     */
    private void iniciarPrepararJuego() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                prepararJuego();
            }
        };
        thread.start();
    }

    /**
     * Completes a pending game. Elements already collected count toward the quota; every element
     * already shown is added to contador, which is passed on to the next screen so its index
     * starts at the first new one. Only the missing ones are placed, at most one per figure.
     */
    private void prepararPartidaPendiente() {
        try {
            List<Elemento> elementos = GestorDB.obtenerElementosHabilitados(Database.getDatabase(getApplicationContext()));
            // Only figures not yet completed get the fig1 image back; completed ones keep their
            // image.
            for (PartidaFigura figura : this.partida.getFigurasPartida()) {
                if (!figura.isEstado())
                    figura.getFigura().setIdFigura(String.valueOf(R.drawable.fig1));
            }
            if (elementos.size() > 0) {
                int cantidadElementos = (int) ((double) (PORCENTAJE_OBJETOS * this.partida.getFigurasPartida().size()) / 100) + 1;
                if (cantidadElementos < 3)
                    cantidadElementos = 3;
                if (elementos.size() > 1) {
                    asignados = new int[elementos.size()];
                    for (int i = 0; i < elementos.size(); i++)
                        asignados[i] = 0;
                }
                // Starts from the full quota: for example, 10 figures give 4, and one collected
                // element leaves 3. contador grows for every existing record, collected or not.
                int faltan = cantidadElementos;
                for (PartidaElemento elemento : this.partida.getPartidaElementos()) {
                    if (elemento.isEstado())
                        faltan--;
                    this.contador++;
                }
                // Candidates are only unfinished figures, and the drawn indices refer to positions
                // in lista, not in the full figure list.
                if (faltan > 0) {
                    List<PartidaFigura> lista = new ArrayList<>();
                    for (PartidaFigura figura : this.partida.getFigurasPartida()) {
                        if (!figura.isEstado()) {
                            lista.add(figura);
                        }
                    }
                    List<Integer> colocar = obtenerPosicionesFiguras(lista.size(), Math.min(faltan, lista.size()));
                    for (int i = 0; i < colocar.size(); i++) {
                        int indiceElemento = 0;
                        if (elementos.size() > 1) {
                            indiceElemento = obtenerIdElemento();
                        }
                        lista.get(colocar.get(i)).setElemento(true);
                        PartidaElemento partidaElemento = new PartidaElemento();
                        partidaElemento.setElemento(elementos.get(indiceElemento));
                        partidaElemento.setPartida(this.partida);
                        partidaElemento.setPuntos(10);
                        partidaElemento.setEstado(false);
                        this.partida.getPartidaElementos().add(partidaElemento);
                    }
                }
            }
            GeneradorPreguntas.clearContadorPreguntas();
            GeneradorPreguntas.obtenerLimite(this.partida.getFigurasPartida().size());
            GeneradorPreguntas.setContadorPreguntas();
            this.listoJuego = true;
        } catch (Exception e) {
            Log.d("####", "ERROR prepararPartidaPendiente(): " + e.getMessage());
            this.listoJuego = false;
        }
    }

    /**
     * Chooses the enabled map that has the single figure closest to the current position,
     * comparing every figure of every map. If no enabled map has a figure, mapa keeps the value
     * from the intent.
     */
    private void obtenerMapaMasCercano() {
        try {
            boolean inicial = true;
            double menor = 0.0;
            List<Mapa> mapas = GestorDB.obtenerMapasHabilitados(Database.getDatabase(getApplicationContext()));
            for (Mapa m : mapas) {
                for (Figura f : m.getFiguras()) {
                    double distancia = Utilitarios.calcularDistancia(f.getLatitud(), f.getLongitud(), latitud, longitud);
                    if (inicial) {
                        this.mapa = m;
                        menor = distancia;
                        inicial = false;
                    } else {
                        if (distancia < menor) {
                            this.mapa = m;
                            menor = distancia;
                        }
                    }
                }
            }
            // Draws the chosen map's background, which mode 2 already did in onCreate.
            if (this.mapa != null) {
                String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/ragamese/bb/" + this.mapa.getPath();
                final File imgFile = new File(path);
                if (imgFile.exists()) {
                    Glide.with(getApplicationContext())
                            .load(imgFile)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                            .into(imageMapa);
                }
            }
            lblCargando.setText(Utilitarios.mayusculas(getString(R.string.cargarjuego_lbl_cargando), Preferencia.isMayuscula()));
            // A pending game for the chosen map is completed. Only when none exists is a new one
            // built in the background.
            this.partida = GestorDB.obtenerPartidaPendiente(Database.getDatabase(getApplicationContext()), this.mapa);
            if (this.partida == null)
                iniciarPrepararJuego();
            else
                prepararPartidaPendiente();
        } catch (Exception e) {
            // On failure listoJuego is never set, so the loading ends through the timeout.
            Log.d("##########", "Error obtenerMapaMasCercano()" + e.getMessage());
        }
    }

    /**
     * Ticks immediately and then every second; the task is created anew because a TimerTask can be
     * scheduled only once.
     */
    private void iniciarTimerCargando() {
        this.timerCargando = new Timer();
        iniciarTareaCargando();
        this.timerCargando.schedule(this.tareaCargando, 0L, 1000L);
    }

    private void iniciarTareaCargando() {
        this.tareaCargando = new TimerTask() {
            @Override
            public void run() {
                // Runs on the UI thread so that views and fields are touched from one thread,
                // apart from the background preparation.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        segundos++;
                        if (lecturas == 5 && !preparo) {
                            // Mode 1 first picks a map from the current position; otherwise the
                            // map and any pending game from the intent are used directly.
                            if (Preferencia.getDeteccionMapa() == 1) {
                                obtenerMapaMasCercano();
                                Log.d("####", "MAPA CERCANO");
                            } else {
                                if (partida == null) {
                                    iniciarPrepararJuego();
                                    Log.d("####", "PREPARAR");
                                } else {
                                    prepararPartidaPendiente();
                                    Log.d("####", "PENDIENTE");
                                }
                            }
                            preparo = true;
                        }
                        // Checked on the same tick as preparation, so a pending game starts at
                        // once, while a new game starts on a later tick after its thread finishes.
                        if (listoJuego) {
                            comenzarJuego();
                        }
                        // On the sixtieth tick the screen shows an error and closes; the timer is
                        // not stopped here, but finishing triggers onPause, which stops it.
                        if (segundos > 59) {
                            Toast.makeText(getBaseContext(), Utilitarios.mayusculas(getString(R.string.cargarjuego_error), Preferencia.isMayuscula()), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        };
    }

    /**
     * Nulling the timer makes repeated calls, such as from comenzarJuego and then onPause, do
     * nothing the second time.
     */
    private void detenerTimerCargando() {
        if (this.timerCargando != null && this.tareaCargando != null) {
            this.tareaCargando.cancel();
            this.timerCargando.purge();
            this.timerCargando.cancel();
            this.timerCargando = null;
        }
    }
}
