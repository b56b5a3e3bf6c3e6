/*
 * Starts a React Native screen that renders the "Executor" component with workflow launch
 * parameters, and bridges its JavaScript events back to native code. A caller builds Parameters,
 * and newIntent flattens them into a JSON string extra. When React Native asks for launch options,
 * that extra is decoded back into Parameters and converted to a Bundle, which becomes the
 * component's initial props. Theme has the same three forms (JSON, Bundle, debug text), nested
 * inside Parameters. ExecutorPackage registers ExecutorModule, which forwards each JavaScript call
 * to a Delegate that it holds only weakly.
 */
package com.dorvano.client.workflows;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ViewManager;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowsActivity extends ReactActivity
{
    /**
     * newIntent stores the JSON-encoded Parameters string under this key and getIntentParameters
     * reads it back, so both must use the same key.
     */
    public static final String
        EXTRA_PARAMETERS = "parameters";

    /**
     * Reverses newIntent by reading the string extra, parsing it as JSON and decoding it into
     * Parameters. It returns null when there is no intent, no extra, invalid JSON, or a missing
     * required key, because decode's getString and getJSONObject then throw JSONException. The
     * component then starts with no launch options.
     */
    private Parameters getIntentParameters()
    {
        final Intent intent = this.getIntent();

        if (intent == null)
        {
            return null;
        }

        final String encodedParameters = intent.getStringExtra(EXTRA_PARAMETERS);

        if (encodedParameters == null)
        {
            return null;
        }

        try
        {
            return Parameters.decode(new JSONObject(encodedParameters));
        }
        catch (final JSONException e)
        {
            return null;
        }
    }

    /**
     * Builds the explicit intent for this activity with the parameters flattened to a JSON string
     * extra. An encoding failure is rethrown as IllegalArgumentException, so callers do not have
     * to handle JSONException.
     */
    public static Intent newIntent(@NonNull final Context context,
                                   @NonNull final Parameters parameters) throws IllegalArgumentException
    {
        try
        {
            final Intent intent = new Intent(context, WorkflowsActivity.class);
            intent.putExtra(EXTRA_PARAMETERS, parameters.encode().toString());
            return intent;
        }
        catch (final JSONException e)
        {
            throw new IllegalArgumentException("Failed to encode parameters.", e);
        }
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName()
    {
        return "Executor";
    }

    /**
     * Returns the {@link ReactActivityDelegate}, which passes the parameters from the intent as launch options.
     */
    @Override
    protected ReactActivityDelegate createReactActivityDelegate()
    {
        final WeakReference<WorkflowsActivity> weakThis = new WeakReference<>(this);

        return new ReactActivityDelegate(this, getMainComponentName())
        {
            @Override
            protected Bundle getLaunchOptions()
            {
                /* Cannot retain an instance of this activity. Weakly reference activity to retrieve parameters from
                 * intent.
                 */
                final WorkflowsActivity sharedInstance = (WorkflowsActivity)weakThis.get();

                // If the activity has already been collected there is no intent to read, so the
                // component gets null launch options.
                if (sharedInstance == null)
                {
                    return null;
                }

                // Launch options are rebuilt from the intent each time they are requested, so a
                // missing or undecodable extra yields null options rather than an exception.
                final Parameters parameters = sharedInstance.getIntentParameters();
                return parameters != null ? parameters.toBundle() : null;
            }
        };
    }

    /**
     * Object for passing parameters to start the workflows activity.
     */
    @SuppressWarnings("WeakerAccess")
    public static class Parameters
    {
        /**
         * These keys serve both the JSON form (encode and decode) and the Bundle form (toBundle),
         * so renaming one changes the stored intent format and the props the JavaScript component
         * receives. KEY_IS_NATIVE_APP_EMBEDDED is used only in the Bundle.
         */
        private static final String
            KEY_IS_NATIVE_APP_EMBEDDED = "isNativeAppEmbedded",
            KEY_JWT_TOKEN = "jwtToken",
            KEY_LANGUAGE_CODE = "lang",
            KEY_SERVER_URI = "serverUrl",
            KEY_THEME = "theme",
            KEY_WORKFLOW_EXECUTION_ID = "executionId",
            KEY_WORKFLOW_ID = "workflowId";

        /**
         * The two IDs may be null when the constructor is called directly. After decode they come
         * from optString, which returns a default string rather than null when the key is absent.
         */
        public final String jwtToken, languageCode, workflowExecutionID, workflowID;
        public final Uri serverURI;
        public final Theme theme;

        public Parameters(@NonNull final Uri serverURI,
                          @NonNull final String languageCode,
                          @NonNull final String jwtToken,
                          @Nullable final String workflowID,
                          @Nullable final String workflowExecutionID,
                          @NonNull final Theme theme)
        {
            this.jwtToken = jwtToken;
            this.languageCode = languageCode;
            this.serverURI = serverURI;
            this.theme = theme;
            this.workflowExecutionID = workflowExecutionID;
            this.workflowID = workflowID;
        }

        /**
         * Inverse of encode. The server URI, token, language and theme are required: a missing one
         * makes getString or getJSONObject throw JSONException, which getIntentParameters turns
         * into null. The two IDs are optional and read with optString, so their absence does not
         * throw.
         */
        @Nullable
        public static Parameters decode(@NonNull final JSONObject encodedParameters) throws JSONException
        {
            final Uri serverURI = Uri.parse(encodedParameters.getString(KEY_SERVER_URI));

            if (serverURI == null)
            {
                return null;
            }

            final String jwtToken = encodedParameters.getString(KEY_JWT_TOKEN),
                         languageCode = encodedParameters.getString(KEY_LANGUAGE_CODE);
            // requireNonNull only covers Theme.decode returning null for a null object.
            // getJSONObject has already thrown if the theme key is missing.
            final Theme theme = Objects.requireNonNull(Theme.decode(encodedParameters.getJSONObject(KEY_THEME)));
            final String workflowExecutionID = encodedParameters.optString(KEY_WORKFLOW_EXECUTION_ID),
                         workflowID = encodedParameters.optString(KEY_WORKFLOW_ID);

            return new Parameters(serverURI, languageCode, jwtToken, workflowID, workflowExecutionID, theme);
        }

        /**
         * Produces the object that newIntent stores as a string and decode reads back.
         * JSONObject.put with a null value removes the key, so null IDs are simply left out and
         * decode's optString copes with their absence.
         */
        @NonNull
        public JSONObject encode() throws JSONException
        {
            final JSONObject encodedParameters = new JSONObject();
            encodedParameters.put(KEY_JWT_TOKEN, jwtToken);
            encodedParameters.put(KEY_LANGUAGE_CODE, languageCode);
            encodedParameters.put(KEY_SERVER_URI, serverURI.toString());
            // The theme is stored as a nested object so that decode can read it back with
            // getJSONObject.
            encodedParameters.put(KEY_THEME, Objects.requireNonNull(Theme.encode(theme)));
            encodedParameters.put(KEY_WORKFLOW_EXECUTION_ID, workflowExecutionID);
            encodedParameters.put(KEY_WORKFLOW_ID, workflowID);
            return encodedParameters;
        }

        @Nullable
        private static String prepareForToString(@Nullable final String value)
        {
            return value == null ? null : value.replaceAll("\n", "\t\n");
        }

        @Nullable
        private static String prepareForToString(@Nullable final Theme value)
        {
            return value == null ? null : prepareForToString(value.toString());
        }

        /**
         * Builds the Bundle that React Native hands to the Executor component as initial props,
         * with the theme as a nested Bundle. isNativeAppEmbedded is always set to true here, and
         * it exists only in this form, not in the JSON one.
         */
        @NonNull
        public Bundle toBundle()
        {
            final Bundle bundle = new Bundle();
            bundle.putBoolean(KEY_IS_NATIVE_APP_EMBEDDED, true);
            bundle.putString(KEY_JWT_TOKEN, jwtToken);
            bundle.putString(KEY_LANGUAGE_CODE, languageCode);
            bundle.putString(KEY_SERVER_URI, serverURI.toString());
            bundle.putBundle(KEY_THEME, theme.toBundle());
            bundle.putString(KEY_WORKFLOW_EXECUTION_ID, workflowExecutionID);
            bundle.putString(KEY_WORKFLOW_ID, workflowID);
            return bundle;
        }

        /**
         * Debug text that puts each field on its own tab-indented line after the default Object
         * description, for example a line "\tlang = en" following "...Parameters@1a2b {".
         */
        @NonNull
        @Override
        public String toString()
        {
            final String lineSeparator = System.lineSeparator();

            return new StringBuilder(super.toString()).append(" {")
                                                      .append(lineSeparator)
                                                      .append(String.format(Locale.US, "\t%s = %s", KEY_JWT_TOKEN, jwtToken))
                                                      .append(lineSeparator)
                                                      .append(String.format(Locale.US, "\t%s = %s", KEY_LANGUAGE_CODE, languageCode))
                                                      .append(lineSeparator)
                                                      .append(String.format(Locale.US, "\t%s = %s", KEY_SERVER_URI, serverURI))
                                                      .append(lineSeparator)
                                                      .append(String.format(Locale.US, "\t%s = %s", KEY_THEME, prepareForToString(theme)))
                                                      .append(lineSeparator)
                                                      .append(String.format(Locale.US, "\t%s = %s", KEY_WORKFLOW_EXECUTION_ID, workflowExecutionID))
                                                      .append(lineSeparator)
                                                      .append(String.format(Locale.US, "\t%s = %s", KEY_WORKFLOW_ID, workflowID))
                                                      .append(lineSeparator)
                                                      .append("}")
                                                      .toString();
        }

        /**
         * Object for passing theme values.
         */
        @SuppressWarnings("WeakerAccess")
        public static class Theme
        {
            /**
             * The same keys are used in the nested JSON object and in the nested Bundle.
             */
            private static final String
                KEY_PRIMARY_COLOR = "primaryColor",
                KEY_SECONDARY_COLOR = "secondaryColor";

            public final String primaryColorHex, secondaryColorHex;

            public Theme(@NonNull final String primaryColorHex, @NonNull final String secondaryColorHex)
            {
                this.primaryColorHex = primaryColorHex;
                this.secondaryColorHex = secondaryColorHex;
            }

            /**
             * Missing color keys do not fail, because optString supplies a default string, so a
             * non-null object always yields a Theme; null input yields null.
             */
            @Nullable
            public static Theme decode(@Nullable final JSONObject encodedTheme)
            {
                if (encodedTheme == null)
                {
                    return null;
                }

                final String primaryColorHex = encodedTheme.optString(KEY_PRIMARY_COLOR),
                             secondaryColorHex = encodedTheme.optString(KEY_SECONDARY_COLOR);

                return new Theme(primaryColorHex, secondaryColorHex);
            }

            /**
             * Null-tolerant wrapper around the instance encode, used by Parameters.encode.
             */
            @Nullable
            public static JSONObject encode(@Nullable final Theme theme) throws JSONException
            {
                return theme == null ? null : theme.encode();
            }

            @NonNull
            public JSONObject encode() throws JSONException
            {
                final JSONObject encodedTheme = new JSONObject();
                encodedTheme.put(KEY_PRIMARY_COLOR, primaryColorHex);
                encodedTheme.put(KEY_SECONDARY_COLOR, secondaryColorHex);
                return encodedTheme;
            }

            /**
             * Parameters.toBundle places this nested Bundle under the "theme" key.
             */
            @NonNull
            public Bundle toBundle()
            {
                final Bundle bundleTheme = new Bundle();
                bundleTheme.putString(KEY_PRIMARY_COLOR, primaryColorHex);
                bundleTheme.putString(KEY_SECONDARY_COLOR, secondaryColorHex);
                return bundleTheme;
            }

            @NonNull
            @Override
            public String toString()
            {
                final String lineSeparator = System.lineSeparator();

                return new StringBuilder(super.toString()).append(" {")
                                                          .append(lineSeparator)
                                                          .append(String.format(Locale.US, "\t%s = %s", KEY_PRIMARY_COLOR, primaryColorHex))
                                                          .append(lineSeparator)
                                                          .append(String.format(Locale.US, "\t%s = %s", KEY_SECONDARY_COLOR, secondaryColorHex))
                                                          .append(lineSeparator)
                                                          .append("}")
                                                          .toString();
            }
        }
    }

    /**
     * {@link ReactPackage} that contains the {@link ExecutorModule}.
     */
    @SuppressWarnings("WeakerAccess")
    public static class ExecutorPackage
        implements ReactPackage
    {
        // Instance variables =====================================================================

        private final ExecutorModule.Delegate executorModuleDelegate;

        // Constructor ============================================================================

        public ExecutorPackage(@Nullable final ExecutorModule.Delegate executorModuleDelegate)
        {
            // ExecutorModule keeps only a weak reference to the delegate, so this field is what
            // keeps it alive while the package exists.
            this.executorModuleDelegate = executorModuleDelegate;
        }

        // ReactPackage implementation ============================================================

        @NonNull
        @Override
        public List<ViewManager> createViewManagers(@NonNull final ReactApplicationContext reactContext)
        {
            // No native views are exported; the package only contributes the module.
            return Collections.emptyList();
        }

        @NonNull
        @Override
        public List<NativeModule> createNativeModules(@NonNull final ReactApplicationContext reactContext)
        {
            final List<NativeModule> nativeModules = new ArrayList<>();
            // A new module is built for each React context, and every one shares this package's
            // delegate.
            nativeModules.add(new ExecutorModule(reactContext, this.executorModuleDelegate));
            return nativeModules;
        }
    }

    /**
     * Cross platform executor module.
     */
    @SuppressWarnings("WeakerAccess")
    public static class ExecutorModule
        extends ReactContextBaseJavaModule
    {
        // Instance variables =====================================================================

        private final WeakReference<Delegate> delegate;

        // Constructor ============================================================================

        ExecutorModule(@NonNull final ReactApplicationContext reactContext, @Nullable final Delegate delegate)
        {
            super(reactContext);
            // Weak, so the bridge module does not keep the delegate alive. Once it is collected,
            // calls from JavaScript reach no delegate.
            this.delegate = new WeakReference<>(delegate);
        }

        // Methods ================================================================================

        @ReactMethod
        public void onCloseExecutor()
        {
            Utilities.ifLet(this.delegate.get(), Delegate::onCloseExecutor);
        }

        @ReactMethod
        public void onExecutionStart(@NonNull final String workflowExecutionID,
                                     @NonNull final String localizedWorkflowName,
                                     @NonNull final String workflowID)
        {
            // JavaScript passes the execution ID first while the delegate takes the workflow ID
            // first, so the arguments are reordered here; onExecutionSubmit does the same.
            Utilities.ifLet(this.delegate.get(), delegate -> delegate.onWorkflowExecutionStarted(workflowID, localizedWorkflowName, workflowExecutionID));
        }

        @ReactMethod
        public void onExecutionSubmit(@NonNull final String workflowExecutionID,
                                      final String localizedWorkflowName,
                                      @NonNull final String workflowID)
        {
            Utilities.ifLet(this.delegate.get(), delegate -> delegate.onWorkflowExecutionSubmitted(workflowID, localizedWorkflowName, workflowExecutionID));
        }

        @ReactMethod
        public void onJwtTokenExpired(@NonNull final Promise promise)
        {
            // Wraps the JavaScript promise in a Completion whose success and failure callbacks are
            // the promise's resolve and reject, so the delegate settles the promise when the token
            // refresh finishes.
            Utilities.ifLet(this.delegate.get(), delegate -> delegate.onWorkflowsJWTTokenExpired(new Blocks.Completion<>(promise::resolve, promise::reject)));
        }

        @ReactMethod
        public void onOfflineCountChangedWf(final int offlineCount)
        {
            Utilities.ifLet(this.delegate.get(), delegate -> delegate.onWorkflowsOfflineCountChanged(offlineCount));
        }

        // Public interface implementation ========================================================

        @NonNull
        @Override
        public String getName()
        {
            // JavaScript looks up these methods under this module name, so it must match the name
            // the bundle uses.
            return "ExecutorModule";
        }

        // Public interfaces ======================================================================

        @SuppressWarnings("unused")
        public interface Delegate
        {
            // Methods ============================================================================

            void onCloseExecutor();
            void onWorkflowExecutionStarted(@NonNull final String workflowID, @NonNull final String localizedWorkflowName, @NonNull final String workflowExecutionID);
            void onWorkflowExecutionSubmitted(@NonNull final String workflowID, @NonNull final String localizedWorkflowName, @NonNull final String workflowExecutionID);
            /**
             * Implementations must eventually call the completion, because it settles the
             * JavaScript promise that is waiting for a refreshed token.
             */
            void onWorkflowsJWTTokenExpired(@NonNull final Blocks.Completion<String> completion);
            void onWorkflowsOfflineCountChanged(final int offlineCount);
        }
    }
}
