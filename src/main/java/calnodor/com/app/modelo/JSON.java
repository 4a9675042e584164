/*
 * Sends url-encoded POST requests to the game server's web service endpoints and turns each reply
 * into a simple Java value. Every method builds its own DefaultHttpClient and passes its endpoint
 * through direccion, so the servidor.url system property can redirect the host. It then runs the
 * request synchronously on the calling thread and reads the body as a string. Failure is reported
 * through fallback results: an empty or partial list, false, {-1, -1} or -1. Three of the four
 * methods catch every Exception; enviarDatosServer catches only checked ones.
 */
package calnodor.com.app.modelo;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSON {
	
	/**
	 * Posts sixteen registration fields and expects a JSON array whose elements 0 to 4 each carry
	 * one int, under the keys id, idUser, accesos, tipo and demo in that order; those ints come
	 * back as strings in the same order. getInt throws on a missing or non-numeric key, so the
	 * list keeps only what was added before that point: a reply lacking tipo in element 3 yields
	 * three entries. An empty body or a network error yields an empty list.
	 */
	public static List<String> nuevoRegistro(int idJuego, String nombre, String imei, String numeroSerie, String email1,
			String email2, double latitud, double longitud, String ciudad, String provincia, String pais,
			String fecha, String fabricante, String modelo, String producto, String sdk) 
	{
		 List<String> resultado = new ArrayList<String>();
		 try
		 {
			 HttpClient httpClient = new DefaultHttpClient();
			 HttpPost post = new HttpPost(direccion("https://www.servidor-juego.example/web_services_app/registrar_usuario.php"));
	    
			 // The 1 is only an initial capacity hint; the list grows to hold every pair added.
			 List<NameValuePair> datosPost = new ArrayList<NameValuePair>(1);
			 datosPost.add(new BasicNameValuePair("idJuego", String.valueOf(idJuego)));
			 datosPost.add(new BasicNameValuePair("nombre", nombre));
			 datosPost.add(new BasicNameValuePair("imei", imei));
			 datosPost.add(new BasicNameValuePair("numeroSerie", numeroSerie));
			 datosPost.add(new BasicNameValuePair("email1", email1));
			 datosPost.add(new BasicNameValuePair("email2", email2));
			 datosPost.add(new BasicNameValuePair("latitud", String.valueOf(latitud)));
			 datosPost.add(new BasicNameValuePair("longitud", String.valueOf(longitud)));
			 datosPost.add(new BasicNameValuePair("ciudad", ciudad));
			 datosPost.add(new BasicNameValuePair("provincia", provincia));
			 datosPost.add(new BasicNameValuePair("pais", pais));
			 datosPost.add(new BasicNameValuePair("fecha", fecha));
			 datosPost.add(new BasicNameValuePair("fabricante", fabricante));
			 datosPost.add(new BasicNameValuePair("modelo", modelo));
			 datosPost.add(new BasicNameValuePair("producto", producto));
			 datosPost.add(new BasicNameValuePair("sdk", sdk));
			 post.setEntity(new UrlEncodedFormEntity(datosPost));
			 HttpResponse httpResponse = httpClient.execute(post);
	    			            
			 String devuelve = Utilitarios.convertStreamToString(httpResponse.getEntity().getContent());
			 if (!devuelve.equalsIgnoreCase(""))
			 {
				 try
				 {
					 JSONArray jsonArray = new JSONArray(devuelve);
					 resultado.add(String.valueOf(jsonArray.getJSONObject(0).getInt("id")));
					 resultado.add(String.valueOf(jsonArray.getJSONObject(1).getInt("idUser")));
					 resultado.add(String.valueOf(jsonArray.getJSONObject(2).getInt("accesos")));
					 resultado.add(String.valueOf(jsonArray.getJSONObject(3).getInt("tipo")));
					 resultado.add(String.valueOf(jsonArray.getJSONObject(4).getInt("demo")));
			     }
				 catch(Exception e)
				 {
					 Log.d("####","ERROR nuevoRegistro(): " + e.getMessage());
				 }
			 }
			 else
				 Log.d("####","ERROR nuevoRegistro()");
		 }
		 catch(Exception e)
		 {
			 Log.d("####","ERROR nuevoRegistro(): " + e.getMessage());
		 }
		 return resultado;
    }
	
	/**
	 * Wraps each string as an object with the key dato in one JSON array and sends its text as the
	 * single form field datosServer, so the list a, b goes as [{"dato":"a"},{"dato":"b"}]. The
	 * list must not be null: iterating it throws NullPointerException, which escapes because the
	 * catch blocks cover only checked exceptions.
	 */
	public static boolean enviarDatosServer(List<String> result) {
 		try {
 			DefaultHttpClient httpClient = new DefaultHttpClient();
 			HttpPost httpPost = new HttpPost(direccion("https://www.servidor-juego.example/web_services_app/guardar_datos.php"));
 			JSONArray jsonArray = new JSONArray();
 			for (String res : result) {
 				JSONObject param = new JSONObject();
 				param.put("dato", res);
 				jsonArray.put(param);
 			}
 			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
 			params.add(new BasicNameValuePair("datosServer", jsonArray.toString()));
 			httpPost.setEntity(new UrlEncodedFormEntity(params));

 			HttpResponse resp = httpClient.execute(httpPost);
 			HttpEntity responseEntity = resp.getEntity();
 			
 			String s = EntityUtils.toString(responseEntity);
 			// Success needs the body to be exactly OK, matched case-sensitively and without
 			// trimming, so a reply of ok, or OK followed by a newline, returns false.
 			return s.equals("OK") ? true : false;
 			
 		} catch (JSONException e) {
 			e.printStackTrace();
 		} catch (UnsupportedEncodingException e) {
 			e.printStackTrace();
 		} catch (ClientProtocolException e) {
 			e.printStackTrace();
 		} catch (IOException e) {
 			e.printStackTrace();
 		}
 		return false;
 	}
	
	/**
	 * Returns {estado, accesosDisponibles} read from the datos array of a JSON object reply. Both
	 * slots stay -1 when the request fails, the body is exactly [] or the reply cannot be parsed.
	 */
	public static int[] obtenerEstadoYAccesosUser(int idServer) {
		int res[] = { -1, -1 };
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(direccion("https://www.servidor-juego.example/web_services_app/obtener_estado_y_accesos.php"));

			List<NameValuePair> datosPost = new ArrayList<NameValuePair>(1);
			datosPost.add(new BasicNameValuePair("id", String.valueOf(idServer)));
			post.setEntity(new UrlEncodedFormEntity(datosPost));
			HttpResponse httpResponse = httpClient.execute(post);

			String devuelve = Utilitarios.convertStreamToString(httpResponse.getEntity().getContent());
			// Only the literal body [] skips parsing. Any other body that is not a JSON object
			// makes the JSONObject constructor throw; the inner catch logs it and the -1 defaults
			// are kept.
			if (!devuelve.equals("[]")) {
				try {
					JSONObject jsonObject = new JSONObject(devuelve);

					// optJSONArray returns null when datos is absent or not an array. The length()
					// call then throws, and the inner catch keeps the -1 defaults.
					JSONArray jsonArray = jsonObject.optJSONArray("datos");
					if (jsonArray.length() > 0) {
						// Each row overwrites both slots, so the last row wins: rows with estado 1
						// then 2 give 2. optInt yields 0 for a missing or non-numeric key, so a
						// row without estado sets 0, not -1.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jso = jsonArray.getJSONObject(i);
							res[0] = jso.optInt("estado");
							res[1] = jso.optInt("accesosDisponibles");
						}
					}
				} catch (Exception e) {
					Log.d("####", "ERROR obtenerEstadoYAccesosUser(): " + e.getMessage());
				}
			}
		} catch (Exception e) {
			Log.d("####", "ERROR obtenerEstadoYAccesosUser(): " + e.getMessage());
		}
		return res;
	}

	/**
	 * Posts twenty installation fields and returns the reply body, trimmed and parsed as an int.
	 * Any exception, including a non-numeric body, returns -1, so a server reply of -1 looks the
	 * same as a failure.
	 */
	public static int nuevaInstalacion(int demo, int idUser, int idJuego, String nombre, String imei,
			String numeroSerie, String email1, String email2, double latitud, double longitud, String ciudad,
			String provincia, String pais, String fecha, String fabricante, String modelo, String producto, String sdk,
			String id, String accesosDisponibles) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost post = new HttpPost(direccion("https://www.servidor-juego.example/web_services_app/nueva_instalacion.php"));

			List<NameValuePair> datosPost = new ArrayList<NameValuePair>(1);
			datosPost.add(new BasicNameValuePair("demo", String.valueOf(demo)));
			datosPost.add(new BasicNameValuePair("idUser", String.valueOf(idUser)));
			datosPost.add(new BasicNameValuePair("idJuego", String.valueOf(idJuego)));
			datosPost.add(new BasicNameValuePair("nombre", nombre));
			datosPost.add(new BasicNameValuePair("imei", imei));
			datosPost.add(new BasicNameValuePair("numeroSerie", numeroSerie));
			datosPost.add(new BasicNameValuePair("email1", email1));
			datosPost.add(new BasicNameValuePair("email2", email2));
			datosPost.add(new BasicNameValuePair("latitud", String.valueOf(latitud)));
			datosPost.add(new BasicNameValuePair("longitud", String.valueOf(longitud)));
			datosPost.add(new BasicNameValuePair("ciudad", ciudad));
			datosPost.add(new BasicNameValuePair("provincia", provincia));
			datosPost.add(new BasicNameValuePair("pais", pais));
			datosPost.add(new BasicNameValuePair("fecha", fecha));
			datosPost.add(new BasicNameValuePair("fabricante", fabricante));
			datosPost.add(new BasicNameValuePair("modelo", modelo));
			datosPost.add(new BasicNameValuePair("producto", producto));
			datosPost.add(new BasicNameValuePair("sdk", sdk));
			datosPost.add(new BasicNameValuePair("id", id));
			datosPost.add(new BasicNameValuePair("accesos", accesosDisponibles));
			post.setEntity(new UrlEncodedFormEntity(datosPost));
			HttpResponse httpResponse = httpClient.execute(post);

			String s = EntityUtils.toString(httpResponse.getEntity());
			// Trimming lets a body such as " 42" followed by a newline parse as 42.
			int res = Integer.parseInt(s.toString().trim());

			return res;
		} catch (Exception e) {
			return -1;
		}
	}
	
	// servidor.url, si esta definida, reemplaza el esquema y el host de la direccion
	public static String direccion(String url) {
		String servidor = System.getProperty("servidor.url");
		return servidor == null ? url : url.replaceFirst("https?://[^/]+", servidor);
	}
}
