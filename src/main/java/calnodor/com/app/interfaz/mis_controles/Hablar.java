package calnodor.com.app.interfaz.mis_controles;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import calnodor.com.app.modelo.Configuracion;

import java.util.Locale;

/**
* Clase Hablar
* Permite que los recursos de textos sean interpretados a voz.
* Configurada para el idioma del Configuracion.
*
*/
public class Hablar implements TextToSpeech.OnInitListener{
    private static Hablar hablar = null;
    private static TextToSpeech tts;
    private static boolean listo = false;

    /* Clase es Singleton */
    public static synchronized void Inicializar(Context ctx) {
        if (hablar == null) {
            hablar = new Hablar(ctx);
        }
    }

    /* Inicializa TextToSpeech*/
    private Hablar(Context ctx){
        tts = new TextToSpeech(ctx, this, "com.google.android.tts");
    }

    public static TextToSpeech getHablar(){
        return tts;
    }

    /* Cuando inicializa llama al metodo setIdioma con el idioma de la configuración */
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS)
            setIdioma(Configuracion.getLocale());
        else
            listo = false;
    }

    public static void setIdioma(String idioma){
        try{
            tts.setLanguage(new Locale(idioma.substring(0, 3), idioma.substring(4)));
        }
        catch(Exception e){

        }
        listo = true;
    }

    /* Lee un texto, tiene dos modos donde el modo QUEUE_FLUSH interrumpe la conversación y lee el nuevo texto, QUEUE_ADD el nuevo texto es encolado. */
    public static void leer(String texto, int modo){
        if(listo)
            tts.speak(texto, modo, null);
    }


    /* Agrega una pausa de tiempo para la interpretación */
    public static void pausa(int milisegundos){
        tts.playSilence(milisegundos, TextToSpeech.QUEUE_ADD, null);
    }

    /* Detiene la reproducción*/
    public static void detener(){
        tts.stop();
    }

    /* Libera recursos */
    public static void destruir(){
        tts.shutdown();
    }

    /* Verifica si se encuentra en ejecución */
    public static boolean estaHablando() {
        if(tts.isSpeaking())
            return true;
        else
            return false;
    }
}
