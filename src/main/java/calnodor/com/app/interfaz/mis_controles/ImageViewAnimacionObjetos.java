/*
 * Image view that shows a frame-animation drawable as its background at a size given in dp and
 * starts it at once; detenerAnimacion stops it.
 */
package calnodor.com.app.interfaz.mis_controles;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

/**
 * Clase ImageViewAnimacionObjetos que permite animar un fondo descrito en un drawable.
 */
public class ImageViewAnimacionObjetos extends AppCompatImageView{
    private AnimationDrawable animation = null;

    public ImageViewAnimacionObjetos(Context context) {
        super(context);
    }

    public ImageViewAnimacionObjetos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewAnimacionObjetos(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * alto and ancho are in dp and are converted to pixels with the display density, so 100 dp at
     * density 2.0 becomes 200 px. The background must be an AnimationDrawable; otherwise the
     * ClassCastException is caught and only logged.
     */
    public void setImage(int imageid, int alto, int ancho){
        try{
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setLayoutParams(params);
            final float scale = getResources().getDisplayMetrics().density;
            float mHeightInPixels = Math.round(alto * scale);
            float mWidthInPixels = Math.round(ancho * scale);

            this.getLayoutParams().height = (int) mHeightInPixels;
            this.getLayoutParams().width = (int) mWidthInPixels;
            this.setBackgroundResource(imageid);
            animation = (AnimationDrawable) this.getBackground();
            animation.start();
        }
        catch(Exception e){
            Log.d("#####", "EROROR: " + e.getMessage());
        }
    }

    public void detenerAnimacion(){
        // Requires an earlier setImage that succeeded, because animation is still null otherwise.
        animation.stop();
    }
}
