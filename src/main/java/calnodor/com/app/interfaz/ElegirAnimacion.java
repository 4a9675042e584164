/*
 * Lets the user pick one animation from a radio group on a full-screen screen and hands the choice
 * back to the calling activity. Each change of the checked radio button stores a fixed text key in
 * desc. Pressing accept puts that key into the result Intent under "descripcion" with RESULT_OK
 * and closes the activity. The key is only read when accept is pressed, so the last checked option
 * is the one returned.
 */
package calnodor.com.app.interfaz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;

import calnodor.com.app.R;

public class ElegirAnimacion extends AppCompatActivity {

    private Button aceptar;
    private RadioGroup rg;
    /**
     * Holds the key of the last checked option. It starts empty, so accepting before any option is
     * checked returns "" as the description.
     */
    private String desc = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the full-screen flag on the window before the layout is inflated, which hides the
        // status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_elegir_animacion);
        aceptar = findViewById(R.id.elegiranimacion_btn_aceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The caller reads the choice from the "descripcion" extra, which carries whatever
                // desc holds at this moment, including the empty default.
                intent.putExtra("descripcion", desc);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        rg = findViewById(R.id.elegiranimacion_contenedor_rb);
        // Runs on each change of the checked button, so desc always follows the current selection
        // rather than the first one.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps each radio button id to its key; for example, checking
                // elegiranimacion_ogro_girando sets desc to "ogro_girando". An id not listed
                // leaves desc unchanged.
                switch(checkedId){
                    case R.id.elegiranimacion_dino_corriendo:
                        desc = "dino_corriendo";
                        break;
                    case R.id.elegiranimacion_dino_costado:
                        desc = "dino_costado";
                        break;
                    case R.id.elegiranimacion_dino_frente:
                        desc = "dino_frente";
                        break;
                    case R.id.elegiranimacion_dino_frente2:
                        desc = "dino_frente2";
                        break;
                    case R.id.elegiranimacion_dino_mirando:
                        desc = "dino_mirando";
                        break;
                    case R.id.elegiranimacion_dino_parado:
                        desc = "dino_parado";
                        break;
                    case R.id.elegiranimacion_esqueleto_frente:
                        desc = "esqueleto_frente";
                        break;
                    case R.id.elegiranimacion_loro_costado:
                        desc = "loro_costado";
                        break;
                    case R.id.elegiranimacion_loro_frente:
                        desc = "loro_frente";
                        break;
                    case R.id.elegiranimacion_loro_parado:
                        desc = "loro_parado";
                        break;
                    case R.id.elegiranimacion_ogro_caminando:
                        desc = "ogro_caminando";
                        break;
                    case R.id.elegiranimacion_ogro_caminando2:
                        desc = "ogro_caminando2";
                        break;
                    case R.id.elegiranimacion_ogro_costado:
                        desc = "ogro_costado";
                        break;
                    case R.id.elegiranimacion_ogro_girando:
                        desc = "ogro_girando";
                        break;
                    case R.id.elegiranimacion_pelota_girando:
                        desc = "pelota_girando";
                        break;
                    case R.id.elegiranimacion_vaca_costado:
                        desc = "vaca_costado";
                        break;
                    case R.id.elegiranimacion_vaca_costado2:
                        desc = "vaca_costado2";
                        break;
                    case R.id.elegiranimacion_vaca_frente:
                        desc = "vaca_frente";
                        break;
                }
            }
        });
    }
}
