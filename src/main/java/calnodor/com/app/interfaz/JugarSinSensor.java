/*
 * Runs one treasure-hunt round on a map. It takes a Partida from the launching intent, saves it in
 * the local database or resumes it, and then walks through its figures in order, tracked by
 * indiceFigura. Fused location fixes refresh each figure's distance and bearing, while
 * accelerometer and magnetometer readings give the phone's heading and call jugar() on every
 * usable sensor event. jugar() switches from the map, with its arrow toward the current figure, to
 * a camera view with VistaPista and VistaObjeto once the figure is close enough or the walked
 * distance reaches the distance first read. A touch inside the figure's screen box marks it found
 * and starts Animacion, whose result (request 100 or 101) resumes or ends the hunt; an optional
 * countdown can instead end the round, score it, sync it and open Puntuacion.
 */
package calnodor.com.app.interfaz;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Camara;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.interfaz.mis_controles.VistaObjeto;
import calnodor.com.app.interfaz.mis_controles.VistaPista;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.Elemento;
import calnodor.com.app.modelo.JSON;
import calnodor.com.app.modelo.Partida;
import calnodor.com.app.modelo.PartidaElemento;
import calnodor.com.app.modelo.PartidaFigura;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Usuario;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Map readiness, API connection, location fixes and sensor readings all arrive on this one
 * instance. The map callback is requested in onCreate, the client connects in onResume, location
 * updates start in onConnected, and sensors are registered in onResume.
 */
public class JugarSinSensor extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener, SensorEventListener {

    // CONSTANTES
    public static int PUNTO_CORRECTA = 10;

    // CONTROLES
    private GoogleMap mMap;
    private VistaPista vistaPista; // LA VISTA DE LA FLECHA
    private VistaObjeto vistaObjeto; // LA VISTA DEL OBJETO ANIMADO
    private RelativeLayout contenedor, contenedorMapa; // Contiene a la vistaCamara
    private TextView lblTiempo, lblTiempoTerminado, lblPerimetro, lblDistancia, lblInfoEscenario; // Para mostrar el tiempo y la alerta del perímetro
    private Button btnConfiguracion; // Para abrir la configuracion sin salir
    /**
     * Icon for markers of found figures. It is built once in onCreate and reused for every marker,
     * including those rebuilt when a pending game is resumed.
     */
    private BitmapDescriptor encontrado;

    // Flecha que indica el rumbo hacia la figura
    private ImageView rumbo;

    // GPS
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built in onConnected each time the client connects, so its settings are applied again after
     * every onResume.
     */
    private LocationRequest mLocationRequest;
    /**
     * Start from the intent extras and are then replaced by each location fix and by the
     * one-minute check. A value of exactly 0 in either one makes onMapReady skip centering the
     * map.
     */
    private double latitud = 0L, longitud = 0L;
    /**
     * posicionActual is the origin for every bearingTo and distanceTo call; it starts at the
     * intent coordinates with an empty provider name and is replaced by each fix. posicionObjetos
     * is a scratch Location rebuilt for each figure.
     */
    private Location posicionActual, posicionObjetos;
    /**
     * Becomes true on the first location fix that arrives after mMap exists; jugar moves the map
     * camera only after that.
     */
    private boolean mapaListo = false;
    /**
     * cu and cp are rebuilt on every jugar call while the map is shown.
     */
    private CameraUpdate cu;
    private CameraPosition cp;

    private TimerTask tareaVer; // TAREA DEL TIMER VER
    private Timer timerVer; // TIMER PARA VERIFICAR SI EL CELULAR SE MOVIO EN 1 MINUTO
    private TimerTask tareaJuego; // TAREA DEL TIMER JUEGO
    private Timer timerJuego; // TIMER PARA VERIFICAR EL ESTADO DEL JUEGO
    private TimerTask tareaPerimetro; // TAREA DEL TIMER PERIMETRO
    private Timer timerPerimetro; // TIMER PARA VERIFICAR EL TIEMPO EN QUE EL USUARIO ESTÁ FUERA DEL PERIMETRO
    /**
     * Deserialized from the intent. Its figures and elements are changed in place: distance,
     * bearing, found state and, for found figures, the icon id.
     */
    private Partida partida;
    /**
     * Screen size in pixels, used in onCreate to make both overlay views one and a half screens
     * wide.
     */
    private int altoPantalla, anchoPantalla;
    /**
     * tiempo is the remaining countdown in seconds. indiceFigura is the index of the current
     * figure in getFigurasPartida(); labels show it plus one, and reaching the list size means
     * every figure was found.
     */
    private int tiempo = 0, indiceFigura = 0;
    /**
     * Last touch position, saved by onTouchEvent and read again by procesarTouch through
     * figuraTocada.
     */
    private int x = 0, y = 0;
    /**
     * Click sound for the settings button. onResume creates it and onPause stops and releases it,
     * so it is created anew on every resume.
     */
    private MediaPlayer mpOk;
    /**
     * Set once in onCreate from the game's figures by
     * Utilitarios.calcularPuntoCentralYMayorDistancia.
     */
    private double[] datosPerimetro;
    private int idTesoro;
    /**
     * Tick counter for the one-minute check: the first tick raises it from 0 to 1, and the next
     * tick, a minute later, runs the refresh.
     */
    private int cont = 0;
    /**
     * Seconds spent on the figure just found, computed in procesarTouch from tiempoInicioBusqueda.
     */
    private int tiempoBusqueda;
    /**
     * Start of the current figure's search, in epoch seconds. It is set at the end of onCreate and
     * again on each return from Animacion.
     */
    private long tiempoInicioBusqueda;
    /**
     * camaraEncendida tells whether the camera view is shown instead of the map; while it is true,
     * location fixes no longer recompute distances or add to distanciaRecorrida. leerDistancia and
     * sonidoRama make the distance capture and the branch sound happen once per figure, and both
     * are reset after Animacion returns.
     */
    private boolean tiempoCumplido = false, alertaPerimetro = false, colorAlerta = true,
            timeout = false, fin = false, camaraEncendida = false, leerDistancia = false, sonidoRama = false;
    /**
     * Stopped and dropped in onPause when it is not null.
     */
    private ToneGenerator alerta = null;
    private LatLng latlgn;
    /**
     * False from the moment a figure is found until Animacion returns its "listo" extra; while it
     * is false, jugar neither opens nor closes the camera view.
     */
    private boolean animacion = true;
    /**
     * True when a saved game is resumed. guardarPartida then skips creating a new row, and the
     * first location fix after the map exists draws the stored markers.
     */
    private boolean partidaPendiente = false;
    /**
     * Markers of found figures, kept so a resumed game can draw them once the map is available.
     */
    private List<MarkerOptions> marcadores;

