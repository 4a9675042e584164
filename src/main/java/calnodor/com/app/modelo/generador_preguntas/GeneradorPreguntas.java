/*
 * Builds randomized quiz questions from localized CSV resources and the question types stored in
 * Preferencia, keeping all state in static fields. setContext must run first: it stores the
 * Context and loads the image tables, colour names and question texts for the current language.
 * generarFiltros then turns the selected types into tiposPreguntas and the Filtro objects, and
 * generarPreguntas uses them to build the list of enabled Pregunta entries and lower
 * COUNT_PREGUNTAS. clearContadorPreguntas, setContadorPreguntas and obtenerLimite prepare the
 * per-question counters and their cap. After that, each obtenerPregunta call picks the
 * least-served question and hands it to the matching armarPregunta method, which returns a
 * PreguntaTemporal with its text, scored options and any grid.
 */
package calnodor.com.app.modelo.generador_preguntas;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import calnodor.com.app.R;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.PreguntaTemporal;
import calnodor.com.app.modelo.Utilitarios;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GeneradorPreguntas extends Activity {

    /**
     * Set by setContext; every resource and getString lookup below reads it, so it must be set
     * before generarFiltros, generarPreguntas or any armarPregunta method runs.
     */
    private static Context context;
    /**
     * Enabled questions, rebuilt by generarPreguntas; obtenerPregunta draws from it and
     * setContadorPreguntas zeroes the counter of each entry.
     */
    public static List<Pregunta> preguntas;
    /**
     * Type labels parsed by generarFiltros and compared against the
     * configuracionpregunta_ckb_tipo1..9 strings; generarPreguntas reads it, so generarFiltros
     * must run first.
     */
    private static List<String> tiposPreguntas;
    /**
     * Holds only the image filters of the selected types, cleared and refilled by generarFiltros;
     * armarPregunta1 and the many-objects branch of armarPregunta2 draw distractor images from it.
     */
    public static List<Filtro> filtros = new ArrayList<>();
    /**
     * The five image filters are rebuilt on every generarFiltros call. letras, numeros, sumas and
     * restas are assigned only when their type is selected, so otherwise they keep whatever an
     * earlier call left.
     */
    public static Filtro geometricos;
    public static Filtro cosas;
    public static Filtro animales;
    public static Filtro dinosaurios;
    public static Filtro fyv;
    public static Filtro numeros;
    public static Filtro sumas;
    public static Filtro restas;
    public static Filtro letras;
    /**
     * Row tables built from raw CSVs in the current language: column 0 is the image, column 1 the
     * localized name, and later columns hold per-row data read by the builders (animales has 8
     * columns, cosas and fyv 3, geometricos and dinosaurios 2).
     */
    private static String [][] animalesBase;
    private static String [][] cosasBase;
    private static String [][] geometricosBase;
    private static String [][] fyvBase;
    private static String [][] dinosauriosBase;
    /**
     * Localized colour names, index-aligned with colours: armarPregunta2 uses one index for both,
     * so the colores CSV must list names in the same order and with at least as many rows.
     */
    private static String [] nameColours;
    /**
     * Symbol set of the letras filter; armarPregunta10 fills its grid from it.
     */
    private static String [] letrasMayusculas = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
    /**
     * Shared by the numeros, sumas and restas filters; armarPregunta13 reads it through numeros,
     * while armarPregunta5 and 6 draw their operands with random instead.
     */
    private static String [] digitos = {"0","1","2","3","4","5","6","7","8","9"};
    /**
     * Colour resource ids; armarPregunta2 tells target cells from distractors by comparing these
     * ids.
     */
    private static int [] colours = {
            R.color.rojo,
            R.color.azul,
            R.color.amarillo,
            R.color.verde,
            R.color.violeta,
            R.color.celeste,
            R.color.naranja,
            R.color.blanco,
            R.color.gris,
            R.color.rosado,
            R.color.marron
    };
    /**
     * Last instance built for each id by generarPreguntas; a group not selected keeps its earlier
     * instance, and obtenerPregunta only works from the preguntas list.
     */
    public static Pregunta pregunta1;
    public static Pregunta pregunta2;
    public static Pregunta pregunta3;
    public static Pregunta pregunta4;
    public static Pregunta pregunta5;
    public static Pregunta pregunta6;
    public static Pregunta pregunta7;
    public static Pregunta pregunta8;
    public static Pregunta pregunta9;
    public static Pregunta pregunta10;
    public static Pregunta pregunta11;
    public static Pregunta pregunta12;
    public static Pregunta pregunta13;
    public static Pregunta pregunta14;
    public static Pregunta pregunta15;
    public static Pregunta pregunta16;
    public static Pregunta pregunta17;
    /**
     * Reset to TOTAL_PREGUNTAS by generarPreguntas and then lowered for every enabled question id.
     */
    public static int COUNT_PREGUNTAS = 17;
    /**
     * Filled by crearPreguntas: index id-1 holds the text of question id (indexes 0..16), and
     * indexes 17 and 18 hold the alternative texts that armarPregunta1 and armarPregunta2 switch
     * to for some rows.
     */
    private static List<String> preguntasIdioma = new ArrayList<>();
    /**
     * Initialised from COUNT_PREGUNTAS before any decrement, so it is 17; static initialisers run
     * in text order, so it must stay below COUNT_PREGUNTAS, and contadorPreguntas below it.
     */
    public static int TOTAL_PREGUNTAS = COUNT_PREGUNTAS;
    /**
     * One counter per question at index id-1: -1 marks a question that is not enabled, otherwise
     * it counts how often obtenerPregunta has served that id.
     */
    public static int [] contadorPreguntas = new int[TOTAL_PREGUNTAS];
    /**
     * Highest count any question may reach, set by obtenerLimite; it must run before
     * obtenerPregunta, since with the default 0 no counter passes the limit check.
     */
    public static int LIMITE_PREGUNTAS;
    //Puntos por respuesta correcta
    public static int PUNTO_CORRECTA = 10;

    /**
     * The loaders read context and Preferencia.getIdioma, so the tables and texts follow the
     * language in force at this call; calling it again after a language change reloads them.
     */
    public static void setContext(Context cont) {
        context = cont;
        animalesBase = crearBaseAnimales();
        cosasBase = crearBaseCosas();
        geometricosBase = crearBaseGeometricos();
        fyvBase = crearBaseFyV();
        dinosauriosBase = crearBaseDinosaurios();
        nameColours = crearBaseColores();
        // crearPreguntas appends, so clearing first keeps index id-1 on question id when
        // setContext runs more than once.
        preguntasIdioma.clear();
        crearPreguntas();
    }

    /**
     * Reads the selected types from Preferencia and rebuilds tiposPreguntas and the filters; an
     * empty preference leaves all of them as they were.
     */
    public static void generarFiltros(){

        String preg = Preferencia.getPreguntas();
        if(!preg.isEmpty()) {
            //crear lista de tipos de preguntas seleccionadas
            tiposPreguntas = new ArrayList<>();
            // "*" selects all nine types.
            if (preg.equals("*")) {
                tiposPreguntas.add(context.getString(R.string.configuracionpregunta_ckb_tipo1));
                tiposPreguntas.add(context.getString(R.string.configuracionpregunta_ckb_tipo2));
                tiposPreguntas.add(context.getString(R.string.configuracionpregunta_ckb_tipo3));
                tiposPreguntas.add(context.getString(R.string.configuracionpregunta_ckb_tipo4));
                tiposPreguntas.add(context.getString(R.string.configuracionpregunta_ckb_tipo5));
                tiposPreguntas.add(context.getString(R.string.configuracionpregunta_ckb_tipo6));
                tiposPreguntas.add(context.getString(R.string.configuracionpregunta_ckb_tipo7));
                tiposPreguntas.add(context.getString(R.string.configuracionpregunta_ckb_tipo8));
                tiposPreguntas.add(context.getString(R.string.configuracionpregunta_ckb_tipo9));
            } else {
                // Splits on '#': each separator closes the label that began at inicio. For "X#Y#Z"
                // the separators at 1 and 3 add "X" and "Y", and the tail step below adds "Z".
                int inicio = 0;
                int fin = 0;
                for (int i = 0; i < preg.length() - 1; i++) {
                    fin = i + 1;
                    String dato = preg.substring(i, (i + 1));
                    if (dato.equals("#")) {
                        tiposPreguntas.add(preg.substring(inicio, i));
                        inicio = fin;
                    }
                }
                // The text after the last separator, or the whole string when there is none, is
                // the last label.
                tiposPreguntas.add(preg.substring(inicio));
            }

            //cargar los filtros de imagenes de acuerdo a la seleccion de cada tipo de pregunta
            geometricos = new Filtro(1, "geometricos", geometricosBase, null);
            cosas = new Filtro(2, "cosas", cosasBase, null);
            animales = new Filtro(3, "animales", animalesBase, null);
            dinosaurios = new Filtro(4, "dinosaurios", dinosauriosBase, null);
            fyv = new Filtro(5, "fyv", fyvBase, null);
            // Cleared so a repeated call does not stack filters; additions follow the order of
            // tiposPreguntas.
            filtros.clear();
            for (String tip : tiposPreguntas) {
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo1))) {
                    // filtros collects only image filters and supplies the distractor images of
                    // questions 1 and 2.
                    filtros.add(animales);
                }
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo2))) {
                    filtros.add(cosas);
                }
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo3))) {
                    filtros.add(dinosaurios);
                }
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo4))) {
                    filtros.add(geometricos);
                }
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo5))) {
                    filtros.add(fyv);
                }
                // Character filters carry a one-dimensional symbol set and no image table.
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo6))) {
                    letras = new Filtro(6, "letras", null, letrasMayusculas);
                }
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo7))) {
                    numeros = new Filtro(7, "numeros", null, digitos);
                }
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo8))) {
                    sumas = new Filtro(8, "sumas", null, digitos);
                }
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo9))) {
                    restas = new Filtro(9, "restas", null, digitos);
                }
            }
        }
    }

    /**
     * Needs generarFiltros first, since it matches tiposPreguntas and uses the Filtro fields. Each
     * block collects the filters a group needs; when any is found the group's questions are added
     * and COUNT_PREGUNTAS drops by the group size, so TOTAL_PREGUNTAS - COUNT_PREGUNTAS ends as
     * the number of enabled questions. Example: only the first type enables 1, 2, 12, 14, 15, 16
     * and 17, leaving 17 - 7 = 10.
     */
    public static void generarPreguntas(){

        String preg = Preferencia.getPreguntas();
        if(!preg.isEmpty()) {

            preguntas = new ArrayList<>();
            // Reset so repeated calls count down from 17 again.
            COUNT_PREGUNTAS = TOTAL_PREGUNTAS;

            //Preguntas 1 y 2
            List<Filtro> fMedia = new ArrayList<>();
            for (String tip : tiposPreguntas) {
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo1))) {
                    fMedia.add(animales);
                }
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo2))) {
                    fMedia.add(cosas);
                }
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo3))) {
                    fMedia.add(dinosaurios);
                }
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo4))) {
                    fMedia.add(geometricos);
                }
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo5))) {
                    fMedia.add(fyv);
                }
            }
            if (fMedia.size() > 0) {
                // Each text index is id - 1.
                pregunta1 = new Pregunta(1, preguntasIdioma.get(0), fMedia); // pregunta1
                pregunta2 = new Pregunta(2, preguntasIdioma.get(1), fMedia); // pregunta2
                preguntas.add(pregunta1);
                preguntas.add(pregunta2);
                COUNT_PREGUNTAS = COUNT_PREGUNTAS - 2;
            }

            //Pregunta_Cosas_Geometricos
            List<Filtro> fGeometricos = new ArrayList<>();
            for (String tip : tiposPreguntas) {
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo2))) {
                    fGeometricos.add(cosas);
                }
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo4))) {
                    fGeometricos.add(geometricos);
                }
            }
            if (fGeometricos.size() > 0) {
                pregunta3 = new Pregunta(3, preguntasIdioma.get(2), fGeometricos); // pregunta3
                pregunta4 = new Pregunta(4, preguntasIdioma.get(3), fGeometricos); // pregunta4
                preguntas.add(pregunta3);
                preguntas.add(pregunta4);
                COUNT_PREGUNTAS = COUNT_PREGUNTAS - 2;
            }

            //Pregunta_Letras
            List<Filtro> fLetras = new ArrayList<>();
            for (String tip : tiposPreguntas) {
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo6))) {
                    fLetras.add(animales);
                    fLetras.add(cosas);
                    fLetras.add(geometricos);
                    fLetras.add(fyv);
                }
            }
            if (fLetras.size() > 0) {
                pregunta7 = new Pregunta(7, preguntasIdioma.get(6), fLetras); // pregunta7
                pregunta8 = new Pregunta(8, preguntasIdioma.get(7), fLetras); // pregunta8
                pregunta9 = new Pregunta(9, preguntasIdioma.get(8), fLetras); // pregunta9
                pregunta10 = new Pregunta(10, preguntasIdioma.get(9), fLetras); // pregunta10
                pregunta11 = new Pregunta(11, preguntasIdioma.get(10), fLetras); // pregunta11

                preguntas.add(pregunta7);
                preguntas.add(pregunta8);
                preguntas.add(pregunta9);
                preguntas.add(pregunta10);
                preguntas.add(pregunta11);
                COUNT_PREGUNTAS = COUNT_PREGUNTAS - 5;
            }

            // Question 13 uses the numeros filter.
            List<Filtro> fNumeros = new ArrayList<>();
            for (String tip : tiposPreguntas) {
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo7))) {
                    fNumeros.add(numeros);
                }
            }
            if (fNumeros.size() > 0) {
                pregunta13 = new Pregunta(13, preguntasIdioma.get(12), fNumeros); // pregunta13

                preguntas.add(pregunta13);
                COUNT_PREGUNTAS = COUNT_PREGUNTAS - 1;
            }

            // Question 5 follows the sums type; its filter only marks the selection, since
            // armarPregunta5 draws operands directly.
            List<Filtro> fSumas = new ArrayList<>();
            for (String tip : tiposPreguntas) {
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo8))) {
                    fSumas.add(sumas);
                }
            }
            if (fSumas.size() > 0) {
                pregunta5 = new Pregunta(5, preguntasIdioma.get(4), fSumas); // pregunta5

                preguntas.add(pregunta5);
                COUNT_PREGUNTAS = COUNT_PREGUNTAS - 1;
            }

            // Question 6 follows the subtraction type in the same way.
            List<Filtro> fRestas = new ArrayList<>();
            for (String tip : tiposPreguntas) {
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo9))) {
                    fRestas.add(restas);
                }
            }
            if (fRestas.size() > 0) {
                pregunta6 = new Pregunta(6, preguntasIdioma.get(5), fRestas); // pregunta6

                preguntas.add(pregunta6);
                COUNT_PREGUNTAS = COUNT_PREGUNTAS - 1;
            }

            // Questions 12 and 14 to 17 read the extra animal columns, so only the animales filter
            // is passed and get(0) returns it.
            List<Filtro> fAnimales = new ArrayList<>();
            for (String tip : tiposPreguntas) {
                if (tip.equals(context.getString(R.string.configuracionpregunta_ckb_tipo1))) {
                    fAnimales.add(animales);
                }
            }
            if (fAnimales.size() > 0) {
                pregunta12 = new Pregunta(12, preguntasIdioma.get(11), fAnimales); // pregunta12
                pregunta14 = new Pregunta(14, preguntasIdioma.get(13), fAnimales); // pregunta14
                pregunta15 = new Pregunta(15, preguntasIdioma.get(14), fAnimales); // pregunta15
                pregunta16 = new Pregunta(16, preguntasIdioma.get(15), fAnimales); // pregunta16
                pregunta17 = new Pregunta(17, preguntasIdioma.get(16), fAnimales); // pregunta17

                preguntas.add(pregunta12);
                preguntas.add(pregunta14);
                preguntas.add(pregunta15);
                preguntas.add(pregunta16);
                preguntas.add(pregunta17);
                COUNT_PREGUNTAS = COUNT_PREGUNTAS - 5;
            }
        }
    }

    /**
     * Any exception, such as random(-1) throwing on an empty preguntas list, is logged and yields
     * an empty PreguntaTemporal.
     */
    public static PreguntaTemporal obtenerPregunta(){
        try {
            // Ids run 1..17, so the counter index is id - 1.
            Pregunta pregunta = preguntas.get(random(preguntas.size() - 1));
            int id = pregunta.getId() - 1;
            boolean salir = false;
            boolean encontrado = existeMenorValor(id);
            int i = 0;
            // A pick is accepted only when its counter is below LIMITE_PREGUNTAS and no other
            // enabled question has a smaller one; otherwise a new pick is drawn. Example, limit 2,
            // question 3 at 1 and question 5 at 0: drawing 3 is rejected, drawing 5 is accepted
            // and its counter becomes 1. Once every enabled counter reaches the limit no pick
            // passes, so callers must stop requesting before then.
            while (!salir) {
                if (contadorPreguntas[id] < LIMITE_PREGUNTAS && encontrado == false) {//verificamos si el contador de preguntas del tipo elegido no alcanza el limite
                    contadorPreguntas[id]++;
                    salir = true;//sale del while
                } else {
                    pregunta = preguntas.get(random(preguntas.size() - 1));
                    id = pregunta.getId() - 1;
                    encontrado = existeMenorValor(id);
                }
                // i only feeds the log line.
                i++;
                Log.d("######", "Mientras: " + String.valueOf(i));
            }

            // Dispatches on the id; each builder returns a new PreguntaTemporal.
            switch (pregunta.getId()) {
                case 1:
                    return armarPregunta1(pregunta);
                case 2:
                    return armarPregunta2(pregunta);
                case 3:
                    return armarPregunta3(pregunta);
                case 4:
                    return armarPregunta4(pregunta);
                case 5:
                    return armarPregunta5(pregunta);
                case 6:
                    return armarPregunta6(pregunta);
                case 7:
                    return armarPregunta7(pregunta);
                case 8:
                    return armarPregunta8(pregunta);
                case 9:
                    return armarPregunta9(pregunta);
                case 10:
                    return armarPregunta10(pregunta);
                case 11:
                    return armarPregunta11(pregunta);
                case 12:
                    return armarPregunta12(pregunta);
                case 13:
                    return armarPregunta13(pregunta);
                case 14:
                    return armarPregunta14(pregunta);
                case 15:
                    return armarPregunta15(pregunta);
                case 16:
                    return armarPregunta16(pregunta);
                case 17:
                    return armarPregunta17(pregunta);
                default:
                    return new PreguntaTemporal();
            }
        }catch (Exception e) {
            Log.d("####", "ERROR OBTENER: " + e.getMessage());
            return new PreguntaTemporal();
        }
    }

    /**
     * Returns true when some other enabled question (counter not -1) has been served fewer times
     * than id; an out-of-range id is caught and reported as false.
     */
    public static boolean existeMenorValor(int id) {
        try{
        for(int i = 0; i < contadorPreguntas.length; i++) {
            if (i != id && contadorPreguntas[i] != -1 && contadorPreguntas[i] < contadorPreguntas[id]) {
                return true;
            }
        }
        }catch (Exception e) { Log.d("####","ERROR existeMenorValor: "+e.getMessage()); }
        return false;
    }

    //cuantas veces aparece una imagen en la cuadricula
    public static PreguntaTemporal armarPregunta1(Pregunta pp){
        // Asks how often one target image appears among 16 cells. The text is reset each call
        // because the language switch below may have replaced it on an earlier call on the same
        // Pregunta.
        pp.setTexto(preguntasIdioma.get(0));
        int filtro = random(pp.getFiltros().size()-1);
        Filtro f = pp.getFiltros().get(filtro);
        int id = random(f.getBase().length-1);
        String imagenCorrecta = f.getBase()[id][0]; // imagen
        String nombreCorrecto = f.getBase()[id][1]; // nombre
        //modificar pregunta segun idioma
        if(Preferencia.getIdioma()==1 || Preferencia.getIdioma()==3 || Preferencia.getIdioma()==4){
            switch (f.getId()){
                case 2:
                case 5:
                    if(Integer.parseInt(f.getBase()[id][2])==0) pp.setTexto(preguntasIdioma.get(17));
                    break;
                case 3:
                    if(Integer.parseInt(f.getBase()[id][7])==0) pp.setTexto(preguntasIdioma.get(17));
                    break;
            }
        }
        // Between 0 and 10 copies; at most 10 of 16 cells get overwritten, so the placement loop
        // always finds a free cell.
        int cantidadCorrectas = random(10);

        String [][] imagenes = new String[4][4];
        int [][] correctas = new int[4][4];
        // Distractors come from the global filtros and are redrawn while their name equals the
        // target's, so none shares its name.
        for(int i=0; i<4; i++){
            for(int j=0; j<4; j++){
                int filtroRandom = random(filtros.size()-1);
                Filtro filtroT = filtros.get(filtroRandom);
                int id2 = random(filtroT.getBase().length-1);
                String nombreTemp = filtroT.getBase()[id2][1];
                while (nombreTemp.equals(nombreCorrecto)){
                    filtroRandom = random(filtros.size()-1);
                    filtroT = filtros.get(filtroRandom);
                    id2 = random(filtroT.getBase().length-1);
                    nombreTemp = filtroT.getBase()[id2][1];
                }
                imagenes[i][j] = filtroT.getBase()[id2][0]; // imagen
                correctas[i][j] = 0; //respuesta incorrecta
            }
        }

        // Each pass skips cells already showing the target, so cantidadCorrectas distinct cells
        // end up marked 1.
        int fila=0,columna=0;
        for(int i=0; i<cantidadCorrectas; i++){
            // This loop only reshuffles fila and columna; its bound random(10) is redrawn on every check.
            for(int j=0; j<random(10); j++){
                fila = random(3);
                columna = random(3);
            }
            while (imagenes[fila][columna].equals(imagenCorrecta)){
                fila = random(3);
                columna = random(3);
            }
            imagenes[fila][columna] = imagenCorrecta;
            correctas[fila][columna] = 1; //respuesta correcta
        }
        //Calcular la opciones que se mostraran
        String opciones = "";
        List<Integer> lista = new ArrayList<>();
        // Three distinct wrong counts from 0..10, none equal to the answer; eleven values leave
        // enough choices.
        for(int i = 0; i<3; i++){
            int valor = random(10);
            while(valor==cantidadCorrectas || existeValor(valor, lista)){
                valor = random(10);
            }
            lista.add(valor);
        }
        // Options read "value points.": wrong counts 3, 7, 1 with answer 5 give "3 0. 7 0. 1 0. 5
        // 10.", the correct one last.
        for(int i : lista){
            opciones = opciones + String.valueOf(i) +" "+ String.valueOf(0) +". ";
        }
        opciones = opciones + String.valueOf(cantidadCorrectas) +" "+ String.valueOf(PUNTO_CORRECTA) +".";
        // $ becomes the target's localized name; pregunta keeps the question alone while texto
        // adds the options.
        String pregunta = pp.getTexto().replace("$",nombreCorrecto);
        String texto = pregunta + " " + opciones;
        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        preg.setTipo(2);
        preg.setImagenes(imagenes);
        preg.setCorrectas(correctas);
        preg.setTotalCorrectas(cantidadCorrectas);
        preg.setPregunta(pregunta);


        return preg;
    }

    //cuantos objetos de un color hay en la cuadricula
    public static PreguntaTemporal armarPregunta2(Pregunta pp) {
        // Asks how many cells show one target colour. The text is reset for the same reason as in
        // armarPregunta1; the alternative text here is index 18.
        pp.setTexto(preguntasIdioma.get(1));
        int cantidadCorrectas = random(10);
        String[][] imagenes = new String[4][4];
        int[][] correctas = new int[4][4];
        int[][] colores = new int[4][4];

        int filtro;
        int n = random(1);//aleatoriamente: 0 = un mismo objeto en varios colores, 1 = muchos objetos
        if(n == 0) {
            filtro = random(pp.getFiltros().size()-1);
            Filtro f = pp.getFiltros().get(filtro);
            int id = random(f.getBase().length - 1);
            String imagenCorrecta = f.getBase()[id][0]; // imagen
            String nombre = f.getBase()[id][1]; // nombre
            //modificar pregunta segun idioma
            if (Preferencia.getIdioma() == 1 || Preferencia.getIdioma() == 3 || Preferencia.getIdioma() == 4) {
                switch (f.getId()) {
                    case 2:
                    case 5:
                        if (Integer.parseInt(f.getBase()[id][2]) == 0)
                            pp.setTexto(preguntasIdioma.get(18));
                        break;
                    case 3:
                        if (Integer.parseInt(f.getBase()[id][7]) == 0)
                            pp.setTexto(preguntasIdioma.get(18));
                        break;
                }
            }
            // One index picks both the colour id and its localized name, which relies on colours
            // and nameColours being aligned.
            int colorCorrecto = random(colours.length-1);
            int color = colours[colorCorrecto];
            String nombreColor = nameColours[colorCorrecto];
            // Every cell shows the same image in a colour other than the target.
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    imagenes[i][j] = imagenCorrecta; // imagen
                    colores[i][j] = colours[random(colours.length-1)];
                    while (colores[i][j] == color) {
                        colores[i][j] = colours[random(colours.length-1)];
                    }
                    correctas[i][j] = 0; //respuesta incorrecta
                }
            }
            //colocar las correctas dado un color y un filtro
            int fila = 0, columna = 0;
            // Repaints cantidadCorrectas distinct cells in the target colour; the while skips
            // cells already in it.
            for (int i = 0; i < cantidadCorrectas; i++) {
                for (int j = 0; j < random(10); j++) {
                    fila = random(3);
                    columna = random(3);
                }
                while (colores[fila][columna] == color) {
                    fila = random(3);
                    columna = random(3);
                }
                colores[fila][columna] = color;
                correctas[fila][columna] = 1;
            }
            //Calcular la opciones que se mostraran
            String opciones = "";
            List<Integer> lista = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                int valor = random(10);
                while (valor == cantidadCorrectas || existeValor(valor, lista)) {
                    valor = random(10);
                }
                lista.add(valor);
            }
            for (int i : lista) {
                opciones = opciones + String.valueOf(i) + " " + String.valueOf(0) + ". ";
            }
            opciones = opciones + String.valueOf(cantidadCorrectas) + " " + String.valueOf(PUNTO_CORRECTA) + ".";
            // $ becomes the object name and & the colour name.
            String pregunta = pp.getTexto().replace("$",nombre).replace("&",nombreColor);
            String texto = pregunta + " " + opciones;
            PreguntaTemporal preg = new PreguntaTemporal();
            preg.setId(pp.getId());
            preg.setTexto(texto);
            preg.setTipo(2);
            preg.setImagenes(imagenes);
            preg.setColores(colores);
            preg.setCorrectas(correctas);
            preg.setTotalCorrectas(cantidadCorrectas);
            preg.setPregunta(pregunta);

            return preg;
        }else{ //muchos objetos
            // Many-objects branch: images come from the global filtros without exclusion, so only
            // the colour decides which cells count.
            int colorCorrecto = random(colours.length-1);
            int color = colours[colorCorrecto];
            String nombreColor = nameColours[colorCorrecto];

            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    filtro = random(filtros.size()-1);
                    Filtro f = filtros.get(filtro);
                    imagenes[i][j] = f.getBase()[random(f.getBase().length-1)][0]; // imagen
                    colores[i][j] = colours[random(colours.length-1)];
                    while (colores[i][j] == color) {
                        colores[i][j] = colours[random(colours.length-1)];
                    }
                    correctas[i][j] = 0; //respuesta incorrecta
                }
            }
            //colocar las correctas dado un color y un filtro
            int fila = 0, columna = 0;
            for (int i = 0; i < cantidadCorrectas; i++) {
                for (int j = 0; j < random(10); j++) {
                    fila = random(3);
                    columna = random(3);
                }
                while (colores[fila][columna] == color) {
                    fila = random(3);
                    columna = random(3);
                }
                colores[fila][columna] = color;
                correctas[fila][columna] = 1;
            }
            //Calcular la opciones que se mostraran
            String opciones = "";
            List<Integer> lista = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                int valor = random(10);
                while (valor == cantidadCorrectas || existeValor(valor, lista)) {
                    valor = random(10);
                }
                lista.add(valor);
            }
            for (int i : lista) {
                opciones = opciones + String.valueOf(i) + " " + String.valueOf(0) + ". ";
            }
            opciones = opciones + String.valueOf(cantidadCorrectas) + " " + String.valueOf(PUNTO_CORRECTA) + ".";
            // $ becomes the generic localized word for objects instead of one name.
            String pregunta = pp.getTexto().replace("$",context.getString(R.string.objetos)).replace("&",nombreColor);
            String texto = pregunta + " " + opciones;
            PreguntaTemporal preg = new PreguntaTemporal();
            preg.setId(pp.getId());
            preg.setTexto(texto);
            preg.setTipo(2);
            preg.setImagenes(imagenes);
            preg.setColores(colores);
            preg.setCorrectas(correctas);
            preg.setTotalCorrectas(cantidadCorrectas);
            preg.setPregunta(pregunta);

            return preg;
        }
    }

    //la misma imagen dos veces, una con valor 100 y otra con 50
    public static PreguntaTemporal armarPregunta3(Pregunta pp){
        // Builds a 2x2 table: row 0 holds the same image twice and row 1 the values "50" and
        // "100", with valor choosing the "100" column, which is the scoring side. Example: valor 1
        // gives "50" left, "100" right and options left 0, right 10.
        int filtro = random(pp.getFiltros().size()-1);
        Filtro f = pp.getFiltros().get(filtro);
        int id = random(f.getBase().length-1);
        String imagen = f.getBase()[id][0]; // imagen
        String [][] imagenes = new String[2][2];
        imagenes[0][0] = imagen;
        imagenes[1][0] = "50";
        imagenes[0][1] = imagen;
        imagenes[1][1] = "50";
        int valor = random(1);
        imagenes[1][valor] = "100";
        String opciones;
        if(valor==0) {
            opciones = context.getString(R.string.izquierda)+" "+String.valueOf(PUNTO_CORRECTA)+". "+context.getString(R.string.derecha)+" 0.";
        }else{
            opciones = context.getString(R.string.izquierda)+" 0. "+context.getString(R.string.derecha)+" "+String.valueOf(PUNTO_CORRECTA)+".";
        }

        String texto = pp.getTexto() + " " + opciones;
        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        // Tipo 1 is used by the two-option builders (3, 4, 14, 15, 16).
        preg.setTipo(1);
        preg.setImagenes(imagenes);

        return preg;
    }

    //la misma imagen dos veces, una con valor 50 y otra con 100
    public static PreguntaTemporal armarPregunta4(Pregunta pp){
        // Mirror of armarPregunta3: valor chooses the "50" column and that side scores. Example:
        // valor 0 puts "50" left and "100" right, so left earns PUNTO_CORRECTA.
        int filtro = random(pp.getFiltros().size()-1);
        Filtro f = pp.getFiltros().get(filtro);
        int id = random(f.getBase().length-1);
        String imagen = f.getBase()[id][0]; // imagen
        String [][] imagenes = new String[2][2];
        imagenes[0][0] = imagen;
        imagenes[1][0] = "100";
        imagenes[0][1] = imagen;
        imagenes[1][1] = "100";
        int valor = random(1);
        imagenes[1][valor] = "50";
        String opciones;
        if(valor==0) {
            opciones =context.getString(R.string.izquierda)+" "+String.valueOf(PUNTO_CORRECTA)+". "+context.getString(R.string.derecha)+" 0.";
        }else{
            opciones =context.getString(R.string.izquierda)+" 0. "+context.getString(R.string.derecha)+" "+String.valueOf(PUNTO_CORRECTA)+".";
        }
        String texto = pp.getTexto() + " " + opciones;
        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        preg.setTipo(1);
        preg.setImagenes(imagenes);

        return preg;
    }

    //suma de dos numeros
    public static PreguntaTemporal armarPregunta5(Pregunta pp){
        //calcular la suma
        int sum1 = random(9)+1;//mas 1 para empiece de 1 y no en 0
        int sum2 = random(9)+1;
        int correcta = sum1+sum2;

        //Calcular la opciones que se mostraran
        String opciones = "";
        List<Integer> lista = new ArrayList<>();
        for(int i = 0; i<3; i++){
            int valor = random(19)+1;
            while(valor==correcta || existeValor(valor, lista)){
                valor = random(19)+1;
            }
            lista.add(valor);
        }
        for(int i : lista){
            opciones = opciones + String.valueOf(i) +" "+ String.valueOf(0) +". ";
        }
        opciones = opciones + String.valueOf(correcta) +" "+ String.valueOf(PUNTO_CORRECTA) +".";
        // lpreg holds the pieces text, first operand, localized plus word, second operand; letra
        // holds the same sum as "a + b".
        List<String> lpreg = new ArrayList<>();
        lpreg.add(pp.getTexto().trim());
        lpreg.add(String.valueOf(sum1));
        lpreg.add(context.getResources().getString(R.string.mas));
        lpreg.add(String.valueOf(sum2));
        String pregunta = pp.getTexto().trim()+"...";
        // For 3 + 4 the result looks like "<text>...? 4 0. 12 0. 9 0. 7 10.", the sum last.
        String texto = pregunta + "? " + opciones;

        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        preg.setTipo(2);
        preg.setTotalCorrectas(correcta);
        preg.setPregunta(pregunta);
        preg.setLetra(String.valueOf(sum1)+" + "+String.valueOf(sum2));
        preg.setPartesPregunta(lpreg);
        preg.setValor1(sum1);
        preg.setValor2(sum2);

        return preg;
    }

    //resta de dos numeros, el mayor primero
    public static PreguntaTemporal armarPregunta6(Pregunta pp){
        //calcular la resta
        int r1 = random(9)+1;//mas 1 para empiece de 1 y no en 0
        int r2 = random(9)+1;
        // The larger operand becomes the minuend, so the difference is 0..9 and never negative.
        // Example: r1 3, r2 8 gives 8 - 3 = 5.
        int minuendo=0, sustraendo=0;
        if(r1 >= r2){
            minuendo = r1;
            sustraendo = r2;
        }else{
            sustraendo = r1;
            minuendo = r2;
        }
        int correcta = minuendo-sustraendo;

        //Calcular la opciones que se mostraran
        String opciones = "";
        List<Integer> lista = new ArrayList<>();
        for(int i = 0; i<3; i++){
            // Wrong options come from 0..9, leaving nine values besides the answer.
            int valor = random(9);
            while(valor==correcta || existeValor(valor, lista)){
                valor = random(9);
            }
            lista.add(valor);
        }
        for(int i : lista){
            opciones = opciones + String.valueOf(i) +" "+ String.valueOf(0) +". ";
        }
        opciones = opciones + String.valueOf(correcta) +" "+ String.valueOf(PUNTO_CORRECTA) +".";
        List<String> lpreg = new ArrayList<>();
        lpreg.add(pp.getTexto().trim());
        lpreg.add(String.valueOf(minuendo));
            lpreg.add(context.getResources().getString(R.string.menos));
        lpreg.add(String.valueOf(sustraendo));
        String pregunta = pp.getTexto().trim()+"...";
        String texto = pregunta + "? " + opciones;

        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        preg.setTipo(2);
        preg.setTotalCorrectas(correcta);
        preg.setPregunta(pregunta);
        preg.setLetra(String.valueOf(minuendo)+" - "+String.valueOf(sustraendo));
        preg.setPartesPregunta(lpreg);
        preg.setValor1(minuendo);
        preg.setValor2(sustraendo);

        return preg;
    }

    //palabras que contienen una letra dada
    public static PreguntaTemporal armarPregunta7(Pregunta pp){
        // Fills four distinct upper-case words from the filters; only the first draw passes
        // through verificarEspacios, so a redrawn duplicate keeps its full name.
        String[] opciones = new String[4];
        for(int i=0; i<4; i++) {
            int filtro = random(pp.getFiltros().size() - 1);
            Filtro f = pp.getFiltros().get(filtro);
            int id = random(f.getBase().length - 1);
            String palabra = Utilitarios.mayusculas(f.getBase()[id][1],true); // palabra
            palabra = verificarEspacios(palabra);// verificar si tiene espacios la palabra
            while (existePalabra(opciones, palabra)) {
                id = random(f.getBase().length - 1);
                palabra = Utilitarios.mayusculas(f.getBase()[id][1],true);
            }
            opciones[i] = palabra;
        }

        // The letter comes from one of the options, skipping spaces and apostrophes, so at least
        // that option contains it.
        String correcta = opciones[random(opciones.length-1)];
        int letraPosicion = random(correcta.length()-1);
        String letra = correcta.substring(letraPosicion,letraPosicion+1);
        while (letra.equals(" ") || letra.equals("'")){
            letraPosicion = random(correcta.length()-1);
            letra = correcta.substring(letraPosicion,letraPosicion+1);
        }
        //Preparamos el texto
        String respuestas = "";
        // Every option containing the letter scores, so more than one can be right; the final trim
        // drops the trailing space after a last wrong option.
        for(int i=0; i<4; i++){
            if (opciones[i].contains(letra)) {
                respuestas = respuestas + opciones[i]+" "+String.valueOf(PUNTO_CORRECTA)+".";
            } else {
                respuestas = respuestas + opciones[i]+" "+String.valueOf(0)+". ";
            }
        }
        respuestas = respuestas.trim();

        String pregunta = pp.getTexto();
        String texto = pregunta + " " + respuestas;
        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        // Tipo 0 is used by the multi-option builders 7 and 17; letra carries the chosen letter.
        preg.setTipo(0);
        preg.setLetra(letra);

        return preg;
    }

    //contar las vocales de una palabra
    public static PreguntaTemporal armarPregunta8(Pregunta pp){
        // Counts vowels in the upper-cased name, accepting plain, acute, grave and diaeresis
        // forms; Y counts as no vowel.
        int filtro = random(pp.getFiltros().size()-1);
        Filtro f = pp.getFiltros().get(filtro);
        int id = random(f.getBase().length-1);
        String palabra = Utilitarios.mayusculas(f.getBase()[id][1],true); // palabra
        int totalVocales = 0;
        for(int i=0; i < palabra.length(); i++){
            String letra = palabra.substring(i,i+1);
            if(letra.equals("A") || letra.equals("E") || letra.equals("I") || letra.equals("O") || letra.equals("U") ||
                    letra.equals("Á") || letra.equals("É") || letra.equals("Í") || letra.equals("Ó") || letra.equals("Ú") ||
                    letra.equals("À") || letra.equals("È") || letra.equals("Ì") || letra.equals("Ò") || letra.equals("Ù") ||
                    letra.equals("Ä") || letra.equals("Ë") || letra.equals("Ï") || letra.equals("Ö") || letra.equals("Ü")) totalVocales++;
        }

        //Calcular la opciones que se mostraran
        String opciones = "";
        List<Integer> lista = new ArrayList<>();
        for(int i = 0; i<3; i++){
            // Wrong options come from 0..word length, so the word needs at least three characters
            // for three distinct values besides the answer. Example: "GATO" has 2 vowels and
            // options are drawn from 0..4.
            int valor = random(palabra.length());
            while(valor==totalVocales || existeValor(valor, lista)){
                valor = random(palabra.length());
            }
            lista.add(valor);
        }
        for(int i : lista){
            opciones = opciones + String.valueOf(i) +" "+ String.valueOf(0) +". ";
        }
        opciones = opciones + String.valueOf(totalVocales) +" "+ String.valueOf(PUNTO_CORRECTA) +".";

        String pregunta = pp.getTexto();
        String texto = pregunta + " " + opciones;
        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        preg.setLetra(palabra);
        preg.setTotalCorrectas(totalVocales);
        preg.setTipo(2);

        return preg;
    }

    //contar las letras de una palabra
    public static PreguntaTemporal armarPregunta9(Pregunta pp){
        // Counts every character except spaces and apostrophes. Wrong options come from 0..10, so
        // a name with more than 10 letters gives an answer outside that range.
        int filtro = random(pp.getFiltros().size()-1);
        Filtro f = pp.getFiltros().get(filtro);
        int id = random(f.getBase().length-1);
        String palabra = Utilitarios.mayusculas(f.getBase()[id][1],true); // palabra
        int totalLetras = 0;
        for(int i=0; i < palabra.length(); i++){
            String letra = palabra.substring(i,i+1);
            if(!letra.equals(" ") && !letra.equals("'"))totalLetras++;
        }

        //Calcular la opciones que se mostraran
        String opciones = "";
        List<Integer> lista = new ArrayList<>();
        for(int i = 0; i<3; i++){
            int valor = random(10);
            while(valor==totalLetras || existeValor(valor, lista)){
                valor = random(10);
            }
            lista.add(valor);
        }
        for(int i : lista){
            opciones = opciones + String.valueOf(i) +" "+ String.valueOf(0) +". ";
        }
        opciones = opciones + String.valueOf(totalLetras) +" "+ String.valueOf(PUNTO_CORRECTA) +".";

        String pregunta = pp.getTexto();
        String texto = pregunta + " " + opciones;
        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        preg.setLetra(palabra);
        preg.setTotalCorrectas(totalLetras);
        preg.setTipo(2);

        return preg;
    }

    //cuantas veces aparece una letra en la cuadricula
    public static PreguntaTemporal armarPregunta10(Pregunta pp){// letras
        // Uses the static letras filter rather than pp's filters; question 10 and letras both
        // depend on the sixth type, so it is set whenever this question is enabled. Grid and
        // placement work as in armarPregunta1 but compare letters.
        Filtro l = letras;
        int cantidadCorrectas = random(10);
        int idl = random(l.getBaseLyN().length-1);
        String correcta = l.getBaseLyN()[idl];

        String [][] imagenes = new String[4][4];
        int [][] correctas = new int[4][4];
        for(int i=0; i<4; i++){
            for(int j=0; j<4; j++){
                String caracter = l.getBaseLyN()[random(l.getBaseLyN().length-1)];
                while (caracter.equals(correcta)){
                    caracter = l.getBaseLyN()[random(l.getBaseLyN().length-1)];
                }
                imagenes[i][j] = caracter;
                correctas[i][j] = 0; //respuesta incorrecta
            }
        }
        //colocar las correctas
        int fila=0,columna=0;
        for(int i=0; i<cantidadCorrectas; i++){
            for(int j=0; j<random(10); j++){
                fila = random(3);
                columna = random(3);
            }
            while (imagenes[fila][columna].equals(correcta)){
                fila = random(3);
                columna = random(3);
            }
            imagenes[fila][columna] = correcta;
            correctas[fila][columna] = 1; //respuesta correcta
        }

        //Calcular la opciones que se mostraran
        String opciones = "";
        List<Integer> lista = new ArrayList<>();
        for(int i = 0; i<3; i++){
            int valor = random(10);
            while(valor==cantidadCorrectas || existeValor(valor, lista)){
                valor = random(10);
            }
            lista.add(valor);
        }
        for(int i : lista){
            opciones = opciones + String.valueOf(i) +" "+ String.valueOf(0) +". ";
        }
        opciones = opciones + String.valueOf(cantidadCorrectas) +" "+ String.valueOf(PUNTO_CORRECTA) +".";

        // Splits the text at its first $ into before, letter and after: "How many $ are there?"
        // gives ["How many", "K", "are there?"]. Without a $ the list stays empty.
        List<String> lpreg = new ArrayList<>();
        boolean sigo = false;
        for(int i=0; i<pp.getTexto().length() && sigo == false; i++){
            if(pp.getTexto().substring(i,i+1).equals("$")){
                lpreg.add(pp.getTexto().substring(0,i).trim());
                lpreg.add(correcta);
                lpreg.add(pp.getTexto().substring(i+1).trim());
                sigo = true;
            }
        }
        String pregunta = pp.getTexto().replace("$",correcta);
        String texto = pregunta + " " + opciones;

        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        preg.setTipo(2);
        preg.setImagenes(imagenes);
        preg.setCorrectas(correctas);
        preg.setTotalCorrectas(cantidadCorrectas);
        preg.setPregunta(pregunta);
        preg.setPartesPregunta(lpreg);

        return preg;
    }

    //contar las consonantes de una palabra
    public static PreguntaTemporal armarPregunta11(Pregunta pp){
        // Counts every character that is neither a listed vowel nor a space, so apostrophes and Y
        // count; options are drawn from 0..length as in armarPregunta8.
        int filtro = random(pp.getFiltros().size()-1);
        Filtro f = pp.getFiltros().get(filtro);
        int id = random(f.getBase().length-1);
        String palabra = Utilitarios.mayusculas(f.getBase()[id][1],true); // palabra
        int totalConsonantes = 0;
        for(int i=0; i < palabra.length(); i++){
            String letra = palabra.substring(i,i+1);
            if(!letra.equals("A") && !letra.equals("E") && !letra.equals("I") && !letra.equals("O") && !letra.equals("U") && !letra.equals(" ")&&
                    !letra.equals("À") && !letra.equals("È") && !letra.equals("Ì") && !letra.equals("Ò") && !letra.equals("Ù")&&
                    !letra.equals("Á") && !letra.equals("É") && !letra.equals("Í") && !letra.equals("Ó") && !letra.equals("Ú")&&
                    !letra.equals("Ä") && !letra.equals("Ë") && !letra.equals("Ï") && !letra.equals("Ö") && !letra.equals("Ü")){
                totalConsonantes++;
            }
        }

        //Calcular la opciones que se mostraran
        String opciones = "";
        List<Integer> lista = new ArrayList<>();
        for(int i = 0; i<3; i++){
            int valor = random(palabra.length());
            while(valor==totalConsonantes || existeValor(valor, lista)){
                valor = random(palabra.length());
            }
            lista.add(valor);
        }
        for(int i : lista){
            opciones = opciones + String.valueOf(i) +" "+ String.valueOf(0) +". ";
        }
        opciones = opciones + String.valueOf(totalConsonantes) +" "+ String.valueOf(PUNTO_CORRECTA) +".";

        String pregunta = pp.getTexto();
        String texto = pregunta + " " + opciones;
        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        preg.setLetra(palabra);
        preg.setTotalCorrectas(totalConsonantes);
        preg.setTipo(2);

        return preg;
    }

    //respuesta numerica tomada de la base de animales
    public static PreguntaTemporal armarPregunta12(Pregunta pp){
        // Column 3 of an animal row holds the numeric answer.
        Filtro f = pp.getFiltros().get(0);
        int id = random(f.getBase().length-1);
        String imagen = f.getBase()[id][0]; // imagen
        int correcta =0;
        // A value that does not parse leaves the answer at 0.
        try{
            correcta = Integer.parseInt(f.getBase()[id][3]);
        }catch (Exception e){}

        //Calcular la opciones que se mostraran
        String opciones = "";
        List<Integer> lista = new ArrayList<>();
        for(int i = 0; i<3; i++){
            int valor = random(10);
            while(valor==correcta || existeValor(valor, lista)){
                valor = random(10);
            }
            lista.add(valor);
        }
        for(int i : lista){
            opciones = opciones + String.valueOf(i) +" "+ String.valueOf(0) +". ";
        }
        opciones = opciones + String.valueOf(correcta) +" "+ String.valueOf(PUNTO_CORRECTA) +".";

        String pregunta =  pp.getTexto();
        String texto = pregunta + " " + opciones;
        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        preg.setTipo(2);
        preg.setTotalCorrectas(correcta);
        preg.setPregunta(pregunta);
        preg.setImagen(imagen);

        return preg;
    }

    //cuantas veces aparece un numero en la cuadricula
    public static PreguntaTemporal armarPregunta13(Pregunta pp) {// numeros
        // Same grid as armarPregunta10, but the symbols are the ten digits of the numeros filter
        // in pp, so distractor cells pick among the other nine.
        Filtro l = pp.getFiltros().get(0);// numeros
        int cantidadCorrectas = random(10);
        int idl = random(l.getBaseLyN().length-1);
        String correcta = l.getBaseLyN()[idl];

        String [][] imagenes = new String[4][4];
        int [][] correctas = new int[4][4];
        for(int i=0; i<4; i++){
            for(int j=0; j<4; j++){
                String caracter = l.getBaseLyN()[random(l.getBaseLyN().length-1)];
                while (caracter.equals(correcta)){
                    caracter = l.getBaseLyN()[random(l.getBaseLyN().length-1)];
                }
                imagenes[i][j] = caracter;
                correctas[i][j] = 0; //respuesta incorrecta
            }
        }
        //colocar las correctas
        int fila=0,columna=0;
        for(int i=0; i<cantidadCorrectas; i++){
            for(int j=0; j<random(10); j++){
                fila = random(3);
                columna = random(3);
            }
            while (imagenes[fila][columna].equals(correcta)){
                fila = random(3);
                columna = random(3);
            }
            imagenes[fila][columna] = correcta;
            correctas[fila][columna] = 1; //respuesta correcta
        }

        //Calcular la opciones que se mostraran
        String opciones = "";
        List<Integer> lista = new ArrayList<>();
        for(int i = 0; i<3; i++){
            int valor = random(10);
            while(valor==cantidadCorrectas || existeValor(valor, lista)){
                valor = random(10);
            }
            lista.add(valor);
        }
        for(int i : lista){
            opciones = opciones + String.valueOf(i) +" "+ String.valueOf(0) +". ";
        }
        opciones = opciones + String.valueOf(cantidadCorrectas) +" "+ String.valueOf(PUNTO_CORRECTA) +".";

        List<String> lpreg = new ArrayList<>();
        boolean sigo = false;
        for(int i=0; i<pp.getTexto().length() && sigo == false; i++){
            if(pp.getTexto().substring(i,i+1).equals("$")){
                lpreg.add(pp.getTexto().substring(0,i).trim());
                lpreg.add(correcta);
                lpreg.add(pp.getTexto().substring(i+1).trim());
                sigo = true;
            }
        }
        String pregunta = pp.getTexto().replace("$",correcta);
        String texto = pregunta + " " + opciones;

        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        preg.setTipo(2);
        preg.setImagenes(imagenes);
        preg.setCorrectas(correctas);
        preg.setTotalCorrectas(cantidadCorrectas);
        preg.setPregunta(pregunta);
        preg.setPartesPregunta(lpreg);

        return preg;
    }

    //pregunta si/no sobre un animal (columna 2)
    public static PreguntaTemporal armarPregunta14(Pregunta pp){
        // Yes/no on column 2 of an animal row: 0 makes No correct, any other parsed value makes
        // Yes correct, and the correct option is written first.
        Filtro f = pp.getFiltros().get(0);
        int id = random(f.getBase().length-1);
        String imagen = f.getBase()[id][0]; // imagen
        int correcta =0;
        try {
            correcta = Integer.parseInt(f.getBase()[id][2]);
        }catch (Exception e){}

        //Calcular la opciones que se mostraran
        String opciones = "";
        if(correcta == 0){
            opciones = context.getString(R.string.botonNo)+" "+String.valueOf(PUNTO_CORRECTA)+". "+context.getString(R.string.botonSi)+" 0.";
        }else{
            opciones = context.getString(R.string.botonSi)+" "+String.valueOf(PUNTO_CORRECTA)+". "+context.getString(R.string.botonNo)+" 0.";
        }
        String pregunta =  pp.getTexto();
        String texto = pregunta + " " + opciones;
        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        preg.setTipo(1);
        preg.setPregunta(pregunta);
        preg.setImagen(imagen);

        return preg;
    }

    //pregunta si/no sobre un animal (columna 4)
    public static PreguntaTemporal armarPregunta15(Pregunta pp){
        // Same as armarPregunta14, reading column 4.
        Filtro f = pp.getFiltros().get(0);
        int id = random(f.getBase().length-1);
        String imagen = f.getBase()[id][0]; // imagen
        int correcta =0;
        try {
            correcta = Integer.parseInt(f.getBase()[id][4]);
        }catch (Exception e){}

        //Calcular la opciones que se mostraran
        String opciones = "";
        if(correcta == 0){
            opciones = context.getString(R.string.botonNo)+" "+String.valueOf(PUNTO_CORRECTA)+". "+context.getString(R.string.botonSi)+" 0.";
        }else{
            opciones = context.getString(R.string.botonSi)+" "+String.valueOf(PUNTO_CORRECTA)+". "+context.getString(R.string.botonNo)+" 0.";
        }
        String pregunta =  pp.getTexto();
        String texto = pregunta + " " + opciones;
        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        preg.setTipo(1);
        preg.setPregunta(pregunta);
        preg.setImagen(imagen);

        return preg;
    }

    //pregunta si/no sobre un animal (columna 5)
    public static PreguntaTemporal armarPregunta16(Pregunta pp){
        // Same as armarPregunta14, reading column 5.
        Filtro f = pp.getFiltros().get(0);
        int id = random(f.getBase().length-1);
        String imagen = f.getBase()[id][0]; // imagen
        int correcta =0;
        try {
            correcta = Integer.parseInt(f.getBase()[id][5]);
        }catch (Exception e){}

        //Calcular la opciones que se mostraran
        String opciones = "";
        if(correcta == 0){
            opciones = context.getString(R.string.botonNo)+" "+String.valueOf(PUNTO_CORRECTA)+". "+context.getString(R.string.botonSi)+" 0.";
        }else{
            opciones = context.getString(R.string.botonSi)+" "+String.valueOf(PUNTO_CORRECTA)+". "+context.getString(R.string.botonNo)+" 0.";
        }
        String pregunta =  pp.getTexto();
        String texto = pregunta + " " + opciones;
        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        preg.setTipo(1);
        preg.setPregunta(pregunta);
        preg.setImagen(imagen);

        return preg;
    }

    //que come un animal (carne, verduras, insectos o varios)
    public static PreguntaTemporal armarPregunta17(Pregunta pp){
        // Column 6 is an index 0..3 into carne, verduras, insectos and varios; the option at that
        // index scores and the rest get 0, an unparsable value counts as 0, and one outside 0..3
        // gives every option 0.
        Filtro f = pp.getFiltros().get(0);
        int id = random(f.getBase().length-1);
        String imagen = f.getBase()[id][0]; // imagen
        int correcta =0;
        try {
            correcta = Integer.parseInt(f.getBase()[id][6]);
        }catch (Exception e){}

        String texto1 = context.getString(R.string.carne);
        String texto2 = context.getString(R.string.verduras);
        String texto3 = context.getString(R.string.insectos);
        String texto4 = context.getString(R.string.varios);

        //Calcular la opciones que se mostraran
        String opciones = "";
        String arreglo[] = new String[4];
        arreglo[0] = texto1;
        arreglo[1] = texto2;
        arreglo[2] = texto3;
        arreglo[3] = texto4;
        for(int i=0; i< 4; i++){
            if(correcta == i){
                opciones = opciones + arreglo[i]+" "+String.valueOf(PUNTO_CORRECTA)+". ";
            }else {
                opciones = opciones + arreglo[i]+" 0. ";
            }
        }
        opciones = opciones.trim();

        String pregunta =  pp.getTexto();
        String texto = pregunta + " " + opciones;
        PreguntaTemporal preg = new PreguntaTemporal();
        preg.setId(pp.getId());
        preg.setTexto(texto);
        preg.setTipo(0);
        preg.setPregunta(pregunta);
        preg.setImagen(imagen);

        return preg;
    }

    /**
     * Marks every question as not enabled; run it before setContadorPreguntas so questions dropped
     * from the selection stay at -1.
     */
    public static void clearContadorPreguntas() {
        //clear array
        for(int i = 0; i < TOTAL_PREGUNTAS; i++){
            contadorPreguntas[i] = -1;
        }
    }

    /**
     * Zeroes the counter of each enabled question; preguntas must already be built by
     * generarPreguntas.
     */
    public static void setContadorPreguntas() {
        if(!Preferencia.getPreguntas().isEmpty()) {
            for (Pregunta pp : preguntas) {
                int id = pp.getId() - 1;
                contadorPreguntas[id] = 0;
            }
        }
    }

    /**
     * diferencia is the number of enabled questions, and the limit is cantidad divided by it
     * rounded up, with a minimum of 1. Examples: 10 over 4 leaves 10 % 4 = 2, so 2 + 1 = 3; 3 over
     * 4 gives 1; 8 over 4 gives 2.
     */
    public static void obtenerLimite(int cantidad) {
        if(!Preferencia.getPreguntas().isEmpty()) {
            int diferencia = TOTAL_PREGUNTAS - COUNT_PREGUNTAS;
            if (cantidad < diferencia || cantidad == diferencia) {
                LIMITE_PREGUNTAS = 1;
            } else {
                if (cantidad % diferencia == 0) {
                    LIMITE_PREGUNTAS = cantidad / diferencia;
                } else {
                    LIMITE_PREGUNTAS = (cantidad / diferencia) + 1;
                }
            }
        }
    }

    //devuelve true si el valor buscado existe en la lista.
    private static boolean existeValor(int valor, List<Integer> lista) {
        // i is unboxed for the comparison, so entries compare by value.
        for(Integer i : lista){
            if(i == valor){
                return true;
            }
        }
        return false;
    }

    //entero aleatorio entre 0 y top (incluido), con semilla derivada de System.nanoTime()
    private static int random(int top) {
        // Returns 0..top inclusive from a new Random each call. The seed is nanoTime divided by
        // its last four digits with a 1 appended, which keeps the divisor at least 1: 123456789 /
        // 67891 = 1818. top must be at least 0, since nextInt throws for a bound of 0 or less.
        int numero=0;
        String tiempo = String.valueOf(System.nanoTime());
        String semilla = String.valueOf(Long.parseLong(tiempo)/Long.parseLong(tiempo.substring(tiempo.length()-4)+"1"));
        Random ran = new Random(Long.parseLong(semilla));
        numero = ran.nextInt(top+1);
        return numero;
    }

    /**
     * Skips slots still null, so it works while opciones is partly filled.
     */
    private static boolean existePalabra(String [] opciones, String palabra){
        boolean existe = false;
        for(int i=0; i<4; i++){
            if(opciones[i]!=null){
                if(opciones[i].equals(palabra)){
                    existe = true;
                    break;
                }
            }
        }
        return existe;
    }

    /**
     * Maps each CSV row to 8 columns: column 0 takes field 0, column 1 the name at field idioma,
     * and after the name the index jumps past fields 1..6, so columns 2..7 take fields 7..12 and
     * each row needs at least 13 fields.
     */
    private static String[][] crearBaseAnimales(){
        String base [][];
        InputStream is = context.getResources().openRawResource(R.raw.animales);
        List list = new CSVReader(is, ";").read();
        int idioma = Preferencia.getIdioma();

        base = new String[list.size()][8];
        for(int i=0; i< list.size(); i++){
            String [] arreglo = (String[]) list.get(i);
            int in = 0;
            for(int j=0; j< 8; j++){
                if(j==1){
                    base[i][j] = arreglo[idioma];
                    in = in + 5;
                }else {
                    base[i][j] = arreglo[in];
                }
                in = in + 1;
            }
        }
        //verfica si cargo correctamente
        for(int i=0; i< list.size(); i++){
            // Logs each loaded row.
            Log.d("####", "ANIMAL: "+base[i][0]+","+base[i][1]+","+base[i][2]+","+base[i][3]+","+base[i][4]+","+base[i][5]+","+base[i][6]+","+base[i][7]);
        }

        return base;
    }

    /**
     * Same mapping with 3 columns: image, name at field idioma, and field 7 in column 2, which
     * armarPregunta1 and 2 read as the text flag.
     */
    private static String[][] crearBaseCosas(){
        String base [][];
        InputStream is = context.getResources().openRawResource(R.raw.cosas);
        List list = new CSVReader(is, ";").read();
        Log.d("####","##### ENTRO");
        int idioma = Preferencia.getIdioma();

        base = new String[list.size()][3];
        for(int i=0; i< list.size(); i++){
            String [] arreglo = (String[]) list.get(i);
            int in = 0;
            for(int j=0; j< 3; j++){
                if(j==1){
                    base[i][j] = arreglo[idioma];
                    in = in + 5;
                }else {
                    base[i][j] = arreglo[in];
                }
                in = in + 1;
            }
        }
        //verfica si cargo correctamente
        for(int i=0; i< list.size(); i++){
            Log.d("####", "COSA: "+base[i][0]+","+base[i][1]+","+base[i][2]);
        }

        return base;
    }

    /**
     * Keeps only image and localized name.
     */
    private static String[][] crearBaseGeometricos(){
        String base [][];
        InputStream is = context.getResources().openRawResource(R.raw.geometricos);
        List list = new CSVReader(is, ";").read();
        int idioma = Preferencia.getIdioma();

        base = new String[list.size()][2];
        for(int i=0; i< list.size(); i++){
            String [] arreglo = (String[]) list.get(i);
            int in = 0;
            for(int j=0; j< 2; j++){
                if(j==1){
                    base[i][j] = arreglo[idioma];
                    in = in + 5;
                }else {
                    base[i][j] = arreglo[in];
                }
                in = in + 1;
            }
        }
        //verfica si cargo correctamente
        for(int i=0; i< list.size(); i++){
            Log.d("####", "GEOMETRICOS: "+base[i][0]+","+base[i][1]);
        }

        return base;
    }

    /**
     * Same layout as cosas; column 2 takes field 7 and is the text flag for the fyv filter.
     */
    private static String[][] crearBaseFyV(){
        String base [][];
        InputStream is = context.getResources().openRawResource(R.raw.fyv);
        List list = new CSVReader(is, ";").read();
        int idioma = Preferencia.getIdioma();

        base = new String[list.size()][3];
        for(int i=0; i< list.size(); i++){
            String [] arreglo = (String[]) list.get(i);
            int in = 0;
            for(int j=0; j< 3; j++){
                if(j==1){
                    base[i][j] = arreglo[idioma];
                    in = in + 5;
                }else {
                    base[i][j] = arreglo[in];
                }
                in = in + 1;
            }
        }
        //verfica si cargo correctamente
        for(int i=0; i< list.size(); i++){
            Log.d("####", "FYV: "+base[i][0]+","+base[i][1]+","+base[i][2]);
        }

        return base;
    }

    /**
     * Keeps only image and localized name, like geometricos.
     */
    private static String[][] crearBaseDinosaurios(){
        String base [][];
        InputStream is = context.getResources().openRawResource(R.raw.dinosaurios);
        List list = new CSVReader(is, ";").read();
        int idioma = Preferencia.getIdioma();

        base = new String[list.size()][2];
        for(int i=0; i< list.size(); i++){
            String [] arreglo = (String[]) list.get(i);
            int in = 0;
            for(int j=0; j< 2; j++){
                if(j==1){
                    base[i][j] = arreglo[idioma];
                    in = in + 5;
                }else {
                    base[i][j] = arreglo[in];
                }
                in = in + 1;
            }
        }
        //verfica si cargo correctamente
        for(int i=0; i< list.size(); i++){
            Log.d("####", "DINOSAURIOS: "+base[i][0]+","+base[i][1]);
        }

        return base;
    }

    /**
     * One name per row; row order must match colours for the shared index in armarPregunta2.
     */
    private static String[] crearBaseColores() {
        String[] colores;
        InputStream is = context.getResources().openRawResource(R.raw.colores);
        List list = new CSVReader(is, ";").read();
        int idioma = Preferencia.getIdioma();

        colores = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            String[] arreglo = (String[]) list.get(i);
            colores[i] = arreglo[idioma - 1]; //el idioma empieza en 1, por eso se resta 1
        }
        //verfica si cargo correctamente
        for (int i = 0; i < list.size(); i++) {
            Log.d("####", "COLORES: " + colores[i]);
        }
        return colores;
    }

    /**
     * Appends one text per row in order, so row k becomes index k; at least 19 rows are needed for
     * the indexes up to 18 used above.
     */
    private static void crearPreguntas() {
        InputStream is = context.getResources().openRawResource(R.raw.preguntas);
        List list = new CSVReader(is, ";").read();
        int idioma = Preferencia.getIdioma();

        for (int i = 0; i < list.size(); i++) {
            String[] arreglo = (String[]) list.get(i);
            preguntasIdioma.add(arreglo[idioma - 1]); // el idioma empieza en 1, por eso se resta 1
        }
        //verfica si cargo correctamente
        for (int i = 0; i < preguntasIdioma.size(); i++) {
            Log.d("####", "PREGUNTAS: " + preguntasIdioma.get(i));
        }
    }

    /**
     * Keeps the part before the first space, or the word unchanged when none is found. Example:
     * "OSO PARDO" becomes "OSO" and "GATO" is returned as is; an empty word skips the loop.
     */
    private static String verificarEspacios(String palabra) {
        String resultado = palabra;
        boolean sigo = false;
        int i = 0;
        int posicionFinal = 0;
        while (sigo == false && i < palabra.length()-1){
            String caracter = palabra.substring(i,i+1);
            if(caracter.equals(" ")){
                posicionFinal = i;
                sigo = true;
            }
            i++;
        }
        if(sigo==true){
            resultado = palabra.substring(0,posicionFinal);
        }
        return resultado;
    }

}
