/*
 * Lets the user place, drag and delete clue markers on a map, and saves them as a new map or as a
 * replacement for an existing one. onCreate reads the intent extras; a serialized "mapa" extra
 * switches to edit mode. It then requests the map, and onMapReady wires up the gestures. The
 * marcadores list mirrors the markers on screen, and each entry is matched by its "lat,lng" title
 * string. guardar validates the input, freezes the map view and starts Guardado. Guardado writes
 * the figures locally, sends SQL statements to the server or queues them, and saves a PNG snapshot
 * of the map.
 */
package calnodor.com.app.interfaz;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.Figura;
import calnodor.com.app.modelo.JSON;
import calnodor.com.app.modelo.Mapa;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Utilitarios;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Permite crear pistas en un mapa con el mantentimiento de pistas de mapas
 */
public class MapaManual extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs. The button listeners and the save path use it after that.
     */
    private GoogleMap mMap;

    //puntos que se asignan a cada pista
    private static int PUNTOS_FIGURAS = 10;

    //Para validacion
    private boolean listo = false;

    //Componentes
    private BitmapDescriptor pista;
    private EditText txtNombreMapa;
    private Mapa mapa = null;
    private ProgressBar procesando;
    private MediaPlayer mpOk;
    private String titulo;
    /**
     * Holds one MarkerOptions per visible marker, with the title "lat,lng". crearFiguras builds
     * the figures from it and modificarZoomMap builds the camera bounds from it.
     */
    private List<MarkerOptions> marcadores;
    /**
     * Chosen in onCreate when a Mapa extra is present. isEdit picks the update branch in Guardado,
     * and colocarMarcadores makes onMapReady draw the existing figures.
     */
    private boolean isEdit = false;
    private boolean colocarMarcadores;
    /**
     * A default of 0.0 means no starting position. onMapReady then skips centring the camera.
     */
    private double latitud,longitud;

    //Ruta
    private String path;
    /**
     * Saved with a new map, both locally and in the server INSERT.
     */
    private int secuencial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mapa_manual);
        titulo = getIntent().getStringExtra("titulo");
        latitud = getIntent().getDoubleExtra("latitud",0.0);
        longitud = getIntent().getDoubleExtra("longitud",0.0);
        secuencial = getIntent().getIntExtra("secuencial",0);
        mapa = (Mapa) getIntent().getExtras().getSerializable("mapa");

        //Componentes
        Toolbar toolbar = (Toolbar) findViewById(R.id.mapamanual_toolbar);
        toolbar.setTitle(Utilitarios.mayusculas(this.titulo,Preferencia.isMayuscula()));
        TextView lblNombre = (TextView) findViewById(R.id.mapamanual_lbl_nombre);
        lblNombre.setText(Utilitarios.mayusculas(getString(R.string.mapamanual_lbl_nombre),Preferencia.isMayuscula()));
        Button guardar = (Button) findViewById(R.id.mapamanual_btn_guardar);
        Button tipoMapa = (Button) findViewById(R.id.mapamanual_btn_tipo);
        procesando = (ProgressBar) findViewById(R.id.mapamanual_progreso);
        txtNombreMapa = (EditText) findViewById(R.id.mapa_manual_txt_nombre);
        if (Preferencia.isMayuscula())
            txtNombreMapa.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapamanual_map);
        // onMapReady is called later, so mMap cannot be used before then.
        mapFragment.getMapAsync(this);
        marcadores = new ArrayList<>();
        pista = BitmapDescriptorFactory.fromResource(R.drawable.pista);
        // Points to the app-specific Pictures directory plus "/ragamese/bb/".
        path = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/ragamese/" + "bb/";

        if(mapa != null){
            isEdit = true;
            colocarMarcadores = true;
            txtNombreMapa.setText(Utilitarios.mayusculas(mapa.getNombre(),false));
        }

        if(Preferencia.isVoz()){
            Hablar.detener();
            Hablar.leer(this.titulo,TextToSpeech.QUEUE_FLUSH);
        }

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(MapaManual.this.titulo,TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        lblNombre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.mapamanual_lbl_nombre),TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        //Guardar mapa
        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mpOk.start();
                // While a save is running the click still plays the sound, but it does not start a
                // second Guardado.
                if(!listo){
                    guardar();
                }
            }
        });

        tipoMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mpOk.start();
                // Switches between normal and hybrid. Any other map type goes to normal.
                if(mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL){
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }else{
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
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
        Hablar.detener();
    }

    @Override
    public void onBackPressed(){
        // Back is ignored while a save is in progress, so the task can finish and set the result.
        if(!listo)
            super.onBackPressed();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The my-location layer needs a location permission, so it is turned on only when fine or
        // coarse access is granted.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // The camera is centred at zoom 15 only when both coordinates are non-zero. A point lying
        // exactly on the equator or the prime meridian is not centred.
        if(latitud != 0 && longitud != 0){
            LatLng posicion = new LatLng(latitud, longitud);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(posicion,15));
        }

        // Existing figures are drawn here and not in onCreate because ubicarMarcadores needs mMap.
        if(colocarMarcadores){
            ubicarMarcadores();
        }

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Each tap adds a draggable marker to both the list and the map. Its title is
                // built from the tapped coordinates and serves as the key.
                MarkerOptions nuevoMarcador = new MarkerOptions()
                        .position(latLng).draggable(true);
                nuevoMarcador.title(String.valueOf(latLng.latitude)+","+String.valueOf(latLng.longitude));
                nuevoMarcador.icon(pista);
                marcadores.add(nuevoMarcador);
                mMap.addMarker(nuevoMarcador);
            }
        });

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Takes the entry out of the list by title, then removes the marker from the map.
                // Returning false keeps the map's default marker-click behaviour.
                eliminar(marker.getTitle());
                marker.remove();
                return false;
            }
        });

        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Only the end of a drag updates the list, so the positions saved are the final
                // ones.
                actualizarMarca(marker);
            }
        });

    }

    /**
     * Permite ubicar en el mapa los marcadores de todas las figuras del mapa
     * cuando se desea editar
     */
    public void ubicarMarcadores(){
        // Rebuilds markers from the saved figures, using the same title format as a tap, and then
        // animates the camera to fit them all.
        for(Figura f : mapa.getFiguras()){
            LatLng local = new LatLng(f.getLatitud(), f.getLongitud());
            MarkerOptions nuevoMarcador = new MarkerOptions()
                    .position(local).draggable(true);
            nuevoMarcador.title(String.valueOf(local.latitude)+","+String.valueOf(local.longitude));
            nuevoMarcador.icon(pista);
            marcadores.add(nuevoMarcador);
            mMap.addMarker(nuevoMarcador);
        }
        modificarZoomMap(0);
    }

    /**
     * Called after a drag, when the marker still has the title from before the drag. This lets it
     * find its list entry. The entry and the marker then both get the new position and title. For
     * example, "1.0,2.0" dragged to (1.5, 2.5) becomes "1.5,2.5" in both, so later deletes and
     * drags still match.
     */
    public void actualizarMarca(Marker marca){
        for (MarkerOptions marker : marcadores) {
            if(marker.getTitle().equals(marca.getTitle())){
                marker.position(marca.getPosition());
                marker.title(String.valueOf(marca.getPosition().latitude)+","+String.valueOf(marca.getPosition().longitude));
                marca.setTitle(String.valueOf(marca.getPosition().latitude)+","+String.valueOf(marca.getPosition().longitude));
            }
        }
    }

    /**
     * Permite elimnar un marcador del mapa
     * @param tittle titulo del marcador a eliminar
     */
    public void eliminar(String tittle){
        // Every entry whose title equals the given one is taken out of the list.
        for (int i = 0; i<marcadores.size(); i++){
            if(marcadores.get(i).getTitle().equals(tittle)){
                marcadores.remove(i);
            }
        }
    }

    /**
     * permite validar la informacion para guardar un mapa
     * @return true si el nombre y la cantidad de pistas son validos
     */
    //Validamos nombre y cantidad de figuras
    private boolean validar(){
        // Gives spoken and toast feedback, then returns false so guardar does not start the task.
        if(txtNombreMapa.getText().toString().isEmpty()){
            if(Preferencia.isVoz()){
                Hablar.detener();
                Hablar.leer(getString(R.string.mapamanual_error_nombre),TextToSpeech.QUEUE_FLUSH);
            }
            Toast.makeText(getBaseContext(), Utilitarios.mayusculas(getString(R.string.mapamanual_error_nombre),Preferencia.isMayuscula()), Toast.LENGTH_LONG).show();
            return false;
        }

        // A map needs at least four clues. For example, three markers fail here.
        if(marcadores.size() < 4){
            if(Preferencia.isVoz()){
                Hablar.detener();
                Hablar.leer(getString(R.string.mapamanual_error_pistas),TextToSpeech.QUEUE_FLUSH);
            }
            Toast.makeText(getBaseContext(), Utilitarios.mayusculas(getString(R.string.mapamanual_error_pistas),Preferencia.isMayuscula()), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Permite guardar el mapa y todas sus pistas
     */
    private void guardar(){
        if(validar()){
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Before the snapshot, the my-location dot is hidden and the map is switched to
                // normal type. The camera moves without animation so the framing is already final
                // when capturarMapa captures it.
                mMap.setMyLocationEnabled(false);
            }
            modificarZoomMap(1);
            if(mMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID){
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            // Set before the task starts, so a quick second click cannot start another save.
            listo = true;
            Guardado guardado = new Guardado();
            guardado.execute();
        }
    }


    /**
     * AsyncTask permite guardar el mapa manual y todas sus pistas
     */
    private class Guardado extends AsyncTask<Void,Void,Void> {
        /**
         * Starts as true and is cleared only after the figures are stored locally. It decides the
         * error message and whether the screen closes.
         */
        boolean error = true;
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            procesando.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String nombre = txtNombreMapa.getText().toString().trim();
            if(isEdit){

                // In edit mode the old figures are deleted and the new ones are saved. If either
                // step fails, error stays true and nothing is sent.
                if(GestorDB.eliminarFiguras(Database.getDatabase(getApplicationContext()), mapa.getId())){
                    List<Figura> figuras = crearFiguras();
                    if(GestorDB.guardarFigurasDeMapa(Database.getDatabase(getApplicationContext()), figuras , mapa.getId())){
                        error = false;

                        List<String> sentencias = new ArrayList<>();
                        // The statements are: rename the map, delete all of its clues on the
                        // server, then insert one row per figure. This makes the server set match
                        // the local one.
                        String sentencia = "UPDATE mapas SET nombre=*"+Utilitarios.textoSQL(nombre)+"* WHERE idUser="+String.valueOf(Configuracion.getIdUser())+" AND idMapa="+String.valueOf(mapa.getId());
                        sentencias.add(sentencia);
                        String eliminar_figuras = "DELETE FROM pistas_mapa WHERE idUser="+String.valueOf(Configuracion.getIdUser())+" AND idMapa="+String.valueOf(mapa.getId());
                        sentencias.add(eliminar_figuras);
                        for (Figura f : figuras){
                            sentencia = "INSERT INTO pistas_mapa (idUser,idMapa,latitud,longitud,puntos,estado) VALUES ("+String.valueOf(Configuracion.getIdUser())+","+String.valueOf(mapa.getId())+","+String.valueOf(f.getLatitud())+","+String.valueOf(f.getLongitud())+","+String.valueOf(f.getPuntos())+",1)";
                            sentencias.add(sentencia);
                        }
                        // Sends the statements when a connection is reported and the send
                        // succeeds. Otherwise all of them go to GestorDB.nuevoDatoServer.
                        boolean enviado = false;
                        if (Utilitarios.hayInternet(getApplicationContext()) && JSON.enviarDatosServer(sentencias)){
                            enviado = true;
                        }
                        if(!enviado){
                            GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()),sentencias);
                        }
                        // The snapshot is taken asynchronously on the main thread. The stored
                        // image name matches the file it writes, and the 1.5 s sleep gives it time
                        // to finish before the screen closes.
                        capturarMapa(mapa.getId());
                        String imagen = "bb_"+String.valueOf(mapa.getId())+".png";
                        GestorDB.actualizarDatosMapa(Database.getDatabase(getApplicationContext()), nombre, imagen, mapa.getId());
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {

                        }
                        // Tells the calling activity that a map was saved.
                        Intent intent = new Intent();
                        intent.putExtra("guardo",true);
                        setResult(Activity.RESULT_OK,intent);
                    }
                }
            }else{
                // In create mode, a returned id greater than zero means the map row exists. The
                // image path is left empty here and filled in after the snapshot.
                int idMapa = GestorDB.nuevoMapa(Database.getDatabase(getApplicationContext()),nombre,"",secuencial);
                if(idMapa > 0){
                    List<Figura> figuras = crearFiguras();
                    if(GestorDB.guardarFigurasDeMapa(Database.getDatabase(getApplicationContext()), figuras , idMapa)){
                        error = false;
                        List<String> sentencias = new ArrayList<>();
                        String sentencia = "INSERT INTO mapas (idUser,idMapa,nombre,estado,secuencial) VALUES ("+String.valueOf(Configuracion.getIdUser())+","+String.valueOf(idMapa)+",*"+Utilitarios.textoSQL(nombre)+"*,1,"+String.valueOf(secuencial)+")";
                        sentencias.add(sentencia);
                        for (Figura f : figuras){
                            sentencia = "INSERT INTO pistas_mapa (idUser,idMapa,latitud,longitud,puntos,estado) VALUES ("+String.valueOf(Configuracion.getIdUser())+","+String.valueOf(idMapa)+","+String.valueOf(f.getLatitud())+","+String.valueOf(f.getLongitud())+","+String.valueOf(f.getPuntos())+",1)";
                            sentencias.add(sentencia);
                        }
                        boolean enviado = false;
                        if (Utilitarios.hayInternet(getApplicationContext()) && JSON.enviarDatosServer(sentencias)){
                            enviado = true;
                        }
                        if(!enviado)
                            GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()),sentencias);
                        capturarMapa(idMapa);
                        // nombre is reused as the image file name and matches the name used in
                        // capturarMapa. For example, id 7 gives bb_7.png.
                        nombre = "bb_"+String.valueOf(idMapa)+".png";
                        GestorDB.actualizarPathImageMapa(Database.getDatabase(getApplicationContext()),nombre,idMapa);
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {

                        }
                        Intent intent = new Intent();
                        intent.putExtra("guardo",true);
                        setResult(Activity.RESULT_OK,intent);
                    }

                }

            }

            // Speaks the error, and shows the toast through runOnUiThread because this code runs
            // off the main thread.
            if (error){
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.mapamanual_error_crear_mapa_manual),TextToSpeech.QUEUE_FLUSH);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), Utilitarios.mayusculas(getString(R.string.mapamanual_error_crear_mapa_manual),Preferencia.isMayuscula()), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void resultado) {
            super.onPostExecute(resultado);
            // The screen closes only on success. After an error the user stays on it.
            if(!error)
                finish();
        }
    }

    /**
     * Permite aplicar un zoom a todos los marcadores ubicados en el mapa
     * @param opcion 1 para mover la camara sin animacion, otro valor para animar el movimiento
     */
    public void modificarZoomMap(int opcion) {
        // build() needs at least one included point. guardar calls this method only after validar
        // has ensured there are four markers.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (MarkerOptions marker : marcadores) {
            builder.include(marker.getPosition());
        }
        LatLngBounds bounds = builder.build();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // The padding is 20% of the screen width on each side. For example, 1080 px gives 216 px.
        int padding = (int) (width * 0.20);
        // Passing the screen size lets the update work even if the map view has not been laid out
        // yet.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
        if(opcion == 1){
            mMap.moveCamera(cu);
        }else{
            mMap.animateCamera(cu);
        }
    }

    /**
     * Permite general las figuras de los marcadores para que puedan guardarse en la BD
     * @return figuras generadas
     */
    //Creamos las figuras a partir de los marcadores
    public List<Figura> crearFiguras(){
        List<Figura> tmp = new ArrayList<>();
        // Figures get ids 1..n in list order, and each is worth PUNTOS_FIGURAS points.
        int i = 1;
        for (MarkerOptions marker : marcadores) {
            Figura figure = new Figura(marker.getPosition().latitude,marker.getPosition().longitude, PUNTOS_FIGURAS);
            figure.setId(i);
            tmp.add(figure);
            i++;
        }
        return tmp;
    }

    /**
     * Permite capturar el mapa generado con los marcadores
     * Se utiliza GoogleMap.SnapshotReadyCallback
     * @param idMapa para identificar el mapa generado
     */
    public void capturarMapa(final int idMapa){
        // Receives the map image and writes it as a PNG. PNG is lossless, so the quality value 90
        // has no effect. Any exception is ignored, so a failed write leaves no image.
        final GoogleMap.SnapshotReadyCallback captura = new GoogleMap.SnapshotReadyCallback() {
            Bitmap bitmap;

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                bitmap = snapshot;
                try{
                    // The name matches the one Guardado stores for the map.
                    File file = new File(path, "bb_"+String.valueOf(idMapa)+".png");
                    file.createNewFile();
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.close();
                }catch (Exception e){
                }
            }
        };

        //Se llama desde el AsyncTask: el mapa solo se usa en el hilo principal
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // GoogleMap must be used on the main thread. The callback runs later, after
                // Guardado has already gone on.
                mMap.snapshot(captura);
            }
        });
    }
}
