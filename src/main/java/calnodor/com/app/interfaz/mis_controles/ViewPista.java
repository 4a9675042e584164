/*
 * Draws one figure bitmap on a canvas, vertically centred, at a horizontal spot taken from the
 * figure's bearing minus an offset. setAncho and setAlto give the view size, setFigura scales the
 * fig1 source into pista and arms drawing, and onDraw places the bitmap and writes its rectangle
 * back into the figure. liberar recycles the bitmaps once the view is done.
 */
package calnodor.com.app.interfaz.mis_controles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import calnodor.com.app.R;
import calnodor.com.app.modelo.PartidaFigura;

public class ViewPista extends View {
	
	private Paint mPaint = new Paint();
	private double OFFSET = 0;
	
	private double screenWidth = 0;
	private double screenHeight = 0;
	
	private int DIST_MIN = 8;
	private PartidaFigura partidaFigura;
	private Bitmap pista;
	private Bitmap figura1;
	
	private boolean listo = false;
	
	public ViewPista(Context context,Paint paint){
		super(context);
		figura1 = BitmapFactory.decodeResource(getResources(), R.drawable.fig1);
	}
	
    public ViewPista(Context context, AttributeSet attrs) {
        super(context, attrs);
		figura1 = BitmapFactory.decodeResource(getResources(), R.drawable.fig1);
    }
    
	public void setAncho(double ancho){
		this.screenWidth = ancho;
	}
    
	public void setAlto(double alto){
		this.screenHeight = alto;
	}  
	   
	/**
	 * Any earlier scaled bitmap is recycled before a new one is built; a null figure leaves pista
	 * and listo unchanged.
	 */
	public void setFigura(PartidaFigura partidaFigura){
		this.partidaFigura = partidaFigura;
		
		if(this.partidaFigura != null){
			
			if(pista != null){
				pista.recycle();
				pista = null;
			}
			
			int idFigura = Integer.parseInt(this.partidaFigura.getFigura().getIdFigura());
			
			// Only fig1 produces a scaled bitmap; with any other id nothing is drawn.
			if(idFigura == R.drawable.fig1){
				// The scale makes the bitmap 85 percent of the view width: with screenWidth 1000
				// and a 200-pixel source, (1000 - 150) / 200 = 4.25, giving 850 pixels. setAncho
				// must run first, since a zero width gives a zero-size bitmap, which Bitmap
				// creation rejects.
				double escala = obtenerEscalaFigura(figura1.getWidth(),this.partidaFigura.getFigura().getDistancia());
				this.pista = Bitmap.createScaledBitmap(figura1,
						(int) (figura1.getWidth() * escala),
						(int) (figura1.getHeight() * escala), false);
			}
			
			listo = pista != null;
		}		
	}
	
	public void setListo(boolean value){
		listo = value;
	}
	
	private double obtenerEscalaFigura(double tamano, double distancia){
		return (this.screenWidth - ((this.screenWidth * 15)/100)) / tamano;
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if(listo){ 
        	float x = 0,y = 0;
    	
			double angulo = 0.0;
			
			// A negative difference wraps into 0..360: bearing 10 with offset 30 gives -20, then
			// 340.
			angulo = partidaFigura.getFigura().getRumbo() - OFFSET;
			
			if (angulo < 0)
				angulo = (360 + angulo) % 360;
			
			double hipotenusa = partidaFigura.getFigura().getDistancia();
			
			double cateto2 = hipotenusa*Math.sin(Math.toRadians(angulo));
			
			double cateto1 = Math.sqrt(Math.pow(hipotenusa,2) - Math.pow(cateto2,2));
			
			int Dx = 0,Dy = 0;
			
			if(angulo <= 90) {
				Dx = 1; Dy = 1;
			}
			else if(angulo > 90 && angulo <270) {
				Dx = -1; Dy = 1;
			}
			else if(angulo == 270){
				Dx = 0; Dy = 1;
			}
			else if(angulo > 270 && angulo < 360){
				Dx = 1; Dy = 1;
			}
			
			// One view width spans 90 degrees, so each degree moves the bitmap screenWidth/90
			// pixels, and subtracting half its width centres it on that spot.
			double screenWidth_div_90 = this.screenWidth/90;
			
			double dx = screenWidth_div_90*angulo;

			int xOffset = pista.getWidth()/2;
			int yOffset = pista.getHeight()/2;
			
			dx = dx - xOffset;
			
			// Angles up to 45 fall right of centre, and angles from 315 wrap to the left: with
			// width 900 and a half-bitmap of 100, angle 340 gives dx 3300 and x = 450 - (3600 -
			// 3300) = 150. Any other angle puts x nine widths out, past the right edge.
			if(angulo <= 45){
				x = (float) ((this.screenWidth / 2) + dx);
			}
			else if(angulo >= 315){
				x = (float) (this.screenWidth/2 - (this.screenWidth * 4 - dx));
			}
			else {
				x = (float) (this.screenWidth * 9);
			}
			
			y = (float) (this.screenHeight - pista.getHeight())/2;
			
			//Guardar coordenadas de la esquina superior izq. inf derecha
			partidaFigura.getFigura().setX1(x);
			partidaFigura.getFigura().setX2(x+pista.getWidth());
			
			partidaFigura.getFigura().setY1(y);
			partidaFigura.getFigura().setY2(y+pista.getHeight());
			
			canvas.drawBitmap(pista, x, y, mPaint);

        }
    }
    
	public void setOffset(float offset){
		OFFSET = offset;
	}

	/**
	 * Recycles both the scaled bitmap and the fig1 source, so neither setFigura nor onDraw can use
	 * them after this call.
	 */
	public void liberar(){

		if(this.pista != null){
			this.pista.recycle();
		}
		
		if(this.figura1 != null){
			this.figura1.recycle();
		}
		
	}
}
