/*
 * Runs the sign-up screen: the user signs in with Google, the account becomes a Firebase user, and
 * its name, email and photo are stored with device and location data in the static Configuracion
 * and Usuario holders. Registrar then sends that data to the server with JSON.nuevoRegistro and
 * keeps the reply in valores. A status code in that reply decides whether obtenerDatosUsuario
 * pulls the user's server data, whether a confirm dialog is shown, and which account settings
 * GestorDB saves. The dialog's answer returns through onActivityResult, which reads the same
 * valores to register a new installation. Each path that saves the account then calls
 * iniciarSesion, which makes sure a local map exists and opens Principal as a fresh task.
 */
package calnodor.com.app.interfaz;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import calnodor.com.app.R;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.Figura;
import calnodor.com.app.modelo.JSON;
import calnodor.com.app.modelo.Mapa;
import calnodor.com.app.modelo.Partida;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Usuario;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that also receives Google API connection failures, because enableAutoManage in onCreate
 * registers it as the failure listener.
 */
public class Registro extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    //Declaracion de variables, objetos
    private CallbackManager callbackManager;
    private LoginButton btnRegistroFacebook;
    private SignInButton btnRegistroGoogle;
    private FirebaseAuth firebaseAuth;
    /**
     * Request code for the Google sign-in intent; onActivityResult matches it to pass the returned
     * account to handleGoogleAccessToken.
     */
    static public final int GOOGLE_CODE = 100;
    private GoogleApiClient googleApiClient;
    /**
     * Position handed in by the starting intent, 0.0 when absent; it is reused for the zone
     * lookup, both server requests, the generated map and the intent to Principal.
     */
    private double latitud, longitud;
    /**
     * Device identity values filled by registrarUsuario before Registrar and the installation
     * requests send them.
     */
    private String serial, fabricante, modelo, producto, sdk, imei;
    /**
     * Points given to each of the four figures that generarMapa places at the user's position.
     */
    private static int PUNTOS_FIGURAS = 10;
    /**
     * Server reply of JSON.nuevoRegistro, read by index: 0 server id, 1 user id, 2 available
     * accesses, 3 status code, 4 demo flag (0 means not demo). Registrar fills it and
     * onActivityResult reads it again after the confirm dialog, so Registrar must have run before
     * that answer arrives.
     */
    private List<String> valores;
    private ProgressBar pgb;
    /**
     * Set by obtenerDatosUsuario once it has generated a map, so iniciarSesion does not generate a
     * second one.
     */
    private boolean mapaCreado = false;
    private ImageView img;
    //-----------------------------------------------//


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar must be removed before setContentView, since window features cannot be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_registro);

        this.img = (ImageView) findViewById(R.id.registro_imv_fondo);
        this.pgb = (ProgressBar) findViewById(R.id.registro_progreso);

        this.latitud = getIntent().getDoubleExtra("latitud", 0.0);
        this.longitud = getIntent().getDoubleExtra("longitud", 0.0);

        // Needs img to be looked up first, because the background is loaded straight into that
        // view.
        this.imageTitulo();

        // Lifts all StrictMode thread checks, so network and database calls made on the main
        // thread, such as the installation request in the request 103 branch of onActivityResult,
        // are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.firebaseAuth = FirebaseAuth.getInstance();

        // With no connection on a first access the screen closes and a message dialog opens
        // instead; finish only schedules the close, so the rest of onCreate still runs.
        if(!Utilitarios.hayInternet(getApplicationContext())){
            if(Configuracion.isPrimerAcceso()){
                finish();

                Intent intent = new Intent(getApplicationContext(), DialogMsjAceptar.class);
                intent.putExtra("msj", getString(R.string.dialog_msj_aceptar_lbl_internet_msj));
                startActivity(intent);
            }
        }

        // The ID token requested here with the client id is what handleGoogleAccessToken turns
        // into a Firebase credential; without requestIdToken the account would carry no ID token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.id_cliente_google))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        this.googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        this.btnRegistroGoogle = (SignInButton) findViewById(R.id.registro_btn_google);

        // Tapping the button opens the Google account picker; its answer comes back to
        // onActivityResult under GOOGLE_CODE.
        this.btnRegistroGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(intent, GOOGLE_CODE);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google sign-in result: a failed or cancelled sign-in is ignored and the user stays on
        // this screen.
        if(requestCode == GOOGLE_CODE){
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if(result.isSuccess()){
                GoogleSignInAccount account = result.getSignInAccount();
                handleGoogleAccessToken(account);
            }
        }

        // Answer of the confirm dialog that Registrar opens for status 2; the boolean extra
        // respuesta chooses between registering a new installation and closing the screen.
        if(requestCode == 102){
            if(resultCode == Activity.RESULT_OK){
                if(data.getExtras().getBoolean("respuesta") == true){
                    // la instalacion nueva y los datos del servidor se piden fuera del hilo de la pantalla
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Demo flag from valores index 4: 0 gives usuarioDemo false and
                            // numérico 0, any other value gives true and 1, and numérico is the
                            // form nuevaInstalacion takes.
                            boolean usuarioDemo = false;
                            int numérico = 0;
                            if(Integer.parseInt(valores.get(4)) == 0){
                                usuarioDemo = false;
                                numérico = 0;
                            } else {
                                usuarioDemo = true;
                                numérico = 1;
                            }

                            // Registers this device as a new installation for the user id in
                            // valores index 1; the return is the new server id, or -1 when it
                            // fails.
                            int respuesta = JSON.nuevaInstalacion(numérico, Integer.parseInt(valores.get(1)), Configuracion.getIdJuego(), Usuario.getNombre(), imei, serial, Usuario.getEmail1(),
                                    Usuario.getEmail2(), latitud, longitud, Configuracion.getCiudad(), Configuracion.getProvincia(), Configuracion.getPais(), Utilitarios.convertirLongAFecha(Configuracion.getFecha()), fabricante, modelo, producto, sdk, valores.get(0), valores.get(2));
                            // Server data is pulled before the ids are saved, so
                            // obtenerDatosUsuario has already created the local map and set
                            // mapaCreado by the time iniciarSesion checks it.
                            if(respuesta != -1){
                                //Obtener datos que estan almacenados en el servidor//
                                obtenerDatosUsuario(Integer.parseInt(valores.get(1)));
                                //---------------------------------------------------//
                                Configuracion.setIdServer(respuesta);
                                Configuracion.setIdUser(Integer.parseInt(valores.get(1)));
                                Configuracion.setAccesosDisponibles(Integer.parseInt(valores.get(2)));
                                Configuracion.setEstado(1);
                                Configuracion.setDemo(usuarioDemo);

                                // Writes the Configuracion values set just above to the database.
                                GestorDB.actualizarDatos(Database.getDatabase(getApplicationContext()));

                                // Closes this screen before opening Principal; the flags in
                                // iniciarSesion also clear the task.
                                finish();
                                iniciarSesion();
                            } else {
                                // This runnable runs on a background thread, so the toast is
                                // posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), Utilitarios.mayusculas(getString(R.string.registro_error_registrar), Preferencia.isMayuscula()), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // A refusal closes the screen without registering anything.
                    finish();
                }
            }
        }

        // Same installation flow as request 102, but run on the calling thread, always sending
        // demo value 0 and saving no demo flag; a refusal only hides the progress bar.
        if(requestCode == 103){
            if(resultCode == Activity.RESULT_OK){
                if(data.getExtras().getBoolean("respuesta") == true){
                    int respuesta = JSON.nuevaInstalacion(0, Integer.parseInt(valores.get(1)), Configuracion.getIdJuego(), Usuario.getNombre(), imei, serial, Usuario.getEmail1(),
                            Usuario.getEmail2(), latitud, longitud, Configuracion.getCiudad(), Configuracion.getProvincia(), Configuracion.getPais(), Utilitarios.convertirLongAFecha(Configuracion.getFecha()), fabricante, modelo, producto, sdk, valores.get(0), valores.get(2));
                    if(respuesta != -1){
                        //Obtener datos que estan almacenados en el servidor//
                        obtenerDatosUsuario(Integer.parseInt( valores.get(1)));
                        //---------------------------------------------------//
                        Configuracion.setIdServer(respuesta);
                        Configuracion.setIdUser(Integer.parseInt( valores.get(1)));
                        Configuracion.setAccesosDisponibles(Integer.parseInt( valores.get(2)));
                        Configuracion.setEstado(1);

                        GestorDB.actualizarDatos(Database.getDatabase(getApplicationContext()));

                        finish();
                        iniciarSesion();
                    } else {
                        Toast.makeText(getApplicationContext(), Utilitarios.mayusculas(getString(R.string.registro_error_registrar), Preferencia.isMayuscula()), Toast.LENGTH_LONG).show();
                    }
                } else {
                    pgb.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    //Metodos//


    private void handleGoogleAccessToken(GoogleSignInAccount account) {
        // Exchanges the Google ID token for a Firebase credential; the access token argument is
        // left null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(Registro.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Only a successful sign-in with a current user goes on; a missing photo
                        // becomes null, which descargarImagen then fails to load and only logs.
                        if(task.isSuccessful()){
                            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                            if(firebaseUser != null){
                                String photoUrl = firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : null;
                                registrarUsuario(firebaseUser.getDisplayName(), firebaseUser.getEmail(), firebaseUser.getUid(), photoUrl);
                            }
                        }
                    }
                });
    }

    /**
     * Creates a local map row with empty name and path and, if the database returns a positive id,
     * stores four figures for it, all at the user's position with PUNTOS_FIGURAS points and ids 0
     * to 3. Any exception is only logged, so login continues without the map.
     */
    private void generarMapa(){
        try{
            int idMapa = GestorDB.nuevoMapa(Database.getDatabase(getApplicationContext()), "", "", 0);
            if(idMapa > 0){
                List<Figura> figuras = new ArrayList<Figura>();

                for(int i=0; i < 4; i++){
                    Figura figura = new Figura(this.latitud, this.longitud, PUNTOS_FIGURAS);
                    figura.setId(i);
                    figuras.add(figura);
                }

                GestorDB.guardarFigurasDeMapa(Database.getDatabase(getApplicationContext()), figuras, idMapa);
            }
        }catch (Exception ex){
            Log.d("#####", "ERROR: " + ex.getMessage());
        }
    }

    /**
     * Generates a map only if obtenerDatosUsuario has not already done so, then opens Principal
     * with the same position.
     */
    private void iniciarSesion(){
        if(this.mapaCreado == false){
            generarMapa();
        }
        Intent intent = new Intent(this, Principal.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Principal becomes its root
        // and Back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("latitud", this.latitud);
        intent.putExtra("longitud", this.longitud);
        startActivity(intent);
    }

    private void handleFacebookAccessToken(AccessToken token) {
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        this.firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(Registro.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if(task.isSuccessful()){
                            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                            if(firebaseUser != null){
                                String photoUrl = firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : null;
                                registrarUsuario(firebaseUser.getDisplayName(), firebaseUser.getEmail(), firebaseUser.getUid(), photoUrl);
                            }
                        }
                    }
                });
    }

    /**
     * Gathers everything the registration sends: shows the white progress spinner, starts the
     * photo download, reads build data and the device id, normalises the name and looks up the
     * zone, then hands it all to setearConfiguracion.
     */
    private void registrarUsuario(String nombre, String email, String uid, String photoUrl){
        this.pgb.setVisibility(View.VISIBLE);
        this.pgb.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // The photo download runs alongside registration; its result is only written to a file.
        descargarImagen task = new descargarImagen();
        task.execute(photoUrl);

        this.serial = Build.SERIAL; //Obtenemos el Numero de Serie
        this.fabricante = Build.MANUFACTURER;
        this.modelo = Build.MODEL;
        this.producto = Build.PRODUCT;
        this.sdk = Build.VERSION.RELEASE;

        try{
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission the method returns here, so no configuration is
            // set and Registrar never starts.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            this.imei = telephonyManager.getDeviceId(); //Obtnemos el IMEI
        }catch (Exception e){
            // Any error reading the device id leaves an empty IMEI and registration goes on.
            this.imei = "";
        }

        // A null display name is treated as empty before Utilitarios.obtenerNombre shapes it.
        nombre = Utilitarios.obtenerNombre(nombre != null ? nombre.trim() : "");

        // The zone array is read by index in setearConfiguracion: 0 city, 1 province, 2 country.
        String[] datos = Utilitarios.obtenerDatosZona(getApplicationContext(), this.latitud, this.longitud);

        // Registration is marked as not the first access; the second email is left empty.
        setearConfiguracion(false, nombre, this.imei, this.serial, email, "", datos, System.currentTimeMillis(), this.fabricante, this.modelo, this.producto, this.sdk);
    }

    /**
     * Copies user and device data into the static Usuario and Configuracion holders, where
     * Registrar and both installation requests read them, logs both holders, and then starts
     * Registrar. datos needs at least three entries or the array access throws.
     */
    private void setearConfiguracion(boolean primerAcceso, String nombre, String imei, String serial, String email1, String email2, String[] datos, long fecha, String fabricante, String modelo, String producto, String sdk)
    {
        Configuracion.setPrimerAcceso(primerAcceso);
        Usuario.setNombre(nombre);
        Configuracion.setImei(imei);
        Configuracion.setNumeroSerie(serial);
        Usuario.setEmail1(email1);
        Usuario.setEmail2(email2);
        Configuracion.setLatitud(this.latitud);
        Configuracion.setLongitud(this.longitud);
        Configuracion.setCiudad(datos[0]);
        Configuracion.setProvincia(datos[1]);
        Configuracion.setPais(datos[2]);
        Configuracion.setFecha(fecha);
        Configuracion.setFabricante(fabricante);
        Configuracion.setModelo(modelo);
        Configuracion.setProducto(producto);
        Configuracion.setSdkVersion(sdk);

        // The rank name holds a string resource id as text, parsed here so getString can fetch the
        // shown name.
        Log.d("############", "USUARIO: "+Usuario.getId()+" - "+Usuario.getNombre()+" - "+Usuario.getEmail1()+" - "+Usuario.getEmail2()+" - "+getString(Integer.parseInt(Usuario.getRango().getNombre()))+" - "+Usuario.getNivel()+" - "+Usuario.getPuntos()+" - "+Usuario.getLogros());
        Log.d("############", "CONFIGURACION: "+Configuracion.getImei()+" - "+Configuracion.getNumeroSerie()+" - "+Configuracion.getLatitud()+" - "+Configuracion.getLongitud()+" - "+Configuracion.getCiudad()+" - "+Configuracion.getProvincia()+" - "+Configuracion.getPais()+" - "+Configuracion.getEstado()+" - "+Configuracion.getFecha()+" - "+Configuracion.getAccesosDisponibles()+" - "+Configuracion.getFabricante()+" - "+Configuracion.getModelo()+" - "+Configuracion.getProducto()+" - "+Configuracion.getSdkVersion());

        // Registrar starts last, after every holder value it sends has been set.
        new Registrar().execute();
    }

    /**
     * Picks the registration background for the language in Preferencia, 1 to 6, and loads it with
     * Glide with disk and memory caches off, showing a tenth-size thumbnail first; Glide errors
     * are only logged.
     */
    private void imageTitulo(){

        int idImage = 0;

        switch (Preferencia.getIdioma()){
            case 1:
                idImage = R.drawable.registro_fondo_es;
                break;
            case 2:
                idImage = R.drawable.registro_fondo_en;
                break;
            case 3:
                idImage = R.drawable.registro_fondo_de;
                break;
            case 4:
                idImage = R.drawable.registro_fondo_fr;
                break;
            case 5:
                idImage = R.drawable.registro_fondo_it;
                break;
            case 6:
                idImage = R.drawable.registro_fondo_pt;
                break;
            default:
                idImage = 1;
                break;
        }

        try{
            Glide.with(this).load(idImage)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .thumbnail(0.1f)
                    .into(this.img);
        }catch (Exception ex){
            Log.d("#######", "ERROR GLIDE imageTitulo(): "+ex.getMessage());
        }
    }

    /**
     * Saves the downloaded photo as a full-quality JPEG named user.jpg in a subfolder of the app's
     * pictures directory, replacing any earlier file; a null bitmap throws inside and ends in the
     * catch, which only logs.
     */
    private void guardarImagen(Bitmap bitmap){
        try{
            File photo=new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/ragamese/bb/", "user.jpg");
            photo.createNewFile();
            //write the bytes in file
            FileOutputStream fos=new FileOutputStream(photo);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        }catch (Exception e){
            Log.d("##############", "ERROR guardarImagen() - Activity Registro. "+e.getMessage());
        }
    }

    /**
     * Posts the user id to the server and rebuilds local data from the JSON reply: a generated
     * map, the server maps with their figures, the user's points, rank, level and achievements,
     * and past games. Runs on the calling thread and blocks it until the reply is read; network
     * errors are only logged.
     */
    private void obtenerDatosUsuario(int idUser){
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(JSON.direccion("https://www.juegosapp.example/web_services_app/obtener_datos.php"));
        List<NameValuePair> parametros = new ArrayList<NameValuePair>(1);

        try{
            parametros.add(new BasicNameValuePair("idUser", String.valueOf(idUser)));
            // The user id is sent as a url-encoded form field named idUser.
            post.setEntity(new UrlEncodedFormEntity(parametros));

            HttpResponse response = httpClient.execute(post);
            String json = Utilitarios.convertStreamToString(response.getEntity().getContent());
            // An empty JSON array reply means the server has nothing for this user, so nothing is
            // parsed and no map is generated here.
            if(!json.equals("[]")){
                try{
                    JSONObject jsnobject = new JSONObject(json);
                    // The opt accessors give defaults (null array, 0, empty string) for missing
                    // keys, so absent sections are skipped instead of failing.
                    JSONArray jsonArrayMapas = jsnobject.optJSONArray("mapas");
                    List<Mapa> mapas = new ArrayList<>();
                    if (jsonArrayMapas != null) {
                        for (int i = 0; i < jsonArrayMapas.length(); i++) {
                            JSONObject jsonObjectMapa = jsonArrayMapas.getJSONObject(i);

                            Mapa mapa = new Mapa();
                            mapa.setId(jsonObjectMapa.optInt("idMapa"));
                            mapa.setNombre(jsonObjectMapa.optString("nombre"));
                            // Maps from the server get an empty path and state 1.
                            mapa.setPath("");
                            mapa.setEstado(1);
                            mapa.setSecuencial(jsonObjectMapa.optInt("secuencial"));

                            mapas.add(mapa);
                        }
                    }

                    //Generar un mapa al azar//
                    generarMapa();
                    // A random local map is generated whenever the reply has content, apart from
                    // the server maps, and this flag keeps iniciarSesion from adding another.
                    this.mapaCreado = true;
                    //------------------------//

                    if(mapas.size() > 0){
                        // Figures are stored only when the reply also has maps.
                        GestorDB.nuevoMapa(Database.getDatabase(getApplicationContext()), mapas);

                        List<Figura> figuras = new ArrayList<>();

                        JSONArray jsonArrayPistas = jsnobject.optJSONArray("pistas_mapa");
                        if(jsonArrayPistas != null){
                            for (int i = 0; i < jsonArrayPistas.length(); i++) {
                                JSONObject jsonObjectPista = jsonArrayPistas.getJSONObject(i);

                                Figura figura = new Figura(jsonObjectPista.optDouble("latitud"), jsonObjectPista.optDouble("longitud"), jsonObjectPista.optInt("puntos"));

                                // The figure id carries the map id from the reply; no separate map
                                // id is passed to guardarFigurasDeMapa below, unlike in
                                // generarMapa.
                                figura.setId(jsonObjectPista.optInt("idMapa"));

                                figuras.add(figura);
                            }

                            GestorDB.guardarFigurasDeMapa(Database.getDatabase(getApplicationContext()), figuras);
                        }
                    }

                    JSONArray jsonArrayDatos = jsnobject.optJSONArray("datos");
                    if(jsonArrayDatos != null){
                        for (int i = 0; i < jsonArrayDatos.length(); i++) {
                            JSONObject jsonObjectDato = jsonArrayDatos.getJSONObject(i);

                            // Each entry overwrites the same Usuario fields, so with several
                            // entries the last one wins; the rank number becomes a rank object
                            // through the database.
                            Usuario.setPuntos(jsonObjectDato.optInt("puntos"));
                            Usuario.setRango(GestorDB.obtenerRango(Database.getDatabase(getApplicationContext()), jsonObjectDato.optInt("rango")));
                            Usuario.setNivel(jsonObjectDato.optInt("nivel"));
                            Usuario.setLogros(jsonObjectDato.optInt("logros"));
                        }

                        GestorDB.actualizarDatosUsuario(Database.getDatabase(getApplicationContext()));

                        // Unlocks items according to the achievements count just read.
                        actualizarElementos(Usuario.getLogros());
                    }

                    JSONArray jsonArrayPartidas = jsnobject.optJSONArray("partidas");
                    if(jsonArrayPartidas != null){
                        List<Partida> partidas = new ArrayList<>();

                        for (int i = 0; i < jsonArrayPartidas.length(); i++) {
                            JSONObject jsonObjectDato = jsonArrayPartidas.getJSONObject(i);

                            Partida partida = new Partida();
                            partida.setId(jsonObjectDato.optInt("idMapa"));
                            partida.setEstado(1);
                            partida.setPuntaje(jsonObjectDato.optInt("puntaje"));
                            partida.setTiempoTotal(jsonObjectDato.optInt("tiempoTotal"));
                            // Unlike the other fields, getDouble throws when distanciaRecorrida is
                            // missing; the catch below then ends parsing, while maps, figures and
                            // user data written earlier stay saved.
                            partida.setDistanciaRecorrida(jsonObjectDato.getDouble("distanciaRecorrida"));
                            partida.setObjetos(jsonObjectDato.optInt("objetos"));
                            partida.setPreguntasCorrectas(jsonObjectDato.optInt("preguntasCorrectas"));
                            partida.setTotalPreguntas(jsonObjectDato.optInt("totalPreguntas"));

                            partidas.add(partida);
                        }

                        GestorDB.nuevaPartida(Database.getDatabase(getApplicationContext()), partidas);
                    }

                }catch (Exception ex){
                    Log.d("####", "ERROR obtenerDatosUsuario: "+ex.getMessage());
                }
            }
        }catch (ClientProtocolException e) {
            Log.d("####", "ERROR obtenerDatosUsuario: "+e.getMessage());
        } catch (IOException e) {
            Log.d("####", "ERROR obtenerDatosUsuario: "+e.getMessage());
        }
    }

    /**
     * Marks items as state 1 in list order, one fewer than the achievements count: for logros 3,
     * logros-1 is 2, so indices 0 and 1 (pelota, loro) are updated. Logros of 1 or less updates
     * none, and 7 or more updates all six.
     */
    private void actualizarElementos(int logros){
        String items[] = {"pelota", "loro", "vaca", "ogro", "dinosaurio", "esqueleto"};
        if(logros > 1){
            for(int i=0; i < items.length; i++){
                if((logros-1) > i){
                    GestorDB.actualizarEstadoElemento(Database.getDatabase(getApplicationContext()), 1, items[i]);
                }
            }
        }
    }
    //--------------------------------------------//

    //Clases Internas//
    class descargarImagen extends AsyncTask<String, Void, Bitmap> {

        /**
         * Opens the URL and decodes its stream into a bitmap; any error, including a null or
         * malformed URL, is logged and gives null.
         */
        private Bitmap downloadImageBitmap(String sUrl){
            Bitmap bitmap = null;
            try {
                InputStream inputStream = new URL(sUrl).openStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (Exception e) {
                Log.d("##############", "ERROR descargarImagen() - Activity Registro. "+e.getMessage());
            }

            return bitmap;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Only the first url passed to execute is used.
            return downloadImageBitmap(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread once the download ends and writes the bitmap, which may be
            // null, to storage.
            guardarImagen(bitmap);
        }
    }

    /**
     * Sends the registration to the server in the background and acts on the status code in
     * valores index 3.
     */
    class Registrar extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            // Registration is only sent when the game id is 10; otherwise nothing happens and the
            // screen stays open.
            if(Configuracion.getIdJuego() == 10){
                valores = JSON.nuevoRegistro(Configuracion.getIdJuego(), Usuario.getNombre(), imei, serial, Usuario.getEmail1(), Usuario.getEmail2(), latitud, longitud, Configuracion.getCiudad(), Configuracion.getProvincia(), Configuracion.getPais(), Utilitarios.convertirLongAFecha(Configuracion.getFecha()), fabricante, modelo, producto, sdk);
                // A reply is used only if it has five values and the server id, user id and
                // accesses are not -1; any other reply falls through with nothing done. Each value
                // is parsed as an int, so a non-numeric one throws.
                if(valores.size() == 5 && Integer.parseInt( valores.get(0)) != -1 && Integer.parseInt( valores.get(1)) != -1 && Integer.parseInt( valores.get(2)) != -1){
                    boolean usuarioDemo = false;
                    if(Integer.parseInt( valores.get(4)) == 0){
                        usuarioDemo = false;
                    } else {
                        usuarioDemo = true;
                    }

                    // Status 1 pulls the user's server data, then saves the ids, accesses, state 1
                    // and the demo flag from index 4 and starts the session.
                    if(Integer.parseInt( valores.get(3)) == 1){
                        //Sincronizar datos del usuario//
                        obtenerDatosUsuario(Integer.parseInt( valores.get(1)));
                        //----------------------------//

                        Configuracion.setIdServer(Integer.parseInt( valores.get(0)));
                        Configuracion.setIdUser(Integer.parseInt( valores.get(1)));
                        Configuracion.setAccesosDisponibles(Integer.parseInt( valores.get(2)));
                        Configuracion.setEstado(1);
                        Configuracion.setDemo(usuarioDemo);

                        GestorDB.actualizarDatos(Database.getDatabase(getApplicationContext()));

                        finish();
                        iniciarSesion();
                    } else if(Integer.parseInt( valores.get(3)) == 2){
                        // Status 2 asks for confirmation first; the answer returns to
                        // onActivityResult under request code 102, which finishes the registration
                        // there.
                        Intent intent = new Intent(getApplicationContext(), DialogMsjAceptarCancelar.class);
                        intent.putExtra("msj", getString(R.string.dialog_msj_aceptar_cancelar_destruir_copia));
                        startActivityForResult(intent, 102);
                    } else if(Integer.parseInt( valores.get(3)) == 3){
                        // Status 3 saves the ids as a demo account without pulling any server
                        // data.
                        Configuracion.setIdServer(Integer.parseInt( valores.get(0)));
                        Configuracion.setIdUser(Integer.parseInt( valores.get(1)));
                        Configuracion.setAccesosDisponibles(Integer.parseInt( valores.get(2)));
                        Configuracion.setEstado(1);
                        Configuracion.setDemo(true);

                        GestorDB.actualizarDatos(Database.getDatabase(getApplicationContext()));

                        finish();
                        iniciarSesion();
                    } else if(Integer.parseInt( valores.get(3)) == 4){
                        //Sincronizar datos del usuario//
                        obtenerDatosUsuario(Integer.parseInt( valores.get(1)));
                        //----------------------------//

                        Configuracion.setIdServer(Integer.parseInt( valores.get(0)));
                        // Status 4 pulls server data like status 1 but always saves the account as
                        // non-demo.
                        Configuracion.setIdUser(Integer.parseInt( valores.get(1)));
                        Configuracion.setAccesosDisponibles(Integer.parseInt( valores.get(2)));
                        Configuracion.setEstado(1);
                        Configuracion.setDemo(false);

                        GestorDB.actualizarDatos(Database.getDatabase(getApplicationContext()));

                        finish();
                        iniciarSesion();
                    } else if(Integer.parseInt( valores.get(3)) == 5){
                    } else if(Integer.parseInt( valores.get(3)) == 6){
                        // Status 6 saves the ids with the demo flag from index 4 but without
                        // pulling server data.
                        Configuracion.setIdServer(Integer.parseInt( valores.get(0)));
                        Configuracion.setIdUser(Integer.parseInt( valores.get(1)));
                        Configuracion.setAccesosDisponibles(Integer.parseInt( valores.get(2)));
                        Configuracion.setEstado(1);
                        Configuracion.setDemo(usuarioDemo);

                        GestorDB.actualizarDatos(Database.getDatabase(getApplicationContext()));

                        finish();
                        iniciarSesion();
                    }
                }
            }

            return null;
        }
    }
    //---------------//
}
