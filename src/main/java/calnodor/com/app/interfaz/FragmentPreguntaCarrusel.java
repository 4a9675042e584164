/*
 * Shows one option text as a page of a carousel, built through newInstance, which passes the text
 * in the argument Bundle under "opcion". onCreate reads the text back and onCreateView displays
 * it, in capitals when the uppercase preference is on. A tap reads the text aloud when voice is
 * enabled, and onDestroy stops any speech still playing.
 */
package calnodor.com.app.interfaz;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import calnodor.com.app.R;
import calnodor.com.app.interfaz.mis_controles.Hablar;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Utilitarios;

import java.util.Locale;

public class FragmentPreguntaCarrusel extends Fragment {

    private String opcion; //descripcion de la opcion

    public static FragmentPreguntaCarrusel newInstance(String opcion, Context context) {
        FragmentPreguntaCarrusel fragmentPreguntaCarrusel = new FragmentPreguntaCarrusel();
        Bundle b = new Bundle();
        b.putString("opcion", opcion);
        fragmentPreguntaCarrusel.setArguments(b);
        // Keeps this fragment instance across configuration changes, so the opcion field is kept
        // along with it.
        fragmentPreguntaCarrusel.setRetainInstance(true);
        return fragmentPreguntaCarrusel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to an empty text when no arguments were set, so a missing Bundle does not
        // leave opcion null for the display and lowercasing.
        opcion = (getArguments() != null) ? getArguments().getString("opcion") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.preguntacarrusel_item, container, false);
        ((TextView) root.findViewById(R.id.preguntacarrusel_lbl_dato)).setText(
                Utilitarios.mayusculas(opcion, Preferencia.isMayuscula()));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Preferencia.isVoz()){
                    // Speaks the lowercased raw option rather than the possibly uppercased label.
                    // QUEUE_FLUSH drops any speech still queued.
                    Hablar.leer(opcion.toLowerCase(Locale.getDefault()), TextToSpeech.QUEUE_FLUSH);
                }
            }
        });
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Hablar.detener();
    }
}
