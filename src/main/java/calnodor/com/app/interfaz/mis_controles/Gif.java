/*
 * Custom view that plays a GIF raw resource through android.graphics.Movie, scaled to a requested
 * size. inicializarElemento decodes the resource and computes the scale. Drawing starts only after
 * setComenzar(true), and each onDraw sets the movie time from elapsed uptime and invalidates to
 * request the next frame. With unaVez set it plays a single pass, then sets listo, after which the
 * next draw drops the Movie.
 */
package calnodor.com.app.interfaz.mis_controles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Dibuja un Gif sobre una vista.
 *
 */
public class Gif extends View {
    /**
     * unaVez selects single-pass playback, listo marks that the pass has finished and stops
     * drawing, and comenzar gates the start of playback.
     */
    private boolean unaVez = false;
    private boolean listo = false;
    private boolean comenzar = false;
    private float escalaW, escalaH;
    private Movie gif = null;
    private int duracion;
    private int relTime;
    /**
     * Uptime of the first drawn frame. A value of 0 means playback has not begun, and it is never
     * reset once set.
     */
    private long movieStart;

    public boolean isUnaVez() {
        return unaVez;
    }
    public boolean isListo() {
        return listo;
    }
    public void setUnaVez(boolean unaVez) {
        this.unaVez = unaVez;
    }
    public void setListo(boolean listo) {
        this.listo = listo;
    }
    public void setComenzar(boolean comenzar){ this.comenzar = comenzar;}
    public int getDuracion(){return duracion;}
    public int getRelTime(){return relTime;}

    public Gif(Context context) {
        super(context);
    }
    public Gif(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public Gif(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
    }

    public void inicializarElemento(int idRecurso, float anchoDeseado, float altoDeseado){
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        try {
            InputStream is = getContext().getResources().openRawResource(idRecurso);
            gif = Movie.decodeStream(is);
            duracion = gif.duration();
            is.close();
            // Maps the GIF's pixel size onto the requested size: a 100 px wide GIF with
            // anchoDeseado 300 gives escalaW 3. If decoding yields null, the exception is
            // swallowed, gif stays null and nothing is drawn.
            escalaW = anchoDeseado / (float) gif.width();
            escalaH = altoDeseado / (float) gif.height();
        } catch (Exception e) {

        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        super.onDraw(canvas);
        if(!listo) {
            if (gif != null) {
                if(comenzar) {
                    long now = SystemClock.uptimeMillis();
                    if (movieStart == 0)
                        movieStart = now;
                    // Elapsed time wraps modulo the duration: with a duration of 1000 ms and 2300
                    // ms elapsed, relTime is 300.
                    relTime = (int) ((now - movieStart) % gif.duration());
                    // In single-pass mode a time within the last 50 ms snaps to the full duration.
                    // For example, 970 of 1000 becomes 1000, so the check below sets listo instead
                    // of invalidating.
                    if(unaVez && relTime > gif.duration()-50)
                        relTime = gif.duration();
                    gif.setTime(relTime);
                    float x = 0, y = 0;
                    canvas.scale(escalaW, escalaH, x, y);
                    gif.draw(canvas, x, y, new Paint());
                    if (unaVez) {
                        if (relTime < gif.duration())
                            invalidate();
                        else
                            listo = true;
                    }
                    else
                        invalidate();
                }
            }
        }
        else {
            // Once the pass has ended the Movie is dropped, so setListo(false) alone draws nothing
            // until inicializarElemento runs again.
            gif = null;
        }
    }
}
