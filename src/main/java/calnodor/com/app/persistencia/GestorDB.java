/*
 * Maps the app's SQLite tables (configuracion, usuario, rango, mapa, figura, ajustes, elemento,
 * partida, partidafigura, partidaelemento and datosserver) to model objects and back. Every method
 * is static and takes the Database helper. Each one opens a writable handle, runs one read or
 * write, and closes the handle on the normal path, so callers need no setup and no call order.
 * Single-row data for configuration, user and settings is loaded into and saved from static fields
 * of Configuracion, Usuario and Preferencia, which act as shared in-memory copies. Readers fill
 * objects by column position and nest calls to build object graphs: a game loads its map, and the
 * map loads its figures. Errors are caught, logged under one tag and turned into null, -1, false
 * or an empty list.
 */
package calnodor.com.app.persistencia;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.Elemento;
import calnodor.com.app.modelo.Figura;
import calnodor.com.app.modelo.Mapa;
import calnodor.com.app.modelo.Partida;
import calnodor.com.app.modelo.PartidaElemento;
import calnodor.com.app.modelo.PartidaFigura;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.PreguntaTemporal;
import calnodor.com.app.modelo.Rango;
import calnodor.com.app.modelo.Usuario;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields. Every member works only through the handle it opens from the helper passed in,
 * so methods can be called from anywhere in any sequence.
 */
public class GestorDB {

    /**
     * Looks up one rango row by primary key and copies its first five columns, in table order,
     * into a new Rango. Returns null when no row matches or the query fails. obtenerUsuario uses
     * it to turn the user's stored rank id into an object.
     */
    public static Rango obtenerRango(Database objDatabase,int id){
        Rango r=null;
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            // SELECT * with positional reads below ties this code to the column order of the rango
            // table; adding a column anywhere but at the end shifts every index read here.
            Cursor c=db.rawQuery("SELECT * FROM rango WHERE id="+id,null);
            c.moveToFirst();
            // moveToFirst on an empty result leaves no current row, so the count check is what
            // keeps the reads below from running on nothing.
            if(c.getCount()>0){
                r=new Rango();
                r.setId(c.getInt(0));
                r.setNombre(c.getString(1));
                r.setDesde(c.getInt(2));
                r.setHasta(c.getInt(3));
                r.setPuntos(c.getInt(4));

                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerRango(). "+e.getMessage());
        }

        return r;
    }

    /**
     * Loads configuracion row 1 into the static fields of Configuracion and returns nothing. If
     * the row is missing, the statics keep whatever they held before. If a read throws part way,
     * the fields set before it already hold the new values and the rest keep the old ones.
     */
    public static void obtenerConfiguracion(Database objDatabase){
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            // Row 1 is the only configuration row these methods touch; every configuracion update
            // below also ends in WHERE id=1.
            Cursor c=db.rawQuery("SELECT * FROM configuracion WHERE id=1",null);
            c.moveToFirst();
            if(c.getCount()>0){
                Configuracion.setId(c.getInt(0));
                Configuracion.setIdServer(c.getInt(1));
                Configuracion.setIdJuego(c.getInt(2));
                // Integer flags become booleans by comparing with 1, so a stored 1 gives true and
                // 0 or any other number gives false. The same rule applies to the demo flag below.
                Configuracion.setPrimerAcceso(c.getInt(3)==1);
                Configuracion.setCodigo(c.getString(4));
                Configuracion.setIdUser(c.getInt(5));
                Configuracion.setImei(c.getString(6));
                Configuracion.setNumeroSerie(c.getString(7));
                Configuracion.setLatitud(c.getDouble(8));
                Configuracion.setLongitud(c.getDouble(9));
                Configuracion.setCiudad(c.getString(10));
                Configuracion.setProvincia(c.getString(11));
                Configuracion.setPais(c.getString(12));
                Configuracion.setEstado(c.getInt(13));
                // The date column is read as a long. actualizarDatos writes it back from getFecha
                // by concatenation, so both sides must keep the same unit.
                Configuracion.setFecha(c.getLong(14));
                Configuracion.setAccesosDisponibles(c.getInt(15));
                Configuracion.setContadorInternet(c.getInt(16));
                Configuracion.setFabricante(c.getString(17));
                Configuracion.setModelo(c.getString(18));
                Configuracion.setProducto(c.getString(19));
                Configuracion.setSdkVersion(c.getString(20));
                Configuracion.setDemo((c.getInt(21)==1)?true:false);
                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerConfiguracion(). "+e.getMessage());
        }
    }

    /**
     * Loads usuario row 1 into the static fields of Usuario. The rank is stored as a rango id and
     * resolved through obtenerRango, which opens and closes its own handle while this cursor is
     * still open. If no rango row matches that id, Usuario receives a null rank, which
     * actualizarDatosUsuario cannot then save.
     */
    public static void obtenerUsuario(Database objDatabase){
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            // As with configuration, every usuario update in this class targets row 1 only.
            Cursor c=db.rawQuery("SELECT * FROM usuario WHERE id=1",null);
            c.moveToFirst();
            if(c.getCount()>0){
                Usuario.setId(c.getInt(0));
                Usuario.setNombre(c.getString(1));
                Usuario.setEmail1(c.getString(2));
                Usuario.setEmail2(c.getString(3));
                Usuario.setRango(GestorDB.obtenerRango(objDatabase,c.getInt(4)));
                Usuario.setNivel(c.getInt(5));
                Usuario.setPuntos(c.getInt(6));
                Usuario.setLogros(c.getInt(7));

                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerUsuario(). "+e.getMessage());
        }
    }