    // SENSOR
    private float[] mGravity = new float[3]; //        PARA GUARDAR LA GRAVEDAD
    /**
     * Both arrays are set to null in onCreate, and onSensorChanged computes an orientation only
     * after a reading of each kind has filled them again.
     */
    private float[] mGeomagnetic = new float[3]; //    PARA GUARDAR EL VECTOR ELECTROMAGNETICO
    private float[] RotationMatrix = new float[9]; //  PARA GUARDAR LA ROTACIÓN
    private float[] iMat = new float[9]; //            MATRIZ PARA RECIBIR LA ROTACION
    private float[] orientation = new float[3]; //     AZIMUT, PITCH, ROLL = ORIENTATION[0], [1], [2]
    private SensorManager mSensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * valorSensor is the raw heading in degrees from getOrientation (-180 to 180). azimut is that
     * heading normalized to 0–360, but calcularDistanciaYRumbo also writes it at startup.
     * azimut_anterior holds the previous value used by that method.
     */
    private float valorSensor, azimut_anterior, azimut = 0L, pitch = 0L;

    private final double DIST_MIN = 8L; // Distancia mínima

    // Distancia recorrida por el usuario entre el área de cada objeto
    private double distanciaRecorrida = 0, distanciaLeida = 0;

    // Camara para el celular
    private Camara camara;

    // Para sonidos
    private MediaPlayer mp = null, mpRama = null, mpBobby = null;
    /**
     * Index of the current element in getPartidaElementos(). It starts from the "contador" extra
     * and advances only when a found figure is an element, so it moves separately from
     * indiceFigura.
     */
    private int indiceElemento = 0;

    /**
     * Every location fix as a "lat;lon" string, kept for the whole round and written to a file
     * when the last figure is found.
     */
    private List<String> posiciones = new ArrayList<String>();

