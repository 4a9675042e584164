/*
 * Runs the in-app purchase screen for five game-access packs, from the buy request to crediting
 * the accesses. The activity binds to the Play billing service in onCreate, and onServiceConnected
 * stores the service interface in mService. A button click calls comprar, which asks that service
 * for a buy intent and launches it with request code 1000, and records in accesos how many
 * accesses the chosen pack gives. When the purchase screen returns, onActivityResult parses the
 * purchase JSON, adds accesos to the stored total and saves it locally. It then hands the order
 * fields to DatosCompra, which sends them to the server in the background or queues them in the
 * local database.
 */
package calnodor.com.app.interfaz;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import calnodor.com.app.R;
import calnodor.com.app.modelo.Configuracion;
import calnodor.com.app.modelo.JSON;
import calnodor.com.app.modelo.Preferencia;
import calnodor.com.app.modelo.Usuario;
import calnodor.com.app.modelo.Utilitarios;
import calnodor.com.app.persistencia.Database;
import calnodor.com.app.persistencia.GestorDB;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Comprar extends AppCompatActivity implements View.OnClickListener
{
    //VARIABLES DE INTERFAZ
    private Button bt1, bt2, bt3, bt4, bt5;

    //VARIABLES DE IN-APP BILLING
    private IInAppBillingService mService;
    /**
     * Keeps mService in step with the binding: it is set on connect and cleared on disconnect.
     * comprar dereferences it, so it only works once the connection is up.
     */
    ServiceConnection mServiceConn = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Turns the raw binder from the Play Store process into a callable
            // IInAppBillingService proxy.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Access count of the pack last chosen in onClick, read later by onActivityResult to credit
     * the user and to fill in the toast text.
     */
    private int accesos;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comprar);

        //INICIAR IN-APP BILLING
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

        // Restricts the implicit bind intent to the Play Store package, so only that app's billing
        // service can answer it.
        serviceIntent.setPackage("com.android.vending");

        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        //INICIAR PANTALLA
        bt1 = (Button) findViewById(R.id.comprar_bt_item1);
        bt2 = (Button) findViewById(R.id.comprar_bt_item2);
        bt3 = (Button) findViewById(R.id.comprar_bt_item3);
        bt4 = (Button) findViewById(R.id.comprar_bt_item4);
        bt5 = (Button) findViewById(R.id.comprar_bt_item5);

        // All five buttons share this activity's onClick, which tells them apart by view id.
        bt1.setOnClickListener(this);
        bt2.setOnClickListener(this);
        bt3.setOnClickListener(this);
        bt4.setOnClickListener(this);
        bt5.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Each case maps a button to a product id and its access count, for example the second
            // button buys bobby_40_partidas and sets accesos to 40. Setting accesos after comprar
            // returns is enough, because the result only arrives once the purchase screen closes.
            case R.id.comprar_bt_item1: comprar("bobby_10_partidas", "inapp", 1000); /**COMPRA ITEM 1**/ accesos = 10; break;
            case R.id.comprar_bt_item2: comprar("bobby_40_partidas", "inapp", 1000); /**COMPRA ITEM 2**/ accesos = 40; break;
            case R.id.comprar_bt_item3: comprar("bobby_100_partidas", "inapp", 1000); /**COMPRA ITEM 3**/ accesos = 100; break;
            case R.id.comprar_bt_item4: comprar("bobby_500_partidas", "inapp", 1000); /**COMPRA ITEM 4**/  accesos = 500; break;
            case R.id.comprar_bt_item5: comprar("bobby_1000_partidas", "inapp", 1000); /**COMPRA ITEM 5**/  accesos = 1000; break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 1000 is the request code every onClick case passes to comprar, so only results from
        // these purchases are handled.
        if (requestCode == 1000)
        {
            if (resultCode == RESULT_OK)
            {
                try
                {
                    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    // getString throws JSONException if any expected key is missing. The catch
                    // then shows an error toast, and no accesses are credited.
                    JSONObject jo = new JSONObject(purchaseData);

                    ArrayList<String> datos = new ArrayList<String>();
                    datos.add(jo.getString("orderId"));
                    datos.add(jo.getString("packageName"));
                    datos.add(jo.getString("productId"));
                    datos.add(jo.getString("purchaseTime"));
                    datos.add(jo.getString("purchaseState"));
                    datos.add(jo.getString("developerPayload"));
                    datos.add(jo.getString("purchaseToken"));

                    String s = getString(R.string.principal_msj_comprar);
                    // The message template holds "#" where the count goes, so a 40-access pack
                    // shows 40 in place of it.
                    s = s.replace("#", String.valueOf(accesos));
                    Toast.makeText(this, Utilitarios.mayusculas(s, Preferencia.isMayuscula()), Toast.LENGTH_LONG).show();

                    //ACTUALIZAR ACCESOS DISPONIBLES
                    Configuracion.setAccesosDisponibles(Configuracion.getAccesosDisponibles() + accesos);
                    // The in-memory total is raised before it is persisted and before DatosCompra
                    // runs. DatosCompra reads the same getAccesosDisponibles value for its UPDATE,
                    // so this order matters.
                    GestorDB.actualizarAccesosDisponiblesConfiguracion(Database.getDatabase(getApplicationContext()), Configuracion.getAccesosDisponibles());

                    //GUARDAR DATOS COBRO DEL USUARIO
                    new DatosCompra().execute(datos);

                    finish();
                }
                catch (JSONException e)
                {
                    //VISUALIZAR MENSAJE
                    Toast.makeText(this, "Error al finalizar la compra!!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }

    //FUNCION PARA REALIZAR LA COMPRA
    public void comprar(String producto, String tipo, int request)
    {
        try
        {
            // Requests a Play Billing API version 3 buy intent for the given product and type,
            // with a fixed developer payload string.
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), producto, tipo, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            // A response code of 0 means the Play Store accepted the request, and only then is
            // BUY_INTENT launched.
            if(buyIntentBundle.getInt("RESPONSE_CODE") == 0)
            {
                // The request value becomes requestCode in onActivityResult. The three zeros are
                // the flags mask, flag values and extra flags.
                startIntentSenderForResult(pendingIntent.getIntentSender(), request, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
            }
            else
            {
                //VISUALIZAR MENSAJE
                Toast.makeText(this, "No es posible realizar la compra. Intente más tarde.", Toast.LENGTH_LONG).show();
            }
        }
        catch (RemoteException e)
        {
            // A billing or send failure only prints the stack trace, so the user gets no message
            // in that case.
            e.printStackTrace();
        }
        catch (IntentSender.SendIntentException e)
        {
            e.printStackTrace();
        }
    }

    //PROCESO DE ALMACENAR LOS DATOS DE LA COMPRA
    class DatosCompra extends AsyncTask<ArrayList<String>, Void, Void>
    {
        @Override
        protected Void doInBackground(ArrayList<String>... datos)
        {
            try
            {
                // Stays false unless the server reports success, which sends the statements to the
                // local queue instead.
                boolean servidor = false;

                List<String> sentencias= new ArrayList<String>();
                // Indexes 0 to 6 follow the order onActivityResult added them in: orderId,
                // packageName, productId, purchaseTime, purchaseState, developerPayload,
                // purchaseToken.
                ArrayList<String> dc = datos[0];
                String versionName="";

                try
                {
                    // If the package lookup fails, versionName stays empty and the insert still
                    // goes ahead.
                    versionName = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                }
                catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

                //CREAR SENTENCIA PARA ALMACENAR DATOS DEL LA COMPRA
                String s="INSERT INTO ventas (id_user, id_juego, email, order_id, package_name, product_id, purchase_time, purchase_state, developer_payload, purchase_token, version_name) VALUES (";
                // Text values are wrapped in asterisks rather than quotes. Numeric ids are written
                // bare, giving for example 7,3,*mail*,*order*... for each column.
                s+= String.valueOf(Configuracion.getIdUser()) + ","  + String.valueOf(Configuracion.getIdJuego()) + ",*" + Usuario.getEmail1() + "*,*" + dc.get(0) + "*,*" + dc.get(1) + "*,*" + dc.get(2) + "*,*" + dc.get(3) + "*,*" + dc.get(4) + "*,*" + dc.get(5) + "*,*" + dc.get(6) + "*,*" + versionName + "*)";
                sentencias.add(s);

                //CREAR SENTENCIA PARA ACTUALIZAR ACCESOS DISPONIBLES
                s="UPDATE usuarios SET accesosDisponibles=" + String.valueOf(Configuracion.getAccesosDisponibles()) + " WHERE idUser=" + String.valueOf(Configuracion.getIdUser()) + " AND estado=1";
                // Writes the absolute total already raised in onActivityResult, not an increment,
                // for the active user row (estado=1).
                sentencias.add(s);

                //VERIFICAR ESTADO DE INTERNET
                if(Utilitarios.hayInternet(getApplicationContext()))
                {
                    //INTENTAR ENVIAR LOS DATOS AL SERVIDOR
                    servidor = JSON.enviarDatosServer(sentencias);
                }

                //VERIFICAR SI HAY O NO CONEXION AL SERVIDOR
                if(!servidor)
                {
                    //ALMACENAR LA SENTENCIA EN LA DB
                    GestorDB.nuevoDatoServer(Database.getDatabase(getApplicationContext()), sentencias);
                }
            }
            catch (Exception e) { }

            // The Void result is unused, and any exception above is swallowed, so a failed save
            // passes without notice.
            return null;
        }
    }
}
