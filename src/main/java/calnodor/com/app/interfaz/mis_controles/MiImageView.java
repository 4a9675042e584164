/*
 * Draws counting figures on a grid made by splitting the canvas into filas rows and columnas
 * columns. Callers set the grid size, the question id, the counts valor1 and valor2, and the image
 * as a resource id in text, then enable dibujar. onDraw renders only for question ids 5 and 6.
 * Question 6 draws valor1 centered copies in the second row. Question 5 draws valor1 copies in the
 * first row, a plus sign in the second and valor2 copies in the third. Each figure is decoded,
 * scaled to one cell, drawn and recycled within the same draw.
 */
package calnodor.com.app.interfaz.mis_controles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import calnodor.com.app.R;

/**
 * Controlador que permite dibujar en un canvas una serie de figuras similares con sus respectivos colores
 *
 */
public class MiImageView extends AppCompatImageView {
    /**
     * Default to 1, so the cell-size divisions in onDraw have a nonzero divisor until a caller
     * sets other values.
     */
    private int filas = 1, columnas = 1;
    private int idPregunta = 0;
    private int[][] colores;
    private int ancho = 0, alto = 0;
    private boolean dibujar;
    /**
     * Holds a drawable resource id as text, which onDraw parses with Integer.parseInt.
     */
    private String imagen;
    private String[][] imagenes;
    private int c, f;
    private int valor1, valor2;
    private Bitmap figuraMostrar = null;

    public MiImageView(Context context) {
        super(context);
    }
    public MiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDibujar(boolean dibujar){
        this.dibujar = dibujar;
    }

    public void setFilas(int filas){
        this.filas = filas;
    }

    public void setIdPregunta(int id){
        this.idPregunta = id;
    }

    public void setColumnas(int columnas){
        this.columnas = columnas;
    }

    public void setImagenes(String[][] imagenes) {
        this.imagenes = imagenes;
    }

    public void setColores(int[][] colores){
        this.colores = colores;
    }

    public void setImagen(String imagen){
        this.imagen = imagen;
    }
    public void setValor1(int num){this.valor1 = num;}
    public void setValor2(int num){this.valor2 = num;}

