/*
 * Runs a startup screen that loads the stored configuration, user and settings, applies the
 * language, and then decides whether the app may go on. It needs a magnetic field sensor, an
 * enabled GPS provider, fewer than five offline launches in a row and an active account state;
 * each failed check finishes the screen and opens a message dialog instead. When all checks pass,
 * a background task syncs account state and pending data with the server while the fused location
 * client collects fixes into a three-step progress bar. A once-per-second timer, started in
 * onResume and stopped in onPause, waits for three fixes and granted permissions. It then opens
 * registration on first access or the main screen otherwise, handing over the last coordinates.
 */
package calnodor.com.app.interfaz;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.JSON;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Presentacion extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    //Variables Clase
    private ProgressBar pg;
    /**
     * Rebuilt by every iniciarTimer call, because a TimerTask that was scheduled or cancelled
     * cannot be scheduled again.
     */
    private TimerTask tarea;
    private Timer timer;
    /**
     * Counts non-null location fixes; the progress bar maximum and the timer threshold are both 3,
     * and Accesos resets it to 0 when the account turns out disabled.
     */
    private int lecturas = 0;    
    /**
     * Overwritten by each fix, so the next screen gets the latest position; stays 0 until the
     * first fix arrives.
     */
    private double latitud = 0;
    private double longitud = 0;
    private LocationRequest mLocationRequest;
    /**
     * Cleared only when the stored state is disabled, so onResume does not start the timer on a
     * screen that is already finishing.
     */
    private boolean usarTimer = true;
    /**
     * Set once all requested permissions are held, either directly in onStart or after the request
     * result; the timer will not move on without it.
     */
    private boolean listo = false;
    /**
     * Built only when every startup check passes.
     */
    private GoogleApiClient mGoogleApiClient;
    private TextView msj;
 
    //Metodos 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //title bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //full screen
        setContentView(R.layout.activity_presentacion);

        msj = (TextView) findViewById(R.id.presentacion_lbl_msj);
        pg = (ProgressBar) findViewById(R.id.presentacion_progreso);
        // A maximum of 3 matches the three fixes the timer waits for, so the bar is full exactly
        // when the next screen can open.
        pg.setMax(3);
        pg.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        //Creo carpeta por las dudas
        File carpeta = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ragamese");
        if (!carpeta.exists()) carpeta.mkdir();
        File carpeta2 = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/ragamese/", "bb");
        if (!carpeta2.exists()) carpeta2.mkdir();

        // Loaded before setearIdioma and the checks below, which read Configuracion and
        // Preferencia.
        GestorDB.obtenerConfiguracion(Database.getDatabase(getApplicationContext()));
        GestorDB.obtenerUsuario(Database.getDatabase(getApplicationContext()));
        GestorDB.obtenerAjustes(Database.getDatabase(getApplicationContext()));

        // Initialized first because setearIdioma ends by handing it the chosen locale.
        Hablar.Inicializar(getApplicationContext());

        // Runs before any getString below, so dialog messages and the label come out in the
        // applied language.
        setearIdioma();

        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE); //Verifico que exista el sensor magnetico.
        // A missing SensorManager is treated the same as a missing magnetic sensor.
        Sensor orientacionSensor = sm != null ? sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) : null;

        if (orientacionSensor != null) {
            // In each failing branch finish only marks the screen for closing, so the dialog
            // activity started right after still opens.
            if (!gpsActivado()) {
                finish();
                Intent i = new Intent(getApplicationContext(), DialogMsjAceptar.class);
                i.putExtra("msj", getString(R.string.dialog_msj_aceptar_lbl_gps_desactivado_msj));
                startActivity(i);
            } else {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                if (Configuracion.getContadorInternet() < 5) { //Si no hay internet en 5 accesos deja de funcionar y pide aviso al usuario.
                    // State 0 is the disabled flag that Accesos persists when the server reports
                    // an inactive account.
                    if (Configuracion.getEstado() == 0) {
                        finish();
                        Intent i = new Intent(getApplicationContext(), DialogMsjAceptar.class);
                        i.putExtra("msj", getString(R.string.dialog_msj_aceptar_lbl_copia_desactivada_msj));
                        startActivity(i);
                        usarTimer = false;
                    } else {
                        new Accesos().execute(); //AsyncTask que consulta el estado del usuario y envia los datos pendientes al servidor.
                        // Not connected here; onResume connects it once no permission request is
                        // pending.
                        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build(); //Iniciar api google
                    }
                } else {
                    finish();
                    Intent i = new Intent(getApplicationContext(), DialogMsjAceptar.class);
                    i.putExtra("msj", getString(R.string.dialog_msj_aceptar_lbl_conectarse_internet_msj));
                    startActivity(i);
                }
            }
        } else { //No se encontro el sensor.
            finish();
            Intent i = new Intent(getApplicationContext(), DialogMsjAceptar.class);
            i.putExtra("msj", getString(R.string.dialog_msj_aceptar_lbl_no_sensor_msj));
            startActivity(i);
        }
        // Set in every branch, including the ones that finish; the text is uppercased when the
        // preference asks for it.
        msj.setText(Utilitarios.mayusculas(getString(R.string.presentacion_lbl_msj), Preferencia.isMayuscula()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        List<String> listaPermisos = new ArrayList<>();

        // The location pair is requested only when neither permission is held, so holding coarse
        // location alone counts as enough.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listaPermisos.add(Manifest.permission.ACCESS_FINE_LOCATION);
            listaPermisos.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            pedir = true;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            listaPermisos.add(Manifest.permission.READ_PHONE_STATE);
            pedir = true;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listaPermisos.add(Manifest.permission.CAMERA);
            pedir = true;
        }

        // pedir stays true while the system dialog is open and keeps onResume from connecting the
        // location client.
        if (pedir) {
            permisos = new String[listaPermisos.size()];
            for (int i = 0; i < listaPermisos.size(); i++) permisos[i] = listaPermisos.get(i);
            ActivityCompat.requestPermissions(this, permisos, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            listo = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Connects only when no permission request is pending; after a grant, conectar starts the
        // connection from the result callback.
        if (!pedir) mGoogleApiClient.connect();
        // A fresh timer on each resume; lecturas is kept, so progress carries over after a pause.
        if (usarTimer) iniciarTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing drops the location client and the timer, so fixes and ticks stop while the
        // screen is hidden.
        if (mGoogleApiClient.isConnected()) mGoogleApiClient.disconnect();
        detenerTimer();
    }

    private String[] permisos;
    private final static int REQUEST_CODE_ASK_PERMISSIONS = 100;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty result, as when the request is interrupted, changes nothing: listo
                // stays false and the timer never moves on.
                if (grantResults.length > 0) {
                    boolean todosConcedidos = true;
                    // Stops at the first denied permission; one denial is enough to close the
                    // screen.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (todosConcedidos) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) todosConcedidos = false;
                        } else break;
                    }
                    if (todosConcedidos) {
                        listo = true;
                        pedir = false;
                        // Starts location updates now that permissions are held.
                        conectar();
                    } else {
                        Intent in = new Intent(getApplicationContext(), DialogMsjAceptar.class);
                        in.putExtra("msj", getString(R.string.dialog_msj_aceptar_lbl_permisos));
                        startActivity(in);
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the client: disconnects when connected, connects otherwise.
     */
    private void conectar() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        } else {
            mGoogleApiClient.connect();
        }
    }

    private boolean pedir = false;

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Asks for high-accuracy fixes with a one-second interval and a two-second fastest
        // interval.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(2000);
        // Without either location permission the method returns, and fixes only begin after a
        // later connection.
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
        // A null location neither moves the coordinates nor counts toward the three fixes.
        if (location != null) {
            latitud = location.getLatitude();
            longitud = location.getLongitude();

            lecturas += 1;
            // With a maximum of 3, the third fix fills the bar, and later fixes leave it full.
            pg.setProgress(lecturas);
        }
    }

    private void iniciarTimer() {
        timer = new Timer();
        iniciarTarea();
        // First tick runs at once, then one every 1000 ms until detenerTimer cancels it.
        timer.schedule(tarea, 0, 1000);
    }

    private void iniciarTarea() {
        tarea = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the check moves to the UI thread,
                // where the fields are written and activities can be started.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: after fixes one and two nothing happens; on the first tick
                        // after the third fix, with permissions granted, the next screen opens.
                        if (lecturas >= 3 && listo && !isFinishing()) {
                            if (Configuracion.isPrimerAcceso()) {
                                Intent i = new Intent(getApplicationContext(), Registro.class); //registro usuario
                                // Clearing the task means Back from the next screen does not
                                // return to this startup screen.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra("latitud", latitud);
                                i.putExtra("longitud", longitud);
                                startActivity(i);
                            } else {
                                Intent i = new Intent(getApplicationContext(), Principal.class); //acceso usuario
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra("latitud", latitud);
                                i.putExtra("longitud", longitud);
                                startActivity(i);
                            }
                            // Finishing triggers onPause, which cancels the task; a tick already
                            // queued sees isFinishing, so the next activity is not started twice.
                            finish();
                        }
                    }
                });
            }
        };
    }

    private void detenerTimer() {
        // Repeated calls are no-ops once timer is null.
        if (timer != null && tarea != null) {
            tarea.cancel();
            // Removes the cancelled task from the queue before the timer itself is cancelled.
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Checks only the GPS provider; a missing LocationManager reads as disabled.
     */
    private boolean gpsActivado() {
        boolean estado = false;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            estado = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return estado;
    }
    
    //Acceso al usuario
    class Accesos extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Offline launches only raise the counter that onCreate checks against 5.
            if (Utilitarios.hayInternet(getApplicationContext())) { //Si existe conexion
                // On first access there is no server id yet to query, so the counter is neither
                // reset nor raised.
                if (!Configuracion.isPrimerAcceso()) {
                    int[] datos = JSON.obtenerEstadoYAccesosUser(Configuracion.getIdServer());
                    // A value of -1 in the first slot skips all updates, leaving both the state
                    // and the counter as they were.
                    if (datos[0] != -1) {
                        if (datos[0] == 1) {
                            List<String> d = GestorDB.obtenerDatosServer(Database.getDatabase(getApplicationContext()));
                            if (d.size() > 0) {
                                // Local rows are deleted only when the send reports success;
                                // otherwise they are kept and sent on a later launch.
                                if (JSON.enviarDatosServer(d)) GestorDB.eliminarDatosServer(Database.getDatabase(getApplicationContext()));
                            }
                            // A successful check resets the offline counter in memory and in the
                            // database.
                            Configuracion.setContadorInternet(0);
                            GestorDB.actualizarContadorInternetConfiguracion(Database.getDatabase(getApplicationContext()), Configuracion.getContadorInternet());
                        } else { //El sistema esta desactivado, stop operaciones.
                            // Any first value other than -1 or 1 disables the app, persisting
                            // state 0 so the next launch stops in onCreate.
                            Configuracion.setEstado(0);
                            GestorDB.actualizarEstadoConfiguracion(Database.getDatabase(getApplicationContext()), 0);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Zeroing the fix count keeps the timer's three-fix check from
                                    // opening the next screen while this one finishes.
                                    lecturas = 0; //reseteo la cantidad de coordenadas leidas
                                    finish();
                                    Intent in = new Intent(getApplicationContext(), DialogMsjAceptar.class);
                                    in.putExtra("msj", getString(R.string.dialog_msj_aceptar_lbl_copia_desactivada_msj));
                                    startActivity(in);
                                }
                            });
                        }
                    }
                }
            } else {
                // Example: a count of 4 becomes 5 here, and the next launch fails the check
                // against 5 and shows the connect-to-internet dialog.
                Configuracion.setContadorInternet(Configuracion.getContadorInternet() + 1);
                GestorDB.actualizarContadorInternetConfiguracion(Database.getDatabase(getApplicationContext()), Configuracion.getContadorInternet());
            }
            return null;
        }
    }
    
    /**
     * On first access, this maps the device language to a locale code and language number, with
     * English as the fallback, and saves the number without changing resources. Otherwise it
     * applies the stored language to resources; an unknown number leaves resources and the locale
     * as they were. In both cases the speech helper gets the resulting locale.
     */
    private void setearIdioma() {
        if (Configuracion.isPrimerAcceso()) {
            String idioma  = java.util.Locale.getDefault().getLanguage();
            if(idioma.equals("es"))  {
                Configuracion.setLocale("spa_ESP");
                Preferencia.setIdioma(1);
            } else if(idioma.equals("en")) {
                Configuracion.setLocale("eng_ENG");
                Preferencia.setIdioma(2);
            } else if(idioma.equals("de")) {
                Configuracion.setLocale("deu_DEU");
                Preferencia.setIdioma(3);
            } else if(idioma.equals("fr")) {
                Configuracion.setLocale("fra_FRA");
                Preferencia.setIdioma(4);
            } else if(idioma.equals("it")) {
                Configuracion.setLocale("ita_ITA");
                Preferencia.setIdioma(5);
            } else if(idioma.equals("pt")) {
                Configuracion.setLocale("por_POR");
                Preferencia.setIdioma(6);
            } else {
                Configuracion.setLocale("eng_ENG");
                Preferencia.setIdioma(2);
            }
            // Stores the detected language number so that later launches can apply it through the
            // switch below.
            GestorDB.actualizarAjustesIdioma(Database.getDatabase(getApplicationContext()), Preferencia.getIdioma());
        } else {
            // Each case sets both the process default locale and the base context's resources, so
            // later getString calls on this screen use the stored language.
            android.content.res.Configuration config = new android.content.res.Configuration();
            switch (Preferencia.getIdioma()) {
                case 1:
                    Locale local = new Locale("es");
                    Locale.setDefault(local);
                    config.locale = local;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    Configuracion.setLocale("spa_ESP");
                    break;
                case 2:
                    Locale locEng = new Locale("en");
                    Locale.setDefault(locEng);
                    config.locale = locEng;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    Configuracion.setLocale("eng_ENG");
                    break;
                case 3:
                    Locale locDeu = new Locale("de");
                    Locale.setDefault(locDeu);
                    config.locale = locDeu;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    Configuracion.setLocale("deu_DEU");
                    break;
                case 4:
                    Locale locFra = new Locale("fr");
                    Locale.setDefault(locFra);
                    config.locale = locFra;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    Configuracion.setLocale("fra_FRA");
                    break;
                case 5:
                    Locale locIta = new Locale("it");
                    Locale.setDefault(locIta);
                    config.locale = locIta;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    Configuracion.setLocale("ita_ITA");
                    break;
                case 6:
                    Locale locPor = new Locale("pt");
                    Locale.setDefault(locPor);
                    config.locale = locPor;
                    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
                    Configuracion.setLocale("por_POR");
                    break;
                default:
                    break;
            }
        }
        // Runs for both branches, including the default case, where the locale left by loading the
        // configuration is kept.
        Hablar.setIdioma(Configuracion.getLocale());
    }
}
