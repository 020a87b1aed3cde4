/*
 * Listens for incoming SMS broadcasts, joins the bodies of all message parts into one text and,
 * when it begins with "1 ", sends the rest to the alert server as an HTTP GET. onReceive decodes
 * the parts and fills the shared fields cuerpo and mensaje. registrarAlerta builds the query and
 * uses goAsync to keep the broadcast pending until the request ends. respuestaRegistrarAlerta
 * reads the JSON reply and shows a toast for the known success codes.
 */
package com.example.alerta_inteligente_servidor_canaco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SmsReceiver extends BroadcastReceiver {
    /**
     * Kept in a field because the HTTP callbacks run after onReceive returns and need it to show
     * toasts.
     */
    private Context context;
    private String urlServerv = "http://server.example/alertas/";
    private String app = "ServidorPI";
    private String versionApp = "2021_V01";

    private AsyncHttpClient cliente;

    String mensaje;
    String mensajeUrl;

    /**
     * Each decoded part's body is appended here, so it holds the whole joined message text.
     */
    String cuerpo = "";
    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        Bundle data  = intent.getExtras();
        cliente = new AsyncHttpClient();

        if (data==null) return;

        // A long SMS arrives as one PDU per part; decoding and appending them in order lets a
        // split alert be matched as one text.
        Object[] pdus = (Object[]) data.get("pdus");
        final SmsMessage[] message = new SmsMessage[pdus.length];

        for (int i = 0; i < message.length; i++) {
            message[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            cuerpo+=message[i].getMessageBody();
        }


        // Only messages starting with "1 " are forwarded to the server as alerts
        if(cuerpo.startsWith("1 ")) {
            // substring(2) drops the "1 " prefix, so "1 Incendio en zona" gives "Incendio en
            // zona".
            mensaje = cuerpo.substring(2).replace("ú", "u");
            mensajeUrl = mensaje.replace(" ", "%20");
            try {
                // Only the encoding exception is caught and printed, so the log line below still
                // runs.
                registrarAlerta();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.e("Mensaje", mensajeUrl);

        }

    }

    private void registrarAlerta() throws UnsupportedEncodingException {
        String url = urlServerv + "agregar.php?";
        // Only mensaje is URL-encoded; app and versionApp are appended as they stand.
        String parametros = "mensaje="+URLEncoder.encode(mensaje, "UTF-8")+"&app="+app+"&versionApp="+versionApp;

        Log.e("URL Alerta", url+parametros);
        // The pending result keeps the broadcast open while the request runs; onFinish closes it
        // on both success and failure.
        final PendingResult resultado = goAsync();
        cliente.get(url+parametros, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Other success codes are ignored without any toast.
                if(statusCode == 200 ) {

                    respuestaRegistrarAlerta(new String(responseBody));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(context, "Error al registrar la alerta", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
                resultado.finish();
            }
        });
    }

    private void respuestaRegistrarAlerta(String response) {
        try{

            JSONObject respuestaJSON = new JSONObject(response);

            // "1" means registered and "6" means an outdated app version; any other value, a
            // missing key or invalid JSON ends in no toast.
            String success = respuestaJSON.getString("success");
            if(success.equals("1")){
                Toast.makeText(context, "Alerta registrada", Toast.LENGTH_LONG).show();
            }else if(success.equals("6")){
                Toast.makeText(context, "Error, la aplicación con la que cuentas es una versión atrasada, actualiza a la más reciente", Toast.LENGTH_LONG).show();
            }

        }catch (Exception e1){
            e1.printStackTrace();
        }
    }
}
