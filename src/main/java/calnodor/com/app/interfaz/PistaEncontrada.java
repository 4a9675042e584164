/*
 * Full-screen confirmation that plays an applause asset as soon as it opens. On accept it plays a
 * click, waits 150 ms and returns RESULT_OK to the activity that started it. The click player is
 * created in onResume and released in onPause, and the applause player is stopped and released in
 * onPause too.
 */
package calnodor.com.app.interfaz;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import calnodor.com.app.R;

public class PistaEncontrada extends AppCompatActivity {
    private Button aceptar;

    private MediaPlayer mpOk,mp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pista_encontrada);

        aceptar = (Button)findViewById(R.id.pistaencontrada_btn_aceptar);

        aplausos();

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpOk.start();
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent();
                // The intent is empty, so the caller only learns that the screen was accepted.
                setResult(RESULT_OK,intent);
                finish();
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

        if(mp!=null){
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    /**
     * Any failure opening, preparing or starting the asset is logged, and the screen still works
     * without sound.
     */
    private void aplausos(){
        try{
            mp = new MediaPlayer();
            final AssetFileDescriptor descriptor = getAssets().openFd("pista_encontrada.mp3");
            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            mp.prepare();
            mp.start();
        }
        catch (Exception ex){
            Log.d("####","ERROR APLAUSOS: "+ex.getMessage());
        }
    }
}
