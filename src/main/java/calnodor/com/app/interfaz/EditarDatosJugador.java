package calnodor.com.app.interfaz;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.JSON;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Usuario;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Buscando Bobby (extiende de AppCompatActivity)
 * Activity que muestra la información del usuario para permitirle la edición del nombre y guardar los cambios
 */
public class EditarDatosJugador extends AppCompatActivity {

    private MediaPlayer mpOk; //sonido botón "Ok"

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_editar_datos_jugador);
        Toolbar toolbar = findViewById(R.id.editardatosjugador_toolbar);
        toolbar.setTitle(Utilitarios.mayusculas(getString(R.string.editardatosjugador_lbl_titulo), Preferencia.isMayuscula()));

        Button btnAceptar = findViewById(R.id.editardatosjugador_btn_aceptar);
        Button btnCancelar = findViewById(R.id.editardatosjugador_btn_cancelar);

        final EditText nombre = findViewById(R.id.editardatosjugador_txt_nombre);
        nombre.setText(Utilitarios.mayusculas(Usuario.getNombre(), Preferencia.isMayuscula()));

        if(Preferencia.isVoz()){
            Hablar.detener();
            Hablar.leer(getString(R.string.editardatosjugador_lbl_titulo), TextToSpeech.QUEUE_FLUSH);
        }
        //setear el entry "nombre" en mayusculas si la opción esta habilitada en opciones
        if(Preferencia.isMayuscula())
            nombre.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        /*clickear el toolbar*/
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    Hablar.detener();
                    Hablar.leer(getString(R.string.editardatosjugador_lbl_titulo), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        /*listener del botón "aceptar"*/
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //obtener preferencia de sonido
                if(Preferencia.isSonido()){
                    mpOk.start();
                    delay(150);
                }
                String newNombre = nombre.getText().toString().trim();
                Intent intent = new Intent();
                if(!newNombre.isEmpty()) {//si el entry "nombre" no esta vacío
                    if (!newNombre.equals(Utilitarios.mayusculas(Usuario.getNombre(), Preferencia.isMayuscula()))) { //si hubo cambios en el nombre...
                        //guardarlo en SQlite y en el server
                        //actualizar nombre de usuario en el SQlite
                        GestorDB.actualizarNombreUsuario(Database.getDatabase(getApplicationContext()), newNombre);
                        //actualizar en objeto Usuario
                        Usuario.setNombre(newNombre);
                        //actualizar la tabla "usuarios" del server con el nuevo nombre
                        List<String> query = new ArrayList<>();
                        String instruccion = "UPDATE usuarios SET nombre=*" + Utilitarios.textoSQL(Usuario.getNombre()) + "* WHERE id=" + String.valueOf(Configuracion.getIdServer());
                        query.add(instruccion);
                        //si no se pudo enviar, guardarlo en SQlite a la espera de poder enviarlo al server
                        boolean enviado = (Utilitarios.hayInternet(getApplicationContext()) && JSON.enviarDatosServer(query));
                        if(!enviado)
                            GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()), instruccion);
                    }
                    setResult(RESULT_OK, intent); //pasar el resultado al caller
                }
                else
                    setResult(RESULT_OK, intent);//pasar el resultado al caller
                finish();
            }
        });

        /*listener del botón "cancelar"*/
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //obtener preferencia de sonido
                if(Preferencia.isSonido()){
                    mpOk.start();
                    delay(150);
                }
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mpOk = MediaPlayer.create(EditarDatosJugador.this, R.raw.select);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mpOk != null){
            mpOk.stop();
            mpOk.release();
        }
        Hablar.detener();
    }

    //delay
    private void delay(int milisegundos){
        try {
            Thread.sleep(milisegundos);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