    /**
     * The order matters. encontrado and marcadores must exist before verificarPartidaPendiente
     * builds markers. verificarPartidaPendiente must run before guardarPartida, which skips
     * inserting a row for a resumed game, and it must run before partidaFiguraActual is read,
     * since it advances indiceFigura past found figures.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ocultar barra de titulo y de estado de la ventana
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_jugar);

        // Inicializar vistas
        vistaPista = (VistaPista) findViewById(R.id.jugar_vista_pista);
        vistaObjeto = (VistaObjeto) findViewById(R.id.jugar_vista_objeto);
        contenedor = (RelativeLayout) findViewById(R.id.jugar_contenedor);
        contenedorMapa = (RelativeLayout) findViewById(R.id.jugar_contenedor_mapa);
        rumbo = (ImageView) findViewById(R.id.jugar_imv_rumbo);
        lblTiempo = (TextView) findViewById(R.id.jugar_lbl_tiempo);
        lblTiempo.setText("");
        lblTiempoTerminado = (TextView) findViewById(R.id.jugar_lbl_tiempo_terminado);
        lblPerimetro = (TextView) findViewById(R.id.jugar_lbl_alerta_perimetro);
        lblPerimetro.setText("");
        lblDistancia = (TextView) findViewById(R.id.jugar_lbl_distancia);
        lblDistancia.setText("");
        lblInfoEscenario = (TextView) findViewById(R.id.jugar_lbl_info_escenario);
        encontrado = BitmapDescriptorFactory.fromResource(R.drawable.encontrado);

        // Created here, but added to contenedor only when jugar switches to the camera view.
        camara = new Camara(getApplicationContext());

        // Obtener alto y ancho del teléfono
        anchoPantalla = this.getResources().getDisplayMetrics().widthPixels;
        altoPantalla = this.getResources().getDisplayMetrics().heightPixels;

        // Obtener la partida enviada desde Menu principal
        partida = (Partida) this.getIntent().getExtras().getSerializable("partida");
        latitud = this.getIntent().getDoubleExtra("latitud", 0L);
        longitud = this.getIntent().getDoubleExtra("longitud", 0L);
        // "contador" gives the starting element index, so a caller can begin past elements that
        // were already handled.
        indiceElemento = this.getIntent().getIntExtra("contador", 0);

        // Until the first fix arrives, bearings and distances are measured from the start
        // coordinates passed in the intent.
        posicionActual = new Location("");
        posicionActual.setLatitude(latitud);
        posicionActual.setLongitude(longitud);

        // Obtener el punto central y la mayor distancia de todos los objetos
        // para establecer el perimetro
        datosPerimetro = Utilitarios.calcularPuntoCentralYMayorDistancia(partida.getFigurasPartida());

        // Lista para marcadores
        marcadores = new ArrayList<>();

        // Establecer latitudes y longitudes inicial y final
        latitudAnterior = latitud;
        longitudAnterior = longitud;

        // Mostrar en que partida/objeto va el usuario
        lblInfoEscenario.setText(partida.getMapa().getNombre() + " " + (indiceFigura + 1) + "/" + partida.getFigurasPartida().size());

        // Obtener el fragmento del mapa
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.jugar_map);
        // Asynchronous: mMap stays null until onMapReady runs, so the code that uses the map
        // checks for null or mapaListo first.
        mapFragment.getMapAsync(this);

        // Crear un cliente de Google API
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Obtener el servicio de sensores del teléfono
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Al comenzar el juego se toman estos campos en null para después calcular
        // la posición por acelerómetro
        mGravity = null;
        mGeomagnetic = null;

        // Para entrar en la configuración sin salir
        btnConfiguracion = (Button) findViewById(R.id.jugar_btn_configuracion);
        // Plays the click sound and sleeps 150 ms on the UI thread when sound is on, then opens
        // Ajustes with "juego" set to true.
        btnConfiguracion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }
                Intent intent = new Intent(getApplicationContext(), Ajustes.class);
                intent.putExtra("juego", true);
                startActivity(intent);
            }
        });
        // Opens ElegirAnimacion for result 103 only while vistaObjeto holds child views; returning
        // true consumes the long click so no normal click follows.
        btnConfiguracion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(vistaObjeto.getChildCount() > 0) {
                    startActivityForResult(new Intent(getApplicationContext(), ElegirAnimacion.class), 103);
                }
                return true;
            }
        });

        // Inicializar el timer
        if(Preferencia.isActivarTiempo()) {
            tiempo = Preferencia.getTiempoJuego() * 60;
            iniciarTimerJuego();
        }



        verificarPartidaPendiente();

        // Guardar la partida en la base de datos
        guardarPartida();

        // ESTABLECER LAS DIMENSIONES DE LA VISTA DE LA PISTA (FLECHA)
        vistaPista.setAncho((double) anchoPantalla + (anchoPantalla * 0.5));
        vistaPista.setAlto(altoPantalla);

        // Obtener los datos de la primera figura
        partidaFiguraActual = partida.getFigurasPartida().get(indiceFigura);

        // Obtener azimut, pitch, orientación y
        // calcular la distancia de la primera figura al usuario
        calcularDistanciaYRumbo(partidaFiguraActual, latitud, longitud);

        // ESTABLECER LAS DIMENSIONES DE LA VISTA DEL OBJETO (ELEMENTO)
        vistaObjeto.setAncho((double) anchoPantalla + (anchoPantalla * 0.5));
        vistaObjeto.setAlto(altoPantalla);

        // Speaks a turn hint when voice is on. dif is the gap between the target bearing and the
        // heading, folded into 0–180; e.g. bearing 350 and heading 10 give 340, folded to 20. Up
        // to 15 says forward. Because dif never exceeds 180 after folding, the back branch covers
        // 165 to 180.
        rumbo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()) {
                    int direccion = partida.getFigurasPartida().get(indiceFigura).getFigura().getRumbo();
                    int dif = (int) Math.abs(direccion - ((azimut + 360.0f) % 360.0f));
                    if (dif > 180) {
                        dif = 360 - dif;
                    }

                    if (dif <= 15) {
                        Hablar.leer(getString(R.string.avanzar).toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_FLUSH);
                    } else if (dif >= 165 && dif <= 195) {
                        Hablar.leer(getString(R.string.atras).toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_FLUSH);
                    } else {
                        // Heading as a whole number of degrees in 0–359, compared below with the
                        // figure's bearing.
                        int angulo = (int) ((azimut + 360.0f) % 360.0f);
                        // Bearing above 180: e.g. bearing 270 with heading 300 says left, and with
                        // heading 100 (not below 90) says right.
                        if (direccion > 180) { // si la dirección está entre 181 y 360
                            // si el grado actual es mayor a 181 y menor o igual a 360
                            if (angulo > 180) {
                                if (angulo > direccion) {
                                    Hablar.leer(getString(R.string.izquierda).toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_FLUSH);
                                } else {
                                    Hablar.leer(getString(R.string.derecha).toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_FLUSH);
                                }
                            } else { // si el angulo está entre 0 y 180 sabiendo que la direccion está entre 181 y 360
                                if (angulo < direccion - 180) {
                                    Hablar.leer(getString(R.string.izquierda).toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_FLUSH);
                                } else {
                                    Hablar.leer(getString(R.string.derecha).toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_FLUSH);
                                }
                            }
                        } else { // la dirección está entre 0 y 180
                            // Bearing at most 180 with heading at most 180: e.g. bearing 90 with
                            // heading 40 says right, and with heading 120 says left.
                            if (angulo <= 180) { // si el grado actual está entre 0 y 180
                                if (angulo < direccion) {
                                    Hablar.leer(getString(R.string.derecha).toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_FLUSH);
                                } else {
                                    Hablar.leer(getString(R.string.izquierda).toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_FLUSH);
                                }
                            } else { // si el ángulo actual está entre 181 y 360
                                // Heading above 180 is shifted down by 180 before the comparison,
                                // e.g. heading 300 becomes 120, which beats bearing 90 and says
                                // right.
                                angulo -= 180;
                                if (angulo > direccion) {
                                    Hablar.leer(getString(R.string.derecha).toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_FLUSH);
                                } else {
                                    Hablar.leer(getString(R.string.izquierda).toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_FLUSH);
                                }
                            }
                        }
                    }
                }
            }
        });

        // Obtener el tiempo de inicio de búsqueda de un objeto
        tiempoInicioBusqueda = System.currentTimeMillis() / 1000;
    }

    /**
     * mMap is stored even when no location permission is granted; in that case the early return
     * skips the map setup and centering. Rotation gestures and the compass are off because jugar
     * sets the map bearing from the phone's heading.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);

        // Zoom 17 centers on the start position; a coordinate of exactly 0 counts as no start
        // position.
        if(latitud != 0L && longitud != 0L) {
            latlgn = new LatLng(latitud, longitud);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlgn, 17f));
        }
    }

    /**
     * Asks for high-accuracy updates using the intervals set here, and only when a location
     * permission is held; the fixes arrive in onLocationChanged.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Añadir listener de cambio de ubicaciones
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(2000);

        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this); // LocationListener
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Records each fix and shifts the current position into the previous one. While the map is
     * shown, it also recomputes every figure's distance and bearing and adds the step to
     * distanciaRecorrida. While the camera is on, only the position is recorded.
     */
    @Override
    public void onLocationChanged(Location location) {
        // se comprueba que la localización sea diferente de null
        if (location != null) {
            // Stored as "latitude;longitude", the line format later written by
            // guardaPosicionesPartida.
            String pos = location.getLatitude() + ";" + location.getLongitude();
            posiciones.add(pos);

            posicionActual = location;

            // The previous pair must be saved before it is overwritten, because the step length
            // below is measured between the two pairs.
            latitudAnterior = latitud;
            longitudAnterior = longitud;

            // POSICIÓN ACTUAL DEL USUARIO
            latitud = posicionActual.getLatitude();
            longitud = posicionActual.getLongitude();

            // SI LA CAMARA AUN NO SE ENCUENTRA EN ESTADO ACTIVO, CALCULAR LAS DISTANCIAS DE CADA FIGURA CON
            // RECPECTO AL USUARIO, TOMANDO SU POSICIÓN Y DE LA LISTA DE FIGURAS
            if(!camaraEncendida) {
                // Calcular la distancia de cada figura con respecto al usuario y de acuerdo a ello
                // calcular el rumbo
                calcularDistanciasYRumbos(partida.getFigurasPartida(), latitud, longitud);

                // Cálculo de la distancia recorrida por el usuario entre el área de cada objeto
                distanciaRecorrida += Utilitarios.calcularDistancia(latitudAnterior, longitudAnterior, latitud, longitud);

                // Obtener los datos de la figura actual
                partidaFiguraActual = partida.getFigurasPartida().get(indiceFigura);
            }

            // This flag is set only from a location fix, so the map camera does not move until a
            // fix has arrived after onMapReady.
            if(!mapaListo && mMap != null) {
                mapaListo = true;
            }

            // VERIFICAR SI HAY PARTIDA PENDIENTE Y PINTAR MARCADORES
            // DE OBJETOS ENCONTRADOS
            if(partidaPendiente) {
                if(mMap != null) {
                    for(MarkerOptions marcador : marcadores) {
                        mMap.addMarker(marcador);
                    }
                    partidaPendiente = false;
                }
            }
        }
    }

