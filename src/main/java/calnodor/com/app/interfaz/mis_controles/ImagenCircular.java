/*
 * Glide transformation that keeps the centered square of an image and paints it as a filled circle
 * on a square bitmap. outWidth and outHeight are ignored, so the side of the result equals the
 * shorter side of the source. getId returns the class name, which Glide uses as this
 * transformation's cache key.
 */
package calnodor.com.app.interfaz.mis_controles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Clase ImagenCircular
 * Recorta la imagen en forma de circulo para Glide
 *
 */
public class ImagenCircular extends BitmapTransformation {

    public ImagenCircular(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // For a 300x200 source, size is 200, x is 50 and y is 0, so the middle 200x200 square is
        // kept.
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        int x = (toTransform.getWidth() - size) / 2;
        int y = (toTransform.getHeight() - size) / 2;

        Bitmap cuadrado = Bitmap.createBitmap(toTransform, x, y, size, size);

        // A pooled ARGB_8888 bitmap of the same side is reused when Glide has one; otherwise a new
        // one is allocated.
        Bitmap resultado = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (resultado == null) {
            resultado = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(resultado);
        Paint paint = new Paint();
        // The clamped shader maps the square's pixels from the canvas origin, and drawing a circle
        // of radius size/2 centered at (r, r) paints only the inscribed circle; nothing is drawn
        // in the corners.
        paint.setShader(new BitmapShader(cuadrado, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        return resultado;
    }

    @Override
    public String getId() {
        return getClass().getName();
    }
}
