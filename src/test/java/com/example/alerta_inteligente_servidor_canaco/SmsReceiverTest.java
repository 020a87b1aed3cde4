/*
 * Robolectric tests that feed hand-built SMS PDUs to the app through an SMS_RECEIVED broadcast and
 * check the logged alert URL and the toast shown. All tests share one PHP built-in server serving
 * the stubs directory on localhost:80, started before the class and stopped after it. receive
 * broadcasts, then runs the main looper until a toast appears.
 */
package com.example.alerta_inteligente_servidor_canaco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder("php", "-S", "localhost:80", "-t", "stubs").start();
        // Gives the PHP server time to bind before the first test sends a request.
        Thread.sleep(1000);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static byte[] pdu(String text) {
        // The fixed header below ends with this body's byte length; for example, "ya" encodes to 4
        // bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x12, 0x60, 0x51, 1, 3, 0, 0, (byte) body.length});
        out.writeBytes(body);
        return out.toByteArray();
    }

    private static void receive(String... parts) throws Exception {
        Object[] pdus = new Object[parts.length];
        // Each part becomes its own PDU, so one call can deliver a multipart message.
        for (int i = 0; i < parts.length; i++) pdus[i] = pdu(parts[i]);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
        // Polls up to 30 times at 100 ms, idling the main looper so posted work runs; a test that
        // shows no toast waits the full three seconds.
        for (int i = 0; i < 30 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void alertIsSentAndRegistered() throws Exception {
        receive("1 Sismo, evacúe ", "ya");
        // The assertion expects the leading "1 " removed, the two parts joined and the accent
        // dropped.
        assertTrue(ShadowLog.getLogsForTag("URL Alerta").get(0).msg.contains("mensaje=Sismo%2C+evacue+ya&"));
        assertEquals("Alerta registrada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherMessageIsNotSent() throws Exception {
        receive("Hola");
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void failedAlertIsNoticed() throws Exception {
        stopServer();
        // Waits for the process to exit so the broadcast's request finds no server; the toast is
        // already recorded before the restart.
        server.waitFor();
        receive("1 Sismo");
        startServer();
        assertEquals("Error al registrar la alerta", ShadowToast.getTextOfLatestToast());
    }
}
