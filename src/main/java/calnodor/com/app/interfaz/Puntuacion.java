/*
 * Shows the result of a finished game. It reads a serialized Partida, two time values and a flag
 * from the launching Intent. It fills five labels, each prefixed by a string that goes through
 * Utilitarios.mayusculas with the uppercase preference. Leaving by the accept button or by Back
 * runs verificar, which compares the user's total points with thresholds and opens Nivel or Logro.
 * The click sound player is created in onResume and released in onPause, so it exists only while
 * the screen is in front.
 */
package calnodor.com.app.interfaz;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.modelo.Partida;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Usuario;
import calnodor.com.app.modelo.Utilitarios;

/**
 * Muestra la puntuacion de la partida terminada
 */
public class Puntuacion extends AppCompatActivity {
    /**
     * Replaced by a new player on each onResume and stopped and released on each onPause; the
     * click handler uses it, so it relies on the screen being resumed.
     */
    private MediaPlayer mpOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puntuacion);
        setTitle(Utilitarios.mayusculas(getString(R.string.puntuacion_titulo),Preferencia.isMayuscula()));

        // The launching Intent must carry extras with a "partida" entry; otherwise partida is null
        // and the first getter call below throws.
        Partida partida = (Partida) getIntent().getExtras().getSerializable("partida");
        // Missing extras fall back to 0 and false, so an Intent without them shows a time of zero
        // and no exhausted label.
        int tiempoBusqueda = getIntent().getIntExtra("tiempoBusqueda",0);
        int tiempoPregunta = getIntent().getIntExtra("tiempoPregunta",0);
        boolean agotado = getIntent().getBooleanExtra("agotado",false);

        TextView puntos = (TextView)findViewById(R.id.puntuacion_lbl_puntos);
        TextView tiempo = (TextView)findViewById(R.id.puntuacion_lbl_tiempo);
        TextView distancia = (TextView)findViewById(R.id.puntuacion_lbl_distancia);
        TextView objetos = (TextView)findViewById(R.id.puntuacion_lbl_objetos);
        TextView correctas = (TextView)findViewById(R.id.puntuacion_lbl_correctas);
        TextView lblAgotado = (TextView)findViewById(R.id.puntuacion_lbl_agotado);

        puntos.setText(Utilitarios.mayusculas(getString(R.string.puntuacion_lbl_puntos),Preferencia.isMayuscula())+": "+String.valueOf(partida.getPuntaje()));
        // The shown time is the sum of the two extras, not the Partida's tiempoTotal; for example
        // 60 and 15 pass 75 seconds to Utilitarios.obtenerTiempo.
        tiempo.setText(Utilitarios.mayusculas(getString(R.string.puntuacion_lbl_tiempo),Preferencia.isMayuscula())+": "+Utilitarios.obtenerTiempo(tiempoBusqueda+tiempoPregunta));
        // The double goes through String.valueOf and gets " m." appended, so 123.5 is shown as
        // "123.5 m.".
        distancia.setText(Utilitarios.mayusculas(getString(R.string.puntuacion_lbl_distancia),Preferencia.isMayuscula())+": "+String.valueOf(partida.getDistanciaRecorrida())+" m.");
        objetos.setText(Utilitarios.mayusculas(getString(R.string.puntuacion_lbl_objetos),Preferencia.isMayuscula())+": "+String.valueOf(partida.getObjetos()));
        correctas.setText(Utilitarios.mayusculas(getString(R.string.puntuacion_lbl_correctas),Preferencia.isMayuscula())+": "+String.valueOf(partida.getPreguntasCorrectas()));

        // The label is only made visible here and never hidden, so when the flag is false it keeps
        // the visibility set in the layout.
        if(agotado){
            lblAgotado.setText(Utilitarios.mayusculas(getString(R.string.puntuacion_lbl_agotado),Preferencia.isMayuscula()));
            lblAgotado.setVisibility(View.VISIBLE);
        }

        Button aceptar = (Button)findViewById(R.id.puntuacion_btn_aceptar);
        aceptar.setText(Utilitarios.mayusculas(getString(R.string.puntuacion_btn_aceptar),Preferencia.isMayuscula()));

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With sound on, the UI thread blocks 150 ms after starting the click so that
                // playback begins before the screen finishes and onPause releases the player.
                if(Preferencia.isSonido()){
                    mpOk.start();
                    delay(150);
                }
                // finish() comes before verificar(), so any screen opened by the check does not
                // leave this one behind it.
                finish();
                verificar();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mpOk = MediaPlayer.create(this,R.raw.select);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(mpOk!=null){
            mpOk.stop();
            mpOk.release();
        }
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes the screen, and then the same check as the accept button
        // runs, so leaving by either route can open Nivel or Logro.
        super.onBackPressed();
        verificar();
    }

    /**
     * The level test comes first and the achievement test only when it fails, so one call opens at
     * most one screen. The level threshold is the rango's points times the current level; for
     * example, 410 points at level 2 need 820.
     */
    private void verificar(){
        // Nivel guarda el nuevo nivel y sigue con Rango o Logro
        if(Usuario.getPuntos()>=(Usuario.getRango().getPuntos()*Usuario.getNivel())){
            // The comparison used the old level, and the level rises by exactly one per call
            // whatever the surplus.
            Usuario.setNivel(Usuario.getNivel()+1);
            Intent siguiente = new Intent(getApplicationContext(),Nivel.class);
            startActivity(siguiente);
        }
        else if(Usuario.getLogros()<Utilitarios.getLogros().length && Usuario.getPuntos()>=Utilitarios.getLogros()[Usuario.getLogros()]){
            Intent siguiente = new Intent(getApplicationContext(),Logro.class);
            startActivity(siguiente);
        }
    }

    /**
     * Sleeps the calling thread, here the UI thread; an interruption is printed and otherwise
     * ignored, ending the wait early.
     */
    private void delay(int milisegundos){
        try {
            Thread.sleep(milisegundos);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }
}
