/*
 * Camera preview surface. The constructor registers the view as its own holder callback.
 * surfaceCreated opens the default camera, rotates its preview 90 degrees clockwise, attaches it
 * to the surface and starts it, and surfaceDestroyed stops and releases it. Any exception during
 * setup is only logged.
 */
package calnodor.com.app.interfaz.mis_controles;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Clase Camara
 * Muestra la vista previa de la camara mientras esta en pantalla
 *
 */
public class Camara extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Non-null from a successful Camera.open until surfaceDestroyed; it is set to null after
     * release, so a later destroy does nothing.
     */
    private Camera camera;

    public Camara(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d("#######", "ERROR CAMARA: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
