/*
 * Shows one animated element as a child view placed across the layout by the element's bearing
 * minus an offset. setPartidaElemento creates the child and works out its pixel size, and each
 * cambiarPosicion call moves the child and stores its rectangle on the element. pararAnimacion
 * removes and stops the child.
 */
package calnodor.com.app.interfaz.mis_controles;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import calnodor.com.app.modelo.PartidaElemento;

public class VistaObjeto extends RelativeLayout {
	
	private double OFFSET = 0;
	
	private double screenWidth = 0;
	private double screenHeight = 0;
	
	private float sizeAlto;
	private float sizeAncho;
	
	private Context cont;
	
	private ImageViewAnimacionObjetos iv;
	private PartidaElemento partidaElemento;
	
	private boolean listo = false;
	private float x = 0;
	private float y = 0;
	

	public VistaObjeto(Context context,Paint paint){
		super(context);		
	}
	
    public VistaObjeto(Context context, AttributeSet attrs) {
        super(context, attrs);
        cont = context;
    }
    
	public void setAncho(double ancho){
		this.screenWidth = ancho;
	}
    
	public void setAlto(double alto){
		this.screenHeight = alto;
	}    
	
	/**
	 * Any exception while building the child leaves listo false, so cambiarPosicion does nothing.
	 */
	public void setPartidaElemento(PartidaElemento p){
		try {
			partidaElemento = p;
			
			iv = new ImageViewAnimacionObjetos(cont);
			iv.setImage(partidaElemento.getElemento().getIdDrawable(),
					partidaElemento.getElemento().getAlto(),
					partidaElemento.getElemento().getAncho());
			
			this.addView(iv);
			
			// The element's size is in dp and is turned into pixels: alto 50 at density 2 becomes
			// 100.
			float scale = getResources().getDisplayMetrics().density;
			sizeAlto = Math.round(partidaElemento.getElemento().getAlto()*scale);
			sizeAncho = Math.round(partidaElemento.getElemento().getAncho()*scale);
			
			listo = true;
		}
		catch(Exception e){
			listo = false;
		}
	}
	
	public void setOffset(float offset){
		OFFSET = offset;
	}
	
	public void pararAnimacion(){
		
		// listo is cleared first so later cambiarPosicion calls stop touching the removed child.
		listo = false;
		
		if(iv != null){
			
			this.removeView(iv);
			
			iv.detenerAnimacion();
			iv = null;
			
		}
		
	}
	
    public void cambiarPosicion(){
        
        if(listo){
        	float x = 0, y = 0;
    	
			double angulo = 0.0;
			
			// A negative difference wraps into 0..360, so bearing 5 with offset 20 gives 345.
			angulo = partidaElemento.getRumbo() - OFFSET;
			
			if (angulo < 0)
				angulo = (360 + angulo) % 360;
			
			double hipotenusa = partidaElemento.getDistancia();
			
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
			
			// Ninety degrees span one layout width; half the child width is taken off so its
			// centre sits on the bearing's spot.
			double screenWidth_div_90 = this.screenWidth/90;
			
			double dx = screenWidth_div_90*angulo;

			float xOffset = sizeAncho/2;
			dx = dx - xOffset;
			
			// At width 900 with a half-width of 50, angle 30 gives dx 250 and x 700. Angles from
			// 315 wrap to the left, and the others place x nine widths out.
			if(angulo <= 45){
				x = (float) ((this.screenWidth / 2) + dx);
			}
			else if(angulo >= 315){
				x = (float) (this.screenWidth/2 - (this.screenWidth * 4 - dx));
			}
			else {
				x = (float) (this.screenWidth * 9);
			}
			
			y = (float) (this.screenHeight - sizeAlto)/2;
			
			//Guardar coordenadas de la esquina superior izq. e inf derecha
			iv.setX(x);
			iv.setY(y);
			
			partidaElemento.setX1(x);
			partidaElemento.setX2(x+sizeAncho);
			
			partidaElemento.setY1(y);
			partidaElemento.setY2(y+sizeAlto);
			
        }
    }    
}
