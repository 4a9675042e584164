/*
 * Places one figure image as a child of a fixed dp size across the layout, by the figure's bearing
 * minus an offset. setFigura creates the child from the figure's numeric id and converts the fixed
 * size to pixels. Each cambiarPosicion call moves the child and writes its rectangle into the
 * figure. recycle removes the child.
 */
package calnodor.com.app.interfaz.mis_controles;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import calnodor.com.app.modelo.PartidaFigura;

public class VistaPista extends RelativeLayout {
	
	private double OFFSET = 0;
	
	private double screenWidth = 0;
	private double screenHeight = 0;
	
	//EN DP. Necesito transformarlos a pixel "Math.round(SIZE*scale)" porque son independientes a la densidad del dispositivo sino.
	private static int SIZE_ANCHO = 250; 
	private static int SIZE_ALTO = 150;
	
	private float sizeAlto;
	private float sizeAncho;
	
	private Context cont;
	
	private ImageViewPista ivp;
	private PartidaFigura partidaFigura;
	
	private boolean listo = false;
	private float x = 0;
	private float y = 0;
	

	public VistaPista(Context context,Paint paint){
		super(context);
	}
	
    public VistaPista(Context context, AttributeSet attrs) {
        super(context, attrs);
        cont = context;
    }
    
	public void setAncho(double ancho){
		this.screenWidth = ancho;
	}
    
	public void setAlto(double alto){
		this.screenHeight = alto;
	}    
	
	public void setFigura(PartidaFigura partidaFigura){
		
		try {
			this.partidaFigura = partidaFigura;
			
			ivp = new ImageViewPista(cont);
			// The figure id is parsed as an int; a parse failure or any other exception is logged
			// and leaves listo false.
			ivp.setImage(Integer.parseInt(this.partidaFigura.getFigura().getIdFigura()));
			
			this.addView(ivp);
			
			float scale = getResources().getDisplayMetrics().density;
			// At density 1.5 the fixed 250 by 150 dp becomes 375 by 225 pixels.
			sizeAlto = Math.round(SIZE_ALTO*scale);
			sizeAncho = Math.round(SIZE_ANCHO*scale);
			
			listo = true;
		}
		catch(Exception e){
			Log.d("####", "ERROR setFigura() VISTA PISTA: " + e.getMessage());
			listo = false;
		}
	}
	
	public void setOffset(float offset){
		OFFSET = offset;
	}
	
	public void recycle(){
		
		// Clearing listo first keeps cambiarPosicion from using ivp after it is removed.
		listo= false;
		
		if(ivp != null){
			
			this.removeView(ivp);
			
			ivp = null;
			
		}
		
	}
	
    public void cambiarPosicion(){
        
        if(listo){    	
        	float x = 0, y = 0;
        
			double angulo = 0.0;
			
			// A negative difference wraps into 0..360, so bearing 0 with offset 90 gives 270.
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
			
			// One layout width spans 90 degrees; half the child width is subtracted so the
			// bearing's spot lands on the child's centre.
			double screenWidth_div_90 = this.screenWidth/90;
			
			double dx = screenWidth_div_90*angulo;

			float xOffset = sizeAncho/2;
			dx = dx - xOffset;
			
			// With width 900 and half-width 150, angle 10 gives dx -50 and x 400. Angles from 315
			// wrap to the left of centre, and the others place x nine widths out.
			if(angulo <= 45){
				x = (float) ((this.screenWidth / 2) + dx);
			}
			else if(angulo >= 315){
				x = (float) (this.screenWidth/2 - (this.screenWidth * 4 - dx));
			}
			else {
				x = (float) (this.screenWidth * 9);
			}
			
			// The child is centred vertically, so height 1000 with a 225-pixel child gives y
			// 387.5.
			y = (float) (this.screenHeight - sizeAlto)/2;
			
			//Guardar coordenadas de la esquina superior izq. e inf derecha
			
			this.ivp.setX(x);
			this.ivp.setY(y);
			
			partidaFigura.getFigura().setX1(x);
			partidaFigura.getFigura().setX2(x+sizeAncho);
			
			partidaFigura.getFigura().setY1(y);
			partidaFigura.getFigura().setY2(y+sizeAlto);
			
        }
    }    
}
