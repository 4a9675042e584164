/*
 * Image view that draws a bitmap supplied by the caller, shifted down by a vertical offset, over
 * its normal image content once dibujar is enabled. The offset is set with setY(int) and read back
 * with getYMatrix. estado is only stored and returned for callers.
 */
package calnodor.com.app.interfaz.mis_controles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MiImageViewPuntaje extends ImageView {
    private Bitmap imagen = null;
    private boolean dibujar;
    private boolean estado = false;
    private int y;

    public MiImageViewPuntaje(Context context) {
        super(context);
    }

    public MiImageViewPuntaje(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiImageViewPuntaje(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Overloads View.setY(float) instead of overriding it: an int argument stores the draw offset,
     * while a float argument moves the view itself.
     */
    public void setY(int y) {
        this.y = y;
    }

    public int getYMatrix(){
        return  this.y;
    }

    public void setEstado(boolean estado) {
        this.estado = estado;
    }

    public boolean getEstado(){
        return this.estado;
    }

    public void setImagen(Bitmap imagen){
        this.imagen = imagen;
    }

    public void setDibujar(boolean dibujar){
        this.dibujar = dibujar;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        if(dibujar) {
            Matrix transformacion = new Matrix();
            transformacion.setTranslate(0, this.y);
            // imagen must be set and not recycled while dibujar is true, because drawing a null or
            // recycled bitmap throws.
            canvas.drawBitmap(imagen, transformacion, paint);
        }
    }

    public void liberar(){
        // After recycling, dibujar must be false before the next draw, since onDraw would
        // otherwise draw the recycled bitmap.
        if(imagen != null)
            imagen.recycle();
    }

}
