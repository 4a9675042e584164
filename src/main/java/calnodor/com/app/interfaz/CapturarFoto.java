/*
 * Lets the user choose a picture source, camera or gallery, and saves the image as user.jpg in a
 * fixed subfolder of the app's external pictures directory. Tapping an option plays a click, then
 * the Modificar task disables both options, highlights the chosen one and, with voice on, reads
 * its label and waits for speech to end. It then starts the camera (request 10) or the image
 * picker (request 11). onActivityResult writes the image and returns a "resul" flag to the caller,
 * finishing the screen in every case.
 */
package calnodor.com.app.interfaz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Utilitarios;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CapturarFoto extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView camara;
    private TextView galeria;
    /**
     * Click sound player that lives only between onResume and onPause.
     */
    private MediaPlayer mpOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_capturar_foto);

        toolbar = (Toolbar) findViewById(R.id.capturafoto_toolbar);
        camara = (TextView) findViewById(R.id.capturafoto_lbl_camara);
        galeria = (TextView) findViewById(R.id.capturafoto_lbl_galeria);
        setearTextos();

        // Reads the title aloud on opening when voice is on. QUEUE_FLUSH drops any pending speech
        // first.
        if (Preferencia.isVoz()) {
            Hablar.detener();
            Hablar.leer(toolbar.getTitle().toString(), TextToSpeech.QUEUE_FLUSH);
        }

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Preferencia.isVoz()) {
                    Hablar.detener();
                    Hablar.leer(getString(R.string.capturafoto_lbl_titulo), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });

        camara.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Preferencia.isSonido()) {
                    mpOk.start();
                    CapturarFoto.this.delay(150);
                }
                // The argument 1 selects the camera and 2 the gallery; every Modificar callback
                // branches on this code.
                new Modificar().execute(1);
            }
        });

        galeria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Preferencia.isSonido()) {
                    mpOk.start();
                    CapturarFoto.this.delay(150);
                }
                new Modificar().execute(2);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mpOk = MediaPlayer.create(this, R.raw.select);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mpOk != null) {
            mpOk.stop();
            mpOk.release();
        }
        Hablar.detener();
    }

    /**
     * Runs one selection: it disables the options, recolors them through progress, speaks in the
     * background, then re-enables them and launches the matching picker.
     */
    class Modificar extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps a second tap from starting another task while this one runs.
            camara.setEnabled(false);
            galeria.setEnabled(false);
        }

        @Override
        protected Integer doInBackground(Integer... integers) {
            // Color changes are passed through publishProgress because views may only be touched
            // on the UI thread, not in doInBackground.
            publishProgress(integers[0]);
            if (Preferencia.isVoz()) {
                Hablar.detener();
                if (integers[0] == 1) {
                    Hablar.leer(getString(R.string.capturafoto_lbl_camara), TextToSpeech.QUEUE_FLUSH);
                }
                else {
                    Hablar.leer(getString(R.string.capturafoto_lbl_galeria), TextToSpeech.QUEUE_FLUSH);
                }
                // Esperar a que termine la lectura
                while (Hablar.estaHablando()) {
                }
            }
            return integers[0];
        }

        @Override
        protected void onProgressUpdate(Integer... progreso) {
            // The chosen option gets a violet background with white text, and the other a white
            // background with black text.
            if (progreso[0] == 1) {
                modificarTextView(camara, R.color.violeta, R.color.blanco);
                modificarTextView(galeria, R.color.blanco, R.color.negro);
            }
            else {
                modificarTextView(galeria, R.color.violeta, R.color.blanco);
                modificarTextView(camara, R.color.blanco, R.color.negro);
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            camara.setEnabled(true);
            galeria.setEnabled(true);
            if (integer == 1) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera starts only if some app can handle the intent. Otherwise nothing
                // starts and the options are simply enabled again.
                if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(cameraIntent, 10);
                }
            }
            else {
                // Opens the picker on internal image storage, limited to image types.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, 11);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resul stays false on cancel, on missing data or on any other request code.
        boolean resul = false;
        if (requestCode == 10 && resultCode == RESULT_OK && data != null) {
            // Both branches write the same file, so each new picture replaces the previous one.
            File destination = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) +
                    "/ragamese/bb/", "user.jpg");
            FileOutputStream fo = null;
            try {
                if (!destination.exists()) {
                    destination.createNewFile();
                }
                fo = new FileOutputStream(destination);
                // Without an output location, the camera returns only a small bitmap under the
                // "data" extra. It is saved as JPEG at quality 100.
                Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                fo.close();
                resul = true;
            }
            catch (Exception e) {
                // Any failure reports false, and the stream is closed quietly.
                resul = false;
                try {
                    if (fo != null) fo.close();
                }
                catch (Exception ex) {
                }
            }
        }

        if (requestCode == 11 && resultCode == RESULT_OK && data != null) {
            File destination = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) +
                    "/ragamese/bb/", "user.jpg");
            InputStream in = null;
            FileOutputStream out = null;
            try {
                if (!destination.exists()) {
                    destination.createNewFile();
                }
                in = getContentResolver().openInputStream(data.getData());
                out = new FileOutputStream(destination);
                // Copies the picked image in 1 KB chunks until read returns -1.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.close();
                in.close();
                resul = true;
            }
            catch (Exception e) {
                resul = false;
            }
        }

        // The result is always RESULT_OK, so callers must check "resul" to know whether user.jpg
        // was written.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("resul", resul);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Applies the uppercase preference to the title and both option labels.
     */
    private void setearTextos() {
        toolbar.setTitle(Utilitarios.mayusculas(getString(R.string.capturafoto_lbl_titulo),
                Preferencia.isMayuscula()));

        camara.setText(Utilitarios.mayusculas(getString(R.string.capturafoto_lbl_camara),
                Preferencia.isMayuscula()));

        galeria.setText(Utilitarios.mayusculas(getString(R.string.capturafoto_lbl_galeria),
                Preferencia.isMayuscula()));
    }

    /**
     * Resolves the two color resource ids and applies them as background and text color.
     */
    private void modificarTextView(TextView vista, int fondo, int texto) {
        vista.setBackgroundColor(getApplicationContext().getResources().getColor(fondo));
        vista.setTextColor(getApplicationContext().getResources().getColor(texto));
    }

    /**
     * Blocks the calling thread for the given milliseconds. An interruption is printed and ends
     * the wait early.
     */
    private void delay(int milisegundos) {
        try {
            Thread.sleep(milisegundos);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
