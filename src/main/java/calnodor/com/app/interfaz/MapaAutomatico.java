/*
 * Lets the user tap four posts on a Google map, generates clue markers scattered between those
 * posts and their centre, and saves the result as a new map with a snapshot image. onCreate builds
 * the screen and requests the map; onMapReady then installs the tap, click and drag listeners that
 * keep the post list in step with what is drawn. The generate button runs generarPistas, which
 * orders the posts (obtenerOrden), adds points along the sides (obtenerPuntosIntermedios) and
 * places the clues (posicionarPuntos), filling the shared pistas list. The save button runs
 * validar and guardar, which redraws only the clues, frames the camera and starts the Guardado
 * task that stores everything, queues or sends server statements, takes the snapshot and closes
 * the screen. The listo flag, set when saving starts, blocks further saves and the back button.
 */
package calnodor.com.app.interfaz;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.Figura;
import calnodor.com.app.modelo.JSON;
import calnodor.com.app.modelo.Mapa;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Punto;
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
 * Activity implementing OnMapReadyCallback so the map fragment hands the ready GoogleMap to
 * onMapReady; every use of mMap depends on that call having happened.
 */
public class MapaAutomatico extends FragmentActivity implements OnMapReadyCallback {

    private Spinner spnCantidad;
    private EditText txtNombreMapa;
    private GoogleMap mMap;
    private double latitud, longitud;
    private String titulo, path;
    private Mapa mapa = null;
    /**
     * marcadores holds the posts placed by the user, at most four, each titled "#lat,lng"; pistas
     * holds the generated clue markers and stays null until the first generation, which validar
     * uses to refuse a save.
     */
    private List<MarkerOptions> marcadores, pistas;
    /**
     * Working list for one generation: first the four posts as Punto objects with ids 1 to 4, then
     * reordered by obtenerOrden and extended with side points whose ids start at 5.
     */
    private List<Punto> puntos;
    /**
     * cantidadPistas is the chosen clue count; posicionarPuntos only produces clues for 4, 8, 16,
     * 32, 48 or 64.
     */
    private int cantidadPistas, secuencial;
    /**
     * listo becomes true once a save begins and is never reset here, so after that both
     * onBackPressed and the save button do nothing.
     */
    private boolean isEdit = false, listo = false, colocarMarcadores;
    private BitmapDescriptor pista, poste;
    /**
     * Value given to every Figura created by crearFiguras as its points.
     */
    private static int PUNTOS_FIGURAS = 10;
    private MediaPlayer mpOk;
    /**
     * Shown while Guardado runs.
     */
    private ProgressBar procesando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mapa_automatico);

        //Datos que se reciben
        titulo = getIntent().getStringExtra("titulo");
        // A default of 0 for both coordinates means no starting position; onMapReady only moves
        // the camera when both are non-zero.
        latitud = getIntent().getDoubleExtra("latitud", 0);
        longitud = getIntent().getDoubleExtra("longitud", 0);

        //Se obtienen las referencias de los elementos de la interfaz
        Toolbar toolbar = (Toolbar) findViewById(R.id.mapaautomatico_toolbar);
        // The title and labels go through Utilitarios.mayusculas with the user's upper-case
        // preference so all visible text follows that setting.
        toolbar.setTitle(Utilitarios.mayusculas(titulo, Preferencia.isMayuscula()));
        TextView lblNombre = (TextView) findViewById(R.id.mapaautomatico_lbl_nombre);
        lblNombre.setText(Utilitarios.mayusculas(getString(R.string.mapaautomatico_lbl_nombre), Preferencia.isMayuscula()));
        spnCantidad = (Spinner) findViewById(R.id.mapaautomatico_spn_cantidad);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.cantidad_pistas, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnCantidad.setAdapter(adapter);
        // Used until the spinner reports a selection; its listener overwrites this with the parsed
        // item text.
        cantidadPistas = 4;       //Valor predefinido
        Button btnGuardar = (Button) findViewById(R.id.mapaautomatico_btn_guardar);
        Button btnTipo = (Button) findViewById(R.id.mapaautomatico_btn_tipo);
        Button btnGenerar = (Button) findViewById(R.id.mapaautomatico_btn_generar);
        procesando = (ProgressBar) findViewById(R.id.mapaautomatico_progreso);
        txtNombreMapa = (EditText) findViewById(R.id.mapaautomatico_txt_nombre);
        // The AllCaps filter makes the typed map name follow the same upper-case preference as the
        // labels.
        if (Preferencia.isMayuscula()) {
            txtNombreMapa.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapaautomatico_map);
        // The map arrives asynchronously in onMapReady; until then mMap is null.
        mapFragment.getMapAsync(this);
        marcadores = new ArrayList<>();
        pista = BitmapDescriptorFactory.fromResource(R.drawable.pista);
        poste = BitmapDescriptorFactory.fromResource(R.drawable.poste);
        // Directory where capturarMapa writes bb_<idMapa>.png; it ends with a slash so the file
        // name can be joined directly.
        path = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/ragamese/bb/";

        // When voice is enabled, any current speech is stopped and the screen title is read aloud.
        if (Preferencia.isVoz()) {
            Hablar.detener();
            Hablar.leer(titulo, TextToSpeech.QUEUE_FLUSH);
        }

        //Se definen los eventos de los controles
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Preferencia.isVoz()) {
                    Hablar.detener();
                    Hablar.leer(titulo, TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        // Tapping the label reads the label text rather than what the user typed.
        lblNombre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Preferencia.isVoz()) {
                    Hablar.detener();
                    Hablar.leer(getString(R.string.mapaautomatico_lbl_nombre), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        spnCantidad.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner items must be numeric strings, since the selected text is parsed
                // straight into cantidadPistas.
                cantidadPistas = Integer.parseInt(adapterView.getItemAtPosition(i).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnGenerar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mpOk is created in onResume, so the click sound exists whenever the screen is
                // visible and clickable.
                mpOk.start();
                // More than three means exactly four posts, because the map click listener stops
                // adding at four and generarPistas reads indexes 0 to 3 and divides by 4.
                if (marcadores.size() > 3){
                  generarPistas();
                } else {
                    Toast.makeText(getBaseContext(), Utilitarios.mayusculas(getString(R.string.mapaautomatico_error_cantidad_postes), Preferencia.isMayuscula()), Toast.LENGTH_LONG).show();
                }
            }
        });

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpOk.start();
                // The listo guard keeps a second tap from starting another Guardado while the
                // first is still running.
                if (!listo) guardar();
            }
        });

        btnTipo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpOk.start();
                // Toggles between the normal and hybrid map types on each tap.
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreated on every resume because onPause stops and releases the previous player.
        mpOk = MediaPlayer.create(this, R.raw.select);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mpOk != null) {
            mpOk.stop();
            mpOk.release();
        }
        // Speech is stopped so it does not keep talking after the screen leaves the foreground.
        Hablar.detener();
    }

    @Override
    public void onBackPressed() {
        // While saving, back is ignored so the task can finish and close the screen itself.
        if (!listo) super.onBackPressed();
    }

    //region Eventos de Google Maps
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // setMyLocationEnabled needs a location permission, so the blue dot is only turned on when
        // fine or coarse location has been granted.
        if (ActivityCompat.checkSelfPermission(MapaAutomatico.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(MapaAutomatico.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The built-in map toolbar is turned off so marker taps do not show navigation
            // shortcuts.
            mMap.setMyLocationEnabled(true);
        }
        mMap.getUiSettings().setMapToolbarEnabled(false);
        // Zoom level 15 centres the camera on the received position; with no position the map
        // keeps its default view.
        if (latitud != 0 && longitud != 0){
            LatLng miLugar = new LatLng(latitud, longitud);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(miLugar, 15));
        }
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Taps after the fourth post are ignored, which keeps marcadores at four or fewer.
                if (marcadores.size() < 4) {
                    MarkerOptions marcador = new MarkerOptions().position(latLng).draggable(true);
                    // The "#lat,lng" title doubles as the post's identifier: eliminar and
                    // actualizarMarca find the matching MarkerOptions by comparing titles, and the
                    // '#' tells the click listener it is a post.
                    marcador.title("#" + String.valueOf(latLng.latitude) + "," + String.valueOf(latLng.longitude));
                    marcador.icon(poste);
                    marcadores.add(marcador);
                    mMap.addMarker(marcador);
                }
            }
        });

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                String t = marker.getTitle();
                // Only markers whose title starts with '#' are posts; clue markers are created
                // without a title, so getTitle is null and they cannot be removed by tapping.
                if (t != null && t.substring(0, 1).equals("#")) {
                    eliminar(marker.getTitle());
                    marker.remove();
                }
                // Returning false leaves the map's default marker-click behaviour in place after
                // the removal.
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
                // On drag end the marker's title still holds its old position, which is what
                // actualizarMarca uses to find the stored post before rewriting it.
                actualizarMarca(marker);
            }
        });
    }
    //endregion

    private void guardar() {
        // Nothing changes unless the name, four posts and generated clues all pass validar.
        if (validar()) {
            // The map is cleared and only the clues redrawn so the later snapshot shows the clues
            // without the posts.
            mMap.clear();
            for (MarkerOptions marcador: pistas) {
                mMap.addMarker(marcador);
            }
            if (ActivityCompat.checkSelfPermission(MapaAutomatico.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(MapaAutomatico.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Hides the location dot so it does not appear in the snapshot.
                mMap.setMyLocationEnabled(false);
            }
            // Type 1 moves the camera instantly, so the framing is already in place when Guardado
            // asks for the snapshot.
            modificarZoomMap(1);
            // The snapshot is always taken on the normal map type.
            if (mMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            // Set before the task starts so back and save are blocked from this point on.
            listo = true;
            new Guardado().execute();
        }
    }

    /**
     * Frames all posts on screen; tipo 1 jumps the camera and any other value animates it. The
     * bounds come from marcadores, so at least one post is needed, since
     * LatLngBounds.Builder.build throws when nothing was included.
     */
    public void modificarZoomMap(int tipo) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (MarkerOptions marcador: marcadores) {      //Se obtienen todos los marcadores del mapa, para ampliar su vista las contenga.
            builder.include(marcador.getPosition());
        }
        LatLngBounds bounds = builder.build();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Padding is a fifth of the screen width on every side, for example 216 px on a screen
        // 1080 px wide.
        int padding = (int) (width * 0.20);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
        if (tipo == 1) {
            mMap.moveCamera(cu);  //De forma instantanea
        } else {
            mMap.animateCamera(cu); //De forma animada
        }
    }

    /**
     * Finds the stored post whose title equals the dragged marker's old title, moves it to the new
     * position and gives both the stored options and the marker the new "#lat,lng" title so later
     * lookups still match.
     */
    public void actualizarMarca(Marker marca) {
        for (MarkerOptions marcador: marcadores) {
            if (marcador.getTitle().equals(marca.getTitle())) {
                marcador.position(marca.getPosition());
                // The string concatenation yields the same "#lat,lng" format that the map click
                // listener uses.
                marcador.title(String.valueOf("#" + marca.getPosition().latitude) + "," + String.valueOf(marca.getPosition().longitude));
                marca.setTitle(String.valueOf("#" + marca.getPosition().latitude) + "," + String.valueOf(marca.getPosition().longitude));
            }
        }
    }

    /**
     * Removes every stored post whose title equals titulo by copying the others into a new list;
     * two posts at identical coordinates share a title, so both would go.
     */
    public void eliminar(String titulo) {
        List<MarkerOptions> temporal = new ArrayList<>();
        for (MarkerOptions marcador: marcadores) {
            if (!marcador.getTitle().equals(titulo)) {
                temporal.add(marcador);
            }
        }
        marcadores.clear();
        // When three posts remain the map is cleared and only those three are redrawn, which also
        // wipes any generated clues from the view; for other counts the list is just replaced and
        // the caller removes the tapped marker.
        if (temporal.size() == 3){
            mMap.clear();
            for (MarkerOptions marcador: temporal){
                marcadores.add(marcador);
                mMap.addMarker(marcador);
            }
        } else {
            marcadores = temporal;
        }
    }

    /**
     * Regenerates all clues from the four current posts, replacing any previous set both on the
     * map and in pistas.
     */
    private void generarPistas() {
        // Clearing first removes old clue markers; the posts are then redrawn so they stay
        // visible.
        mMap.clear();
        for (MarkerOptions marcador: marcadores) {      //Se pintan en el mapa los marcadores elegidos por el usuario
           mMap.addMarker(marcador);
        }

        pistas = new ArrayList<>();

        Location miPunto;
        // Location objects are used only as coordinate holders so distanceTo and bearingTo can be
        // called; the provider name is not used.
        Location puntoCentral = new Location("");
        double latitudTotal = 0, longitudTotal = 0;

        for (MarkerOptions marcador: marcadores) {
            latitudTotal = latitudTotal + marcador.getPosition().latitude;
            longitudTotal = longitudTotal + marcador.getPosition().longitude;
        }

        // The centre is the plain average of the four posts, for example latitudes 10, 10, 12 and
        // 12 give 11; dividing by 4 relies on exactly four posts.
        puntoCentral.setLatitude(latitudTotal / 4);
        puntoCentral.setLongitude(longitudTotal / 4);
        puntos = new ArrayList<>();

        // Ids 1 to 4 follow the order the posts were tapped; posicionarPuntos treats ids below 5
        // as corners.
        int id = 1;
        for (MarkerOptions marcador: marcadores) {
            miPunto = new Location("");
            miPunto.setLatitude(marcador.getPosition().latitude);
            miPunto.setLongitude(marcador.getPosition().longitude);
            Punto aux = new Punto(id, miPunto, puntoCentral);
            puntos.add(aux);
            id++;
        }

        // The order matters: obtenerPuntosIntermedios assumes the reordered list forms the cycle
        // 1-2-3-4-1, and posicionarPuntos needs the full point list.
        obtenerOrden();
        obtenerPuntosIntermedios();
        posicionarPuntos();
    }

    /**
     * Adds points along the four sides of the cycle p1-p2-p3-p4-p1 in the reordered list: for 8 or
     * more clues one midpoint per side (ids 5 to 8), and for 16 or more also the quarter and
     * three-quarter points (ids 9 to 16), giving 4, 8 or 16 points in total.
     */
    private void obtenerPuntosIntermedios() {

        Punto p1 = puntos.get(0);
        Punto p2 = puntos.get(1);
        Punto p3 = puntos.get(2);
        Punto p4 = puntos.get(3);

        // For 4 clues nothing is added and only the four corners are used.
        if (cantidadPistas >= 8) {

            float distancia;
            int angulo, id;
            Location miPunto;
            Punto miPuntoIntermedio;

            //Puntos entre p1 y p2
            angulo = ((int) p1.getPosicion().bearingTo(p2.getPosicion()) + 360) % 360;
            distancia = p1.getPosicion().distanceTo(p2.getPosicion()) / 2f;
            miPunto = Utilitarios.obtenerNuevaPosicion(p1.getPosicion().getLatitude(), p1.getPosicion().getLongitude(), angulo, distancia);
            // Every side point keeps the same central point as the corners, so posicionarPuntos
            // moves it toward the same centre.
            miPuntoIntermedio = new Punto(5, miPunto, p1.getPuntoCentral());
            puntos.add(miPuntoIntermedio);

            if (cantidadPistas >= 16) {
                // distancia now holds a quarter of the side, and three times it gives the
                // three-quarter point; a 200 m side yields points at 50 m and 150 m from p1.
                distancia = p1.getPosicion().distanceTo(p2.getPosicion()) / 4f;
                miPunto = Utilitarios.obtenerNuevaPosicion(p1.getPosicion().getLatitude(), p1.getPosicion().getLongitude(), angulo, distancia);
                miPuntoIntermedio = new Punto(9, miPunto, p1.getPuntoCentral());
                puntos.add(miPuntoIntermedio);

                miPunto = Utilitarios.obtenerNuevaPosicion(p1.getPosicion().getLatitude(), p1.getPosicion().getLongitude(), angulo, (distancia * 3));
                miPuntoIntermedio = new Punto(10, miPunto, p1.getPuntoCentral());
                puntos.add(miPuntoIntermedio);
                // With 16 or more, ids 9 and 10 are taken on this side, so the next sides continue
                // from 11; otherwise id is set but never used.
                id = 11;
            } else {
                id = 9;
            }

            //Puntos entre p1 y p4
            angulo = ((int) p1.getPosicion().bearingTo(p4.getPosicion()) + 360) % 360;
            distancia = p1.getPosicion().distanceTo(p4.getPosicion()) / 2f;
            miPunto = Utilitarios.obtenerNuevaPosicion(p1.getPosicion().getLatitude(), p1.getPosicion().getLongitude(), angulo, distancia);
            miPuntoIntermedio = new Punto(6, miPunto, p1.getPuntoCentral());
            puntos.add(miPuntoIntermedio);

            if (cantidadPistas >= 16) {
                distancia = p1.getPosicion().distanceTo(p4.getPosicion()) / 4f;
                miPunto = Utilitarios.obtenerNuevaPosicion(p1.getPosicion().getLatitude(), p1.getPosicion().getLongitude(), angulo, distancia);
                miPuntoIntermedio = new Punto(id, miPunto, p1.getPuntoCentral());
                puntos.add(miPuntoIntermedio);
                id++;

                miPunto = Utilitarios.obtenerNuevaPosicion(p1.getPosicion().getLatitude(), p1.getPosicion().getLongitude(), angulo, (distancia * 3));
                miPuntoIntermedio = new Punto(id, miPunto, p1.getPuntoCentral());
                puntos.add(miPuntoIntermedio);
                id++;
            }

            //Puntos entre p3 y p2
            angulo = ((int) p3.getPosicion().bearingTo(p2.getPosicion()) + 360) % 360;
            distancia = p3.getPosicion().distanceTo(p2.getPosicion()) / 2f;
            miPunto = Utilitarios.obtenerNuevaPosicion(p3.getPosicion().getLatitude(), p3.getPosicion().getLongitude(), angulo, distancia);
            miPuntoIntermedio = new Punto(7, miPunto, p3.getPuntoCentral());
            puntos.add(miPuntoIntermedio);

            if (cantidadPistas >= 16) {
                distancia = p3.getPosicion().distanceTo(p2.getPosicion()) / 4f;
                miPunto = Utilitarios.obtenerNuevaPosicion(p3.getPosicion().getLatitude(), p3.getPosicion().getLongitude(), angulo, distancia);
                miPuntoIntermedio = new Punto(id, miPunto, p3.getPuntoCentral());
                puntos.add(miPuntoIntermedio);
                id++;

                miPunto = Utilitarios.obtenerNuevaPosicion(p3.getPosicion().getLatitude(), p3.getPosicion().getLongitude(), angulo, (distancia * 3));
                miPuntoIntermedio = new Punto(id, miPunto, p3.getPuntoCentral());
                puntos.add(miPuntoIntermedio);
                id++;
            }

            //Puntos entre p3 y p4
            angulo = ((int) p3.getPosicion().bearingTo(p4.getPosicion()) + 360) % 360;
            distancia = p3.getPosicion().distanceTo(p4.getPosicion()) / 2f;
            miPunto = Utilitarios.obtenerNuevaPosicion(p3.getPosicion().getLatitude(), p3.getPosicion().getLongitude(), angulo, distancia);
            miPuntoIntermedio = new Punto(8, miPunto, p3.getPuntoCentral());
            puntos.add(miPuntoIntermedio);

            if (cantidadPistas >= 16) {
                distancia = p3.getPosicion().distanceTo(p4.getPosicion()) / 4f;
                miPunto = Utilitarios.obtenerNuevaPosicion(p3.getPosicion().getLatitude(), p3.getPosicion().getLongitude(), angulo, distancia);
                miPuntoIntermedio = new Punto(id, miPunto, p3.getPuntoCentral());
                puntos.add(miPuntoIntermedio);

                miPunto = Utilitarios.obtenerNuevaPosicion(p3.getPosicion().getLatitude(), p3.getPosicion().getLongitude(), angulo, (distancia * 3));
                // The last pair uses id and id + 1 (15 and 16) without advancing id further, since
                // no side follows.
                miPuntoIntermedio = new Punto(id + 1, miPunto, p3.getPuntoCentral());
                puntos.add(miPuntoIntermedio);
            }
        }

    }

    /**
     * Turns each point of puntos into one or more clues by moving it toward the centre by a random
     * share of its distance to the centre; the share is a Utilitarios.random value plus an offset,
     * read as a percentage. For example, with 100 m to the centre and a percentage of 45, the clue
     * lands 45 m from the point.
     */
    private void posicionarPuntos() {
        float distancia;
        int angulo;
        Location miPunto;
        switch (cantidadPistas) {
            // With 4 clues only the four corners exist, each giving one clue with a wide spread.
            case 4:
                for (Punto pc : puntos) {
                    // Percentage is Utilitarios.random(85) plus 5, then divided by 100 to give the
                    // fraction of the distance to the centre.
                    distancia = (pc.getPosicion().distanceTo(pc.getPuntoCentral()) * (Utilitarios.random(85) + 5)) / 100f;
                    angulo = (int)pc.getPosicion().bearingTo(pc.getPuntoCentral());
                    miPunto = Utilitarios.obtenerNuevaPosicion(pc.getPosicion().getLatitude(), pc.getPosicion().getLongitude(), angulo, distancia);
                    LatLng miPista = new LatLng(miPunto.getLatitude(), miPunto.getLongitude());
                    MarkerOptions mp = new MarkerOptions().position(miPista).draggable(true);
                    mp.icon(pista);
                    pistas.add(mp);
                    mMap.addMarker(mp);
                }
                break;
            // Eight points give eight clues; corners (ids below 5) use a narrow spread near the
            // corner, while midpoints may move much farther in.
            case 8:
                for (int w = 0; w < puntos.size(); w++) {
                    Punto p = puntos.get(w);
                    if (p.getId() < 5) {
                        distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(15) + 5)) / 100f;
                        angulo = (int)p.getPosicion().bearingTo(p.getPuntoCentral());
                    } else {
                        distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(85) + 5)) / 100f;
                        angulo = (int)p.getPosicion().bearingTo(p.getPuntoCentral());
                    }
                    miPunto = Utilitarios.obtenerNuevaPosicion(p.getPosicion().getLatitude(), p.getPosicion().getLongitude(), angulo, distancia);
                    LatLng miPista = new LatLng(miPunto.getLatitude(), miPunto.getLongitude());
                    MarkerOptions mp = new MarkerOptions().position(miPista).draggable(true);
                    mp.icon(pista);
                    pistas.add(mp);
                    mMap.addMarker(mp);
                }
                break;
            // Sixteen points give sixteen clues, with three spreads: corners, midpoints (ids 5 to
            // 8) and quarter points (ids 9 to 16).
            case 16:
                for (int w = 0; w < puntos.size(); w++) {
                    Punto p = puntos.get(w);
                    if (p.getId() < 5) {
                        distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(15) + 5)) / 100f;
                        angulo = (int)p.getPosicion().bearingTo(p.getPuntoCentral());
                    } else {
                        if (p.getId() < 9) {
                            distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(55) + 5)) / 100f;
                            angulo = (int)p.getPosicion().bearingTo(p.getPuntoCentral());
                        } else {
                            distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(80) + 10)) / 100f;
                            angulo = (int)p.getPosicion().bearingTo(p.getPuntoCentral());
                        }
                    }
                    miPunto = Utilitarios.obtenerNuevaPosicion(p.getPosicion().getLatitude(), p.getPosicion().getLongitude(), angulo, distancia);
                    LatLng miPista = new LatLng(miPunto.getLatitude(), miPunto.getLongitude());
                    MarkerOptions mp = new MarkerOptions().position(miPista).draggable(true);
                    mp.icon(pista);
                    pistas.add(mp);
                    mMap.addMarker(mp);
                }
                break;
            // Each of the sixteen points gives two clues, one in a band near the point and one
            // farther toward the centre, for 32 in total.
            case 32:
                for (int w = 0; w < puntos.size(); w++) {
                    Punto p = puntos.get(w);
                    for (int t = 0; t < 2; t++) {
                        if (p.getId() < 5) {
                            if (t == 0) {
                                distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(15) + 5)) / 100f;
                            } else {
                                distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(40) + 30)) / 100f;
                            }
                            angulo = (int)p.getPosicion().bearingTo(p.getPuntoCentral());
                            miPunto = Utilitarios.obtenerNuevaPosicion(p.getPosicion().getLatitude(), p.getPosicion().getLongitude(), angulo, distancia);
                            LatLng miPista = new LatLng(miPunto.getLatitude(), miPunto.getLongitude());
                            MarkerOptions mp = new MarkerOptions().position(miPista).draggable(true);
                            mp.icon(pista);
                            pistas.add(mp);
                            mMap.addMarker(mp);
                        } else {
                            if (p.getId() < 9) {
                                if (t == 0) {
                                    distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(40) + 10)) / 100f;
                                } else {
                                    distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(30) + 60)) / 100f;
                                }
                                angulo = (int) p.getPosicion().bearingTo(p.getPuntoCentral());
                                miPunto = Utilitarios.obtenerNuevaPosicion(p.getPosicion().getLatitude(), p.getPosicion().getLongitude(), angulo, distancia);
                                LatLng miPista = new LatLng(miPunto.getLatitude(), miPunto.getLongitude());
                                MarkerOptions mp = new MarkerOptions().position(miPista).draggable(true);
                                mp.icon(pista);
                                pistas.add(mp);
                                mMap.addMarker(mp);
                            } else {
                                if (t == 0) {
                                    distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(35) + 5)) / 100f;
                                } else {
                                    distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(40) + 50)) / 100f;
                                }
                                angulo = (int) p.getPosicion().bearingTo(p.getPuntoCentral());
                                miPunto = Utilitarios.obtenerNuevaPosicion(p.getPosicion().getLatitude(), p.getPosicion().getLongitude(), angulo, distancia);
                                LatLng miPista = new LatLng(miPunto.getLatitude(), miPunto.getLongitude());
                                MarkerOptions mp = new MarkerOptions().position(miPista).draggable(true);
                                mp.icon(pista);
                                pistas.add(mp);
                                mMap.addMarker(mp);
                            }
                        }
                    }
                }
                break;
            // Each of the sixteen points gives three clues in increasing bands, for 48 in total.
            case 48:
                for (int w = 0; w < puntos.size(); w++) {
                    Punto p = puntos.get(w);
                    for (int t = 0; t < 3; t++) {
                        if (p.getId() < 5) {
                            if (t == 0) {
                                distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(10) + 5)) / 100f;
                            } else {
                                if (t == 1) {
                                    distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(30) + 25)) / 100f;
                                } else {
                                    distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(25) + 65)) / 100f;
                                }
                            }
                        } else {
                            if (p.getId() < 9) {
                                if (t == 0) {
                                    distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(15) + 5)) / 100f;
                                } else {
                                    if (t == 1) {
                                        distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(30) + 30)) / 100f;
                                    } else {
                                        distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(20) + 70)) / 100f;
                                    }
                                }
                            } else {
                                if (t == 0) {
                                    distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(20) + 5)) / 100f;
                                } else {
                                    if (t == 1) {
                                        distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(25) + 30)) / 100f;
                                    } else {
                                        distancia = (p.getPosicion().distanceTo(p.getPuntoCentral()) * (Utilitarios.random(25) + 60)) / 100f;
                                    }
                                }
                            }
                        }

                        angulo = (int) p.getPosicion().bearingTo(p.getPuntoCentral());
                        miPunto = Utilitarios.obtenerNuevaPosicion(p.getPosicion().getLatitude(), p.getPosicion().getLongitude(), angulo, distancia);
                        LatLng miPista = new LatLng(miPunto.getLatitude(), miPunto.getLongitude());
                        MarkerOptions mp = new MarkerOptions().position(miPista).draggable(true);
                        mp.icon(pista);
                        pistas.add(mp);
                        mMap.addMarker(mp);
                    }
                }
                break;
            // Each of the sixteen points gives four clues, for 64 in total; the distance to the
            // centre and the bearing are computed once per point and reused for all four bands.
            case 64:
                for (int w = 0; w < puntos.size(); w++) {
                    Punto p = puntos.get(w);
                    float distanciaCentro = p.getPosicion().distanceTo(p.getPuntoCentral());
                    angulo = (int)p.getPosicion().bearingTo(p.getPuntoCentral());
                    for (int t = 0; t < 4; t++) {
                        int porcentaje;
                        if (p.getId() < 5) {
                            if (t == 0) {
                                porcentaje = Utilitarios.random(20);
                            } else {
                                if (t == 1) {
                                    porcentaje = Utilitarios.random(20) + 25;
                                } else {
                                    if (t == 2) {
                                        porcentaje = Utilitarios.random(20) + 50;
                                    } else {
                                        porcentaje = Utilitarios.random(20) + 75;
                                    }
                                }
                            }
                        } else {
                            if (p.getId() < 9) {
                                if (t == 0) {
                                    porcentaje = Utilitarios.random(20);
                                } else {
                                    if (t == 1) {
                                        porcentaje = Utilitarios.random(20) + 25;
                                    } else {
                                        if (t == 2) {
                                            porcentaje = Utilitarios.random(20) + 50;
                                        } else {
                                            porcentaje = Utilitarios.random(20) + 75;
                                        }
                                    }
                                }
                            } else {
                                // Quarter points use narrower bands that are staggered by id
                                // parity, for example band 1 is random(15) plus 30 for even ids
                                // and random(15) plus 25 for odd ids, so neighbouring points do
                                // not line up.
                                if (p.getId() % 2 == 0) {
                                    if (t == 0) {
                                        porcentaje = Utilitarios.random(15) + 10;
                                    } else {
                                        if (t == 1) {
                                            porcentaje = Utilitarios.random(15) + 30;
                                        } else {
                                            if (t == 2) {
                                                porcentaje = Utilitarios.random(15) + 50;
                                            } else {
                                                porcentaje = Utilitarios.random(15) + 70;
                                            }
                                        }
                                    }
                                } else {
                                    if (t == 0) {
                                        porcentaje = Utilitarios.random(15) + 5;
                                    } else {
                                        if (t == 1) {
                                            porcentaje = Utilitarios.random(15) + 25;
                                        } else {
                                            if (t == 2) {
                                                porcentaje = Utilitarios.random(15) + 45;
                                            } else {
                                                porcentaje = Utilitarios.random(15) + 65;
                                            }
                                        }
                                    }
                                }

                            }
                        }
                        // The percentage is applied only here, after the band has been chosen for
                        // this point and pass.
                        distancia = (distanciaCentro * porcentaje) / 100f;
                        miPunto = Utilitarios.obtenerNuevaPosicion(p.getPosicion().getLatitude(), p.getPosicion().getLongitude(), angulo, distancia);
                        LatLng miPista = new LatLng(miPunto.getLatitude(), miPunto.getLongitude());
                        MarkerOptions mp = new MarkerOptions().position(miPista).draggable(true);
                        mp.icon(pista);
                        pistas.add(mp);
                        mMap.addMarker(mp);
                    }
                }
                break;
            // Any other count adds no clue, leaving pistas empty but not null, so validar still
            // allows the save.
            default: break;
        }
    }

    /**
     * Reorders the four corners by trying all six open paths that start at the first point and
     * visit the other three, and keeping the shortest; ties go to the earliest path because the
     * comparison is strict. The ids set in generarPistas are kept, so only list positions change.
     */
    private void obtenerOrden() {

        List<Float> distanciaCombinaciones = new ArrayList<>();
        int pos = 0;
        float menorDistancia, distancia1, distancia2, distancia3, distancia4, distancia5, distancia6;
        Punto p1, p2, p3, p4;
        p1 = puntos.get(0);
        p2 = puntos.get(1);
        p3 = puntos.get(2);
        p4 = puntos.get(3);

        // Each total is the sum of the three legs of one path; the six totals are stored in the
        // same order as the cases of the switch below.
        distancia1 = p1.getPosicion().distanceTo(p2.getPosicion()) + p2.getPosicion().distanceTo(p3.getPosicion()) + p3.getPosicion().distanceTo(p4.getPosicion());
        distanciaCombinaciones.add(distancia1);
        distancia2 = p1.getPosicion().distanceTo(p2.getPosicion()) + p2.getPosicion().distanceTo(p4.getPosicion()) + p4.getPosicion().distanceTo(p3.getPosicion());
        distanciaCombinaciones.add(distancia2);
        distancia3 = p1.getPosicion().distanceTo(p3.getPosicion()) + p3.getPosicion().distanceTo(p2.getPosicion()) + p2.getPosicion().distanceTo(p4.getPosicion());
        distanciaCombinaciones.add(distancia3);
        distancia4 = p1.getPosicion().distanceTo(p3.getPosicion()) + p3.getPosicion().distanceTo(p4.getPosicion()) + p4.getPosicion().distanceTo(p2.getPosicion());
        distanciaCombinaciones.add(distancia4);
        distancia5 = p1.getPosicion().distanceTo(p4.getPosicion()) + p4.getPosicion().distanceTo(p2.getPosicion()) + p2.getPosicion().distanceTo(p3.getPosicion());
        distanciaCombinaciones.add(distancia5);
        distancia6 = p1.getPosicion().distanceTo(p4.getPosicion()) + p4.getPosicion().distanceTo(p3.getPosicion()) + p3.getPosicion().distanceTo(p2.getPosicion());
        distanciaCombinaciones.add(distancia6);

        menorDistancia = distanciaCombinaciones.get(0);
        for (int i = 1; i < distanciaCombinaciones.size(); i++) {
            if (distanciaCombinaciones.get(i) < menorDistancia) {
                menorDistancia = distanciaCombinaciones.get(i);
                pos = i;
            }
        }

        List<Punto> puntosTemp = new ArrayList<>();

        // pos is the index of the shortest path, and each case rebuilds the list in that path's
        // order.
        switch (pos) {

            case 0: //p1,p2,p3,p4
                puntosTemp.add(p1);
                puntosTemp.add(p2);
                puntosTemp.add(p3);
                puntosTemp.add(p4);
                break;
            case 1: //p1,p2,p4,p3
                puntosTemp.add(p1);
                puntosTemp.add(p2);
                puntosTemp.add(p4);
                puntosTemp.add(p3);
                break;
            case 2: //p1,p3,p2,p4
                puntosTemp.add(p1);
                puntosTemp.add(p3);
                puntosTemp.add(p2);
                puntosTemp.add(p4);
                break;
            case 3: //p1,p3,p4,p2
                puntosTemp.add(p1);
                puntosTemp.add(p3);
                puntosTemp.add(p4);
                puntosTemp.add(p2);
                break;
            case 4: //p1,p4,p2,p3
                puntosTemp.add(p1);
                puntosTemp.add(p4);
                puntosTemp.add(p2);
                puntosTemp.add(p3);
                break;
            case 5: //p1,p4,p3,p2
                puntosTemp.add(p1);
                puntosTemp.add(p4);
                puntosTemp.add(p3);
                puntosTemp.add(p2);
                break;
        }
        // Replaces the working list; obtenerPuntosIntermedios reads indexes 0 to 3 from this new
        // order.
        puntos = puntosTemp;
    }

    /**
     * Checks in order the name, the post count and whether clues were generated, and stops at the
     * first failure; each failure is both spoken (when voice is on) and shown as a toast with the
     * same message.
     */
    private boolean validar() {

        if (txtNombreMapa.getText().toString().isEmpty()) {
            if (Preferencia.isVoz()) {
                Hablar.detener();
                Hablar.leer(getString(R.string.mapaautomatico_error_nombre), TextToSpeech.QUEUE_FLUSH);
            }
            Toast.makeText(getBaseContext(), Utilitarios.mayusculas(getString(R.string.mapaautomatico_error_nombre), Preferencia.isMayuscula()), Toast.LENGTH_LONG).show();
            return false;
        }

        if (marcadores.size() < 4) {
            if (Preferencia.isVoz()) {
                Hablar.detener();
                Hablar.leer(getString(R.string.mapaautomatico_error_cantidad_postes), TextToSpeech.QUEUE_FLUSH);
            }
            Toast.makeText(getBaseContext(), Utilitarios.mayusculas(getString(R.string.mapaautomatico_error_cantidad_postes), Preferencia.isMayuscula()), Toast.LENGTH_LONG).show();
            return false;
        }

        // pistas is null only before the first generation.
        if (pistas == null) {
            if (Preferencia.isVoz()) {
                Hablar.detener();
                Hablar.leer(getString(R.string.mapaautomatico_error_sin_pistas), TextToSpeech.QUEUE_FLUSH);
            }
            Toast.makeText(getBaseContext(), Utilitarios.mayusculas(getString(R.string.mapaautomatico_error_sin_pistas), Preferencia.isMayuscula()), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Builds one Figura per clue in pistas order, numbered from 1, each with the coordinates of
     * the clue and PUNTOS_FIGURAS points; Guardado saves this list and also turns it into server
     * statements.
     */
    public List<Figura> crearFiguras() {
        List<Figura> figuras = new ArrayList<>();
        int tmp = 1;
        for (MarkerOptions punto: pistas) {
            Figura aux = new Figura(punto.getPosition().latitude, punto.getPosition().longitude, PUNTOS_FIGURAS);
            aux.setId(tmp);
            figuras.add(aux);
            tmp++;
        }
        return figuras;
    }

    /**
     * Requests a map snapshot and writes it to path as bb_<idMapa>.png when the bitmap arrives;
     * any failure while writing is caught and ignored, so a missing image is not reported.
     */
    public void capturarMapa(final int idMapa){
        final GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            Bitmap bitmap;
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                bitmap = snapshot;
                try {
                    // The file name must match the one Guardado records in the database right
                    // after requesting the snapshot.
                    File file = new File(path, "bb_"+ String.valueOf(idMapa) +".png");
                    file.createNewFile();
                    FileOutputStream fout = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG,90,fout);
                    fout.close();
                }catch (Exception e){ }
            }
        };
        // The snapshot call is posted to the UI thread and the image arrives later through the
        // callback, so this method returns before the file exists.
        runOnUiThread(new Runnable() {      //Se llama desde el AsyncTask: el mapa solo se usa en el hilo principal
            @Override
            public void run() {
                mMap.snapshot(callback);
            }
        });
    }

    /**
     * Performs the save off the UI thread: it creates the local map, stores its clues, sends or
     * queues the server statements, requests the snapshot, sets the activity result and, on
     * success, closes the screen in onPostExecute.
     */
    private class Guardado extends AsyncTask<Void, Void, Void> {

        /**
         * Starts true and is cleared only once the clues have been stored, so any earlier failure
         * ends in the error message and the screen stays open.
         */
        boolean error = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            procesando.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            String nombre = txtNombreMapa.getText().toString().trim();
            // A positive id means the local map row was created; any other value skips all further
            // saving.
            int idMapa = GestorDB.nuevoMapa(Database.getDatabase(getApplicationContext()), nombre, "", 0);

            if (idMapa > 0) { //Si se obtener un codigo valido, entonces todos los puntos son guardados en la base de datos.
                List<Figura> figuras = crearFiguras();
                if (GestorDB.guardarFigurasDeMapa(Database.getDatabase(getApplicationContext()), figuras, idMapa)){
                    error = false;
                    List<String> sql = new ArrayList<>();
                    // The statement list holds the map row first and then one row per clue, all
                    // tagged with the current user id and the new idMapa.
                    sql.add("INSERT INTO mapas (idUser,idMapa,nombre,estado,secuencial) VALUES (" + String.valueOf(Configuracion.getIdUser()) + "," + String.valueOf(idMapa) + ",*" + Utilitarios.textoSQL(nombre) + "*," + String.valueOf(1) + "," + String.valueOf(0) + ")"); // Crear el mapa
                    for (Figura f: figuras) {
                        sql.add("INSERT INTO pistas_mapa (idUser,idMapa,latitud,longitud,puntos,estado) VALUES (" + String.valueOf(Configuracion.getIdUser()) + "," + String.valueOf(idMapa) + "," + String.valueOf(f.getLatitud()) + "," + String.valueOf(f.getLongitud()) + "," + String.valueOf(f.getPuntos()) + "," + String.valueOf(1) + ")"); // Crear las pistas
                    }
                    // With no connection nothing is sent; if sending fails or there is no
                    // connection, the same statements are stored locally through nuevoDatoServer.
                    if (!(Utilitarios.hayInternet(getApplicationContext()) && JSON.enviarDatosServer(sql))){
                        GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()), sql);
                    }
                    capturarMapa(idMapa);               //Se captura una imagen del mapa que se guardará en disco (con un tiempo de retardo de 1,5 segundos) y se registra el path del fichero en la base de datos.
                    String nombreArchivo = "bb_"+ String.valueOf(idMapa) +".png";
                    // The image name is recorded whether or not the snapshot file is eventually
                    // written.
                    GestorDB.actualizarPathImageMapa(Database.getDatabase(getApplicationContext()) ,nombreArchivo, idMapa);
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) { }
                    // The caller receives RESULT_OK with "guardo" set to true; this is set only on
                    // the success path.
                    Intent result = new Intent();
                    result.putExtra("guardo", true);
                    setResult(RESULT_OK, result);
                }
            }

            // On failure the message is spoken from this background thread, while the toast is
            // posted to the UI thread because toasts must be shown there.
            if (error) {
                if (Preferencia.isVoz()) {
                    Hablar.detener();
                    Hablar.leer(getString(R.string.mapaautomatico_error_crear_mapa_automatico), TextToSpeech.QUEUE_FLUSH);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext(), Utilitarios.mayusculas(getString(R.string.mapaautomatico_error_crear_mapa_automatico), Preferencia.isMayuscula()), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // The screen closes only after a successful save; on error it stays open.
            if (!error) {
                finish();
            }
        }
    }
}
