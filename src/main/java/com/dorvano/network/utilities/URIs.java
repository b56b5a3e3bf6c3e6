/*
 * Builds the server base Uri and holds the endpoint, namespace and path fragments that are
 * appended to it to form request addresses. getServerURI uses the host saved in persistence
 * settings, forced to https, and falls back to the production default when none is saved. buildURI
 * appends fragments to a base, splitting them on '/' and moving any text after '?' into the
 * encoded query. Path constants with %s hold placeholders to be substituted before they reach
 * buildURI.
 */
package com.dorvano.network.utilities;

import android.net.Uri;

import com.dorvano.persistence.Persistence;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

public abstract class URIs {

    //////////////////////////////////////////////////////////////////////////////////////////////
    //  region : Server
    //////////////////////////////////////////////////////////////////////////////////////////////

    public static final Uri URI_DEFAULT_SERVER_ALPHA       = Uri.parse( "https://alpha.vendor.example" );
    public static final Uri URI_DEFAULT_SERVER_BETA        = Uri.parse( "https://beta.vendor.example" );
    public static final Uri URI_DEFAULT_SERVER_HOTFIX      = Uri.parse( "https://hotfix.vendor.example" );
    public static final Uri URI_DEFAULT_SERVER_PRODUCTION  = Uri.parse( "https://client.vendor.example" );

    /**
     * Returns null when no host is saved, which is what lets getServerURI fall back to the
     * default.
     */
    public static Uri getCustomServerURI() {
        String serverHost = Persistence.getSettingsServerHost();
        if( Strings.isNullOrEmptyString( serverHost ) ) {
            return null;
        } else {
            // Always force the https scheme.
            Uri.Builder uriBuilder;
            // A value with a scheme is parsed whole, so any path or query it carries stays in the
            // base Uri, while a bare value such as "host:8443" becomes the authority with its port
            // kept.
            if( serverHost.contains( "://" ) ) {
                uriBuilder = Uri.parse( serverHost ).buildUpon();
            } else {
                // The authority is set encoded, so the saved text is used as it stands, without
                // escaping.
                uriBuilder = new Uri.Builder().encodedAuthority( serverHost );
            }
            uriBuilder.scheme( "https" );
            return uriBuilder.build();
        }
    }

    public static Uri getDefaultServerURI() {
        return URI_DEFAULT_SERVER_PRODUCTION;
    }

    /**
     * The custom host wins whenever one is saved; otherwise the production Uri is returned.
     */
    public static Uri getServerURI() {
        return Utilities.replaceIfNull( getCustomServerURI(), URIs::getDefaultServerURI );
    }

    ///region

    //////////////////////////////////////////////////////////////////////////////////////////////
    //  region : Endpoints
    //////////////////////////////////////////////////////////////////////////////////////////////

    public static final String ENDPOINT_FE_CUSTOMER = "fecli";
    public static final String ENDPOINT_FE_EXPERT   = "feope";
    public static final String ENDPOINT_WS_EXPERT   = "wsope";
    public static final String ENDPOINT_WORKFLOWS   = "workf";

    ///region

    //////////////////////////////////////////////////////////////////////////////////////////////
    //  region : Namespaces
    //////////////////////////////////////////////////////////////////////////////////////////////

    public static final String NAMESPACE_CUSTOMER = "fecliio";
    public static final String NAMESPACE_EXPERT   = "feopeio";

    ///region

    //////////////////////////////////////////////////////////////////////////////////////////////
    //  region : Paths
    //////////////////////////////////////////////////////////////////////////////////////////////

