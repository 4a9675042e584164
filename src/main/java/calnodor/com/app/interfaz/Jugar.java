/*
 * Runs one play session of a stored Partida. It tracks the player's GPS fixes and the compass
 * heading, and computes the distance and bearing from the player to each figure of the session.
 * While the current figure is far away, a map follows the player's heading and an arrow points
 * toward the figure. Once the figure is near enough, the screen switches to a camera view where
 * the player can touch the figure and, for element figures, an extra object. Each found figure is
 * saved to the database and starts an Animacion activity, whose result resumes the search at the
 * next figure. An optional countdown ends the game, computes the score and sends or queues the
 * results. indiceFigura, indiceElemento, camaraEncendida and distanciaRecorrida are shared by the
 * location, sensor, touch and timer callbacks, and sensor events drive the game loop through
 * jugar().
 */
package calnodor.com.app.interfaz;

import android.Manifest;
import android.content.Context;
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
import com.google.android.gms.location.LocationListener;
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
 * The activity is its own listener for map readiness, Play Services connection, fused location
 * updates and sensor readings, so all of those callbacks read and write the same fields below on
 * the main thread.
 */
public class Jugar extends FragmentActivity implements OnMapReadyCallback,
                                                       GoogleApiClient.ConnectionCallbacks,
                                                       GoogleApiClient.OnConnectionFailedListener,
                                                       LocationListener, SensorEventListener
{
    /**
     * Bonus points for a correct answer on one figure; the timeout scoring adds it once per figure
     * to the maximum possible total.
     */
    public static int PUNTO_CORRECTA = 10;
    private Partida partida;
    /**
     * latitud/longitud hold the latest fix and start from the intent extras; the Anterior pair
     * keeps the previous fix so the step between the two can be added to distanciaRecorrida.
     */
    private double latitud = 0d , longitud = 0d, latitudAnterior = 0d, longitudAnterior = 0d;
    private Location posicionActual, posicionObjetos;
    private BitmapDescriptor encontrado;
    /**
     * mapaListo turns true only on the first location fix after the map exists, and jugar moves
     * the camera only after that; sonidoRama lets the rama sound play once per figure and is reset
     * when an animation returns.
     */
    private boolean mapaListo = false, sonidoRama = false;
    private TimerTask tareaJuego, tareaPerimetro, tareaVer;
    private Timer timerJuego, timerPerimetro, timerVer;
    private ImageView rumbo;
    private TextView lblTiempo, lblPerimetro, lblDistancia, lblInfoEscenario, lblTiempoTerminado;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private int altoPantalla, anchoPantalla;
    private GoogleMap mMap;
    private RelativeLayout contenedor, contenedorMapa;
    private CameraUpdate cu;
    private CameraPosition cp;
    private LatLng latlgn;
    private List<MarkerOptions> marcadores;
    private double[] datosPerimetro;
    private MediaPlayer mpOk;
    private SensorManager mSensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Button btnConfiguracion;
    private Camara camara;
    private VistaPista vistaPista;
    private VistaObjeto vistaObjeto;
    /**
     * The figure currently sought, taken from the list at indiceFigura; it is re-read after each
     * location update while on the map and after each animation result.
     */
    private PartidaFigura partidaFiguraActual;
    /**
     * Start of the current search in whole seconds since the epoch; the search time stored for a
     * found figure is the current second minus this value.
     */
    private long tiempoInicioBusqueda;
    /**
     * These arrays are replaced with null in onCreate, so the low-pass filter starts from nothing
     * and orientation is computed only after both sensors have reported.
     */
    private float[] mGravity = new float[3];
    private float[] mGeomagnetic = new float[3];
    private float[] RotationMatrix = new float[9];
    private float[] iMat = new float[9];
    private float[] orientation = new float[3];
    /**
     * azimut is the compass heading in degrees, kept in 0..360 and used both for the map bearing
     * and for the camera overlays.
     */
    private float azimut = 0f, pitch = 0f, valorSensor;
    private final double DIST_MIN = 8f;
    /**
     * distanciaRecorrida sums the steps walked since the last found figure and is reset to zero on
     * each find; distanciaLeida is the figure's distance captured once when its search began.
     */
    private double distanciaRecorrida = 0, distanciaLeida = 0;
    /**
     * indiceFigura points to the next unfound figure; indiceElemento indexes getPartidaElementos()
     * and advances only when an element figure is found; x and y keep the last touch point; cont
     * counts ticks of the once-a-minute task.
     */
    private int tiempo = 0, indiceFigura = 0, x = 0, y = 0, cont=0, indiceElemento=0;
    private boolean tiempoCumplido = false, alertaPerimetro = false, colorAlerta = true, timeout = false, fin = false,
            camaraEncendida = false, leerDistancia = false;
    private ToneGenerator alerta = null;
    /**
     * animacion is false from a find until Animacion returns "listo", which keeps jugar from
     * switching views; partidaPendiente marks a resumed session whose found markers still have to
     * be drawn.
     */
    private boolean animacion = true, partidaPendiente = false;
    private int tiempoBusqueda = 0;
    private MediaPlayer mp=null, mpRama=null, mpBobby=null;
    /**
     * One "lat;lon" string per location fix, written to a file when the last figure is found.
     */
    private List<String> posiciones = new ArrayList<>();

    /**
     * Builds the views and reads the session and the starting position from the intent. It then
     * requests the map, builds the location client, restores or stores the session, and computes
     * the first distances; verificarPartidaPendiente must run before guardarPartida and before the
     * current figure is chosen, because it sets partidaPendiente and moves indiceFigura past
     * figures already found.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setContentView( R.layout.activity_jugar );

        vistaPista = ( VistaPista ) findViewById( R.id.jugar_vista_pista );
        vistaObjeto = ( VistaObjeto ) findViewById( R.id.jugar_vista_objeto );
        contenedor = ( RelativeLayout ) findViewById( R.id.jugar_contenedor );
        contenedorMapa = ( RelativeLayout ) findViewById( R.id.jugar_contenedor_mapa );
        rumbo = ( ImageView ) findViewById( R.id.jugar_imv_rumbo );
        lblTiempo = ( TextView ) findViewById( R.id.jugar_lbl_tiempo );
        lblTiempo.setText( "" );
        lblTiempoTerminado = ( TextView ) findViewById( R.id.jugar_lbl_tiempo_terminado );
        lblPerimetro = ( TextView ) findViewById( R.id.jugar_lbl_alerta_perimetro );
        lblPerimetro.setText( "" );
        lblDistancia = ( TextView ) findViewById( R.id.jugar_lbl_distancia );
        lblDistancia.setText( "" );
        lblInfoEscenario = ( TextView ) findViewById( R.id.jugar_lbl_info_escenario );
        encontrado = BitmapDescriptorFactory.fromResource( R.drawable.encontrado );
        camara = new Camara( getApplicationContext() );
        anchoPantalla = this.getResources().getDisplayMetrics().widthPixels;
        altoPantalla = this.getResources().getDisplayMetrics().heightPixels;

        // The intent must carry a Serializable "partida"; getExtras() returns null when the intent
        // has no extras, and this line would then throw.
        partida = ( Partida ) getIntent().getExtras().getSerializable( "partida" );
        latitud = getIntent().getDoubleExtra( "latitud", 0.0 );
        longitud = getIntent().getDoubleExtra( "longitud", 0.0 );
        // "contador" gives the starting element index, so a resumed session continues at the right
        // element.
        indiceElemento = getIntent().getIntExtra( "contador", 0 );
        // posicionActual is set before calcularDistanciasYRumbos runs below, because that method
        // does nothing while it is null.
        posicionActual = new Location( "" );
        posicionActual.setLatitude( latitud );
        posicionActual.setLongitude( longitud );
        datosPerimetro = Utilitarios.calcularPuntoCentralYMayorDistancia( partida.getFigurasPartida() );
        marcadores = new ArrayList<>();
        latitudAnterior = latitud;
        longitudAnterior = longitud;
        // Shows the map name with the 1-based figure number out of the total, e.g. "Park 1/5"
        // while indiceFigura is 0.
        lblInfoEscenario.setText( partida.getMapa().getNombre() + " " + ( indiceFigura + 1 ) + "/" + partida.getFigurasPartida().size() );
        ( (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById( R.id.jugar_map ) )
                .getMapAsync( this );
        mGoogleApiClient = new GoogleApiClient.Builder( this )
                .addConnectionCallbacks( this )
                .addOnConnectionFailedListener( this )
                .addApi( LocationServices.API )
                .build();
        mSensorManager = ( SensorManager ) getSystemService( Context.SENSOR_SERVICE );
        accelerometer = mSensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
        magnetometer = mSensorManager.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD );
        // Nulling both buffers makes the check in onSensorChanged wait until each sensor has
        // produced at least one filtered reading.
        mGravity = null;
        mGeomagnetic = null;
        btnConfiguracion = ( Button ) findViewById( R.id.jugar_btn_configuracion );
        btnConfiguracion.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                // Plays the select sound and sleeps 150 ms on the UI thread so the click is heard
                // before Ajustes opens with the "juego" flag.
                if ( Preferencia.isSonido() )
                {
                    mpOk.start();
                    delay( 150 );
                }
                Intent i = new Intent( getApplicationContext(), Ajustes.class );
                i.putExtra( "juego", true );
                startActivity( i );
            }
        });
        btnConfiguracion.setOnLongClickListener( new View.OnLongClickListener() {
            @Override
            public boolean onLongClick( View v )
            {
                // The element picker opens only while the object view has children; its choice
                // comes back as request 103 in onActivityResult.
                if ( vistaObjeto.getChildCount() > 0 )
                    startActivityForResult( new Intent( getApplicationContext(), ElegirAnimacion.class ), 103 );
                return true;
            }
        });
        if ( Preferencia.isActivarTiempo() )
        {
            // The preference is in minutes and each timer tick removes one second, e.g. 5 minutes
            // gives 300 ticks.
            tiempo = Preferencia.getTiempoJuego() * 60;
            iniciarTimerJuego();
        }

        verificarPartidaPendiente();
        guardarPartida();
        // The overlay views are 1.5 times the screen width, e.g. 1080 px gives 1620, so the
        // content can pan sideways as the heading changes.
        vistaPista.setAncho( ( double ) anchoPantalla + ( double ) anchoPantalla * 0.5 );
        vistaPista.setAlto( altoPantalla );
        calcularDistanciasYRumbos( partida.getFigurasPartida(), latitud, longitud );
        // After a resumed session, indiceFigura already skips the found figures, so this picks the
        // first one still unfound.
        partidaFiguraActual = partida.getFigurasPartida().get( indiceFigura );
        vistaObjeto.setAncho( ( double ) anchoPantalla + ( double ) anchoPantalla * 0.5 );
        vistaObjeto.setAlto( altoPantalla );
        rumbo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                // Voice guidance for a tap on the arrow compares the figure's bearing with the
                // device heading and speaks ahead, behind, left or right.
                if ( Preferencia.isVoz() )
                {
                    int rumboFigura = partida.getFigurasPartida().get( indiceFigura ).getFigura().getRumbo();

                    // Absolute angular gap folded into 0..180, e.g. figure 350 and heading 10 give
                    // |350-10|=340, which becomes 20.
                    int diff = ( int ) Math.abs( rumboFigura - ( azimut + 360 ) % 360 );
                    if ( diff > 180 )
                        diff = 360 - diff;

                    // A gap of 15 degrees or less means straight ahead; because the gap never
                    // exceeds 180, the behind range is in effect 165..180.
                    if ( diff <= 15 )
                        Hablar.leer( getString( R.string.avanzar ).toLowerCase( Locale.getDefault() ), TextToSpeech.QUEUE_FLUSH );
                    else if ( diff >= 165 && diff <= 195 )
                        Hablar.leer( getString( R.string.atras ).toLowerCase( Locale.getDefault() ), TextToSpeech.QUEUE_FLUSH );
                    else
                    {
                        // Whole-degree heading used to decide which way to turn.
                        int rumboActual = ( ( int ) ( azimut + 360 ) % 360 );
                        // The branches split both headings at 180 to pick the shorter turn, e.g.
                        // figure 270 and heading 60: 60 < 90, so left, because turning clockwise
                        // would take 210 degrees against 150 counter-clockwise.
                        if ( rumboFigura > 180 )
                        {
                            if ( rumboActual > 180 )
                            {
                                if ( rumboActual > rumboFigura )
                                    Hablar.leer( getString( R.string.izquierda ).toLowerCase( Locale.getDefault() ), TextToSpeech.QUEUE_FLUSH );
                                else
                                    Hablar.leer( getString( R.string.derecha ).toLowerCase( Locale.getDefault() ), TextToSpeech.QUEUE_FLUSH );
                            }
                            else
                            {
                                if ( rumboActual < ( rumboFigura - 180 ) )
                                    Hablar.leer( getString( R.string.izquierda ).toLowerCase( Locale.getDefault() ), TextToSpeech.QUEUE_FLUSH );
                                else
                                    Hablar.leer( getString( R.string.derecha ).toLowerCase( Locale.getDefault() ), TextToSpeech.QUEUE_FLUSH );
                            }
                        }
                        else
                        {
                            // Example: figure 90 and heading 300 give 300-180=120 > 90, so right,
                            // since clockwise from 300 to 90 is 150 degrees.
                            if ( rumboActual > 180 )
                            {
                                if ( ( rumboActual - 180 ) > rumboFigura )
                                    Hablar.leer( getString( R.string.derecha ).toLowerCase( Locale.getDefault() ), TextToSpeech.QUEUE_FLUSH );
                                else
                                    Hablar.leer( getString( R.string.izquierda ).toLowerCase( Locale.getDefault() ), TextToSpeech.QUEUE_FLUSH );
                            }
                            else
                            {
                                if ( rumboActual < rumboFigura )
                                    Hablar.leer( getString( R.string.derecha ).toLowerCase( Locale.getDefault() ), TextToSpeech.QUEUE_FLUSH );
                                else
                                    Hablar.leer( getString( R.string.izquierda ).toLowerCase( Locale.getDefault() ), TextToSpeech.QUEUE_FLUSH );
                            }

                        }
                    }
                }
            }
        });
        // Starts the search clock for the first figure only after all setup work is done.
        tiempoInicioBusqueda = System.currentTimeMillis() / 1000;
    }

    /**
     * Keeps the map and configures it only if a location permission is granted. Rotate gestures
     * and the compass are disabled because jugar sets the camera bearing from the device heading
     * itself.
     */
    @Override
    public void onMapReady( GoogleMap googleMap )
    {
        mMap = googleMap;
        if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
        {
            return;
        }
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMyLocationEnabled( true );
        mMap.getUiSettings().setMapToolbarEnabled( false );
        mMap.getUiSettings().setRotateGesturesEnabled( false );
        mMap.getUiSettings().setCompassEnabled( false );
        // Centers at zoom 17 only when both starting coordinates are non-zero; a zero coordinate
        // is treated as no known position.
        if ( latitud != 0.0 && longitud != 0)
        {
            latlgn = new LatLng( latitud, longitud );
            mMap.animateCamera( CameraUpdateFactory.newLatLngZoom( latlgn, 17f ) );
        }
    }

    /**
     * Called after mGoogleApiClient.connect() in onResume. It asks for high-accuracy fused updates
     * delivered to onLocationChanged; without a location permission it returns without
     * subscribing, and no position updates arrive.
     */
    @Override
    public void onConnected( @Nullable Bundle bundle )
    {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(2000);

        if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
        {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates( mGoogleApiClient, mLocationRequest, this );
    }

    /**
     * Each fix is logged, shifts the current position into the previous one, and, only while the
     * map is showing, refreshes every figure's distance and bearing and adds the step to
     * distanciaRecorrida. While the camera is on, the values stay frozen so the overlays keep a
     * steady placement.
     */
    @Override
    public void onLocationChanged( Location location )
    {
        if ( location != null )
        {
            posiciones.add( location.getLatitude() + ";" + location.getLongitude() );
            posicionActual = location;
            latitudAnterior = latitud;
            longitudAnterior = longitud;
            latitud = posicionActual.getLatitude();
            longitud = posicionActual.getLongitude();
            if ( !camaraEncendida )
            {
                calcularDistanciasYRumbos( partida.getFigurasPartida(), latitud, longitud );
                distanciaRecorrida += Utilitarios.calcularDistancia( latitudAnterior, longitudAnterior, latitud, longitud );
                partidaFiguraActual = partida.getFigurasPartida().get( indiceFigura );

            }
            // The camera follow in jugar starts only here, on the first fix that arrives after the
            // map is ready.
            if ( !mapaListo && mMap != null )
                mapaListo = true;
            // Draws the resumed session's found markers once, as soon as both a fix and the map
            // exist.
            if ( partidaPendiente && mMap != null )
            {
                for ( MarkerOptions mo : marcadores )
                    mMap.addMarker( mo );
                partidaPendiente = false;
            }
        }
    }

    @Override
    public void onConnectionFailed( @NonNull ConnectionResult connectionResult )
    {
    }

    @Override
    public void onConnectionSuspended( int i )
    {
    }

    /**
     * Requests location, phone-state and camera permissions that are not yet granted each time the
     * activity starts.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
        {
            ActivityCompat.requestPermissions( this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, }, 100 );
        }
        if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED )
            ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.READ_PHONE_STATE }, 101 );

        if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED )
            ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.CAMERA }, 102 );
    }

    /**
     * mpOk is created again on each resume because onPause releases it. Connecting the client
     * leads to onConnected, and the sensors are registered at game rate so the heading updates
     * quickly.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        mpOk = MediaPlayer.create( this, R.raw.select );
        if ( !camaraEncendida )
            calcularDistanciasYRumbos( partida.getFigurasPartida(), latitud, longitud );
        mGoogleApiClient.connect();
        mSensorManager.registerListener( this, accelerometer, SensorManager.SENSOR_DELAY_GAME );
        mSensorManager.registerListener( this, magnetometer, SensorManager.SENSOR_DELAY_GAME );
    }

    /**
     * Undoes onResume: speech stops, the click player is released, location updates end on
     * disconnect, and unregistering the sensors stops the jugar loop while the activity is hidden.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        Hablar.detener();
        if ( mpOk != null )
        {
            mpOk.stop();
            mpOk.release();
        }
        if ( mGoogleApiClient.isConnected() )
            mGoogleApiClient.disconnect();
        mSensorManager.unregisterListener( this );
        if ( alerta != null )
        {
            alerta.stopTone();
            alerta = null;
        }
    }

    /**
     * Cancels the countdown so its tick cannot run game-over work after the activity is gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        detenerTimerJuego();
        vistaObjeto.clearAnimation();
        vistaPista.clearAnimation();
    }

    /**
     * Back does not leave directly; a confirmation dialog returns as request 102.
     */
    @Override
    public void onBackPressed()
    {
        Intent i = new Intent( getApplicationContext(), DialogMsjAceptarCancelar.class );
        i.putExtra( "msj", getString( R.string.jugar_salir ) );
        startActivityForResult( i, 102 );
    }

    /**
     * Filters each sensor's values and, once both are present, derives the azimuth. Each
     * successful reading calls jugar(), so the game loop runs at the sensor rate.
     */
    @Override
    public void onSensorChanged( SensorEvent event )
    {
        switch ( event.sensor.getType() )
        {
            case Sensor.TYPE_ACCELEROMETER:
                mGravity = Utilitarios.filtroPasoBajo( event.values.clone(), mGravity );
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                mGeomagnetic = Utilitarios.filtroPasoBajo( event.values.clone(), mGeomagnetic );
                break;
        }
        if ( mGravity != null && mGeomagnetic != null )
        {
            boolean success = SensorManager.getRotationMatrix( RotationMatrix, iMat, mGravity, mGeomagnetic );
            if ( success )
            {
                SensorManager.getOrientation( RotationMatrix, orientation );
                // orientation[0] is in radians from -π to π; for example -π/2 gives -90 degrees,
                // which the next line maps to 270.
                valorSensor = ( float ) Math.toDegrees( orientation[ 0 ] );
                azimut = ( valorSensor + 360 ) % 360;
                if ( vistaPista != null )
                {
                    if ( camaraEncendida )
                    {
                        vistaPista.setOffset( azimut );
                        vistaPista.cambiarPosicion();
                    }
                }
                if ( vistaObjeto != null )
                {
                    // The object overlay follows the heading only for figures that carry an
                    // element.
                    if ( camaraEncendida && partidaFiguraActual.isElemento() )
                    {
                        vistaObjeto.setOffset( azimut );
                        vistaObjeto.cambiarPosicion();
                    }
                }
                jugar();
            }
        }
    }

    @Override
    public void onAccuracyChanged( Sensor sensor, int accuracy )
    {
    }

    /**
     * Only a finger-down counts. The element check runs before the figure check, so one tap over
     * both areas can mark the element and then the figure.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        x = ( int ) event.getX();
        y = ( int ) event.getY();
        if ( event.getAction() == MotionEvent.ACTION_DOWN )
        {
            verificarTocoElemento( x, y );
            procesarTouch( 1 );
        }
        return true;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Request 100 returns from Animacion after a non-final figure. "listo" restores animacion,
        // and the per-figure flags and search clock are reset for the next figure, which is
        // preloaded if it is already within the preference distance.
        if ( requestCode == 100 && resultCode == RESULT_OK )
        {
            animacion = data.getExtras().getBoolean( "listo" );
            tiempoInicioBusqueda = System.currentTimeMillis() / 1000;
            partidaFiguraActual = partida.getFigurasPartida().get( indiceFigura );
            leerDistancia = false;
            sonidoRama = false;
            if ( partidaFiguraActual.getFigura().getDistancia() <= Preferencia.getDistanciaFiguras() )
            {
                vistaPista.setFigura( partidaFiguraActual );
                if ( partidaFiguraActual.isElemento() )
                {
                    if ( !partida.getPartidaElementos().get( indiceElemento ).isEstado() )
                    {
                        partida.getPartidaElementos().get( indiceElemento ).setDistancia( partidaFiguraActual.getFigura().getDistancia() );
                        // The element is placed opposite the figure, i.e. the figure bearing plus
                        // 180 modulo 360: bearing 200 gives 20, and 30 gives 360-150=210.
                        if ( partidaFiguraActual.getFigura().getRumbo() >= 180 )
                            partida.getPartidaElementos().get( indiceElemento ).setRumbo( partidaFiguraActual.getFigura().getRumbo() - 180 );
                        else
                            partida.getPartidaElementos().get( indiceElemento ).setRumbo( 360 - ( 180 - partidaFiguraActual.getFigura().getRumbo() ) );
                        vistaObjeto.setPartidaElemento( partida.getPartidaElementos().get( indiceElemento ) );
                    }
                }
            }
        }
        // Request 101 follows the final figure's animation and simply closes the session.
        if ( requestCode == 101 && resultCode == RESULT_OK )
            finish();
        if ( requestCode == 102 && resultCode == RESULT_OK )
        {
            // A confirmed exit stops the countdown and stores estado 0, the value that
            // verificarPartidaPendiente treats as a session to resume.
            if ( data.getExtras().getBoolean( "respuesta" ) )
            {
                detenerTimerJuego();
                GestorDB.actualizarEstadoPartida( Database.getDatabase( getApplicationContext() ), 0, partida.getId() );
                finish();
            }
        }
        // Request 103 carries the element chosen in ElegirAnimacion; an empty description keeps
        // the current element, otherwise the element is loaded by description and the object view
        // restarts with it.
        if (requestCode == 103 && resultCode == RESULT_OK)
        {
            String descripcion = data.getExtras().getString("descripcion");
            if (!descripcion.isEmpty())
            {
                Elemento elemento = GestorDB.obtenerElemento(Database.getDatabase(getApplicationContext()),
                        descripcion);

                partida.getPartidaElementos().get(indiceElemento).setElemento(elemento);
                vistaObjeto.pararAnimacion();
                vistaObjeto.setPartidaElemento(partida.getPartidaElementos().get(indiceElemento));
            }
        }
    }

    /**
     * Acts only when the touch falls on the current figure while the camera is on and the figure
     * is still unfound. It marks the figure found, stores its search time and walked distance,
     * advances the indices, and then either opens the next animation or closes the game.
     */
    public void procesarTouch( int accion )
    {
        PartidaFigura figura = figuraTocada( x, y );
        if ( figura != null )
        {
            if ( !figura.isEstado() )
            {
                if ( Preferencia.isSonido() )
                {
                    try
                    {
                        if ( mpBobby != null )
                            mpBobby.release();
                        mpBobby = new MediaPlayer();
                        mpBobby.setVolume( 100, 100 );
                        AssetFileDescriptor afd = getAssets().openFd( "bobby.mp3" );
                        mpBobby.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
                        afd.close();
                        mpBobby.prepare();
                        mpBobby.start();
                    } catch ( IOException e )
                    {
                    }
                }
                vistaPista.recycle();
                figura.setPartida( partida );
                // Whole seconds spent on this figure, e.g. a search started at second 1000 and
                // found at 1075 gives 75.
                tiempoBusqueda = ( int ) ( ( System.currentTimeMillis() / 1000 - tiempoInicioBusqueda ) );
                figura.setEstado( true );
                // The figure's image id is replaced with the found-icon drawable id, stored as
                // text.
                figura.getFigura().setIdFigura( String.valueOf( R.drawable.encontrado ) );
                GestorDB.actualizarEstadoDistanciaYTiempoBusquedaPartidaFigura( Database.getDatabase( getApplicationContext() ), 1, tiempoBusqueda, distanciaRecorrida, figura.getFigura().getId(), partida.getId() );
                // The index moves before the end check, e.g. with 3 figures, finding the third
                // makes it 3 and takes the final branch.
                indiceFigura++;
                distanciaRecorrida = 0;
                if ( figura.isElemento() )
                {
                    vistaObjeto.pararAnimacion();
                    // The element is saved before indiceElemento advances, so the saved record is
                    // the one tied to this figure.
                    GestorDB.guardarPartidaElemento( Database.getDatabase( getApplicationContext() ), partida.getPartidaElementos().get( indiceElemento ) );
                    indiceElemento++;
                }
                // Blocks view switching in jugar until request 100 returns "listo".
                animacion = false;
                if ( indiceFigura < partida.getFigurasPartida().size() )
                {
                    lblInfoEscenario.setText( partida.getMapa().getNombre() + " " + ( indiceFigura + 1 ) + "/" + partida.getFigurasPartida().size() );
                    LatLng latLng = new LatLng( figura.getFigura().getLatitud(), figura.getFigura().getLongitud() );
                    MarkerOptions mo = new MarkerOptions()
                            .position( latLng )
                            .draggable( true );
                    mo.icon( encontrado );
                    // The marker is kept in marcadores as well as drawn on the map.
                    marcadores.add( mo );
                    mMap.addMarker( mo );
                    Intent i = new Intent( getApplicationContext(), Animacion.class );
                    i.putExtra( "partidaFigura", figura );
                    i.putExtra( "ultimo", false );
                    startActivityForResult( i, 100 );
                }
                else
                {
                    // Final figure: the route is written, the countdown stops, and estado 1 marks
                    // the session finished before the last animation runs as request 101.
                    guardaPosicionesPartida();
                    detenerTimerJuego();
                    GestorDB.actualizarEstadoPartida( Database.getDatabase( getApplicationContext() ), 1, partida.getId() );
                    Intent i = new Intent( getApplicationContext(), Animacion.class );
                    i.putExtra( "partidaFigura", figura);
                    i.putExtra( "ultimo", true );
                    startActivityForResult( i, 101 );
                }
                timeout = false;
            }
        }
    }

    /**
     * Returns the current figure only while the camera is on and the point lies inside its stored
     * screen rectangle, bounds included; otherwise it returns null.
     */
    public PartidaFigura figuraTocada( int x, int y )
    {
        if ( camaraEncendida )
        {
            if ( x >= partidaFiguraActual.getFigura().getX1()
                    && x <= partidaFiguraActual.getFigura().getX2() )
            {
                if ( y >= partidaFiguraActual.getFigura().getY1() &&
                        y <= partidaFiguraActual.getFigura().getY2() )
                    return partidaFiguraActual;
            }
        }
        return null;
    }

    /**
     * Hit test for the current element's rectangle, used only for element figures while the camera
     * is on. A hit marks the element found in memory; it is written to the database later, when
     * its figure is found.
     */
    private void verificarTocoElemento( int x, int y )
    {
        if ( partidaFiguraActual.isElemento() && camaraEncendida )
        {
            PartidaElemento pe = partida.getPartidaElementos().get( indiceElemento );
            if ( !pe.isEstado() )
            {
                if ( x >= pe.getX1() && x <= pe.getX2() )
                {
                    if ( y >= pe.getY1() && y <= pe.getY2() )
                    {
                        vistaObjeto.pararAnimacion();
                        pe.setEstado( true );
                        if (Preferencia.isSonido())
                        {
                            try
                            {
                                if ( mp != null )
                                    mp.release();
                                mp = new MediaPlayer();
                                mp.setVolume( 100, 100 );
                                // The sound asset name is derived from the element's name; a
                                // missing asset raises IOException and the sound is skipped.
                                String nombreSonido = Utilitarios.obtenerNombreSonido( pe.getElemento().getNombre() );
                                AssetFileDescriptor afd = getAssets().openFd( nombreSonido );
                                mp.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
                                afd.close();
                                mp.prepare();
                                mp.start();
                            } catch ( IOException e )
                            {
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * One game-loop step per sensor reading. On the map it keeps the camera on the player with the
     * heading as bearing and turns the arrow toward the figure. It switches to the camera view
     * when the figure is near or the walked distance reaches its starting distance, and back to
     * the map when neither holds.
     */
    public void jugar()
    {
        if ( !fin )
        {
            if ( indiceFigura < partida.getFigurasPartida().size() )
            {
                if ( !camaraEncendida )
                {
                    if ( mapaListo )
                    {
                        latlgn = new LatLng( latitud, longitud );
                        cp = new CameraPosition( latlgn, 17f, 0f, ( azimut + 360 ) % 360 );
                        cu = CameraUpdateFactory.newCameraPosition( cp );
                        mMap.moveCamera( cu );
                    }
                }
                if ( contenedorMapa.getVisibility() == View.VISIBLE )
                {
                    // The arrow angle is the figure bearing relative to the heading, e.g. heading
                    // 90 and bearing 45 give 270+45=315, i.e. 45 degrees left of up.
                    int rumbox = ( int ) ( (360 - ( ( azimut + 360 ) % 360 )) + partidaFiguraActual.getFigura().getRumbo() );
                    rumbo.setRotation( rumbox );
                    lblDistancia.setText( String.valueOf( ( int ) partidaFiguraActual.getFigura().getDistancia() ) + " m." );
                }
                if ( !leerDistancia )
                {
                    // Captured once per figure; the flag is cleared when an animation returns, so
                    // each search measures from its own starting distance.
                    distanciaLeida = partidaFiguraActual.getFigura().getDistancia();
                    leerDistancia = true;
                }
                if ( indiceFigura < partida.getFigurasPartida().size() && animacion )
                {
                    // Example: a figure 120 m away at the start shows the camera once 120 m have
                    // been walked, even if GPS still reports it farther; the distance is then
                    // forced to 10 so the figure is drawn as close.
                    if ( partidaFiguraActual.getFigura().getDistancia() < Preferencia.getDistanciaFiguras() ||
                            distanciaRecorrida >= distanciaLeida )
                    {
                        if ( distanciaRecorrida >= distanciaLeida )
                            partidaFiguraActual.getFigura().setDistancia( 10 );
                        if ( !camaraEncendida )
                        {
                            // The preview goes in at index 0 so it sits behind the overlay views.
                            contenedor.addView( camara, 0 );
                            contenedorMapa.setVisibility( View.INVISIBLE );
                            camaraEncendida = true;
                            vistaPista.setFigura( partidaFiguraActual );
                            vistaPista.setVisibility( View.VISIBLE );
                            vistaObjeto.setVisibility( View.VISIBLE );
                            if ( partidaFiguraActual.isElemento() )
                            {
                                if ( !partida.getPartidaElementos().get( indiceElemento ).isEstado() )
                                {
                                    partida.getPartidaElementos().get( indiceElemento ).setDistancia( partidaFiguraActual.getFigura().getDistancia() );
                                    if ( partidaFiguraActual.getFigura().getRumbo() >= 180 )
                                        partida.getPartidaElementos().get( indiceElemento ).setRumbo( partidaFiguraActual.getFigura().getRumbo() - 180 );
                                    else
                                        partida.getPartidaElementos().get( indiceElemento ).setRumbo( 360 - ( 180 - partidaFiguraActual.getFigura().getRumbo() ) );
                                    vistaObjeto.setPartidaElemento( partida.getPartidaElementos().get( indiceElemento ) );
                                }
                            }
                        }
                        // The rama sound plays once per figure because sonidoRama stays true until
                        // the next animation result.
                        if ( camaraEncendida && !sonidoRama )
                        {
                            if ( partidaFiguraActual.isElemento() && Preferencia.isSonido() )
                            {
                                try
                                {
                                    if ( mpRama != null )
                                        mpRama.release();
                                    mpRama = new MediaPlayer();
                                    mpRama.setVolume( 100, 100 );
                                    AssetFileDescriptor afd = getAssets().openFd( "rama.mp3" );
                                    mpRama.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
                                    afd.close();
                                    mpRama.prepare();
                                    mpRama.start();
                                    sonidoRama = true;
                                } catch ( IOException e )
                                {
                                }
                            }
                        }

                    }
                    else if ( camaraEncendida )
                    {
                        // The figure is out of range again, so the camera is removed and the map
                        // returns.
                        contenedorMapa.setVisibility( View.VISIBLE );
                        contenedor.removeView( camara );
                        vistaPista.setVisibility( View.INVISIBLE );
                        vistaPista.recycle();
                        vistaObjeto.pararAnimacion();
                        vistaObjeto.setVisibility( View.INVISIBLE );
                        camaraEncendida = false;
                    }
                }
            }
        }
        else
            finish();
    }

    /**
     * Overwrites each figure's bearing and distance in place, measured from posicionActual, so
     * every reader of the list sees the new values. bearingTo gives -180..180 degrees and is
     * shifted into 0..359, e.g. -45 becomes 315; distanceTo gives meters.
     */
    public void calcularDistanciasYRumbos( List<PartidaFigura> lista, double lat, double lon )
    {
        if ( posicionActual != null )
        {
            for ( PartidaFigura pr : lista )
            {
                posicionObjetos = new Location( "" );
                posicionObjetos.setLatitude( pr.getFigura().getLatitud() );
                posicionObjetos.setLongitude( pr.getFigura().getLongitud() );
                int rumbo = ( int ) posicionActual.bearingTo( posicionObjetos );
                rumbo = ( rumbo + 360 ) % 360;
                pr.getFigura().setRumbo( rumbo );
                pr.getFigura().setDistancia( posicionActual.distanceTo( posicionObjetos ) );
            }
        }
    }

    /**
     * Ticks every second starting at once; a fresh task is built first because a cancelled
     * TimerTask cannot be scheduled again.
     */
    public void iniciarTimerJuego()
    {
        timerJuego = new Timer();
        iniciarTareaJuego();
        timerJuego.schedule( tareaJuego, 0, 1000 );
    }

    /**
     * Builds the countdown task; its body runs on the UI thread because it changes views and
     * finishes the activity.
     */
    public void iniciarTareaJuego()
    {
        tareaJuego = new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if ( tiempo > 0 )
                        {
                            tiempo--;
                            lblTiempo.setText( Utilitarios.mayusculas( getString( R.string.jugar_tiempo_restante ), Preferencia.isMayuscula() ) + Utilitarios.obtenerTiempo( tiempo ) );
                        }
                        else // Se termino el tiempo del juego.
                        {
                            // Time is up: estado 1 marks the session finished, and stopping the
                            // timer makes this branch run only once before the views are hidden.
                            tiempoCumplido = true;
                            GestorDB.actualizarEstadoPartida( Database.getDatabase( getApplicationContext() ), 1, partida.getId() );
                            detenerTimerJuego();
                            lblTiempoTerminado.setText( Utilitarios.mayusculas( getString( R.string.jugar_tiempo_terminado ), Preferencia.isMayuscula() ) );
                            lblPerimetro.setText( "" );
                            lblTiempo.setText( "" );
                            if ( camaraEncendida )
                                contenedor.removeView( camara );
                            vistaPista.setVisibility( View.INVISIBLE );
                            vistaObjeto.setVisibility( View.INVISIBLE );
                            contenedorMapa.setVisibility( View.INVISIBLE );
                            btnConfiguracion.setEnabled( false );
                            try
                            {
                                // Holds the UI thread for one second before scoring.
                                Thread.sleep( 1000 );
                            } catch ( InterruptedException e )
                            {
                                e.printStackTrace();
                            }
                            // Scoring reloads the session from the database, so it counts the
                            // stored found states rather than the in-memory ones.
                            Partida p = GestorDB.obtenerPartida( Database.getDatabase( getApplicationContext() ), partida.getId() );
                            int puntaje = 0;
                            int objetos = 0, resPreguntas = 0, puntTotal = 0;
                            int tiempoBusqueda = 0, tiempoPregunta = 0;
                            double distanciaRecorrida = 0d;
                            // Each found element adds its points; every element counts toward the
                            // maximum.
                            for ( PartidaElemento pe : p.getPartidaElementos() )
                            {
                                if ( pe.isEstado() )
                                {
                                    objetos++;
                                    puntaje += pe.getPuntos();
                                }
                                puntTotal += pe.getPuntos();
                            }
                            // Found figures add their points, and a positive figure score counts
                            // as a correct answer and adds too. The maximum adds figure points
                            // plus PUNTO_CORRECTA, e.g. two 20-point figures and one 10-point
                            // element give 2*(20+10)+10=70.
                            for ( PartidaFigura pf : p.getFigurasPartida() )
                            {
                                if ( pf.isEstado() )
                                {
                                    puntaje += pf.getFigura().getPuntos();
                                }
                                if ( pf.getPuntos() > 0 )
                                {
                                    resPreguntas++;
                                    puntaje += pf.getPuntos();
                                }
                                tiempoBusqueda += pf.getTiempoBusqueda();
                                tiempoPregunta += pf.getTiempoPregunta();
                                distanciaRecorrida += pf.getDistancia();
                                puntTotal += pf.getFigura().getPuntos() + PUNTO_CORRECTA;
                            }
                            // Bonificacion por puntaje perfecto
                            if ( puntaje == puntTotal )
                                puntaje = ( int ) ( puntaje + puntTotal * 0.4 );
                            distanciaRecorrida = Utilitarios.formatearDistancia( distanciaRecorrida );
                            p.setPuntaje( puntaje );
                            int totalTiempos = tiempoBusqueda + tiempoPregunta;
                            p.setTiempoTotal( totalTiempos );
                            p.setDistanciaRecorrida( distanciaRecorrida );
                            p.setPreguntasCorrectas( resPreguntas );
                            p.setObjetos( objetos );
                            GestorDB.actualizarDatosPartida( Database.getDatabase( getApplicationContext() ), puntaje,
                                    totalTiempos, distanciaRecorrida, objetos, resPreguntas, p.getId() );
                            // The user's in-memory total is raised first so the UPDATE statement
                            // below carries the new total.
                            Usuario.setPuntos( Usuario.getPuntos() + puntaje );
                            // Two statements: update the user's totals, and insert the session
                            // summary with monedas and piratas fixed at 0.
                            List<String> sql = new ArrayList<>();
                            sql.add( "UPDATE usuarios_datos SET puntos=" + String.valueOf( Usuario.getPuntos() ) + ", " +
                                    "rango=" + String.valueOf( Usuario.getRango().getId() ) + ", " +
                                    "nivel=" + String.valueOf( Usuario.getNivel() ) + ", " +
                                    "logros=" + String.valueOf( Usuario.getLogros() ) + " " +
                                    "WHERE idUser=" + String.valueOf( Configuracion.getIdUser() ) );
                            sql.add( "INSERT INTO partidas (idUser,idMapa,puntaje,tiempoTotal," +
                                    "distanciaRecorrida,monedas,piratas,objetos,preguntasCorrectas,totalPreguntas) " +
                                    "VALUES(" + String.valueOf( Configuracion.getIdUser() ) + "," +
                                    String.valueOf( p.getMapa().getId() ) + "," +
                                    String.valueOf( p.getPuntaje() ) + "," +
                                    String.valueOf( p.getTiempoTotal() ) + "," +
                                    String.valueOf( p.getDistanciaRecorrida() ) + "," +
                                    "0,0," +
                                    String.valueOf( p.getObjetos() ) + "," +
                                    String.valueOf( p.getPreguntasCorrectas() ) + "," +
                                    String.valueOf( p.getTotalPreguntas() ) + ")" );
                            // Sent directly only when online and the send reports success;
                            // otherwise the statements are queued in the local database.
                            boolean enviado = false;
                            if ( Utilitarios.hayInternet( getApplicationContext() ) )
                                enviado = JSON.enviarDatosServer( sql );
                            if ( !enviado )
                                GestorDB.nuevoDatoServer( Database.getDatabase( getApplicationContext() ), sql );
                            GestorDB.actualizarPuntosUsuario( Database.getDatabase( getApplicationContext() ),
                                    Usuario.getPuntos() );
                            // The activity finishes and Puntuacion opens with the scored copy, the
                            // in-memory session, both time totals and the timeout flag.
                            finish();
                            Intent i = new Intent( getApplicationContext(), Puntuacion.class );
                            i.putExtra( "partida", p );
                            i.putExtra( "partidaOriginal", partida );
                            i.putExtra( "tiempoBusqueda", tiempoBusqueda );
                            i.putExtra( "tiempoPregunta", tiempoPregunta );
                            i.putExtra( "agotado", true );
                            startActivity( i );
                        }
                    }
                } );
            }
        };
    }

    /**
     * Cancels only when both timer and task exist, then nulls the timer so later calls do nothing.
     */
    public void detenerTimerJuego()
    {
        if ( timerJuego != null )
        {
            if ( tareaJuego != null )
            {
                tareaJuego.cancel();
                timerJuego.purge();
                timerJuego.cancel();
                timerJuego = null;
            }
        }
    }

    /**
     * Ticks every 60 seconds starting at once.
     */
    public void iniciarTimerVer()
    {
        timerVer = new Timer();
        iniciarTareaVer();
        timerVer.schedule( tareaVer, 0, 60 * 1000 );
    }

    public void iniciarTareaVer()
    {
        // The first tick only raises cont to 1; the next tick, a minute later, stops the timer,
        // re-reads posicionActual and, while the map is showing, refreshes distances and the
        // walked total once.
        tareaVer = new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread( new Runnable() {
                    @Override
                    public void run()
                    {
                        if ( cont > 0 )
                        {
                            detenerTimerVer();
                            latitudAnterior = latitud;
                            longitudAnterior = longitud;
                            latitud = posicionActual.getLatitude();
                            longitud = posicionActual.getLongitude();
                            if ( !camaraEncendida )
                            {
                                calcularDistanciasYRumbos( partida.getFigurasPartida(), latitud, longitud );
                                distanciaRecorrida += Utilitarios.calcularDistancia( latitudAnterior, longitudAnterior, latitud, longitud );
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

    /**
     * Cancels the task and purges the timer, then nulls it so the next start builds a new one.
     */
    public void detenerTimerVer()
    {
        if ( timerVer != null )
        {
            if ( tareaVer != null )
            {
                tareaVer.cancel();
                timerVer.purge();
                timerVer = null;
            }
        }
    }

    /**
     * Only for a new session: inserts it, keeps the generated id, and saves its figures under that
     * id. An id of 0 or less, or a failed figure save, shows a toast and closes the activity.
     */
    private void guardarPartida()
    {
        if ( !partidaPendiente )
        {
            int id = GestorDB.nuevaPartida( Database.getDatabase( getApplicationContext() ), partida );
            boolean error = false;
            if ( id > 0 )
            {
                partida.setId( id );
                error = !GestorDB.guardarPartidaFigura( Database.getDatabase( getApplicationContext() ), partida, id );
            }
            else
                error = true;
            if ( error )
            {
                Toast.makeText( getApplicationContext(), Utilitarios.mayusculas( getString( R.string.jugar_error_guardar_partida ),
                        Preferencia.isMayuscula() ), Toast.LENGTH_LONG ).show();
                finish();
            }
        }
    }

    /**
     * A session stored with estado 0 is resumed. It is marked 2 while in play, found figures get
     * markers for later drawing, and indiceFigura advances by their count, which assumes found
     * figures come before unfound ones, e.g. 5 figures with the first 2 found give index 2 and the
     * label "3/5".
     */
    private void verificarPartidaPendiente()
    {
        if ( partida.getEstado() == 0 )
        {
            partidaPendiente = true;
            GestorDB.actualizarEstadoPartida( Database.getDatabase( getApplicationContext() ), 2, partida.getId() );
            for ( PartidaFigura pf : partida.getFigurasPartida() )
            {
                if ( pf.isEstado() )
                {
                    LatLng latLng = new LatLng( pf.getFigura().getLatitud(), pf.getFigura().getLongitud() );
                    MarkerOptions mo = new MarkerOptions()
                            .position( latLng )
                            .draggable( true );
                    mo.icon( encontrado );
                    marcadores.add( mo );
                    indiceFigura++;
                }
            }
            lblInfoEscenario.setText( partida.getMapa().getNombre() + " " + ( indiceFigura + 1 ) + "/" + partida.getFigurasPartida().size() );
        }
    }

    /**
     * Signed shortest difference a-b in -180..180 degrees, e.g. a=10, b=350 gives -340, which
     * becomes 20; a=350, b=10 gives 340, which becomes -20.
     */
    public int calcularDiferencia( int a, int b )
    {
        int dif = a - b;
        if ( Math.abs( dif ) > 180 )
        {
            if ( dif < 0 )
                dif = 360 - Math.abs( dif );
            else
                dif = Math.abs( dif ) - 360;
        }
        return dif;
    }

    /**
     * Blocks the calling thread, which is the UI thread in the click handler.
     */
    private void delay( int milliseconds )
    {
        try
        {
            Thread.sleep( milliseconds );
        } catch ( InterruptedException e )
        {
            e.printStackTrace();
        }
    }

    // Guarda el recorrido de la partida en un archivo, solo para ciertos usuarios
    private void guardaPosicionesPartida()
    {
        // The route file is written only when the user's first email matches one of two fixed
        // accounts.
        if ( Usuario.getEmail1().equals( "jugador.uno@correo.example" ) ||
                Usuario.getEmail1().equals( "jugador.dos@correo.example" ) )
        {
            try
            {
                // The folder sits inside the app's external pictures directory and is created on
                // first use.
                String path = getExternalFilesDir( Environment.DIRECTORY_PICTURES ).getPath();
                path += "/ragamese/bb/posiciones";
                File carpeta = new File( path );
                if ( !carpeta.exists() )
                    carpeta.mkdirs();
                // The file is named after the session id and map name, e.g. "12_Park.txt", and is
                // overwritten on each write.
                String nombreArchivo = String.valueOf( partida.getId() )+ "_" + partida.getMapa().getNombre() + ".txt";
                File archivo = new File( carpeta, nombreArchivo );
                archivo.createNewFile();
                String data = "";
                // One "lat;lon" line per fix, in arrival order.
                for ( String posicion : posiciones )
                {
                    data += posicion + "\n";
                }

                // Any I/O error stops the write and is ignored, so game completion proceeds either
                // way.
                FileOutputStream fos = new FileOutputStream( archivo );
                fos.write( data.getBytes() );
                fos.close();
            } catch ( Exception e )
            {
            }
        }
    }
}
