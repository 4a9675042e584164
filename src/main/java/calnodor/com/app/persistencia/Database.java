/*
 * Single shared SQLiteOpenHelper for the game's local database. getDatabase builds it once from
 * the application context, and the constructor opens it for writing at once, so the first call
 * runs onCreate on a new file, or onUpgrade when the stored version is below VERSION, on the
 * caller's thread. onCreate lays out all tables and seeds one configuration, user and settings
 * row, the rango rows and the element catalog. onUpgrade brings version 1 files to the current
 * schema.
 */
package calnodor.com.app.persistencia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import calnodor.com.app.R;

public class Database extends SQLiteOpenHelper {

    /**
     * Written into configuracion.id_juego by the seed insert.
     */
    private static final int IDJUEGO = 10;
    /**
     * Raising this makes the helper call onUpgrade on existing files, while new installs get only
     * onCreate, so onCreate must already hold every column an upgrade adds, as it does for demo.
     */
    private static final int VERSION = 2;
    private static Database database;

    /**
     * synchronized so two threads calling first cannot build two helpers; keeping the application
     * context means the singleton holds no Activity.
     */
    public static synchronized Database getDatabase(Context context) {
        if (database == null) {
            database = new Database(context.getApplicationContext());
        }
        return database;
    }

    private Database(Context context) {
        super(context, "bobby.db", null, VERSION);
        // Forces creation or upgrade during construction instead of at the first query, so disk
        // errors surface in getDatabase.
        this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // IF NOT EXISTS makes each CREATE harmless over an existing table, but the seed INSERTs
        // below have no such guard and rely on the helper running onCreate once per file.
        db.execSQL("CREATE TABLE IF NOT EXISTS configuracion (id integer, id_server integer, id_juego integer, primer_acceso integer, codigo text, id_user integer, imei text, numero_serie text, latitud double, longitud double, ciudad text, provincia text, pais text, estado integer, fecha integer, accesos_disponibles integer, contador_internet integer, fabricante text, modelo text, producto text, sdk_version text, demo integer);");
        // id --> 1, id_juego --> 10, primer_acceso --> 1 indica que es el
        // primer inicio

        db.execSQL("CREATE TABLE IF NOT EXISTS rango (id integer primary key autoincrement, nombre text, desde integer, hasta integer, puntos integer);");

        // No primary key; the table gets one seeded row, id 1, at rango 1, nivel 1 and 0 points.
        db.execSQL("CREATE TABLE IF NOT EXISTS usuario (id integer, nombre text, email1 text, email2 text, id_rango integer, nivel integer, puntos integer, logros integer);");

        db.execSQL("CREATE TABLE IF NOT EXISTS mapa (id integer primary key autoincrement, nombre text, image_path text, estado integer, secuencial integer);");
        // id_mapa holds a mapa id by value only; the schema declares no foreign key.
        db.execSQL("CREATE TABLE IF NOT EXISTS figura (id integer primary key autoincrement, id_figura text, latitud double, longitud double, puntos integer, id_mapa integer, estado integer);");

        db.execSQL("CREATE TABLE IF NOT EXISTS ajustes (id integer, distancia_figuras integer, distancia_tocar integer, deteccion_mapas integer, mayuscula integer, voz integer, activar_tiempo integer, tiempo_juego integer, idioma integer, sonido integer, preguntas text);");
        db.execSQL("CREATE TABLE IF NOT EXISTS elemento (id integer primary key autoincrement, nombre text, id_drawable text, alto integer, ancho integer, descripcion text, estado integer);");

        // partidafigura and partidaelemento tie a partida id to figura and elemento ids, again by
        // value only.
        db.execSQL("CREATE TABLE IF NOT EXISTS partida (id integer primary key autoincrement, id_mapa integer, estado integer, puntaje integer, tiempo_total integer, distancia_recorrida double, objetos integer, preguntas_correctas integer, total_preguntas integer);");
        db.execSQL("CREATE TABLE IF NOT EXISTS partidafigura (id integer primary key autoincrement, id_partida integer, id_figura integer, estado integer, puntos integer, tiempo_busqueda integer, tiempo_pregunta integer, distancia double, pregunta text);");
        db.execSQL("CREATE TABLE IF NOT EXISTS partidaelemento (id integer primary key autoincrement, id_partida integer, id_elemento integer, estado integer, puntos integer, latitud double, longitud double);");
        db.execSQL("CREATE TABLE IF NOT EXISTS datosserver (id integer primary key autoincrement, datos text);");


        // demo is seeded here because new installs never pass through onUpgrade, which adds that
        // column to older files with the same value 1.
        db.execSQL("INSERT INTO configuracion (id, id_server, id_juego, primer_acceso, codigo, id_user, imei, numero_serie, latitud, longitud, ciudad, provincia, pais, estado, fecha, accesos_disponibles, contador_internet, fabricante, modelo, producto, sdk_version, demo) VALUES (1,0," + IDJUEGO + ",1,'',0,'','',0,0,'','','',2,0,20,0,'','','','',1)");

        db.execSQL("INSERT INTO usuario (id, nombre, email1, email2, id_rango, nivel, puntos, logros) VALUES (1,'','','', 1, 1, 0, 0)");
        // los rangos dependeran del nivel del usuario

        db.execSQL("INSERT INTO rango (nombre, desde, hasta, puntos) VALUES ('" + R.string.rango1 + "', 1, 10, 410)");
        db.execSQL("INSERT INTO rango (nombre, desde, hasta, puntos) VALUES ('" + R.string.rango2 + "', 11, 25, 540)");
        db.execSQL("INSERT INTO rango (nombre, desde, hasta, puntos) VALUES ('" + R.string.rango3 + "', 26, 45, 660)");
        db.execSQL("INSERT INTO rango (nombre, desde, hasta, puntos) VALUES ('" + R.string.rango4 + "', 46, 70, 770)");
        db.execSQL("INSERT INTO rango (nombre, desde, hasta, puntos) VALUES ('" + R.string.rango5 + "', 71, 100, 870)");
        db.execSQL("INSERT INTO rango (nombre, desde, hasta, puntos) VALUES ('" + R.string.rango6 + "', 101, 150, 960)");
        db.execSQL("INSERT INTO rango (nombre, desde, hasta, puntos) VALUES ('" + R.string.rango7 + "', 151, 220, 1040)");

        db.execSQL("INSERT INTO ajustes (id, distancia_figuras, distancia_tocar, deteccion_mapas, mayuscula, voz, activar_tiempo, tiempo_juego, idioma, sonido, preguntas) VALUES (1, 8, 8, 2, 0, 0, 0, 10, 1, 1,'*')");
        // id_drawable stores the R.drawable id number as text, as assigned by the build that
        // created the row. The descripcion values contain the keywords obtenerNombreSonido
        // searches for: "loro" here, and "dino", "ogro", "vaca", "pelota" and "esqueleto" below.
        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('loro','" + R.drawable.loro_parado + "',300,210,'loro_parado',0)");
        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('loro','" + R.drawable.loro_costado + "',300,250,'loro_costado',0)");
        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('loro','" + R.drawable.loro_frente + "',300,210,'loro_frente',0)");

        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('dinosaurio','" + R.drawable.dino_frente + "',300,210,'dino_frente',0)");
        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('dinosaurio','" + R.drawable.dino_frente2 + "',300,210,'dino_frente2',0)");
        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('dinosaurio','" + R.drawable.dino_corriendo + "',300,210,'dino_corriendo',0)");
        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('dinosaurio','" + R.drawable.dino_mirando + "',300,210,'dino_mirando',0)");
        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('dinosaurio','" + R.drawable.dino_parado + "',300,210,'dino_parado',0)");
        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('dinosaurio','" + R.drawable.dino_costado + "',240,320,'dino_costado',0)");

        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('ogro','" + R.drawable.ogro_caminando + "',300,250,'ogro_caminando',0)");
        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('ogro','" + R.drawable.ogro_caminando2 + "',300,250,'ogro_caminando2',0)");
        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('ogro','" + R.drawable.ogro_costado + "',300,250,'ogro_costado',0)");
        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('ogro','" + R.drawable.ogro_girando + "',300,250,'ogro_girando',0)");

        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('vaca','" + R.drawable.vaca_frente + "',300,250,'vaca_frente',0)");
        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('vaca','" + R.drawable.vaca_costado + "',300,250,'vaca_costado',0)");
        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('vaca','" + R.drawable.vaca_costado2 + "',300,250,'vaca_costado2',0)");

        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('pelota','" + R.drawable.pelota_girando + "',200,200,'pelota_girando',0)");

        db.execSQL("INSERT INTO elemento (nombre, id_drawable, alto, ancho, descripcion, estado) VALUES ('esqueleto','" + R.drawable.esqueleto_frente + "',300,160,'esqueleto_frente',0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int versionAnterior,
                          int versionNueva) {

        Log.d("DATABASE***********", "Old: " + versionAnterior + " New: "
                + versionNueva);
        // The test holds only when the target is exactly 2: a version 1 file gains demo, and
        // DEFAULT 1 gives its existing configuracion row the value a new install seeds.
        if ( (versionNueva > versionAnterior) && (versionNueva == 2) ) {
            database.execSQL("ALTER TABLE configuracion ADD COLUMN demo INTEGER DEFAULT 1");
        }
    }
}