    /**
     * Asks for location, phone-state and camera permissions when they are missing. These request
     * codes go to the permission-result callback, not to onActivityResult, so they do not clash
     * with the same numbers used there.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 100);
        }
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE}, 101);
        }
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 102);
        }
    }

    /**
     * mpOk is recreated here because onPause releases it. Distances are refreshed only while the
     * map is shown, then the location client connects and both sensors are registered at game
     * rate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mpOk = MediaPlayer.create(this, R.raw.select);

        if(!camaraEncendida) {
            // Calcular la distancia de cada figura con el usuario
            calcularDistanciasYRumbos(partida.getFigurasPartida(), latitud, longitud);
        }

        // Establecer conexión a GPS
        mGoogleApiClient.connect();

        // Registro de listener para el manejo de los sensores
        mSensorManager.registerListener(this, accelerometer, mSensorManager.SENSOR_DELAY_GAME);
        // Registro del listener del magnetómetro
        mSensorManager.registerListener(this, magnetometer, mSensorManager.SENSOR_DELAY_GAME);

    }

    /**
     * Undoes onResume: stops speech, releases the click sound, disconnects the location client,
     * unregisters every sensor for this listener and stops any tone.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Hablar.detener();
        if(mpOk != null) {
            mpOk.stop();
            mpOk.release();
        }

        // Detener servicio de gps
        if(mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        // Desregistrar listeners de acelerometro
        mSensorManager.unregisterListener(this);

        if(alerta != null) {
            alerta.stopTone();
            alerta = null;
        }
    }

    /**
     * Stops the countdown so its ticks stop updating views after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        detenerTimerJuego();
        vistaObjeto.clearAnimation();
        vistaPista.clearAnimation();
    }

    /**
     * Does not call super, so back never closes the screen directly; a confirmation dialog is
     * shown and its answer returns with request 102.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), DialogMsjAceptarCancelar.class);
        intent.putExtra("msj", getString(R.string.jugar_salir));
        startActivityForResult(intent, 102);
    }

    /**
     * Each reading is low-pass filtered into its array. Once both arrays exist, the rotation
     * matrix gives the orientation, and its first value (radians, -π to π) becomes a heading in
     * degrees normalized to 0–360, e.g. -90 becomes 270. jugar then runs on every usable reading,
     * so the game logic runs at the sensor rate.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // The values are cloned because the system may reuse the event's array for later
                // events.
                mGravity = Utilitarios.filtroPasoBajo(event.values.clone(), mGravity);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                mGeomagnetic = Utilitarios.filtroPasoBajo(event.values.clone(), mGeomagnetic);
                break;
        }

        if (mGravity != null && mGeomagnetic != null)
        {
            // getRotationMatrix returns false for unusable readings, such as free fall; nothing
            // else runs for that event.
            boolean success = SensorManager.getRotationMatrix(RotationMatrix, iMat, mGravity, mGeomagnetic);
            if (success)
            {
                // Se transforman los valores de radianes a grados.
                SensorManager.getOrientation(RotationMatrix, orientation);
                valorSensor = (float) Math.toDegrees(orientation[0]);
                azimut = ((valorSensor + 360.0f) % 360.0f);

                if(vistaPista != null) {
                    // The overlays follow the heading only while the camera view is shown.
                    if(camaraEncendida) {
                        vistaPista.setOffset(azimut);
                        vistaPista.cambiarPosicion();
                    }
                }

                if(vistaObjeto != null) {
                    if(camaraEncendida) {
                        // Only element figures have an animated object, so only they move
                        // vistaObjeto.
                        if(partidaFiguraActual.isElemento()) {
                            vistaObjeto.setOffset(azimut);
                            vistaObjeto.cambiarPosicion();
                        }
                    }
                }

                jugar();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Saves the touch point and, on ACTION_DOWN, checks the element before the figure, because
     * procesarTouch may advance indiceElemento. Returning true consumes every touch event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        x = (int) event.getX();
        y = (int) event.getY();

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            verificarTocoElemento(x, y);
            procesarTouch(1);
        }

        return true;
    }

    /**
     * Request codes: 100 after a find animation, 101 after the last one, 102 for the exit dialog,
     * and 103 after choosing an animation. Codes 100, 102 and 103 read data, so those results must
     * come with extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 100 && resultCode == RESULT_OK) { // VOLVIÓ DE LA ANIMACIÓN DE APARICIÓN
            // A true "listo" lets jugar switch views again, and the search clock restarts for the
            // next figure.
            animacion = data.getExtras().getBoolean("listo");
            tiempoInicioBusqueda = System.currentTimeMillis() / 1000;
            // indiceFigura was already advanced in procesarTouch, so this is the next figure.
            partidaFiguraActual = partida.getFigurasPartida().get(indiceFigura);

            // Clearing these makes jugar read the new figure's starting distance and play the
            // branch sound again.
            leerDistancia = false;
            sonidoRama = false;

            // When the next figure is already within range (at most the threshold), the camera
            // view gets the new figure at once instead of waiting for jugar.
            if(partidaFiguraActual.getFigura().getDistancia() <= Preferencia.getDistanciaFiguras()) {
                vistaPista.setFigura(partidaFiguraActual);

                if(partidaFiguraActual.isElemento()) {
                    if(!partida.getPartidaElementos().get(indiceElemento).isEstado()) {
                        partida.getPartidaElementos().get(indiceElemento).setDistancia(partidaFiguraActual.getFigura().getDistancia());
                        // The element is placed opposite the figure's bearing: e.g. 250 gives 70,
                        // and 30 gives 360 - 150 = 210, i.e. the bearing plus 180.
                        if(partidaFiguraActual.getFigura().getRumbo() >= 180) {
                            partida.getPartidaElementos().get(indiceElemento).setRumbo(partidaFiguraActual.getFigura().getRumbo() - 180);
                        } else {
                            partida.getPartidaElementos().get(indiceElemento).setRumbo(360 - (180 - partidaFiguraActual.getFigura().getRumbo()));
                        }
                        vistaObjeto.setPartidaElemento(partida.getPartidaElementos().get(indiceElemento));
                    }
                }

            }
        }

        if(requestCode == 101 && resultCode == RESULT_OK) { // VOLVIÓ DE LA ÚLTIMA ANIMACIÓN
            finish();
        }

        if(requestCode == 102 && resultCode == RESULT_OK) { // RESPUESTA DE SALIR AL MENU PRINCIPAL
            // A confirmed exit stops the countdown and stores state 0, which
            // verificarPartidaPendiente treats as a game to resume next time.
            boolean respuesta = data.getExtras().getBoolean("respuesta");
            if(respuesta) {
                detenerTimerJuego();
                GestorDB.actualizarEstadoPartida(Database.getDatabase(getApplicationContext()), 0, partida.getId());
                finish();
            }
        }

        // A non-empty description replaces the current element's Elemento with the database match
        // and restarts the object view with it.
        if(requestCode == 103 && resultCode == RESULT_OK) {
            String descripcion = data.getExtras().getString("descripcion");
            if(!descripcion.isEmpty()) {
                Elemento elemento = GestorDB.obtenerElemento(Database.getDatabase(getApplicationContext()), descripcion);
                partida.getPartidaElementos().get(indiceElemento).setElemento(elemento);
                vistaObjeto.pararAnimacion();
                vistaObjeto.setPartidaElemento(partida.getPartidaElementos().get(indiceElemento));
            }
        }
    }

    /**
     * Only an unfound figure hit by the last touch counts. Finding it stores search time and
     * walked distance in the database with state 1, advances to the next figure and pauses view
     * switching. Then either a marker is added and Animacion starts for request 100, or, after the
     * last figure, the game is closed in the database and Animacion starts for request 101.
     */
    public void procesarTouch(int tipo) {
        PartidaFigura figuraFinal = figuraTocada(x, y);

        if (figuraFinal != null) {
            if (!figuraFinal.isEstado()) {
                // SONIDO DE OBJETO ENCONTRADO
                if (Preferencia.isSonido()) {
                    try {
                        // The previous player is released before a new one replaces it.
                        if(mpBobby != null) {
                            mpBobby.release();
                        }
                        mpBobby = new MediaPlayer();
                        mpBobby.setVolume(100F, 100F);
                        // Offset and length are passed because an asset is read through its
                        // descriptor; the descriptor can be closed once setDataSource has the
                        // data. prepare() is synchronous, and an IOException leaves the find
                        // silent but still counted.
                        AssetFileDescriptor descriptor = getAssets().openFd("bobby.mp3");
                        mpBobby.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        mpBobby.prepare();
                        mpBobby.start();
                    } catch (IOException e) {

                    }
                }

                // ELIMINA LA VISTA DE LA PISTA AL ENCONTRAR EL OBJETO
                vistaPista.recycle();

                figuraFinal.setPartida(partida);
                // Calcular el tiempo total de búsqueda de este objeto
                tiempoBusqueda = (int) ((System.currentTimeMillis() / 1000) - tiempoInicioBusqueda);
                figuraFinal.setEstado(true);
                // The figure's id is replaced with the found-icon resource id as a string.
                figuraFinal.getFigura().setIdFigura(String.valueOf(R.drawable.encontrado));
                GestorDB.actualizarEstadoDistanciaYTiempoBusquedaPartidaFigura(Database.getDatabase(getApplicationContext()), 1, tiempoBusqueda, distanciaRecorrida, figuraFinal.getFigura().getId(), partida.getId());
                // The index grows before the check below, so finding the last figure makes it
                // equal to the list size.
                indiceFigura++; // PASA A LA SIGUIENTE FIGURA
                distanciaRecorrida = 0; // SE REINICIA EL VALOR DISTANCIA RECORRIDA
                if(figuraFinal.isElemento()) {
                    vistaObjeto.pararAnimacion();
                    // The element is saved before indiceElemento grows, so the saved row is the
                    // current element.
                    GestorDB.guardarPartidaElemento(Database.getDatabase(getApplicationContext()), partida.getPartidaElementos().get(indiceElemento));
                    indiceElemento++;
                }

                // ANIMACIÓN DE RETORNO DE LA CAMARA
                animacion = false;

                if (indiceFigura < partida.getFigurasPartida().size()) {
                    lblInfoEscenario.setText(partida.getMapa().getNombre() + " " + (indiceFigura + 1) + "/" + partida.getFigurasPartida().size());
                    LatLng latLng = new LatLng(figuraFinal.getFigura().getLatitud(), figuraFinal.getFigura().getLongitud());
                    MarkerOptions marcador = new MarkerOptions()
                            .position(latLng)
                            .draggable(true);
                    marcador.icon(encontrado);
                    marcadores.add(marcador);
                    mMap.addMarker(marcador);

                    Intent intent = new Intent(getApplicationContext(), Animacion.class);
                    intent.putExtra("partidaFigura", figuraFinal);
                    intent.putExtra("ultimo", false);
                    startActivityForResult(intent, 100);
                } else { // EL JUEGO TERMINÓ
                    // The recorded fixes are written before the game is marked finished.
                    guardaPosicionesPartida();
                    // DETENER TIMER DE JUEGO
                    detenerTimerJuego();
                    GestorDB.actualizarEstadoPartida(Database.getDatabase(getApplicationContext()), 1, partida.getId());
                    Intent intent = new Intent(getApplicationContext(), Animacion.class);
                    intent.putExtra("partidaFigura", figuraFinal);
                    intent.putExtra("ultimo", true);
                    startActivityForResult(intent, 101);
                }
                timeout = false;

            }

        }
    }

