// Stand-in for Firebase Cloud Functions (not served by the registry): one callable by name.
// - sendEventTicketEmail, sendEventTicketPaymentLinkEmail, sendEventTicketBankTransferPaymentLinkEmail:
//   the e-mail (the data map as JSON) is written to the outbox folder, set by the system property
//   bthr.outbox.dir, else env BTHR_OUTBOX_DIR, else <java.io.tmpdir>/bthr-outbox, as
//   <millis>-<n>-<name>.json; answers {"success": true, "message": ...}.
// - getMercadoPagoAccountDetails: billing; no Mercado Pago account is ever connected here, so it
//   answers {"status": "not_connected"}.
// - createMercadoPagoPaymentLink: billing; with no connected account no payment link can be made,
//   so it fails with FAILED_PRECONDITION (the app then shows no link).
// - any other name fails with NOT_FOUND.
// The Task completes on the main looper.
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

public class HttpsCallableReference {
    private static final AtomicInteger MAIL_COUNT = new AtomicInteger();
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        Map<String, Object> answer = new HashMap<>();
        Exception error = null;
        switch (name) {
            case "sendEventTicketEmail":
            case "sendEventTicketPaymentLinkEmail":
            case "sendEventTicketBankTransferPaymentLinkEmail":
                try {
                    File file = new File(outbox(), System.currentTimeMillis() + "-" + MAIL_COUNT.incrementAndGet() + "-" + name + ".json");
                    Files.write(file.toPath(), String.valueOf(JSONObject.wrap(data)).getBytes(StandardCharsets.UTF_8));
                    answer.put("success", true);
                    answer.put("message", "Email sent");
                } catch (IOException e) {
                    error = new FirebaseFunctionsException("Email could not be sent: " + e.getMessage(),
                            FirebaseFunctionsException.Code.INTERNAL, null);
                }
                break;
            case "getMercadoPagoAccountDetails":
                answer.put("status", "not_connected");
                break;
            case "createMercadoPagoPaymentLink":
                answer.put("status", "not_connected");
                error = new FirebaseFunctionsException("No Mercado Pago account is connected, so no payment link can be made",
                        FirebaseFunctionsException.Code.FAILED_PRECONDITION, answer);
                break;
            default:
                error = new FirebaseFunctionsException("NOT_FOUND: no function " + name, FirebaseFunctionsException.Code.NOT_FOUND, null);
                break;
        }
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        Exception failure = error;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure == null) source.setResult(new HttpsCallableResult(answer));
            else source.setException(failure);
        });
        return source.getTask();
    }

    private static File outbox() {
        String dir = System.getProperty("bthr.outbox.dir");
        if (dir == null) dir = System.getenv("BTHR_OUTBOX_DIR");
        File folder = dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "bthr-outbox");
        folder.mkdirs();
        return folder;
    }
}