    /**
     * Sets accesos_disponibles of configuration row 1 in the database only; the static
     * Configuracion copy is left untouched, so callers that need both must also call its setter.
     * For example, accesos 5 produces UPDATE configuracion SET accesos_disponibles=5 WHERE id=1.
     */
    public static void  actualizarAccesosDisponiblesConfiguracion(Database objDatabase,int accesos){
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            // getWritableDatabase returns a handle or throws, so this test does not decide the
            // outcome. The change commits because setTransactionSuccessful runs before
            // endTransaction. If execSQL throws, control goes to the catch and the update is not
            // committed.
            if (db!=null){
                db.beginTransaction();

                String query="UPDATE configuracion SET accesos_disponibles="+accesos+" WHERE id=1";
                db.execSQL(query);

                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarAccesosDisponiblesConfiguracion(). "+e.getMessage());
        }
    }

    /**
     * Stores the demo value exactly as given. obtenerConfiguracion reads it back as true only for
     * 1, so callers pass 1 or 0.
     */
    public static void  actualizarVersionDemoConfiguracion(Database objDatabase,int demo){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query="UPDATE configuracion SET demo="+demo+" WHERE id=1";
                db.execSQL(query);

                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarVersionDemoConfiguracion(). "+e.getMessage());
        }
    }

    /**
     * Saves the in-memory Configuracion and Usuario statics back to row 1 of configuracion and
     * usuario. Both statements run inside one transaction that is marked successful only after
     * both have run. primer_acceso is always written as 0, whatever Configuracion holds.
     */
    public static void actualizarDatos(Database objDatabase){
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query;
                // The boolean demo flag becomes 1 for true and 0 for false, matching the ==1 test
                // used when reading.
                int d=Configuracion.isDemo()?1:0;

                // Numbers are concatenated into the SQL text, while each text field uses a ?
                // placeholder bound from the array below. Adding or moving a text column therefore
                // means changing both lists in the same order. Doubles are written with Java's
                // Double.toString, so a latitude of -34.5 becomes latitud=-34.5.
                query="UPDATE configuracion SET "+
                        "id_server="+Configuracion.getIdServer()+", "+
                        "primer_acceso = 0, "+
                        "codigo=?, "+
                        "id_user="+Configuracion.getIdUser()+", "+
                        "imei=?, "+
                        "numero_serie=?, "+
                        "latitud="+Configuracion.getLatitud()+", "+
                        "longitud="+Configuracion.getLongitud()+", "+
                        "ciudad=?, "+
                        "provincia=?, "+
                        "pais=?, "+
                        "estado="+Configuracion.getEstado()+", "+
                        "fecha="+Configuracion.getFecha()+", "+
                        "accesos_disponibles="+Configuracion.getAccesosDisponibles()+", "+
                        "fabricante=?, "+
                        "modelo=?, "+
                        "producto=?, "+
                        "sdk_version=?, "+
                        "demo="+d+" "+
                        "WHERE id=1";

                // Binds ten values to the ten ? marks, in order: codigo, imei, numero_serie,
                // ciudad, provincia, pais, fabricante, modelo, producto, sdk_version.
                db.execSQL(query,new Object[]{Configuracion.getCodigo(),Configuracion.getImei(),
                        Configuracion.getNumeroSerie(),Configuracion.getCiudad(),Configuracion.getProvincia(),
                        Configuracion.getPais(),Configuracion.getFabricante(),Configuracion.getModelo(),
                        Configuracion.getProducto(),Configuracion.getSdkVersion()});

                // Only the name and the two email columns are saved here. Rank, level, points and
                // achievements are written by actualizarDatosUsuario instead.
                query = "UPDATE usuario SET "+
                        "nombre =?, "+
                        "email1=?, "+
                        "email2=? WHERE id=1";

                db.execSQL(query,new Object[]{Usuario.getNombre(),Usuario.getEmail1(),Usuario.getEmail2()});

                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarDatos(). "+e.getMessage());
        }
    }

    /**
     * Changes only the name of user row 1. The name is bound as a parameter, so quotes in it need
     * no escaping. The static Usuario copy is not updated here.
     */
    public static void actualizarNombreUsuario(Database objDatabase,String nombre){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query = "UPDATE usuario SET "+
                        "nombre=? WHERE id=1";

                db.execSQL(query,new Object[]{nombre});
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarNombreUsuario(). "+e.getMessage());
        }
    }

    /**
     * This and the next three single-column user updates share one pattern. Each writes row 1
     * only, leaves the static Usuario copy untouched, and concatenates the value as a decimal
     * integer; for example, logros 3 gives logros=3.
     */
    public static void actualizarLogrosUsuario(Database objDatabase,int logros){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query = "UPDATE usuario SET "+
                        "logros="+logros+" WHERE id=1";

                db.execSQL(query);
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarLogrosUsuario(). "+e.getMessage());
        }
    }

    /**
     * Applies the same write pattern to nivel.
     */
    public static void actualizarNivelUsuario(Database objDatabase,int nivel){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query = "UPDATE usuario SET "+
                        "nivel="+nivel+" WHERE id=1";

                db.execSQL(query);
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarNivelUsuario(). "+e.getMessage());
        }
    }

    /**
     * Stores the rank by its rango id, which obtenerUsuario later resolves with obtenerRango. An
     * id with no matching rango row makes the next load give Usuario a null rank.
     */
    public static void actualizarRangoUsuario(Database objDatabase,int id_rango){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query = "UPDATE usuario SET "+
                        "id_rango="+id_rango+" WHERE id=1";

                db.execSQL(query);
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarRangoUsuario(). "+e.getMessage());
        }
    }

    /**
     * Replaces the stored points with the value given instead of adding to them, so callers must
     * pass the new total.
     */
    public static void actualizarPuntosUsuario(Database objDatabase,int puntos){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query = "UPDATE usuario SET "+
                        "puntos="+puntos+" WHERE id=1";

                db.execSQL(query);
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarPuntosUsuario(). "+e.getMessage());
        }
    }

    /**
     * Writes rank, level, points and achievements from the static Usuario copy to user row 1.
     * Usuario.getRango() must be non-null. Otherwise building the query throws a
     * NullPointerException, which is caught and logged, and nothing is written.
     */
    public static void actualizarDatosUsuario(Database objDatabase){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                String query = "UPDATE usuario SET "+
                        "id_rango="+ String.valueOf(Usuario.getRango().getId())+", "+
                        "nivel="+String.valueOf(Usuario.getNivel())+", "+
                        "puntos="+String.valueOf(Usuario.getPuntos())+", "+
                        "logros="+String.valueOf(Usuario.getLogros())+ " "+
                        "WHERE id=1";

                // The query is built before the transaction begins, so a failure while reading
                // Usuario never leaves a transaction open.
                db.beginTransaction();
                db.execSQL(query);
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarDatosUsuario(). "+e.getMessage());
        }
    }

    /**
     * Sets estado of configuration row 1. obtenerConfiguracion reads it back as a plain int, with
     * no mapping to named states.
     */
    public static void  actualizarEstadoConfiguracion(Database objDatabase,int estado){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query="UPDATE configuracion SET estado="+estado+" WHERE id=1";
                db.execSQL(query);

                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarEstadoConfiguracion(). "+e.getMessage());
        }
    }
    /**
     * Writes primer_acceso for row 1 exactly as given; reads treat only 1 as true. actualizarDatos
     * also writes this column, always with 0.
     */
    public static void  actualizarPrimerAccesoConfiguracion(Database objDatabase,int primerAcceso){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query="UPDATE configuracion SET primer_acceso="+primerAcceso+" WHERE id=1";
                db.execSQL(query);

                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarPrimerAccesoConfiguracion(). "+e.getMessage());
        }
    }

    /**
     * Replaces contador_internet of row 1 with the given count instead of incrementing it.
     */
    public static void  actualizarContadorInternetConfiguracion(Database objDatabase,int contador){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query="UPDATE configuracion SET contador_internet="+contador+" WHERE id=1";
                db.execSQL(query);

                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarContadorInternetConfiguracion(). "+e.getMessage());
        }
    }

    //MAPA DAO
    public static int nuevoMapa(Database objDatabase,String nombre,String path,int sec){
        // The result starts at -1, so a caught exception returns -1. insert also returns -1 when
        // the row is rejected. A successful insert returns a long row id, which is narrowed to int
        // here.
        int id=-1;
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            ContentValues values=new ContentValues();
            values.put("nombre",nombre);
            values.put("image_path",path);
            // New maps start enabled. obtenerMapasHabilitados lists only estado 1, and
            // eliminarMapa sets 0.
            values.put("estado",1);
            values.put("secuencial",sec);
            id = (int) db.insert("mapa", null, values);
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR nuevoMapa(). "+e.getMessage());
        }

        return id;
    }

    /**
     * Updates only the image path of the map with this id. The path is bound as a parameter and
     * the id is concatenated.
     */
    public static void actualizarPathImageMapa(Database objDatabase,String path,int id){
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query="UPDATE mapa SET image_path =? WHERE id="+id;
                db.execSQL(query,new Object[]{path});

                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarPathImageMapa(). "+e.getMessage());
        }
    }

    /**
     * Returns every map with estado 1, each with its enabled figures attached. An empty table
     * gives an empty list. If a read fails, the list holds the maps built before the failure.
     */
    public static List<Mapa> obtenerMapasHabilitados(Database objDatabase){
        Mapa mapa;
        List<Mapa> mapas=new ArrayList<Mapa>();
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            Cursor c=db.rawQuery("SELECT * FROM mapa WHERE estado=1",null);
            c.moveToFirst();
            // moveToFirst followed by getCount passes, each ending in moveToNext, visits every row
            // exactly once. With zero rows the body never runs. Later readers in this class use
            // the same loop.
            for(int i=1;i<=c.getCount();i++){
                mapa=new Mapa();
                mapa.setId(c.getInt(0));
                mapa.setNombre(c.getString(1));
                // Each map's figures come from a separate query that opens and closes its own
                // handle, so one map list costs one extra query per map. Columns are read by
                // position: id, name, image path, state and sequence number.
                mapa.setFiguras(obtenerFigurasPorMapa(objDatabase,mapa.getId()));
                mapa.setPath(c.getString(2));
                mapa.setEstado(c.getInt(3));
                mapa.setSecuencial(c.getInt(4));

                mapas.add(mapa);
                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerMapasHabilitados(). "+e.getMessage());
        }

        return mapas;
    }

    /**
     * Replaces both the image path and the name. The array binds path first and nombre second,
     * matching the order of the two ? marks.
     */
    public static void actualizarDatosMapa(Database objDatabase,String nombre,String path,int id){
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query="UPDATE mapa SET image_path =?, nombre=? WHERE id="+id;
                db.execSQL(query,new Object[]{path,nombre});

                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarDatosMapa(). "+e.getMessage());
        }
    }

    /**
     * Soft delete: the row stays and its estado becomes 0. The map drops out of
     * obtenerMapasHabilitados, but obtenerMapa still finds it by id. Its figures are not changed;
     * eliminarFiguras handles them. Returns true once the statement has run, even for an id with
     * no row, and false on an exception.
     */
    public static boolean eliminarMapa(Database objDatabase,int id){
        boolean respuesta;
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query="UPDATE mapa SET estado = 0 WHERE id="+id;
                db.execSQL(query);

                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                respuesta=true;
            }else{
                respuesta=false;
            }
        }catch (Exception e){
            respuesta=false;
            Log.d("########","ERROR eliminarMapa(). "+e.getMessage());
        }
        return respuesta;
    }

    /**
     * Loads one map by id whatever its estado, with its enabled figures attached. Returns null
     * when no row matches or the query fails before the first row is built.
     */
    public static Mapa obtenerMapa(Database objDatabase,int id){
        Mapa mapa=null;
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            Cursor c=db.rawQuery("SELECT * FROM mapa WHERE id="+id,null);
            c.moveToFirst();
            // A primary-key match yields at most one row. If several rows matched, each pass would
            // replace mapa and only the last would be returned.
            for(int i=1;i<=c.getCount();i++){
                mapa=new Mapa();
                mapa.setId(c.getInt(0));
                mapa.setNombre(c.getString(1));
                mapa.setFiguras(obtenerFigurasPorMapa(objDatabase,mapa.getId()));
                mapa.setPath(c.getString(2));
                mapa.setEstado(c.getInt(3));
                mapa.setSecuencial(c.getInt(4));

                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerMapa(). "+e.getMessage());
        }

        return mapa;
    }

    /**
     * Bulk-inserts maps while keeping each one's own id, name, path, state and sequence number;
     * figures are not written. SQLiteDatabase.insert returns -1 instead of throwing when a row is
     * rejected, for example on a duplicate primary key. Such rows are skipped without reaching the
     * catch, and the loop continues.
     */
    public static void nuevoMapa(Database objDatabase,List<Mapa> mapas){
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();

            for (Mapa mapa:mapas) {
                ContentValues values=new ContentValues();
                values.put("id",mapa.getId());
                values.put("nombre",mapa.getNombre());
                values.put("image_path",mapa.getPath());
                values.put("estado",mapa.getEstado());
                values.put("secuencial",mapa.getSecuencial());
                db.insert("mapa", null, values);
            }

            db.close();
        }catch (Exception e){
            Log.d("########","ERROR nuevoMapa(). "+e.getMessage());
        }
    }

    //FIGURA DAO

    public static boolean guardarFigurasDeMapa(Database objDatabase,List<Figura> figuras,int idMapa){
        // Inserts each figure as enabled and linked to idMapa. Returns true whenever no exception
        // was thrown, including for an empty list and when insert rejects individual rows with -1.
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();

            for (Figura f:figuras) {
                ContentValues values=new ContentValues();
                // id_figura holds the figure's text code, which readers load with getString. It is
                // distinct from the integer row id in column 0.
                values.put("id_figura",f.getIdFigura());
                values.put("latitud",f.getLatitud());
                values.put("longitud",f.getLongitud());
                values.put("puntos",f.getPuntos());
                values.put("id_mapa",idMapa);
                values.put("estado",1);
                db.insert("figura",null,values);
            }

            db.close();

            return true;

        }catch (Exception e){
            Log.d("########","ERROR guardarFigurasDeMapa(). "+e.getMessage());
            return false;
        }
    }

    /**
     * Works like the overload above, except that each row's id_mapa value comes from the Figura
     * itself via getId. Its failures are logged with a different message.
     */
    public static boolean guardarFigurasDeMapa(Database objDatabase,List<Figura> figuras){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();

            for (Figura f:figuras) {
                ContentValues values=new ContentValues();
                values.put("id_figura",f.getIdFigura());
                values.put("latitud",f.getLatitud());
                values.put("longitud",f.getLongitud());
                values.put("puntos",f.getPuntos());
                values.put("id_mapa",f.getId());
                values.put("estado",1);
                db.insert("figura",null,values);
            }

            db.close();

            return true;

        }catch (Exception e){
            Log.d("########","ERROR guardarFigurasDeMapa() Server. "+e.getMessage());
            return false;
        }
    }

    /**
     * Returns the enabled figures of one map in whatever order SQLite yields, since there is no
     * ORDER BY. Column 1 is read as text into idFigura, columns 2 and 3 as doubles, and column 4
     * as points.
     */
    public static List<Figura> obtenerFigurasPorMapa(Database objDatabase,int idMapa){
        Figura f;
        List<Figura> figuras=new ArrayList<Figura>();
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            Cursor c=db.rawQuery("SELECT * FROM figura WHERE id_mapa="+idMapa+" AND estado=1",null);
            c.moveToFirst();
            for(int i=1;i<=c.getCount();i++){
                f=new Figura();
                f.setId(c.getInt(0));
                f.setIdFigura(c.getString(1));
                f.setLatitud(c.getDouble(2));
                f.setLongitud(c.getDouble(3));
                f.setPuntos(c.getInt(4));

                figuras.add(f);
                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerFigurasPorMapa(). "+e.getMessage());
        }

        return figuras;
    }

    /**
     * Soft-deletes every figure of a map by setting estado to 0. The rows remain, so
     * obtenerFigura, which does not check estado, can still resolve them when an older game refers
     * to them.
     */
    public static boolean eliminarFiguras(Database objDatabase,int idMapa){
        boolean respuesta;
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query="UPDATE figura SET estado=0 WHERE id_mapa="+idMapa;
                db.execSQL(query);

                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();

                respuesta=true;
            }else{
                respuesta=false;
            }
        }catch (Exception e){
            respuesta=false;
            Log.d("########","ERROR eliminarFiguras(). "+e.getMessage());
        }

        return respuesta;
    }

    /**
     * Loads a figure by its row id without checking estado. Returns null when no row matches.
     * obtenerPartidaFiguraPorPartida uses it to rebuild a game's figures.
     */
    public static Figura obtenerFigura(Database objDatabase,int id){
        Figura f=null;
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            Cursor c=db.rawQuery("SELECT * FROM figura WHERE id="+id,null);
            c.moveToFirst();
            if(c.getCount()>0){
                f=new Figura();
                f.setId(c.getInt(0));
                f.setIdFigura(c.getString(1));
                f.setLatitud(c.getDouble(2));
                f.setLongitud(c.getDouble(3));
                f.setPuntos(c.getInt(4));

                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerFigura(). "+e.getMessage());
        }

        return f;
    }

    //AJUSTES DAO

    public static void obtenerAjustes(Database objDatabase){
        // Loads ajustes row 1 into the static fields of Preferencia; column 0, the row id, is
        // skipped. The four flag columns become booleans through the ==1 test. A missing row
        // leaves Preferencia unchanged.
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            Cursor c=db.rawQuery("SELECT * FROM ajustes WHERE id=1",null);
            c.moveToFirst();
            if(c.getCount()>0){
                Preferencia.setDistanciaFiguras(c.getInt(1));
                Preferencia.setDistanciaTocar(c.getInt(2));
                Preferencia.setDeteccionMapa(c.getInt(3));
                Preferencia.setMayuscula((c.getInt(4)==1)?true:false);
                Preferencia.setVoz((c.getInt(5)==1)?true:false);
                Preferencia.setActivarTiempo((c.getInt(6)==1)?true:false);
                Preferencia.setTiempoJuego(c.getInt(7));
                Preferencia.setIdioma(c.getInt(8));
                Preferencia.setSonido((c.getInt(9)==1)?true:false);
                // All question settings live in one text column, written by
                // actualizarAjustesPreguntas.
                Preferencia.setPreguntas(c.getString(10));

                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerAjustes(). "+e.getMessage());
        }
    }

    /**
     * Writes four flags for ajustes row 1. Callers pass 1 or 0, since reads treat only 1 as true.
     * The Preferencia statics are not updated here.
     */
    public static void actualizarAjustes(Database objDatabase,int mayuscula,int voz,int activarTiempo,int sonido){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query = "UPDATE ajustes SET "+
                        "mayuscula="+mayuscula+", "+
                        "voz="+voz+", "+
                        "activar_tiempo="+activarTiempo+", "+
                        "sonido="+sonido+" WHERE id=1";

                db.execSQL(query);
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarAjustes(). "+e.getMessage());
        }
    }

    public static void actualizarAjustesPreguntas(Database objDatabase,String preguntas){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                // This statement has no WHERE clause, so every row of ajustes gets the text,
                // unlike actualizarAjustes, which targets id 1.
                String query = "UPDATE ajustes SET "+
                        "preguntas=?";

                db.execSQL(query,new Object[]{preguntas});
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarAjustesPreguntas(). "+e.getMessage());
        }
    }

    public static void actualizarAjustesTiempoJuego(Database objDatabase,int tiempoJuego){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                // Like the questions update, this statement has no WHERE clause and applies to
                // every ajustes row.
                String query = "UPDATE ajustes SET "+
                        "tiempo_juego="+tiempoJuego;

                db.execSQL(query);
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarAjustesTiempoJuego(). "+e.getMessage());
        }
    }

    public static void actualizarAjustesIdioma(Database objDatabase,int idioma){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                // This statement has no WHERE clause either, so every ajustes row gets the
                // language value.
                String query = "UPDATE ajustes SET "+
                        "idioma="+idioma;

                db.execSQL(query);
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarAjustesIdioma(). "+e.getMessage());
        }
    }

    //ELEMENTO DAO

    public static Elemento obtenerElemento(Database objDatabase,int id){
        // Loads one element by row id whatever its estado. Returns null when no row matches.
        Elemento el=null;
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            Cursor c=db.rawQuery("SELECT * FROM elemento WHERE id="+id,null);
            c.moveToFirst();
            if(c.getCount()>0){
                el=new Elemento();
                el.setId(c.getInt(0));
                el.setNombre(c.getString(1));
                // The drawable column is stored as text and parsed to an int. A non-numeric value
                // throws NumberFormatException, which the catch logs. The method then returns an
                // Elemento that has only its id and name set, not null.
                el.setIdDrawable(Integer.parseInt(c.getString(2)));
                el.setAlto(c.getInt(3));
                el.setAncho(c.getInt(4));
                el.setDescripcion(c.getString(5));
                el.setEstado((c.getInt(6)==1)?true:false);

                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerElemento(). "+e.getMessage());
        }

        return el;
    }

    /**
     * Looks up an element by its descripcion column using a bound parameter. When several rows
     * share a description, only the first returned is used. String.valueOf turns a null desc into
     * the text "null", which then matches only that literal.
     */
    public static Elemento obtenerElemento(Database objDatabase,String desc){
        Elemento el=null;
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            Cursor c=db.rawQuery("SELECT * FROM elemento WHERE descripcion=?",new String[]{String.valueOf(desc)});
            c.moveToFirst();
            if(c.getCount()>0){
                el=new Elemento();
                el.setId(c.getInt(0));
                el.setNombre(c.getString(1));
                el.setIdDrawable(Integer.parseInt(c.getString(2)));
                el.setAlto(c.getInt(3));
                el.setAncho(c.getInt(4));
                el.setDescripcion(c.getString(5));
                el.setEstado((c.getInt(6)==1)?true:false);

                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerElemento(). "+e.getMessage());
        }

        return el;
    }

    /**
     * Counts every element row, enabled or not, by fetching them all and reading the cursor's
     * count. Returns 0 on error.
     */
    public static int obtenerTotalElementos(Database objDatabase){
        int total=0;
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            Cursor c=db.rawQuery("SELECT * FROM elemento",null);
            total=c.getCount();
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerTotalElementos(). "+e.getMessage());
        }

        return total;
    }

    /**
     * Matches rows by nombre, not id, so every element with that name gets the new state. The name
     * is bound as a parameter and the state is concatenated.
     */
    public static void actualizarEstadoElemento(Database objDatabase,int estado,String nombre){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query = "UPDATE elemento SET "+
                        "estado="+estado+" WHERE nombre=?";
                db.execSQL(query,new Object[]{nombre});
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarEstadoElemento(). "+e.getMessage());
        }
    }

    /**
     * Returns enabled elements. If a drawable value fails to parse, the loop stops and the list
     * holds only the elements read before that row.
     */
    public static List<Elemento> obtenerElementosHabilitados(Database objDatabase){
        Elemento el;
        List<Elemento> elementos=new ArrayList<Elemento>();
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            Cursor c=db.rawQuery("SELECT * FROM elemento WHERE estado=1",null);
            c.moveToFirst();
            for(int i=1;i<=c.getCount();i++){
                el=new Elemento();
                el.setId(c.getInt(0));
                el.setNombre(c.getString(1));
                el.setIdDrawable(Integer.parseInt(c.getString(2)));
                el.setAlto(c.getInt(3));
                el.setAncho(c.getInt(4));
                el.setDescripcion(c.getString(5));
                el.setEstado((c.getInt(6)==1)?true:false);

                elementos.add(el);
                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerElementosHabilitados(). "+e.getMessage());
        }

        return elementos;
    }


    //PARTIDA DAO
    public static Partida obtenerPartidaPendiente(Database objDatabase,Mapa mapa){
        // Finds the first game with estado 0 on the given map and rebuilds it with its figure and
        // element rows. The Mapa passed in is attached as is, not reloaded. Returns null when no
        // such game exists. A null mapa throws inside the try, is logged, and also gives null.
        Partida p=null;
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            // estado 0 is the value this lookup treats as pending, and obtenerPartidasFinalizadas
            // lists estado 1. actualizarEstadoPartida moves a game from one to the other.
            Cursor c=db.rawQuery("SELECT * FROM partida WHERE estado=0 AND id_mapa="+mapa.getId(),null);
            c.moveToFirst();
            if(c.getCount()>0){
                p=new Partida();
                p.setId(c.getInt(0));
                p.setMapa(mapa);
                p.setEstado(c.getInt(2));
                // These child queries use p.getId(), so they must stay after setId; placed
                // earlier, they would query with whatever id a new Partida starts with.
                p.setFigurasPartida(obtenerPartidaFiguraPorPartida(objDatabase,p.getId()));
                p.setPartidaElemento(obtenerPartidaElementoPorPartida(objDatabase,p.getId()));
                p.setPuntaje(c.getInt(3));
                p.setTiempoTotal(c.getInt(4));
                p.setDistanciaRecorrida(c.getDouble(5));
                p.setObjetos(c.getInt(6));
                p.setPreguntasCorrectas(c.getInt(7));
                p.setTotalPreguntas(c.getInt(8));

                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerPartidaPendiente(). "+e.getMessage());
        }

        return p;
    }

    /**
     * Sets a game's estado, which decides whether obtenerPartidaPendiente (0) or
     * obtenerPartidasFinalizadas (1) returns it.
     */
    public static void actualizarEstadoPartida(Database objDatabase,int estado,int id){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();
                String query = "UPDATE partida SET "+
                        "estado="+estado+" WHERE id="+id;
                db.execSQL(query);
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarEstadoPartida(). "+e.getMessage());
        }
    }

    /**
     * Inserts a game row for its map and state and returns the new row id, or -1. The score
     * columns are not set here. The per-game figure rows are stored separately by
     * guardarPartidaFigura, which takes this id. The game's map and figure list must be non-null,
     * otherwise the method returns -1.
     */
    public static int nuevaPartida(Database objDatabase,Partida partida){
        int id=-1;
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            ContentValues values=new ContentValues();
            values.put("id_mapa",partida.getMapa().getId());
            values.put("estado",partida.getEstado());
            // The question total equals the number of figure entries in the game, so a game built
            // with 5 figures stores total_preguntas 5.
            values.put("total_preguntas",partida.getFigurasPartida().size());
            id = (int) db.insert("partida", null, values);
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR nuevaPartida(). "+e.getMessage());
        }

        return id;
    }

    /**
     * Bulk-inserts games with all their score columns. No id column is given, so SQLite assigns
     * new row ids. Figure and element rows are not written.
     */
    public static void nuevaPartida(Database objDatabase,List<Partida> partidas){
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            for (Partida p:partidas) {
                ContentValues values=new ContentValues();
                values.put("id_mapa",p.getId());
                values.put("estado",p.getEstado());
                values.put("puntaje",p.getPuntaje());
                values.put("tiempo_total",p.getTiempoTotal());
                values.put("distancia_recorrida",p.getDistanciaRecorrida());
                values.put("objetos",p.getObjetos());
                values.put("preguntas_correctas",p.getPreguntasCorrectas());
                values.put("total_preguntas",p.getTotalPreguntas());
                db.insert("partida", null, values);
            }

            db.close();
        }catch (Exception e){
            Log.d("########","ERROR nuevaPartida(). "+e.getMessage());
        }
    }

    /**
     * Loads a game by id together with its map through obtenerMapa, which also loads the map's
     * figures, and its figure and element rows. This chain opens and closes several handles in
     * turn. Returns null when no row matches.
     */
    public static Partida obtenerPartida(Database objDatabase,int id){
        Partida p=null;
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            Cursor c=db.rawQuery("SELECT * FROM partida WHERE id="+id,null);
            c.moveToFirst();
            for(int i=1;i<=c.getCount();i++){
                p=new Partida();
                p.setId(c.getInt(0));
                p.setMapa(obtenerMapa(objDatabase,c.getInt(1)));
                p.setEstado(c.getInt(2));
                p.setFigurasPartida(obtenerPartidaFiguraPorPartida(objDatabase,p.getId()));
                p.setPartidaElemento(obtenerPartidaElementoPorPartida(objDatabase,p.getId()));
                p.setPuntaje(c.getInt(3));
                p.setTiempoTotal(c.getInt(4));
                p.setDistanciaRecorrida(c.getDouble(5));
                p.setObjetos(c.getInt(6));
                p.setPreguntasCorrectas(c.getInt(7));
                p.setTotalPreguntas(c.getInt(8));

                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerPartida(). "+e.getMessage());
        }

        return p;
    }

    /**
     * Lists games with estado 1 and their scores only. Map, figure and element fields are not
     * loaded and keep the defaults of a new Partida. Column 1, the map id, is skipped.
     */
    public static List<Partida> obtenerPartidasFinalizadas(Database objDatabase){
        Partida p;
        List<Partida> partidas=new ArrayList<Partida>();
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            Cursor c=db.rawQuery("SELECT * FROM partida WHERE estado=1",null);
            c.moveToFirst();
            for(int i=1;i<=c.getCount();i++){
                p=new Partida();
                p.setId(c.getInt(0));
                p.setEstado(c.getInt(2));
                p.setPuntaje(c.getInt(3));
                p.setTiempoTotal(c.getInt(4));
                p.setDistanciaRecorrida(c.getDouble(5));
                p.setObjetos(c.getInt(6));
                p.setPreguntasCorrectas(c.getInt(7));
                p.setTotalPreguntas(c.getInt(8));

                partidas.add(p);
                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerPartidasFinalizadas(). "+e.getMessage());
        }

        return partidas;
    }

    /**
     * Overwrites the five score columns of one game; estado and total_preguntas are left as they
     * were. The distance is concatenated through Double.toString, so 1234.5 becomes
     * distancia_recorrida=1234.5.
     */
    public static void actualizarDatosPartida(Database objDatabase,int puntaje,int tiempo,double distancia,int objetos,int correctas,int idPartida){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();
                String query = "UPDATE partida SET "+
                        "puntaje="+puntaje+", "+
                        "tiempo_total="+tiempo+", "+
                        "distancia_recorrida="+distancia+", "+
                        "objetos="+objetos+", "+
                        "preguntas_correctas="+correctas+" "+
                        "WHERE id="+idPartida;
                db.execSQL(query);
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarDatosPartida(). "+e.getMessage());
        }
    }

    //PARTIDA FIGURA DAO
    public static List<PartidaFigura> obtenerPartidaFiguraPorPartida(Database objDatabase,int idPartida){
        // Rebuilds the per-game figure rows of one game. Column 2 holds a figura row id that is
        // resolved through obtenerFigura, so a figure whose row no longer exists is attached as
        // null.
        PartidaFigura f=null;
        List<PartidaFigura> figuras=new ArrayList<PartidaFigura>();
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            Cursor c=db.rawQuery("SELECT * FROM partidafigura WHERE id_partida="+idPartida,null);
            c.moveToFirst();
            for(int i=1;i<=c.getCount();i++){
                f=new PartidaFigura();
                f.setId(c.getInt(0));
                f.setFigura(obtenerFigura(objDatabase,c.getInt(2)));
                f.setEstado((c.getInt(3)==1)?true:false);
                f.setPuntos(c.getInt(4));
                f.setTiempoBusqueda(c.getInt(5));
                f.setTiempoPregunta(c.getInt(6));
                f.setDistancia(c.getDouble(7));

                // Only whether a question was stored is restored, not its content. A null column
                // leaves pregunta unset, an empty string sets null, and any other text sets a new,
                // empty PreguntaTemporal. The text is written by actualizarPreguntaPartidaFigura.
                String pregunta=c.getString(8);
                if(pregunta!=null) {
                    if (pregunta.isEmpty()) {
                        f.setPregunta(null);
                    } else {
                        f.setPregunta(new PreguntaTemporal());
                    }
                }

                figuras.add(f);
                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerPartidaFiguraPorPartida(). "+e.getMessage());
        }

        return figuras;
    }

    /**
     * Updates one figure of one game, matched by both ids, with its state, search time and
     * distance. If guardarPartidaFigura has not created the row for that pair, nothing matches and
     * nothing changes.
     */
    public static void actualizarEstadoDistanciaYTiempoBusquedaPartidaFigura(Database objDatabase,int estado,int tiempo,double distancia,int idFigura,int idPartida){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();
                String query = "UPDATE partidafigura SET "+
                        "estado="+estado+", "+
                        "tiempo_busqueda="+tiempo+", "+
                        "distancia= "+distancia+" "+
                        "WHERE id_figura="+idFigura+" AND id_partida="+idPartida;
                db.execSQL(query);
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR obtenerPartidaFiguraPorPartida(). "+e.getMessage());
        }
    }

    /**
     * Creates one partidafigura row per figure entry of the game under idPartida, storing the
     * figure's row id and estado as 1 or 0. Points, times, distance and question are filled later
     * by the update methods. Returns true whenever no exception was thrown, including for an empty
     * list.
     */
    public static boolean guardarPartidaFigura(Database objDatabase,Partida partida,int idPartida){
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            for (PartidaFigura f:partida.getFigurasPartida()) {
                ContentValues values=new ContentValues();
                values.put("id_partida",idPartida);
                values.put("id_figura",f.getFigura().getId());
                values.put("estado",f.isEstado()?1:0);
                db.insert("partidafigura",null,values);
            }

            db.close();

            return true;

        }catch (Exception e){
            Log.d("########","ERROR guardarPartidaFigura(). "+e.getMessage());
            return false;
        }
    }

    /**
     * Stores the given text as the question of one figure in one game, bound as a parameter. In
     * the same statement it resets points and question time to 0. Any earlier score stays cleared
     * until actualizarPuntosYTiempoPreguntaPartidaFigura writes new values.
     */
    public static void actualizarPreguntaPartidaFigura(Database objDatabase,String json,int idFigura,int idPartida){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();
                String query = "UPDATE partidafigura SET "+
                        "puntos=0, "+
                        "tiempo_pregunta=0, "+
                        "pregunta=? "+
                        "WHERE id_figura="+idFigura+" AND id_partida="+idPartida;
                db.execSQL(query,new Object[]{json});
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarPreguntaPartidaFigura(). "+e.getMessage());
        }
    }

    /**
     * Sets points and question time for one figure in one game, matched by both ids. The stored
     * question text is left as it is.
     */
    public static void actualizarPuntosYTiempoPreguntaPartidaFigura(Database objDatabase,int puntos,int tiempoPregunta,int idFigura,int idPartida){
        try{

            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();
                String query = "UPDATE partidafigura SET "+
                        "puntos="+puntos+", "+
                        "tiempo_pregunta="+tiempoPregunta+" "+
                        "WHERE id_figura="+idFigura+" AND id_partida="+idPartida;
                db.execSQL(query);
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarPuntosYTiempoPreguntaPartidaFigura(). "+e.getMessage());
        }
    }

    //PARTIDA ELEMENTO DAO
    public static List<PartidaElemento> obtenerPartidaElementoPorPartida(Database objDatabase,int idPartida){
        // Rebuilds one game's element rows. Column 2 is resolved through obtenerElemento by id,
        // and estado 1 becomes true. A drawable parse failure inside obtenerElemento does not
        // reach this catch, because that method handles it itself.
        PartidaElemento el;
        List<PartidaElemento> elementos=new ArrayList<PartidaElemento>();
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            Cursor c=db.rawQuery("SELECT * FROM partidaelemento WHERE id_partida="+idPartida,null);
            c.moveToFirst();
            for(int i=1;i<=c.getCount();i++){
                el=new PartidaElemento();
                el.setId(c.getInt(0));
                el.setElemento(obtenerElemento(objDatabase,c.getInt(2)));
                el.setEstado((c.getInt(3)==1)?true:false);
                el.setPuntos(c.getInt(4));

                elementos.add(el);
                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerPartidaElementoPorPartida(). "+e.getMessage());
        }

        return elementos;
    }

    /**
     * Inserts one element row for a game. getPartida() and getElemento() must both be non-null,
     * otherwise the method returns false. Returns true once no exception was thrown, even if
     * insert rejected the row.
     */
    public static boolean guardarPartidaElemento(Database objDatabase,PartidaElemento partidaElemento){
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();

            ContentValues values=new ContentValues();
            values.put("id_partida",partidaElemento.getPartida().getId());
            values.put("id_elemento",partidaElemento.getElemento().getId());
            values.put("estado",partidaElemento.isEstado());
            values.put("puntos",partidaElemento.getPuntos());
            db.insert("partidaelemento",null,values);

            db.close();

            return true;

        }catch (Exception e){
            Log.d("########","ERROR guardarPartidaElemento(). "+e.getMessage());
            return false;
        }
    }

    //DATOS SERVER DAO
    public static void nuevoDatoServer(Database objDatabase,List<String> data){
        // Appends each string as a new datosserver row. Rejected inserts return -1 and the loop
        // continues.
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            for (String d:data) {
                ContentValues values=new ContentValues();
                values.put("datos",d);
                db.insert("datosserver", null, values);
            }

            db.close();
        }catch (Exception e){
            Log.d("########","ERROR nuevoDatoServer(). "+e.getMessage());
        }
    }

    /**
     * Appends one string and returns its new row id, or -1. actualizarDatosServer accepts that id
     * to replace the text later.
     */
    public static int nuevoDatoServer(Database objDatabase,String data){
        int id=-1;

        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();

            ContentValues values=new ContentValues();
            values.put("datos",data);
            id = (int) db.insert("datosserver", null, values);

            db.close();


        }catch (Exception e){
            Log.d("########","ERROR nuevoDatoServer(). "+e.getMessage());
        }

        return id;
    }

    /**
     * Reads column 1 of every datosserver row. The query has no ORDER BY, so rows come in whatever
     * order SQLite returns. An empty table gives an empty list.
     */
    public static List<String> obtenerDatosServer(Database objDatabase){
        List<String> datos=new ArrayList<String>();

        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            Cursor c=db.query("datosserver",null,null,null,null,null,null,null);
            c.moveToFirst();

            for(int i=1;i<=c.getCount();i++){
                datos.add(c.getString(1));
                c.moveToNext();
            }
            c.close();
            db.close();
        }catch (Exception e){
            Log.d("########","ERROR obtenerDatosServer(): "+e.getMessage());
        }

        return datos;
    }

    /**
     * Removes every row at once, not only those returned by an earlier obtenerDatosServer call.
     * Returns true once the delete has run, and false on an exception.
     */
    public static boolean eliminarDatosServer(Database objDatabase){
        boolean respuesta;
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query="DELETE FROM datosserver";
                db.execSQL(query);

                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                respuesta=true;
            }else{
                respuesta=false;
            }
        }catch (Exception e){
            respuesta=false;
            Log.d("########","ERROR eliminarDatosServer(): "+e.getMessage());
        }

        return respuesta;
    }

    /**
     * Replaces the text of one row found by id, with the text bound as a parameter. An id with no
     * row changes nothing and raises no error.
     */
    public static void actualizarDatosServer(Database objDatabase,int id,String data){
        try{
            SQLiteDatabase db=objDatabase.getWritableDatabase();
            if (db!=null){
                db.beginTransaction();

                String query="UPDATE datosserver SET datos=? WHERE id="+id;
                db.execSQL(query,new Object[]{data});

                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }catch (Exception e){
            Log.d("########","ERROR actualizarDatosServer(): "+e.getMessage());
        }
    }

}
