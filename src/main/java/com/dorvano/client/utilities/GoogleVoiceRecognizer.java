/*
 * Records raw audio that a caller pushes in while listening is on, then sends it for
 * speech-to-text conversion and hands back the text or an error. toggle switches listening on, or
 * schedules stopAndRecognize when it is already on; while listening, onData appends each chunk to
 * an in-memory buffer. stopAndRecognize base64-encodes the buffer into a SpeechToTextData with the
 * country language and last sample rate. It then sends that data with the signed-in expert's or
 * customer's credentials, depending on the active mode. init must run first so the result callback
 * is set, and countryLanguage must be set before stopping.
 */
package com.dorvano.client.utilities;

import android.app.Application;
import android.os.Handler;

import com.dorvano.client.errors.ErrorCode;
import com.dorvano.client.errors.ErrorFactory;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.CountryLanguage;
import com.dorvano.data.Customer;
import com.dorvano.data.Expert;
import com.dorvano.data.SpeechToTextData;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.Persistence;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.ByteString;

public class GoogleVoiceRecognizer {
    private static final String TAG = "TTS";

    public CountryLanguage countryLanguage;
    private onResult onResult;
    /**
     * Shared by onData, toggle and stopAndRecognize; audio is kept only while it is true.
     */
    private AtomicBoolean isListening = new AtomicBoolean(false);
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    private int sampleRate;
    private byte[] data;
    private Application application;

    public void init(Application application, onResult onResult) throws IOException {
        this.application = application;
        this.onResult = onResult;
    }

    public void onData(byte[] bytes, int sampleRate) {
        // The rate is recorded even when not listening, so the request carries the rate of the
        // latest chunk.
        this.sampleRate = sampleRate;

        if (!isListening.get()) return;

        try {
            // Chunks are appended in arrival order, and the buffer grows until it is reset after a
            // request.
            stream.write(bytes);
        } catch (IOException e) {
            Logger.logError(TAG, "Error during recording", e);
            onResult.onError(e);
        }
    }

    public boolean isRunning() {
        return isListening.get();
    }

    public void stopAndRecognize() {
        // Cleared first, so chunks that arrive from here on are dropped rather than added to the
        // recording being sent.
        isListening.set(false);

        if (countryLanguage == null) {
            Logger.logError(TAG, "CountryLanguage should not be null");
            return;
        }

        Logger.logDebug(TAG, "Listening stopped. TTS service starting...");
        String encoding = "LINEAR16";
        // The whole recording is sent inline as one base64 string, together with the encoding name
        // LINEAR16 and the sample rate.
        String strData = ByteString.of(stream.toByteArray()).base64();

        SpeechToTextData data = new SpeechToTextData(strData,countryLanguage,encoding,sampleRate);
        // Both outcomes of the network request go straight to the onResult callback.
        Blocks.Completion<String> completion = new Blocks.Completion<>(text -> onResult.onResult(text), e -> onResult.onError(e));
        // Credentials come from whichever side is active: the expert's user name and token, or the
        // customer's code and token. If any piece is missing, the method reports a MISSING_DATA
        // error and sends no request.
        if (Persistence.isExpertModeActive()) {
            final ExpertCoreManager sharedInstance = ExpertCoreManager.getSharedInstance();

            final Expert operator = sharedInstance.getOperator();
            if (operator == null) {
                onResult.onError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing operator."));
                return;
            }
            final String username = operator.userName;
            if (Strings.isEmptyString(username)) {
                onResult.onError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing operator name."));
                return;
            }
            final String webToken = operator.webToken;
            if (Strings.isNullOrEmptyString(webToken)) {
                onResult.onError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing webToken."));
                return;
            }
            sharedInstance.getNetworkInterface().requestSpeechToTextConversion(username, webToken, data, completion);
        } else {
            final CustomerCoreManager sharedInstance = CustomerCoreManager.getSharedInstance();

            final Customer customer = sharedInstance.getCustomer();
            if (customer == null) {
                onResult.onError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing customer."));
                return;
            }
            final String customerCode = customer.code;
            if (Strings.isEmptyString(customerCode)) {
                onResult.onError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing customer code."));
                return;
            }
            final String webToken = customer.webToken;
            if (Strings.isNullOrEmptyString(webToken)) {
                onResult.onError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing webToken."));
                return;
            }
            sharedInstance.getNetworkInterface().requestSpeechToTextConversion(customerCode, webToken, data, completion);
        }
        // This line is reached only after a request is sent; emptying the buffer lets the next
        // recording start from nothing.
        stream.reset();
    }

    public void toggle() {
        Logger.logDebug(TAG, "Recognizer toggle: " + isListening.get());

        // Stopping is delayed by 300 ms, and listening stays on meanwhile, so chunks keep going
        // into the buffer. The Handler runs the stop on the calling thread's Looper.
        if (isListening.get()) {
            new Handler().postDelayed(
                    this::stopAndRecognize,
                    300);
        } else {
            isListening.set(true);
            Logger.logDebug(TAG, "Listening is isListening:" + isListening.get());
        }
    }

    public interface onResult{
        public void onResult(String text);
        public void onError(Throwable e);
    }

}
