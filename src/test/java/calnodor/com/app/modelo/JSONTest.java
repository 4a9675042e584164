/*
 * Checks that JSON's two server calls return failure values, rather than throwing, when the
 * configured server has nothing listening.
 */
package calnodor.com.app.modelo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONTest {

	@After
	public void terminar() {
		System.clearProperty("servidor.url");
	}

	@Test
	public void servidorSinRespuesta() throws Exception {
		// Port 0 lets the system choose a free port. Closing it at once leaves no listener there,
		// so servidor.url points at a dead address.
		ServerSocket socket = new ServerSocket(0);
		int puerto = socket.getLocalPort();
		socket.close();
		System.setProperty("servidor.url", "http://127.0.0.1:" + puerto);
		assertArrayEquals(new int[] { -1, -1 }, JSON.obtenerEstadoYAccesosUser(1));
		assertFalse(JSON.enviarDatosServer(Arrays.asList("UPDATE usuarios SET estado=1")));
	}
}
