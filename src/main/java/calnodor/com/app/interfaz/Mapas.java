/*
 * Shows the locally stored maps in a grid and is the hub for starting a game, creating, editing,
 * deleting, sharing and importing maps. onResume reloads the grid from the local database. A tap
 * spends one available access, both locally and through a server update, and then starts the game:
 * directly for an unnamed map, or after a pending-game check for a named one. Screens opened for a
 * result report back through onActivityResult by request code, and the fields mapa and partida
 * carry the pressed map and its pending game until that answer arrives. Sharing writes a small
 * text format that the import path reads back.
 */
package calnodor.com.app.interfaz;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.Figura;
import calnodor.com.app.modelo.JSON;
import calnodor.com.app.modelo.Mapa;
import calnodor.com.app.modelo.Partida;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Mapas extends AppCompatActivity {

    /**
     * Each code tells onActivityResult which launched screen is returning, so the five values must
     * stay distinct.
     */
    private static final int REQUEST_MAPA = 100;
    private static final int REQUEST_IMPORTAR_MAPA = 101;
    private static final int REQUEST_IMPORTAR_OBTENIDO = 102;
    private static final int REQUEST_CONFIRMACION_INICIAR_PARTIDA = 103;
    private static final int REQUEST_CONFIRMACION_ENVIADA_ELIMINAR_MAPA = 104;

    private Toolbar toolbar; //barra de herramientas.

    private GridView gridMapas; //listado de mapas guardados.

    private Button btnNuevo; //boton para agregar un mapa.
    private Button btnOpciones; //boton para ir a otra pantalla.

    /**
     * This is a file-name prefix, not a folder; the adapter appends the map id and ".png" to find
     * a map's picture.
     */
    private String path; //ubicacion de la carpeta donde se guardan las imagenes.

    /**
     * Created in every onResume and released in every onPause, so it can only be played while the
     * activity is resumed.
     */
    private MediaPlayer mpOk; //reproductor de audio unico.

    /**
     * Both values come from intent extras that default to 0; an unnamed map only starts when both
     * are non-zero.
     */
    private double latitud;
    private double longitud;

    private List<Mapa> mapas; //lista de los mapas guardados en la app.
    /**
     * Overwritten on every tap and long press, and read later in onActivityResult, so a dialog
     * answer always applies to the last map pressed.
     */
    private Mapa mapa; //mapa seleccionado.
    /**
     * Set by verificarPartidaPendiente and read when the start-game confirmation returns.
     */
    private Partida partida; //Partida pendiente del mapa.
    /**
     * Shared files go into the "share" subfolder under this path, both when crearArchivoMapa
     * writes them and when the send intent builds its Uri.
     */
    private String share; //ruta del archivo para compartir los mapas.

    /**
     * Metodo para inicializar la actividad.
     * @param savedInstanceState Datos asociados a la actividad.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Pantalla completa.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_mapas);

        //Recibe parametros.
        latitud = getIntent().getDoubleExtra("latitud", 0);
        longitud = getIntent().getDoubleExtra("longitud", 0);

        //Ruta donde se guardan las imagenes.
        this.path = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/ragamese/bb/bb_";

        //Ruta donde se guardan los mapas para compartir.
        this.share = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/ragamese/bb";

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        toolbar = findViewById(R.id.mapas_toolbar);
        gridMapas = findViewById(R.id.mapas_gdv_mapas);
        btnNuevo = findViewById(R.id.mapas_btn_nuevo);
        btnOpciones = findViewById(R.id.mapas_btn_opciones);

        //Si se tiene habilitada la voz decir titulo de la pantalla.
        if (Preferencia.isVoz()) {
            Hablar.detener();
            Hablar.leer(getString(R.string.mapas_lbl_titulo), TextToSpeech.QUEUE_FLUSH);
        }

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Si se tiene habilitada la voz decir titulo de la pantalla.
                if (Preferencia.isVoz()) {
                    Hablar.detener();
                    Hablar.leer(getString(R.string.mapas_lbl_titulo), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        // Plays the click sound, spends one access and then opens the game, either directly or
        // through the pending-game check.
        gridMapas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Si el sonido esta habilitado, reproducir.
                if (Preferencia.isSonido()) {
                    mpOk.start();
                    // Pauses the main thread briefly so the click sound starts before the next
                    // screen takes over.
                    delay(150);
                }

                // The counter drops on every tap, even when no game is launched afterwards; for
                // example, 5 becomes 4, is stored locally, and UpdateAccesos then sends
                // accesosDisponibles=4 to the server.
                Configuracion.setAccesosDisponibles(Configuracion.getAccesosDisponibles() - 1);
                GestorDB.actualizarAccesosDisponiblesConfiguracion(Database.getDatabase(getApplicationContext()),
                        Configuracion.getAccesosDisponibles());
                new UpdateAccesos().execute();

                //Obtener el objeto en la posicion pulsada.
                mapa = (Mapa) gridMapas.getAdapter().getItem(position);

                //Si el mapa no tiene nombre, posicionar sus figuras alrededor de la ubicacion actual.
                if (mapa.getNombre().isEmpty()) {
                    // If either coordinate is still the default 0, no location is known and
                    // nothing is launched.
                    if (latitud != 0 & longitud != 0) {
                        // Moves the map's first four figures in place before the map is written
                        // into the intent, so the game receives the new coordinates.
                        posicionarFiguras();

                        //Crear un Intent para abrir el juego.
                        Intent i = new Intent(getApplicationContext(), CargarJuego.class);
                        i.putExtra("mapa", mapa);
                        // The Serializable cast selects the putExtra overload, so the "partida"
                        // extra is present but null.
                        i.putExtra("partida", (Serializable) null);
                        i.putExtra("latitud", latitud);
                        i.putExtra("longitud", longitud);
                        startActivity(i);
                    }
                } else {
                    // A named map may have an unfinished game; this can open a dialog whose answer
                    // arrives in onActivityResult.
                    verificarPartidaPendiente();
                }
            }
        });
        
        // Unnamed maps get no menu. Returning true in every case consumes the long press, so the
        // normal click handler does not also fire.
        gridMapas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                //Obtener el objeto en la posicion pulsada.
                mapa = (Mapa) gridMapas.getAdapter().getItem(position);

                if (!mapa.getNombre().isEmpty()) {
                    PopupMenu popupMenu = new PopupMenu(getApplicationContext(), view);
                    popupMenu.getMenuInflater().inflate(R.menu.menu_contextual_mapas,
                            popupMenu.getMenu());
                    // Titles are set by index, so items 0, 1 and 2 must stay in this order in the
                    // menu resource.
                    popupMenu.getMenu().getItem(0).setTitle(Utilitarios.mayusculas(getString(R.string.mapas_opt_modificar),
                            Preferencia.isMayuscula()));
                    popupMenu.getMenu().getItem(1).setTitle(Utilitarios.mayusculas(getString(R.string.mapas_opt_eliminar),
                            Preferencia.isMayuscula()));
                    popupMenu.getMenu().getItem(2).setTitle(Utilitarios.mayusculas(getString(R.string.mapas_opt_compartir),
                            Preferencia.isMayuscula()));

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.optCompartir:
                                    // The file must be written first; the Uri below rebuilds the
                                    // same folder and file name that crearArchivoMapa used.
                                    if (crearArchivoMapa(mapa)) {
                                        String nombreArchivo = mapa.getNombre() + ".rge";
                                        Uri uri = Uri.fromFile(new File(share + "/share/", nombreArchivo));

                                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                        sendIntent.setType("application/rge");
                                        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                                                Utilitarios.mayusculas(getString(R.string.mapas_compartir_subject),
                                                Preferencia.isMayuscula()));
                                        sendIntent.putExtra(Intent.EXTRA_TEXT,
                                                Utilitarios.mayusculas(getString(R.string.mapas_compartir_text),
                                                Preferencia.isMayuscula()));
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                        startActivity(Intent.createChooser(sendIntent,
                                                Utilitarios.mayusculas(getString(R.string.mapas_compartir_titulo),
                                                Preferencia.isMayuscula())));
                                    } else {
                                        Toast.makeText(getApplicationContext(),
                                                Utilitarios.mayusculas(getString(R.string.mapas_compartir_error),
                                                Preferencia.isMayuscula()), Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                case R.id.optEliminar:
                                    //Si se tiene habilitada la voz.
                                    if (Preferencia.isVoz()) {
                                        Hablar.detener();
                                        Hablar.leer(getString(R.string.mapas_opt_eliminar), TextToSpeech.QUEUE_FLUSH);

                                        while (Hablar.estaHablando()) {}
                                    }

                                    // Only a confirmation is requested here; the deletion itself
                                    // runs in onActivityResult on the map kept in the mapa field.
                                    Intent i = new Intent(getApplicationContext(), DialogMsjAceptarCancelar.class);
                                    i.putExtra("msj", getString(R.string.mapas_confirmar_eliminar_mapa));
                                    startActivityForResult(i, REQUEST_CONFIRMACION_ENVIADA_ELIMINAR_MAPA);
                                    break;
                                case R.id.optModificar:
                                    //Si se tiene habilitada la voz.
                                    if (Preferencia.isVoz()) {
                                        Hablar.detener();

                                        //Leer el texto.
                                        Hablar.leer(getString(R.string.mapas_opt_modificar), TextToSpeech.QUEUE_FLUSH);

                                        while (Hablar.estaHablando()) {}
                                    }

                                    // Editing reuses the manual map screen with the selected map;
                                    // a saved change comes back through REQUEST_MAPA and refreshes
                                    // the grid.
                                    Intent intentModificar = new Intent(getApplicationContext(), MapaManual.class);
                                    intentModificar.putExtra("titulo", getString(R.string.mapas_modificar_mapa));
                                    intentModificar.putExtra("mapa", mapa);
                                    intentModificar.putExtra("latitud", 0);
                                    intentModificar.putExtra("longitud", 0);
                                    startActivityForResult(intentModificar, Mapas.REQUEST_MAPA);
                                    break;
                            }
                            // True is returned for every item id, so every click counts as
                            // handled.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
                return true;
            }
        });

        btnNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Si el sonido esta habilitado, reproducir.
                if (Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }

                PopupMenu popupMenu = new PopupMenu(getApplicationContext(), v);
                popupMenu.getMenuInflater().inflate(R.menu.menu_contextual_mapas_nuevo, popupMenu.getMenu());
                // Titles are set by index, so the four items must keep this order in the menu
                // resource.
                popupMenu.getMenu().getItem(0).setTitle(Utilitarios.mayusculas(getString(R.string.mapas_opt_mapa),
                        Preferencia.isMayuscula()));
                popupMenu.getMenu().getItem(1).setTitle(Utilitarios.mayusculas(getString(R.string.mapas_opt_mapa_secuencial),
                        Preferencia.isMayuscula()));
                popupMenu.getMenu().getItem(2).setTitle(Utilitarios.mayusculas(getString(R.string.mapas_opt_mapa_automatico),
                        Preferencia.isMayuscula()));
                popupMenu.getMenu().getItem(3).setTitle(Utilitarios.mayusculas(getString(R.string.mapas_opt_importar),
                        Preferencia.isMayuscula()));

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.mapas_opt_mapa:
                                //Crear un Intent para abrir la pantalla del mapa manual.
                                Intent i = new Intent(getApplicationContext(), MapaManual.class);
                                i.putExtra("titulo", getString(R.string.mapas_opt_mapa));
                                i.putExtra("latitud", latitud);
                                i.putExtra("longitud", longitud);
                                startActivityForResult(i, Mapas.REQUEST_MAPA);
                                break;
                            case R.id.mapas_opt_mapa_secuencial:
                                //Crear un Intent para abrir la pantalla del mapa secuencial.
                                Intent intentSecuencial = new Intent(getApplicationContext(), MapaManual.class);
                                intentSecuencial.putExtra("titulo", getString(R.string.mapas_opt_mapa_secuencial));
                                intentSecuencial.putExtra("latitud", latitud);
                                intentSecuencial.putExtra("longitud", longitud);
                                // The extra secuencial=1 is the only difference from the plain
                                // manual option; both open MapaManual and return through
                                // REQUEST_MAPA.
                                intentSecuencial.putExtra("secuencial", 1);
                                startActivityForResult(intentSecuencial, Mapas.REQUEST_MAPA);
                                break;
                            case R.id.mapas_opt_mapa_automatico:
                                //Crear un Intent para abrir la pantalla del mapa automatico.
                                Intent intentAutomatico = new Intent(getApplicationContext(), MapaAutomatico.class);
                                intentAutomatico.putExtra("titulo", getString(R.string.mapas_opt_mapa_automatico));
                                intentAutomatico.putExtra("latitud", latitud);
                                intentAutomatico.putExtra("longitud", longitud);
                                startActivityForResult(intentAutomatico, Mapas.REQUEST_MAPA);
                                break;
                            case R.id.mapas_opt_importar:
                                //Si se tiene habilitada la voz.
                                if (Preferencia.isVoz()) {
                                    Hablar.detener();
                                    Hablar.leer(getString(R.string.mapas_opt_importar), TextToSpeech.QUEUE_FLUSH);
                                    while (Hablar.estaHablando()) {}
                                }

                                // The file the user picks comes back as a Uri under
                                // REQUEST_IMPORTAR_MAPA.
                                mostrarPantallaBuscar();
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        btnOpciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Si el sonido esta habilitado, reproducir.
                if (Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }

                //Crear un Intent para abrir la configuracion.
                Intent intent = new Intent(getApplicationContext(), Ajustes.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Reposiciona las figuras.
     */
    private void posicionarFiguras() {
        // Places each of the first four figures in one of the four directions given by these
        // angles, at a distance of 10 plus Utilitarios.random(10) from the current location. The
        // map must hold at least four figures, or get(i) throws IndexOutOfBoundsException.
        // contador always equals i, so figure i takes angulos[i].
        int angulos[] = {1, 90, 180, 270};
        int contador = 0;
        Location l;

        for (int i = 0; i < 4; i++) {
            l = Utilitarios.obtenerNuevaPosicion(latitud, longitud, angulos[contador], ((10 + Utilitarios.random(10)) * 1.0));
            mapa.getFiguras().get(i).setLatitud(l.getLatitude());
            mapa.getFiguras().get(i).setLongitud(l.getLongitude());
            contador++;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new player is created on every resume because onPause releases the previous one.
        mpOk = MediaPlayer.create(this, R.raw.select);

        toolbar.setTitle(Utilitarios.mayusculas(getString(R.string.mapas_lbl_titulo),
                Preferencia.isMayuscula()));

        // The grid is reloaded on every resume, so changes saved in other screens show up on
        // return.
        llenarGrid();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // After release the field still points to the released player until the next onResume
        // replaces it.
        if (mpOk != null) {
            mpOk.stop();
            mpOk.release();
        }

        // Stops any speech in progress when the screen is left.
        Hablar.detener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grid is reloaded only when the map screen returns OK with "guardo" true; data is
        // expected to be non-null here.
        if (requestCode == Mapas.REQUEST_MAPA && resultCode == RESULT_OK) {
            //Si guardo el mapa hacer una consulta para actualizar el grid de mapas.
            if (data.getExtras().getBoolean("guardo")) {
                llenarGrid();
            }
        }

        // Parses a shared map file and stores it as a new map. A line starting with '*' is the
        // header; each line starting with '#' is a figure in the form "lat;lon:points". Any
        // exception, such as a missing header or a bad number, shows the same error toast as a
        // failed save.
        if (requestCode == REQUEST_IMPORTAR_MAPA && resultCode == RESULT_OK) {
            boolean correcto = false;

            try {
                //Variables de uso.
                int secuencial = 0;
                String sec = "";
                int idMapa = 0;
                List<Figura> listaFiguras = new ArrayList<>();
                String nombre = "";
                String lat = "";
                String lon = "";
                String pt = "";
                Figura f;
                int inicio = 0;

                //ruta uri
                Uri uri = data.getData();

                //Leer los datos.
                InputStream input = getContentResolver().openInputStream(uri);
                BufferedReader r = new BufferedReader(new InputStreamReader(input));
                String datos;
                //Leer todas las lineas.
                while ((datos = r.readLine()) != null) {
                    //Verificar que no este vacio.
                    if (datos.length() > 0) {
                        //Si encontro el caracter '*', obtener el nombre de mapa.
                        if (datos.substring(0, 1).equals("*")) {
                            sec = datos.substring(1);
                        }

                        //Si encontro el caracter '#', obtener las coordenadas.
                        if (datos.substring(0, 1).equals("#")) {
                            // Example: for "#10.5;-84.2:3", the ';' at index 5 gives lat="10.5"
                            // and inicio=5. At the ':' at index 11, inicio becomes 6, lon="-84.2",
                            // and pt is everything after the colon, "3".
                            for (int i = 1; i < datos.length(); i++) {
                                //Complemento latitud.
                                if (datos.substring(i, i + 1).equals(";")) {
                                    lat = datos.substring(1, i);
                                    inicio = i;
                                }

                                //Complemento longitud.
                                if (datos.substring(i, i + 1).equals(":")) {
                                    inicio++;
                                    lon = datos.substring(inicio, i);
                                    inicio = i;

                                    //Extraer puntos.
                                    pt = datos.substring(inicio + 1);
                                    inicio = i + 1;
                                }
                            }

                            // lat, lon and pt keep their values from earlier lines, so a '#' line
                            // without separators reuses the previous figure's values, or throws
                            // NumberFormatException on the empty initial strings.
                            f = new Figura(Double.parseDouble(lat), Double.parseDouble(lon), Integer.parseInt(pt));
                            listaFiguras.add(f);
                        }
                    }
                }

                //cerrar el objeto.
                r.close();
                input.close();

                //extraer el secuencial.
                secuencial = Integer.parseInt(sec.substring(sec.length() - 1));

                //obtener el nombre por sec.
                nombre = sec.substring(0, sec.length() - 5);

                //Guardar la cabecera.
                idMapa = GestorDB.nuevoMapa(Database.getDatabase(getApplicationContext()), nombre, "", secuencial);

                //Si guardo el mapa.
                if (idMapa > 0) {
                    //Guardar las figuras.
                    correcto = GestorDB.guardarFigurasDeMapa(Database.getDatabase(getApplicationContext()),
                            listaFiguras, idMapa);
                }

                //Verificar que guardo.
                if (correcto) {
                    //Crear un Intent para capturar el mapa importado.
                    Intent i = new Intent(getApplicationContext(), CapturarMapaImportado.class);
                    // The picture for the imported map is produced by CapturarMapaImportado; when
                    // it returns OK, the grid is reloaded.
                    i.putExtra("figuras", (Serializable) listaFiguras);
                    i.putExtra("id", idMapa);
                    startActivityForResult(i, REQUEST_IMPORTAR_OBTENIDO);
                } else {
                    Toast.makeText(getApplicationContext(),
                            Utilitarios.mayusculas(getString(R.string.mapas_error_importar_mapa),
                                    Preferencia.isMayuscula()), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(),
                        Utilitarios.mayusculas(getString(R.string.mapas_error_importar_mapa),
                                Preferencia.isMayuscula()), Toast.LENGTH_LONG).show();
            }
        }

        if (requestCode == REQUEST_IMPORTAR_OBTENIDO && resultCode == RESULT_OK) {
            //Hacer una consulta para actualizar el grid de mapas.
            llenarGrid();
        }

        // Uses the mapa and partida fields set before the dialog opened. A yes resumes the pending
        // game; a no sets that game's state to 2 in the database and starts a new one.
        if (requestCode == REQUEST_CONFIRMACION_INICIAR_PARTIDA && resultCode == RESULT_OK) {
            boolean respuesta = data.getExtras().getBoolean("respuesta");

            //Crear un Intent para abrir el juego.
            Intent i = new Intent(getApplicationContext(), CargarJuego.class);
            if (respuesta) {
                //Continuar la partida pendiente.
                i.putExtra("partida", partida);
            } else {
                //Actualizar el estado de la partida.
                GestorDB.actualizarEstadoPartida(Database.getDatabase(getApplicationContext()),
                        2, partida.getId());
                i.putExtra("partida", (Serializable) null);
            }

            i.putExtra("mapa", mapa);
            i.putExtra("latitud", latitud);
            i.putExtra("longitud", longitud);
            startActivity(i);
        }

        // Figures are deleted before the map; only when both succeed is the server told. The grid
        // is reloaded at once, without waiting for the server result.
        if (requestCode == REQUEST_CONFIRMACION_ENVIADA_ELIMINAR_MAPA && resultCode == RESULT_OK) {
            boolean respuesta = data.getExtras().getBoolean("respuesta");

            if (respuesta) {
                //Eliminar las figuras del mapa.
                if (GestorDB.eliminarFiguras(Database.getDatabase(getApplicationContext()), mapa.getId())) {
                    //Eliminar el mapa.
                    if (GestorDB.eliminarMapa(Database.getDatabase(getApplicationContext()), mapa.getId())) {
                        // final so the anonymous task below can capture the list.
                        final List<String> list = new ArrayList<>();
                        // Two updates set estado=0 for this user and map, one on mapas and one on
                        // pistas_mapa, and are sent as one batch.
                        String sql = "UPDATE mapas SET estado=0 WHERE idUser=" + Configuracion.getIdUser() + " AND idMapa=" + mapa.getId();
                        list.add(sql);

                        sql = "UPDATE pistas_mapa SET estado=0 WHERE idUser=" + Configuracion.getIdUser() + " AND idMapa=" + mapa.getId();
                        list.add(sql);

                        //Enviar al servidor fuera del hilo principal.
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... voids) {
                                boolean insertar = false;

                                // The send is attempted only when a connection is available;
                                // otherwise insertar stays false.
                                if (Utilitarios.hayInternet(getApplicationContext())) {
                                    if (JSON.enviarDatosServer(list)) {
                                        insertar = true;
                                    }
                                }

                                return insertar;
                            }

                            @Override
                            protected void onPostExecute(Boolean insertar) {
                                //Si no se pudo enviar al servidor, guardar para enviarlo despues.
                                if (!insertar) {
                                    // onPostExecute runs on the main thread; a batch that was not
                                    // sent is stored locally through nuevoDatoServer, to be sent
                                    // later.
                                    GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()), list);
                                }
                            }
                        }.execute();
                        
                        llenarGrid();
                    }
                }

            }
        }
    }

    /**
     * Metodo para obtener los mapas disponibles en un grid.
     */
    public void llenarGrid() {
        //Obtener la informacion a mostrar en el grid.
        this.mapas = GestorDB.obtenerMapasHabilitados(Database.getDatabase(getApplicationContext()));

        boolean isSensible = false;

        // If any map is named exactly "_jugadorDemoBB", both distances become 500; otherwise both
        // return to 8. The check repeats on every reload, so removing that map restores 8.
        for (Mapa m : this.mapas) {
            if (m.getNombre().equals("_jugadorDemoBB")) {
                isSensible = true;
                Preferencia.setDistanciaFiguras(500);
                Preferencia.setDistanciaTocar(500);
            }
        }

        if (!isSensible) {
            Preferencia.setDistanciaFiguras(8);
            Preferencia.setDistanciaTocar(8);
        }

        delay(1000);

        //Crear el objeto para llenar el grid con la informacion.
        this.gridMapas.setAdapter(new AdapterItemMapa(this, this.mapas));
    }

    /**
     * Metodo para obtener la partida pendiente del mapa seleccionado.
     */
    public void verificarPartidaPendiente() {
        //Obtener la partida pendiente del usuario.
        this.partida = GestorDB.obtenerPartidaPendiente(Database.getDatabase(getApplicationContext()), mapa);

        //Si no existe una partida, iniciar el juego sin partida.
        if (this.partida == null) {
            //Crear un Intent para abrir el juego.
            Intent i = new Intent(getApplicationContext(), CargarJuego.class);
            i.putExtra("mapa", mapa);
            i.putExtra("partida", (Serializable) null);
            i.putExtra("latitud", latitud);
            i.putExtra("longitud", longitud);
            startActivity(i);
        } else {
            //Preguntar si se continua la partida pendiente.
            Intent i = new Intent(getApplicationContext(), DialogMsjAceptarCancelar.class);
            i.putExtra("msj", getString(R.string.mapas_alerta_mapa_mensaje));
            startActivityForResult(i, REQUEST_CONFIRMACION_INICIAR_PARTIDA);
        }
    }

    /**
     * Metodo para crear un archivo de texto con el mapa.
     * @param mapa Objeto con la informacion del mapa.
     * @return Verdadero si se logro creaer el archivo. De lo contrario falso.
     */
    private boolean crearArchivoMapa(Mapa mapa) {
        // Writes the map as text to share/<name>.rge and returns false on any exception.
        try {
            //Verificar la carpeta.
            File dir = new File(share + "/" + "share");

            if (!dir.exists()) {
                // mkdir creates only the last folder level; if its parent is missing,
                // createNewFile throws and the method returns false.
                dir.mkdir();
            }

            //Ruta del archivo a guardar.
            String nombreArchivo = mapa.getNombre() + ".rge";
            File ctrl = new File(dir, nombreArchivo);
            // If the file already exists, createNewFile leaves it alone, and the stream below
            // overwrites its contents.
            ctrl.createNewFile();

            //Obtener las figuras del mapa.
            String datos = "*" + nombreArchivo + mapa.getSecuencial() + "\n";
            String temp = "";

            for (Figura f : mapa.getFiguras()) {
                temp = (f.getLatitud() + ";" + f.getLongitud());
                datos += "#" + temp + ":" + f.getPuntos() + "\n";
            }

            //Guardar en el archivo.
            FileOutputStream fosc = new FileOutputStream(ctrl);
            // getBytes uses the platform default charset.
            fosc.write(datos.getBytes());
            fosc.close();

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Metodo para mostrar la ventana para buscar.
     */
    private void mostrarPantallaBuscar() {
        // Any file type may be picked; the chooser returns the Uri under REQUEST_IMPORTAR_MAPA.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent,
                    Utilitarios.mayusculas(getString(R.string.mapas_abrir_titulo),
                            Preferencia.isMayuscula())), REQUEST_IMPORTAR_MAPA);
        } catch (ActivityNotFoundException ex) {
            // Shown when no installed app can handle the content request.
            Toast.makeText(this, Utilitarios.mayusculas(getString(R.string.mapas_abrir_error),
                    Preferencia.isMayuscula()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Metodo para detener el hilo por un tiempo en milisegundos.
     * @param tiempo La cantidad de tiempo en milisegundos.
     */
    private void delay(int tiempo) {
        // Sleeps the calling thread; every caller in this class runs on the main thread. If
        // interrupted, the stack trace is printed and the method returns early.
        try {
            Thread.sleep(tiempo);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Grid adapter over the list of maps passed in; item ids are simply positions.
     */
    class AdapterItemMapa extends BaseAdapter {
        //datos de uso.
        private Context context;
        private List<Mapa> mapas;

        public AdapterItemMapa(Context context, List<Mapa> mapas) {
            //Datos inicializados.
            this.context = context;
            this.mapas = mapas;
        }

        @Override
        public int getCount() {
            return this.mapas.size();
        }

        @Override
        public Mapa getItem(int position) {
            return this.mapas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //Si la vista aun no esta creada, crearla.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_mapa, parent, false);
            }

            TextView nombre = convertView.findViewById(R.id.mapas_item_mapa_nombre);
            TextView cantidad = convertView.findViewById(R.id.mapas_item_mapa_cantidad);
            ImageView foto = convertView.findViewById(R.id.mapas_item_mapa_image);
            TextView msj = convertView.findViewById(R.id.mapas_item_mapa_inicio);
            // The start message is hidden first on every call, so a reused view does not keep it
            // from an earlier unnamed map.
            msj.setVisibility(View.INVISIBLE);

            //obtener los datos.
            String n = Utilitarios.mayusculas(getItem(position).getNombre(),
                    Preferencia.isMayuscula());

            //asignarle los datos.
            nombre.setText(n);
            String c = String.valueOf(getItem(position).getFiguras().size());

            // A map with a name shows its figure count; a map with an empty name shows the start
            // message instead.
            if (!n.isEmpty()) {
                cantidad.setText(c);
            } else {
                msj.setText(Utilitarios.mayusculas(getString(R.string.presentacion_lbl_msj),
                        Preferencia.isMayuscula()));
                msj.setVisibility(View.VISIBLE);
            }

            //Si tiene foto, asignarla.
            if (!getItem(position).getPath().isEmpty() || getItem(position).getPath() != null) {
                try {
                    // The picture file is the path prefix plus the map id plus ".png", and it is
                    // loaded only if it exists. Glide skips both disk and memory caches, so a
                    // replaced picture with the same name appears fresh. Load errors are ignored
                    // and the image view is left as it was.
                    File fichero = new File(path + getItem(position).getId() + ".png");
                    if (fichero.exists()) {
                        Glide.with(context).load(fichero).diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true).into(foto);
                    }
                } catch (Exception ex) {}
            }

            //Retornar la vista creada.
            return convertView;
        }
    }

    /**
     * Tarea asincrona para actualizar los accesos disponibles en el servidor.
     */
    class UpdateAccesos extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String sql = "UPDATE usuarios SET accesosDisponibles=" + Configuracion.getAccesosDisponibles() +
                        " WHERE idUser=" + Configuracion.getIdUser() + " AND estado=1";
                List<String> list = new ArrayList<>();
                list.add(sql);

                boolean insertar = false;

                if (Utilitarios.hayInternet(getApplicationContext())) {
                    if (JSON.enviarDatosServer(list)) {
                        insertar = true;
                    }
                }

                //Si no se pudo enviar al servidor, guardar para enviarlo despues.
                if (!insertar) {
                    GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()), list);
                }
            } catch (Exception ex) {}

            return null;
        }
    }
}