    /**
     * Current figure. It is set in onCreate, refreshed by location fixes while the map is shown
     * and on return from Animacion, and read by jugar, figuraTocada and verificarTocoElemento.
     */
    private PartidaFigura partidaFiguraActual;

    /**
     * Returns the current figure only while the camera view is shown and the point lies inside its
     * X1–X2, Y1–Y2 box, edges included; otherwise it returns null.
     */
    public PartidaFigura figuraTocada(int x, int y) {
        if(camaraEncendida) { // si la cámara para la realidad aumentada está encendida
            if(x >= partidaFiguraActual.getFigura().getX1() && x <= partidaFiguraActual.getFigura().getX2()) {
                if(y >= partidaFiguraActual.getFigura().getY1() && y <= partidaFiguraActual.getFigura().getY2()) {
                    return partidaFiguraActual;
                }
            }
        }

        return null;
    }

    /**
     * In the camera view, a touch inside the current unfound element's box marks it found, stops
     * its animation and plays a sound chosen from the element's name. indiceElemento does not
     * change here; procesarTouch saves and advances it when the figure itself is found.
     */
    private void verificarTocoElemento(int x, int y) {
        if(partidaFiguraActual.isElemento()) {
            if(camaraEncendida) {
                PartidaElemento elemento = partida.getPartidaElementos().get(indiceElemento);
                if(!elemento.isEstado()) {
                    if(x >= elemento.getX1() && x <= elemento.getX2()) {
                        if(y >= elemento.getY1() && y <= elemento.getY2()) {
                            vistaObjeto.pararAnimacion();
                            elemento.setEstado(true);
                            if(Preferencia.isSonido()) {
                                try {
                                    // SONIDO DE ELEMENTO ENCONTRADO
                                    if(mp != null) {
                                        mp.release();
                                    }
                                    mp = new MediaPlayer();
                                    mp.setVolume(100F, 100F);
                                    String nombreArchivo = Utilitarios.obtenerNombreSonido(elemento.getElemento().getNombre());
                                    AssetFileDescriptor descriptor = getAssets().openFd(nombreArchivo);
                                    mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                                    descriptor.close();
                                    mp.prepare();
                                    mp.start();
                                } catch (IOException e) {

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on every usable sensor reading. In map mode it centers the map on the user at zoom 17,
     * rotated to the heading. It points the arrow, shows the distance, captures the starting
     * distance once, and then opens the camera view when the figure is near enough or the walked
     * distance reaches the starting distance, or closes it otherwise.
     */
    public void jugar() {
        if(!fin) {
            if(indiceFigura < partida.getFigurasPartida().size()) {

                if(!camaraEncendida) {
                    if(mapaListo) {
                        latlgn = new LatLng(latitud, longitud);
                        cp = new CameraPosition(latlgn, 17, 0, (azimut + 360.0f) % 360.0f);
                        cu = CameraUpdateFactory.newCameraPosition(cp);
                        mMap.moveCamera(cu);
                    }
                }

                if(contenedorMapa.getVisibility() == View.VISIBLE) {
                    // Arrow angle is 360 minus the heading plus the target bearing, e.g. heading
                    // 90 and bearing 45 give 315, which points 45° left of straight up.
                    int rumboR = (int) (360.0f - ((azimut + 360.0f) % 360.0f) + partidaFiguraActual.getFigura().getRumbo());
                    rumbo.setRotation(rumboR);
                    // The distance is cut to whole meters.
                    lblDistancia.setText(String.valueOf((int) partidaFiguraActual.getFigura().getDistancia()) + " m.");
                }

                if(!leerDistancia) {
                    // Captured once per figure: the distance to walk before the camera opens even
                    // without getting closer, e.g. 35 m.
                    distanciaLeida = partidaFiguraActual.getFigura().getDistancia();
                    leerDistancia = true;
                }

                if(indiceFigura < partida.getFigurasPartida().size() && animacion) {
                    // The test is strictly below the threshold, while onActivityResult uses at
                    // most the threshold. Example: with a 20 m threshold, a figure at 35 m and 10
                    // m walked, the map stays; after 35 m walked, the camera opens.
                    if(partidaFiguraActual.getFigura().getDistancia() < Preferencia.getDistanciaFiguras() || distanciaRecorrida >= distanciaLeida) {

                        if(distanciaRecorrida >= distanciaLeida) {
                            // When the figure is reached by walked distance, its distance is set
                            // to 10 in the same meter unit that distanceTo gives, and the views
                            // below use that value.
                            partidaFiguraActual.getFigura().setDistancia(10);
                        }

                        if(!camaraEncendida) {
                            // Inserted as child 0, so the camera preview is drawn beneath the
                            // overlays in contenedor.
                            contenedor.addView(camara, 0);
                            contenedorMapa.setVisibility(View.INVISIBLE);
                            camaraEncendida = true;
                            vistaPista.setFigura(partidaFiguraActual);
                            vistaPista.setVisibility(View.VISIBLE);
                            vistaObjeto.setVisibility(View.VISIBLE);
                            if(partidaFiguraActual.isElemento()) {
                                if(!partida.getPartidaElementos().get(indiceElemento).isEstado()) {
                                    partida.getPartidaElementos().get(indiceElemento).setDistancia(partidaFiguraActual.getFigura().getDistancia());
                                    if(partidaFiguraActual.getFigura().getRumbo() >= 180) {
                                        partida.getPartidaElementos().get(indiceElemento).setRumbo(partidaFiguraActual.getFigura().getRumbo() - 180);
                                    } else {
                                        partida.getPartidaElementos().get(indiceElemento).setRumbo(360 - (180 - partidaFiguraActual.getFigura().getRumbo()));
                                    }
                                    vistaObjeto.setPartidaElemento(partida.getPartidaElementos().get(indiceElemento));
                                }
                            }
                        }

                        if(camaraEncendida) {
                            // The branch sound plays once per element figure. The flag is set only
                            // after playback starts, so a failed load tries again on the next
                            // reading.
                            if(!sonidoRama) {
                                if(partidaFiguraActual.isElemento()) {
                                    if(Preferencia.isSonido()) {
                                        try {
                                            // SONIDO DE RAMA
                                            if(mpRama != null) {
                                                mpRama.release();
                                            }
                                            mpRama = new MediaPlayer();
                                            mpRama.setVolume(100F, 100F);
                                            AssetFileDescriptor descriptor = getAssets().openFd("rama.mp3");
                                            mpRama.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                                            descriptor.close();
                                            mpRama.prepare();
                                            mpRama.start();
                                            sonidoRama = true;
                                        } catch (IOException e) {

                                        }
                                    }
                                }
                            }
                        }

                    } else { // REGRESA AL MAPA
                        // APAGA LA CAMARA PARA LA REALIDAD AUMENTADA
                        if(camaraEncendida) {
                            contenedorMapa.setVisibility(View.VISIBLE); // MOSTRAR EL MAPA
                            contenedor.removeView(camara);
                            vistaPista.setVisibility(View.INVISIBLE);
                            vistaPista.recycle();
                            vistaObjeto.pararAnimacion();
                            vistaObjeto.setVisibility(View.INVISIBLE);
                            camaraEncendida = false;
                        }
                    }
                }
            }

        } else { // JUEGO TERMINADO
            finish();
        }
    }

    /**
     * Previous position used for the step distance; onCreate sets it to the start coordinates.
     */
    private double latitudAnterior = 0L, longitudAnterior = 0L;

    /**
     * Measures every figure from posicionActual. bearingTo gives -180 to 180, so adding 360 and
     * taking the remainder maps it to 0–359. distanceTo gives meters.
     */
    public void calcularDistanciasYRumbos(List<PartidaFigura> listaFiguras, double mLatitudActual, double mLongitudActual) {
        if(posicionActual != null) {
            for (PartidaFigura partidaFigura : listaFiguras) {
                posicionObjetos = new Location("");
                posicionObjetos.setLatitude(partidaFigura.getFigura().getLatitud());
                posicionObjetos.setLongitude(partidaFigura.getFigura().getLongitud());
                // The int cast truncates toward zero before the shift, e.g. -30.7 becomes -30 and
                // then 330.
                int grados = (int) posicionActual.bearingTo(posicionObjetos) + 360;
                grados %= 360;
                partidaFigura.getFigura().setRumbo(grados);
                partidaFigura.getFigura().setDistancia((double) posicionActual.distanceTo(posicionObjetos));
            }
        }
    }

    /**
     * Does the same for one figure, then also writes azimut. The normalized bearing is stored as
     * azimut_anterior, and azimut becomes its difference from the prior stored value; e.g. on the
     * first call with a bearing of 120, both end up 120. Later sensor readings overwrite azimut.
     */
    public void calcularDistanciaYRumbo(PartidaFigura partidaFigura, double mLatitudActual, double mLongitudActual) {
        if(posicionActual != null) {
            posicionObjetos = new Location("");
            posicionObjetos.setLatitude(partidaFigura.getFigura().getLatitud());
            posicionObjetos.setLongitude(partidaFigura.getFigura().getLongitud());

            azimut = posicionActual.bearingTo(posicionObjetos);

            int grados = (int) (azimut + 360);
            grados %= 360;

            partidaFigura.getFigura().setRumbo(grados);
            partidaFigura.getFigura().setDistancia((double) posicionActual.distanceTo(posicionObjetos));

            azimut = ((azimut + 360.0f) % 360.0f);
            Log.d("######", "AZIMUT OBTENIDO: " + azimut);
            float dif = azimut - azimut_anterior;
            azimut_anterior = azimut;
            Log.d("######", "AZIMUT ANTERIOR: " + azimut_anterior);
            azimut = dif;

            Log.d("######", "AZIMUT: " + azimut);
        }
    }

    /**
     * A fresh task is made for each new timer, since a TimerTask cannot be scheduled twice. The
     * first tick runs at once and the rest run every second.
     */
    public void iniciarTimerJuego() {
        timerJuego = new Timer();
        iniciarTareaJuego();
        timerJuego.schedule(tareaJuego, 0, 1000);
    }

    /**
     * The timer thread posts each tick to the UI thread because the tick updates views. At zero it
     * closes the game in the database, stops the timer, hides the game views, waits one second,
     * scores the game and opens Puntuacion.
     */
    public void iniciarTareaJuego() {
        tareaJuego = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no start delay, e.g. 600 becomes 599 right away.
                        if(tiempo > 0) {
                            tiempo--;
                            // ACTUALIZAR TIEMPO
                            lblTiempo.setText(Utilitarios.mayusculas(getString(R.string.jugar_tiempo_restante), Preferencia.isMayuscula()) + Utilitarios.obtenerTiempo(tiempo));
                        } else {
                            tiempoCumplido = true; // fin del juego
                            GestorDB.actualizarEstadoPartida(Database.getDatabase(getApplicationContext()), 1, partida.getId());
                            detenerTimerJuego();
                            lblTiempoTerminado.setText(Utilitarios.mayusculas(getString(R.string.jugar_tiempo_terminado), Preferencia.isMayuscula()));
                            lblPerimetro.setText("");
                            lblTiempo.setText("");

                            // APAGA LA CAMARA PARA LA REALIDAD AUMENTADA
                            if(camaraEncendida) {
                                contenedor.removeView(camara);
                            }
                            vistaPista.setVisibility(View.INVISIBLE);
                            vistaObjeto.setVisibility(View.INVISIBLE);
                            contenedorMapa.setVisibility(View.INVISIBLE);
                            btnConfiguracion.setEnabled(false);
                            // MOSTRAR PUNTUACION EL TIEMPO SE AGOTO
                            delay(1000);

                            /* ****** *******MOSTRAR LA PUNTUACION ********* ********* */
                            Partida partidaActual = GestorDB.obtenerPartida(Database.getDatabase(getApplicationContext()), partida.getId());
                            int puntaje = 0, tiempoBusq = 0, tiempoTot = 0, objetos = 0, preguntas=0, puntajeTemporal = 0;
                            double distancia = 0;

                            // Found elements add their points to the score, and every element adds
                            // to the maximum.
                            for(PartidaElemento partidaElemento : partidaActual.getPartidaElementos()) {
                                if(partidaElemento.isEstado()) {
                                    objetos++;
                                    puntaje += partidaElemento.getPuntos();
                                }
                                puntajeTemporal += partidaElemento.getPuntos();
                            }

                            int tiempoPreguntas = 0;
                            // A found figure adds its points. Positive answer points count as a
                            // correct question and also add to the score. Each figure adds figure
                            // points plus PUNTO_CORRECTA to the maximum, along with its times and
                            // distance.
                            for(PartidaFigura partidaFigura : partidaActual.getFigurasPartida()) {
                                if(partidaFigura.isEstado()) {
                                    puntaje += partidaFigura.getFigura().getPuntos();
                                }
                                if(partidaFigura.getPuntos() > 0) {
                                    preguntas++;
                                    puntaje += partidaFigura.getPuntos();
                                }
                                tiempoBusq += partidaFigura.getTiempoBusqueda();
                                tiempoPreguntas += partidaFigura.getTiempoPregunta();
                                distancia += partidaFigura.getDistancia();
                                puntajeTemporal += partidaFigura.getFigura().getPuntos() + PUNTO_CORRECTA;
                            }

                            // A perfect score gets a 40% bonus, e.g. 200 of 200 becomes 280; the
                            // compound assignment casts the double result back to int.
                            if(puntaje == puntajeTemporal) {
                                puntaje += puntajeTemporal * 0.4;
                            }

                            double distRecorrida = Utilitarios.formatearDistancia(distancia);

                            partidaActual.setPuntaje(puntaje);
                            tiempoTot = tiempoBusq + tiempoPreguntas;
                            partidaActual.setTiempoTotal(tiempoTot);
                            partidaActual.setDistanciaRecorrida(distRecorrida);
                            partidaActual.setPreguntasCorrectas(preguntas);
                            partidaActual.setObjetos(objetos);

                            // ACTUALIZAR LOS DATOS DE LA PARTIDA EN LA BASE DE DATOS
                            GestorDB.actualizarDatosPartida(Database.getDatabase(getApplicationContext()), puntaje, tiempoTot, distRecorrida, objetos, preguntas, partidaActual.getId());

                            // ACTUALIZAR EL PUNTAJE DEL USUARIO LOCAL Y SINCRONIZAR SI ES NECESARIO
                            Usuario.setPuntos(Usuario.getPuntos() + puntaje);

                            List<String> consultas = new ArrayList<String>();

                            // Two statements are prepared: one updates the user's totals and one
                            // inserts the round summary, with monedas and piratas set to 0.
                            String sqlUsuario = "UPDATE usuarios_datos SET puntos=" + String.valueOf(Usuario.getPuntos()) + ", rango=" + String.valueOf(Usuario.getRango().getId()) +
                                    ", nivel=" + String.valueOf(Usuario.getNivel()) + ", logros=" + String.valueOf(Usuario.getLogros()) + " WHERE idUser=" + String.valueOf(Configuracion.getIdUser());
                            consultas.add(sqlUsuario);

                            String sql = "INSERT INTO partidas (idUser,idMapa,puntaje,tiempoTotal,distanciaRecorrida,monedas,piratas,objetos,preguntasCorrectas,totalPreguntas) " +
                                    "VALUES(" + Configuracion.getIdUser() + "," + (partidaActual.getMapa().getId()) + "," + String.valueOf(partidaActual.getPuntaje()) + "," +
                                    String.valueOf(partidaActual.getTiempoTotal()) + "," + String.valueOf(partidaActual.getDistanciaRecorrida()) + ",0,0," +
                                    String.valueOf(partidaActual.getObjetos()) + "," + String.valueOf(partidaActual.getPreguntasCorrectas()) + "," + String.valueOf(partidaActual.getTotalPreguntas()) + ")";
                            consultas.add(sql);

                            // Sent only when online and the send succeeds; otherwise both
                            // statements are stored locally through nuevoDatoServer.
                            boolean enviado = false;
                            if (Utilitarios.hayInternet(getApplicationContext())) {
                                enviado = JSON.enviarDatosServer(consultas);
                            }

                            if(!enviado) {
                                GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()), consultas);
                            }

                            GestorDB.actualizarPuntosUsuario(Database.getDatabase(getApplicationContext()), Usuario.getPuntos());


                            // finish() only schedules the close, so the results screen below still
                            // starts.
                            finish();
                            Intent intent = new Intent(getApplicationContext(), Puntuacion.class);
                            intent.putExtra("partida", partidaActual); // Partida resultante, para mostrar puntuaciones al usuario
                            intent.putExtra("partidaOriginal", partida); // Partida original que jugó el usuario
                            intent.putExtra("tiempoBusqueda", tiempoBusq);
                            intent.putExtra("tiempoPregunta", tiempoPreguntas);
                            // Puntuacion gets both the stored game and the one played, plus the
                            // split times, with "agotado" marking a timeout.
                            intent.putExtra("agotado", true); // indicar que el tiempo se agotó
                            startActivity(intent);

                        }
                    }
                });
            }
        };
    }

    /**
     * Cancels the task and the timer and drops the timer. The null check makes later calls, e.g.
     * onDestroy after an exit, do nothing.
     */
    public void detenerTimerJuego() {
        if(timerJuego != null && tareaJuego != null) {
            tareaJuego.cancel();
            timerJuego.purge();
            timerJuego.cancel();
            timerJuego = null;
        }
    }

    /**
     * Ticks every 60 s starting at once: the first tick only raises cont, and the second, a minute
     * later, runs the refresh.
     */
    public void iniciarTimerVer() {
        timerVer = new Timer();
        iniciarTareaVer();
        timerVer.schedule(tareaVer, 0, 60000);
    }

    /**
     * On the refresh tick it stops its timer, shifts the position and, in map mode, recomputes
     * distances and adds the step; cont goes to 0 and the trailing increment leaves it at 1.
     */
    public void iniciarTareaVer() {
        tareaVer = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(cont > 0) { // pasó un minuto
                            detenerTimerVer();
                            latitudAnterior = latitud;
                            longitudAnterior = longitud;
                            // posicionActual is never null here because onCreate sets it before
                            // any timer can run.
                            latitud = posicionActual.getLatitude();
                            longitud = posicionActual.getLongitude();

                            if(!camaraEncendida) {
                                // Calcular la distancia de cada figura con respecto al usuario y de acuerdo a ello
                                // calcular el rumbo
                                calcularDistanciasYRumbos(partida.getFigurasPartida(), latitud, longitud);

                                // Cálculo de la distancia recorrida por el usuario entre el área de cada objeto
                                distanciaRecorrida = distanciaRecorrida + Utilitarios.calcularDistancia(latitudAnterior, longitudAnterior, latitud, longitud);

                            }

                            timeout = false;
                            cont = 0;

                        }
                        cont++;
                    }
                });
            }
        };
    }

    public void detenerTimerVer() {
        if(timerVer != null && tareaVer != null) {
            tareaVer.cancel();
            timerVer.purge();
            timerVer = null;
        }
    }

    /**
     * For a new game it inserts the game and, once an id above 0 is returned, its figure rows
     * under that id. Any failure shows a toast and closes the screen. A resumed game keeps its
     * existing id.
     */
    private void guardarPartida() {
        if(!partidaPendiente) {
            int idPartida = GestorDB.nuevaPartida(Database.getDatabase(getApplicationContext()), partida);
            boolean error = false;
            if (idPartida > 0) { // se salvó la partida
                partida.setId(idPartida);
                // Figure rows need the new id, so they are saved only after the game row exists.
                boolean guardado = GestorDB.guardarPartidaFigura(Database.getDatabase(getApplicationContext()), partida, idPartida);
                if (!guardado) {
                    error = true;
                }
            } else {
                error = true;
            }

            if (error) { // Si hay algún error notificar y salir
                Toast.makeText(getApplicationContext(), Utilitarios.mayusculas(getString(R.string.jugar_error_guardar_partida), Preferencia.isMayuscula()), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * State 0 marks a game left through the exit dialog. It is switched to state 2 in the
     * database, a marker is built for each found figure, and the found figures are counted into
     * indiceFigura, e.g. 2 of 5 gives "3/5". The markers are drawn later, from onLocationChanged,
     * once the map exists.
     */
    private void verificarPartidaPendiente() {
        if(partida.getEstado() == 0) { // CONTINUAR LA PARTIDA DONDE SE QUEDÓ
            partidaPendiente = true;
            GestorDB.actualizarEstadoPartida(Database.getDatabase(getApplicationContext()), 2, partida.getId());
            for(PartidaFigura partidaFigura : partida.getFigurasPartida()) {
                if(partidaFigura.isEstado()) { // figura encontrada
                    LatLng latLng = new LatLng(partidaFigura.getFigura().getLatitud(), partidaFigura.getFigura().getLongitud());
                    MarkerOptions marcador = new MarkerOptions()
                            .position(latLng)
                            .draggable(true);
                    marcador.icon(encontrado);
                    marcadores.add(marcador);
                    indiceFigura++;
                }
            }

            // Mostrar en que partida/objeto va el usuario
            lblInfoEscenario.setText(partida.getMapa().getNombre() + " " + (indiceFigura + 1) + "/" + partida.getFigurasPartida().size());

        }
    }

    /**
     * Signed difference folded into -180..180: p=10, c=350 gives -340, then 20; p=350, c=10 gives
     * 340, then -20. A gap of exactly ±180 is kept as it is.
     */
    public int calcularDiferencia(int p, int c) {
        int distancia = p - c;
        if(Math.abs(distancia) > 180) {
            if(distancia < 0) {
                distancia = 360 - Math.abs(distancia);
            } else {
                distancia = Math.abs(distancia) - 360;
            }
        }

        return distancia;
    }

    /**
     * Sleeps the calling thread. All calls shown run on the UI thread and freeze the screen for
     * that time; an interrupt is printed and the wait ends early.
     */
    private void delay(int milisegundos) {
        try {
            Thread.sleep(milisegundos);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Guarda en un archivo las posiciones recorridas, solo para ciertos usuarios
    private void guardaPosicionesPartida() {
        // The file is written only when the user's first email equals one of two fixed addresses.
        // Each recorded fix goes on its own line in "<game id>_<map name>.txt" under the app's
        // external pictures folder, and any failure is silently ignored.
        if(Usuario.getEmail1().equals("probador.uno@example.com") || Usuario.getEmail1().equals("probador.dos@example.com")) {
            try {
                File ruta = null;
                // getExternalFilesDir can return null when the storage is unavailable; the
                // resulting exception is caught below.
                ruta = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/estudio_ejemplo/bb/posiciones");

                if (!ruta.exists()) {
                    ruta.mkdirs();
                }

                String nombre = String.valueOf(partida.getId()) + "_" + partida.getMapa().getNombre() + ".txt";
                File archivo = new File(ruta, nombre);
                // createNewFile does nothing if the file exists, and the stream below then
                // replaces its content.
                archivo.createNewFile();

                String escribir = "";

                // Builds one "lat;lon" line per recorded fix, in the order they arrived.
                for (String p : posiciones) {
                    escribir += p + "\n";
                }

                FileOutputStream fos = new FileOutputStream(archivo);
                fos.write(escribir.getBytes());
                fos.close();
            } catch (Exception e) {

            }

        }
    }
}
