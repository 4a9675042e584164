package calnodor.com.app.interfaz;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import calnodor.com.app.R;
import calnodor.com.app.modelo.Figura;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * CLASE QUE GENERA LA CAPTURA DEL MAPA PARA MAPAS IMPORTADOS
 */
public class CapturarMapaImportado extends FragmentActivity implements OnMapReadyCallback{
    private List<Figura> figuras; //FIGURAS DEL MAPA
    private GoogleMap mMap; //OBJETO MAPA
    private BitmapDescriptor pista; //ICONO DE PISTA
    private List<MarkerOptions> marcadores; //MARCADORES
    private ProgressBar procesando; //BARRA DE PROGRESO
    private String path; //RUTA DE CARPETA DE MAPAS
    private int idMapa; //ID DEL MAPA A CAPTURAR
    private boolean listo = false; //INDICA SI YA SE AJUSTO EL ZOOM DEL MAPA
    private boolean ubicado = false; //INDICA SI SE UBICO LAS PISTAS
    private int tiempo=0; //TIEMPO DE PROCESAMIENTO (SEGÚNDOS)
    private Timer timer; //TEMPORIZADOR
    private TimerTask tareaTimer; //TAREA DE TEMPORIZADRO

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //SE PONE EN PANTALLA COMPLETA LA ACTIVIDAD
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //ASIGNAR LA VISTA A LA ACTIVDAD
        setContentView(R.layout.activity_capturar_mapa_importado);

        //ASIGNAR LAS VISTAS A LOS OBJETOS DEL CONTENIDO
        procesando = (ProgressBar) findViewById(R.id.capturarmapaimportado_progreso);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.capturarmapaimportado_map);
        mapFragment.getMapAsync(this);

        //RECUPERAR EL ID Y LAS FIGURAS DEL MAPA
        figuras = (List<Figura>) this.getIntent().getExtras().getSerializable("figuras");
        // Defaults to 0 when the intent carries no id, which names the file bb_0.png.
        idMapa = this.getIntent().getIntExtra("id",0);

        //INICIAR VARIABLES
        marcadores = new ArrayList<MarkerOptions>();
        path = this.getExternalFilesDir
                (Environment.DIRECTORY_PICTURES).getPath()+"/ragamese/bb/";
        pista =  BitmapDescriptorFactory
                .fromResource(R.drawable.pista);


        //INICIAR PROCESO (PANTALLA DE CARGA)
        procesando.setVisibility(View.VISIBLE);

        //INICIAR TEMPORIZADOR
        iniciarTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        detenerTimer();
    }

    /**
     * Back is ignored, so the screen only closes through finish after the capture.
     */
    @Override
    public void onBackPressed(){
        //DESHABILITADO
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before the permission check, so markers and the capture still proceed
        // when location is denied. Only the UI settings below are skipped.
        mMap = googleMap;

        //CONFIGURAR EL MAPA (SOLO CON PERMISOS DE UBICACION)
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED){
            return;
        }
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setMyLocationEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
    }

    public void ubicarMarcadores(){
        for (Figura figura: figuras) { //RECORRER TODAS LAS FIGURAS
            LatLng latLong = new LatLng(figura.getLatitud(),
                    figura.getLongitud()); //GENERANDO UBICACION
            MarkerOptions icono = new MarkerOptions().position(latLong)
                    .draggable(true); //CREANDO LA UBICACION DEL MARCADOR
            icono.title(String.valueOf(latLong.latitude)+","
                    +String.valueOf(latLong.longitude)); //TITULO DEL MARCADOR
            icono.icon(pista); //ICONO DE LA UBICACION

            marcadores.add(icono); //AGREGAR A LA LISTA

            mMap.addMarker(icono); //AÑADIR EL MARCADOR AL MAPA
        }
        ubicado = true;
        modificarZoomMap(0);
    }

    public void modificarZoomMap(int mover){
        //DEFINIR EL NIVEL DE ZOOM PARA MOSTRAR TODAS LAS FIGURAS DEL MAPA
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (MarkerOptions marcador : marcadores) {
            builder.include(marcador.getPosition());
        }
        // build throws IllegalStateException when no position was included, so figuras must hold
        // at least one figure.
        LatLngBounds bounds = builder.build();

        //OBTENER LAS DIMENSONES DE LA PANTALLA DEL DISPOSITIVO
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Twenty percent of the screen width is kept as margin on every side. For example, 1080 px
        // wide gives 216 px.
        int padding = (int) (width * 0.20); //PORCENTAGE DE BORDE DEL MAPA EN LA VISTA

        // Passing the screen size lets this update be built without waiting for the map view
        // layout.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
        
        // A value of 1 jumps straight to the bounds. Any other value, including the 0 from
        // ubicarMarcadores, animates.
        if (mover == 1)
            mMap.moveCamera(cu); //MOVER LA CAMARA
        else
            mMap.animateCamera(cu); //MOVER CON ANIMACION LA CAMARA

        listo = true;
    }

    public void capturarMapa(){
        //CALLBACK PARA LA CAPTURA DEL MAPA
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback(){
            Bitmap bitmap;

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                bitmap = snapshot;
                FileOutputStream out = null;

                try{
                    //GENERANDO EL NOMBRE DEL MAPA
                    File imagen = new File(path,"bb_"+String.valueOf(idMapa)+".png");
                    //CREAR EL ARCHIVO
                    imagen.createNewFile();
                    // createNewFile leaves an existing file in place, and this stream then
                    // truncates it, so a repeat capture overwrites the old image.
                    out = new FileOutputStream(imagen);
                    //COMPRIMIR LA IMAGEN
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.close();

                    //ACTUALIZAR PATH DE LA IMAGE (SOLO SI SE ESCRIBIO)
                    GestorDB.actualizarPathImageMapa(Database.getDatabase(getApplicationContext()),
                            imagen.getName(),idMapa);
                }catch(Exception e) {

                }

                //SALIR (YA CON LA IMAGEN ESCRITA)
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        };
        mMap.snapshot(callback);
    }

    /**
     * TEMPORIZADOR (PARA EJECUTAR PROCESO BACKGROUND)
     */
    public void iniciarTimer(){
        //INICIO LA TAREA Y EL TIEMPO DE INTERVALOS
        timer = new Timer();
        iniciarTarea();
        // The first tick runs immediately, then once per second. The task posts its work to the UI
        // thread.
        timer.schedule(tareaTimer, 0, 1000);
    }

    public void iniciarTarea(){

        //SE INTICA LA TAREA A REALIZAR (CODIGO)
        tareaTimer = new TimerTask() {
            @Override
            public void run() {
                //HILO
                CapturarMapaImportado.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Seconds count only once modificarZoomMap has set listo.
                        if (listo)
                            tiempo++;

                        // Markers are placed on the first tick after onMapReady has stored the
                        // map. ubicado keeps this to a single pass.
                        if (mMap != null && !ubicado){
                            ubicarMarcadores();
                        }

                        // Equality makes the capture run only once. tiempo keeps growing past 8
                        // and counts only after the zoom is applied, so the snapshot is taken on
                        // the eighth tick after the camera move. The snapshot callback records the
                        // image and closes the screen once the file is written.
                        if (tiempo == 8){
                            capturarMapa();
                        }
                    }
                });
            }
        };
    }

    public void detenerTimer(){
        // Cancelling the task stops further ticks and cancelling the timer ends its thread.
        // Clearing timer makes a second call do nothing, such as the one from onDestroy after finish.
        if(timer!=null && tareaTimer!=null){
            tareaTimer.cancel();
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
