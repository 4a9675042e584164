// Stand-in for the Play Store's billing service: answers unpaid (RESPONSE_CODE 3, no BUY_INTENT); only tests set the fields to answer paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class ServicioFacturacion extends Service {

    public static int respuesta = 3;
    public static PendingIntent intencionCompra;

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", respuesta);
                bundle.putParcelable("BUY_INTENT", intencionCompra);
                return bundle;
            }
        };
    }
}