    public static final String PATH_FETCH_CHAT_ROOMS = "messages/?pagination=30";
    public static final String PATH_FETCH_CHAT_ROOMS_STATUS = "messages/status";
    /**
     * Takes one placeholder for the path segment and carries a fixed pagination query.
     */
    public static final String PATH_FETCH_CHAT_ROOM_MESSAGES = "messages/%s?pagination=60";
    public static final String PATH_FETCH_CHAT_TRANSLATION_LANGUAGES = "chats/languages-for-translation";
    public static final String PATH_FETCH_EXPERT_INFO = "operators/%s";
    public static final String PATH_FETCH_EXPERT_PLANS  = "plans.json";
    public static final String PATH_DOWNLOAD_ASSISTANCE_IMAGE = "attachment/%s/%s/%s";
    public static final String PATH_DOWNLOAD_ASSISTANCE_VIDEO = "attachment/%s/%s/original";
    public static final String PATH_REQUEST_SPEECH_TO_TEXT_CONVERSION = "stt";
    public static final String PATH_REQUEST_TEXT_TO_SPEECH_CONVERSION = "tts";
    public static final String PATH_UPLOAD_ASSISTANCE_IMAGE = "photo";
    public static final String PATH_UPLOAD_SCREEN_RECORDER_AUDIO_TRACK = "assistances/video/addaudiomp4/%s/%s";
    public static final String PATH_UPLOAD_SCREEN_RECORDER_INPUT_AUDIO_TRACK = "assistances/video/addaudioinmp4/%s/%s";
    public static final String PATH_UPLOAD_SCREEN_RECORDER_VIDEO_TRACK = "assistances/video/%s";

    /**
     * These company paths take a single placeholder each.
     */
    public static final String PATH_CHECK_SKIN_UPDATES = "company/%s/personalization";
    public static final String PATH_DOWNLOAD_SKIN_UPDATES = "company/%s/assets/android";
    public static final String PATH_DOWNLOAD_CHAT_ROOM_IMAGE_CUSTOMER = "chatphoto/download/%s/%s";
    public static final String PATH_DOWNLOAD_CHAT_ROOM_IMAGE_EXPERT = "messages/photo/%s/%s";
    public static final String PATH_DOWNLOAD_CHAT_CHANNEL_IMAGE = "messages/channelphoto/%s/%s";
    public static final String PATH_INVITE_CUSTOMER = "sendsms";
    public static final String PATH_NOTIFY_SKIN_INSTALLED = "company/%s/skinapp";
    public static final String PATH_SEND_LOGS = "report/bug";
    public static final String PATH_VALIDATE_SERVER_HOST = "server/%s";
    public static final String PATH_ABOUT = "about/%s/%s";
    public static final String PATH_HELP = "help/%s/%s";
    public static final String PATH_UPLOAD_CHAT_ROOM_IMAGE = "chatphoto";
    public static final String PATH_UPLOAD_CHAT_ROOM_ATTACHMENT = "chatfile";
    public static final String PATH_UPLOAD_CHAT_CHANNEL_IMAGE = "channelchatphoto";

    ///region

    //////////////////////////////////////////////////////////////////////////////////////////////
    //  region : Paths - Workflows
    //////////////////////////////////////////////////////////////////////////////////////////////

    public static final String PATH_WORKFLOWS_CHECK_WORKFLOW_EXECUTION_EXISTS = "v1/executions/%s/exists";
    public static final String PATH_WORKFLOWS_CHECK_WORKFLOW_EXISTS = "v1/workflows/%s/exists";
    public static final String PATH_WORKFLOWS_FETCH_COUNT = "v1/workflows/count";
    public static final String PATH_WORKFLOWS_FETCH_EXECUTION = "v1/executions/%s";
    /**
     * The placeholder sits in the query, so after substitution buildURI moves it into the encoded
     * query.
     */
    public static final String PATH_WORKFLOWS_FETCH_JWT_TOKEN = "getjwttoken?company=%s";

    ///region

    public static Uri buildURI( Uri base, String... paths ) {
        Uri.Builder builder = base.buildUpon();
        for( String path : paths ) {
            // Anything after '?' is used as the encoded query.
            int indexOf = path.indexOf( "?" );
            if( indexOf != -1 ) {
                // The query is set, not added to, so a later fragment with '?' replaces an earlier
                // one, and any query on the base is replaced too.
                builder.encodedQuery( path.substring( indexOf + 1 ) );
                path = path.substring( 0, indexOf );
            }
            // split drops trailing empty strings, so "messages/" yields only "messages". Each
            // piece is passed to appendPath separately, so the '/' separators are never escaped
            // inside a segment.
            String[] sub = path.split( "/" );
            for( String s : sub ) {
                builder.appendPath( s );
            }
        }
        return builder.build();
    }
}
