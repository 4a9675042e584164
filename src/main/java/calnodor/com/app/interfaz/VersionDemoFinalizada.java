/*
 * Shows the screen telling the user the demo version has ended, with a toolbar title uppercased
 * according to the preference. Both buttons play the click sound when sound is enabled. Only
 * accept closes the screen, and the back key also closes it. The click player is created in
 * onResume and released in onPause.
 */
package calnodor.com.app.interfaz;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import calnodor.com.app.R;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Utilitarios;

import com.android.vending.billing.IInAppBillingService;

/**
 * Actividad VersionDemoFinalizada
 * Muestra que la versión demo ha finalizado.
 *
 */

public class VersionDemoFinalizada extends AppCompatActivity {
    private Button aceptar;
    private ImageView comprar;
    private IInAppBillingService mService;
    private MediaPlayer mpOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_version_demo_finalizada);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_version_demo_finalizada);
        setSupportActionBar(toolbar);
        setTitle(Utilitarios.mayusculas(getString(R.string.dialog_msj_aceptar_titulo), Preferencia.isMayuscula()));
        aceptar = (Button) findViewById(R.id.version_demo_finalizada_btn_aceptar);
        comprar = (ImageView) findViewById(R.id.version_demo_finalizada_btn_comprar);

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mpOk is the player created in onResume. The 150 ms sleep on the UI thread lets
                // the sound start before finish() closes the activity.
                if (Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }
                finish();
            }
        });

        comprar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gives sound feedback when sound is enabled, and does nothing else.
                if (Preferencia.isSonido()) {
                    mpOk.start();
                    delay(150);
                }
            }
        });
    }

    @Override
    public void onBackPressed(){
        // Closes through finish() without calling super.onBackPressed().
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onResume(){
        super.onResume();
        // Recreated on each resume because onPause stops and releases the previous player.
        mpOk = MediaPlayer.create(this, R.raw.select);
    }

    protected void onPause(){
        super.onPause();
        if(mpOk!=null) {
            mpOk.stop();
            mpOk.release();
        }
    }

    /**
     * Sleeps the calling thread, which is the UI thread when called from the click handlers; an
     * interruption is printed and the method returns early.
     */
    private void delay(int milisegundos){
        try
        {
            Thread.sleep(milisegundos);
        }
        catch(InterruptedException ie)
        {
            ie.printStackTrace();
        }
    }
}
