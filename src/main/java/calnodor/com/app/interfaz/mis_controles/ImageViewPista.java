/*
 * Image view that shows a hint drawable as its background at a fixed 150 by 250 dp size, converted
 * to pixels.
 */
package calnodor.com.app.interfaz.mis_controles;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

/**
 * Clase ImageViewPista
 * Permite mostrar la pista
 *
 */
public class ImageViewPista extends AppCompatImageView {

    /**
     * Both sizes are in dp; setImage multiplies them by the display density.
     */
    private static int SIZE_ALTO = 150;
    private static int SIZE_ANCHO = 250;

    public ImageViewPista(Context context) {
        super(context);
    }

    public ImageViewPista(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewPista(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImage(int id){
        try{
            // These WRAP_CONTENT params are replaced right after by an explicit pixel height and
            // width.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setLayoutParams(params);
            // At density 1.5 the view becomes 225 px high and 375 px wide. Any exception is caught
            // and logged.
            final float scale = getResources().getDisplayMetrics().density;
            float mHeightInPixels = Math.round(SIZE_ALTO * scale);
            float mWidthInPixels = Math.round(SIZE_ANCHO * scale);

            this.getLayoutParams().height = (int) mHeightInPixels;
            this.getLayoutParams().width = (int) mWidthInPixels;
            this.setBackgroundResource(id);
        }
        catch(Exception e){
            Log.d("#####", "EROROR: " + e.getMessage());
        }
    }
}