    /* Permite cambiar de color una imagen */
    public Bitmap cambiarColorImagen(Bitmap imagen, int color) {
        int[] allpixels = new int[imagen.getHeight() * imagen.getWidth()];
        imagen.getPixels(allpixels, 0, imagen.getWidth(), 0, 0, imagen.getWidth(), imagen.getHeight());
        for (int i = 0; i < allpixels.length; i++)
            if (Color.red(allpixels[i]) > 240)
                allpixels[i] = getResources().getColor(color);

        imagen.setPixels(allpixels, 0, imagen.getWidth(), 0, 0, imagen.getWidth(), imagen.getHeight());
        return imagen;
    }



    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        if(dibujar) {
            // Cell size in pixels. A 900 px wide canvas with 9 columns gives 100 px cells, and
            // integer division drops any remainder.
            ancho = canvas.getWidth() / columnas;
            alto = canvas.getHeight() / filas;
            int posX = 0;
            int posY = 0;
            if(idPregunta==5 || idPregunta==6){
                double escalaW = 0;
                double escalaH = 0;
                // Recycles the bitmap left from the previous pass before a new one is decoded.
                if(figuraMostrar != null)
                    figuraMostrar.recycle();
                if(idPregunta==6) {
                    posY = posY + alto;
                    int idRecurso = Integer.parseInt(imagen);
                    figuraMostrar = BitmapFactory.decodeResource(getResources(), idRecurso);
                    escalaH = obtenerEscalaAlto(alto, figuraMostrar.getHeight());
                    escalaW = obtenerEscalaAncho(ancho, figuraMostrar.getWidth());
                    // Scales the figure to exactly one cell: a 50 px wide image in a 100 px cell
                    // gets escalaW 2.0 and is drawn 100 px wide.
                    figuraMostrar = Bitmap.createScaledBitmap(figuraMostrar, (int) (figuraMostrar.getWidth() * escalaW), (int) (figuraMostrar.getHeight() * escalaH), true);
                    // Centers valor1 figures among the columns. With 9 columns and valor1 3,
                    // posCentro is 3, and columns 3 to 5 are drawn at x = 300, 400 and 500 for 100
                    // px cells. With an even leftover, as in 8 columns, the extra empty column
                    // falls on the right.
                    int posCentro = (columnas - this.valor1) / 2;
                    int acumulado=0;
                    for (int j = 0; j < columnas; j++) {
                        if ((j >= posCentro) && (j <= (valor1 - 1) + posCentro))
                            canvas.drawBitmap(figuraMostrar, acumulado, posY, paint);
                        acumulado +=ancho;
                    }
                    figuraMostrar.recycle();
                }
                else {
                    // A zero count skips drawing the top row, but posY still advances below, so
                    // the later rows keep their places.
                    if(this.valor1!=0) {
                        int idRecurso = Integer.parseInt(imagen);
                        figuraMostrar = BitmapFactory.decodeResource(getResources(), idRecurso);
                        escalaH = obtenerEscalaAlto(alto, figuraMostrar.getHeight());
                        escalaW = obtenerEscalaAncho(ancho, figuraMostrar.getWidth());
                        figuraMostrar = Bitmap.createScaledBitmap(figuraMostrar, (int) (figuraMostrar.getWidth() * escalaW), (int) (figuraMostrar.getHeight() * escalaH), true);
                        int posCentro = (columnas - this.valor1) / 2;
                        int acumulado=0;
                        for (int j = 0; j < columnas; j++) {
                            if ((j >= posCentro) && (j <= (valor1 - 1) + posCentro))
                                canvas.drawBitmap(figuraMostrar, acumulado, posY, paint);
                            acumulado+=ancho;
                        }
                        figuraMostrar.recycle();
                    }
                    posY = posY + alto;
                    int idRecurso = R.drawable.mas;
                    figuraMostrar = BitmapFactory.decodeResource(getResources(), idRecurso);
                    // The plus sign is scaled to half a cell high and one cell wide. Offsetting it
                    // by half its height centers it vertically, so with alto 100 the 50 px sign
                    // starts 25 px into the row. Its x is fixed at four and a half cells and does
                    // not depend on columnas.
                    escalaH = obtenerEscalaAlto(alto/2, figuraMostrar.getHeight());
                    escalaW = obtenerEscalaAncho(ancho, figuraMostrar.getWidth());
                    figuraMostrar = Bitmap.createScaledBitmap(figuraMostrar, (int) (figuraMostrar.getWidth() * escalaW), (int) (figuraMostrar.getHeight() * escalaH), true);
                    canvas.drawBitmap(figuraMostrar, posX + ancho*4 +(figuraMostrar.getWidth())/2, posY + (figuraMostrar.getHeight())/2, paint);
                    figuraMostrar.recycle();
                    posY = posY + alto;

                    if(this.valor2!=0) {
                        idRecurso = Integer.parseInt(imagen);
                        figuraMostrar = BitmapFactory.decodeResource(getResources(), idRecurso);
                        escalaH = obtenerEscalaAlto(alto, figuraMostrar.getHeight());
                        escalaW = obtenerEscalaAncho(ancho, figuraMostrar.getWidth());
                        figuraMostrar = Bitmap.createScaledBitmap(figuraMostrar, (int) (figuraMostrar.getWidth() * escalaW), (int) (figuraMostrar.getHeight() * escalaH), true);
                        int posCentro = (columnas - this.valor2) / 2;
                        int acumulado = 0;
                        for (int j = 0; j < columnas; j++) {
                            if ((j >= posCentro) && (j <= (valor2 - 1) + posCentro))
                                canvas.drawBitmap(figuraMostrar, acumulado, posY, paint);
                            acumulado+=ancho;
                        }
                        figuraMostrar.recycle();
                    }
                }
            }
        }
    }

    private double obtenerEscalaAlto(int heightDeseado, int heightOriginal){
        return (heightDeseado * 1.0) / (heightOriginal * 1.0);
    }

    private double obtenerEscalaAncho(int widthDeseado, int widthOriginal){
        return (widthDeseado * 1.0) / (widthOriginal * 1.0);
    }

    /**
     * Recycles the last decoded figure. onDraw already recycles each figure after drawing it.
     */
    public void liberar(){
        if(figuraMostrar != null)
            figuraMostrar.recycle();
    }
}
