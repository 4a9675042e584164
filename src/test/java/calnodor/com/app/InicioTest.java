/*
 * A fresh install is started at a fixed position, and the test checks that it reaches the
 * registration screen. The screen reached is drawn into a bitmap and saved as target/inicio.png.
 * The image is written before the assertion, so it is saved even when the check fails.
 */
package calnodor.com.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import calnodor.com.app.interfaz.Registro;

// El arranque de la aplicacion en su anfitrion: imprime la pantalla a la que llega y guarda su imagen en target/.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InicioTest {

	@Before
	public void preparar() throws Exception {
		Dispositivo.preparar();
	}

	@After
	public void terminar() throws Exception {
		Dispositivo.terminar();
	}

	@Test
	public void instalacionNuevaLlegaARegistro() throws Exception {
		Activity pantalla = Dispositivo.iniciar(-34.6, -58.4);
		Dispositivo.esperar(1500);
		System.out.println("Pantalla: " + pantalla.getClass().getSimpleName());
		View v = pantalla.getWindow().getDecorView();
		// Bitmap.createBitmap rejects zero sizes, so an unmeasured view still yields a 1×1 image.
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The target directory must already exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream(new File("target", "inicio.png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals(Registro.class, pantalla.getClass());
	}
}
