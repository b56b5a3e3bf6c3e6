/*
 * Enumerates socket commands, each pairing a command string with a timeout and a set of behaviour
 * flags. Constants pass their flags as Options varargs. The constructors fold the flags into an
 * EnumSet, supply the default timeout when none is given, and store each flag as a final boolean
 * that callers read through the getters. The static get method finds a constant from its command
 * string.
 */
package com.dorvano.network.socket;

import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.EnumSet;

public enum SocketCommand
{

    ASSISTANCE_NOTIFY_START_ACCEPTED("ackstartsession",
        Options.CANCELS_PREVIOUS_OPERATIONS, Options.CONCURRENT, Options.USER_DEPENDENT),

    ASSISTANCE_NOTIFY_START_DENIED("ackdenysession",
        Options.CANCELS_PREVIOUS_OPERATIONS, Options.CONCURRENT, Options.USER_DEPENDENT),

    ASSISTANCE_SEND_MESSAGE("sendmsg",
        Options.COMPLETES_ON_ACK, Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    /**
     * Only this command and SIGN_OUT give an explicit timeout, 10 here and 5 there; every other
     * constant takes Timeout.DEFAULT, which is 20.
     */
    ASSISTANCE_STOP("acdclosesession", 10,
        Options.CANCELS_PREVIOUS_OPERATIONS, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    CHAT_ROOM_SEND_MESSAGE("sendchatmsgcompany",
        Options.COMPLETES_ON_ACK, Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    CHAT_ROOM_UPDATE_MESSAGE("chatmsgcompanystatus",
        Options.COMPLETES_ON_ACK, Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    /**
     * KEEP_ALIVE is one of the commands without USER_DEPENDENT, along with RECOVER_PASSWORD,
     * SIGN_OUT, CUSTOMER_CHECK_SESSION_CODE and the sign-in and sign-up commands.
     */
    KEEP_ALIVE("alive",
        Options.CANCELS_PREVIOUS_OPERATIONS, Options.HAS_RESPONSES),

    RECOVER_PASSWORD("forgotpassword",
        Options.CONCURRENT),

    REGISTER_PUSH_TOKEN("pushid",
        Options.USER_DEPENDENT),

    SEND_ACK("ack",
        Options.CONCURRENT, Options.USER_DEPENDENT),

    SIGN_OUT("logoff", 5,
        Options.HAS_RESPONSES),

    /**
     * Combines COMPLETES_ON_ACK with CANCELS_PREVIOUS_OPERATIONS and, unlike the other
     * ack-completed commands, lists no HAS_RESPONSES.
     */
    SMARTGLASSES_STATE_CHANGED("glasses",
        Options.CANCELS_PREVIOUS_OPERATIONS, Options.COMPLETES_ON_ACK, Options.USER_DEPENDENT),

    CUSTOMER_ASSISTANCE_ENTER_QUEUE("acdenterqueue",
        Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    CUSTOMER_ASSISTANCE_EXIT_QUEUE("acdexitqueue",
        Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    CUSTOMER_ASSISTANCE_FETCH_QUEUE_LISTS("getcompanyqueuelists",
        Options.CANCELS_PREVIOUS_OPERATIONS, Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    CUSTOMER_ASSISTANCE_SEND_FEEDBACK("sendavfeedback",
        Options.CANCELS_PREVIOUS_OPERATIONS, Options.CONCURRENT, Options.USER_DEPENDENT),

    CUSTOMER_ASSISTANCE_VALIDATE_QUEUE_PIN("validatequeuepin",
        Options.CANCELS_PREVIOUS_OPERATIONS, Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    CUSTOMER_CHECK_SESSION_CODE("sessionidcheck",
        Options.CONCURRENT, Options.HAS_RESPONSES),

    CUSTOMER_DELETE("deleteuser",
        Options.CONCURRENT, Options.USER_DEPENDENT),

    CUSTOMER_GET_COMPANY("getcompanyinfo",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    /**
     * Each customer sign-in and sign-up command carries only HAS_RESPONSES, so it neither cancels
     * previous operations nor runs concurrently.
     */
    CUSTOMER_GUEST_SIGN_IN("connectid",
        Options.HAS_RESPONSES),

    CUSTOMER_GUEST_SIGN_UP("idask",
        Options.HAS_RESPONSES),

    CUSTOMER_MEMBER_SIGN_IN("connectuser",
        Options.HAS_RESPONSES),

    CUSTOMER_MEMBER_SIGN_UP_EMAIL("register",
        Options.HAS_RESPONSES),

    CUSTOMER_MEMBER_SIGN_UP_SMS("registerbysms",
        Options.HAS_RESPONSES),

    CUSTOMER_MEMBER_SIGN_UP_SOCIAL("registersocial",
        Options.HAS_RESPONSES),

    CUSTOMER_SEARCH_COMPANY("searchcompany",
        Options.CANCELS_PREVIOUS_OPERATIONS, Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    CUSTOMER_SEND_SUGGESTION("sendfeedback",
        Options.CONCURRENT, Options.USER_DEPENDENT),

    EXPERT_ASSISTANCE_KICK("acdkickuser",
        Options.CONCURRENT, Options.USER_DEPENDENT),

    EXPERT_ASSISTANCE_MEETING_START("acdmeetstart",
        Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_ASSISTANCE_MEETING_STOP("acdmeetstop",
        Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_ASSISTANCE_PAUSE("acdpausesession",
        Options.USER_DEPENDENT),

    EXPERT_ASSISTANCE_START("acdstartsession",
        Options.CANCELS_PREVIOUS_OPERATIONS, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    /**
     * Every expert chat-channel command carries CONCURRENT, HAS_RESPONSES and USER_DEPENDENT; only
     * EXPERT_CHAT_CHANNEL_SEND_MESSAGE also adds COMPLETES_ON_ACK.
     */
    EXPERT_CHAT_CHANNEL_CREATE("chatcreatechannel",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_CHANNEL_DELETE("chatdeletechannel",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_CHANNEL_ENTER("chatenterchannel",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_CHANNEL_EXIT("chatexitchannel",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_CHANNEL_FETCH_COMPANY_EXPERTS("chatgetcompanyoperators",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_CHANNEL_FETCH_INFO("chatinfochannel",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_CHANNEL_FETCH_JOINED_CHANNELS("chatlistchannels",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_CHANNEL_FETCH_MESSAGES("chatlistchannelmessages",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_CHANNEL_INVITE("chatinvitechannel",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_CHANNEL_JOIN("chatjoinchannel",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_CHANNEL_KICK("chatkickchannel",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_CHANNEL_QUIT("chatquitchannel",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_CHANNEL_RENAME("chatrenamechannel",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_CHANNEL_SEARCH("chatsearchchannels",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_CHANNEL_SEND_MESSAGE("sendmsgchatchannel",
        Options.COMPLETES_ON_ACK, Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_CHANNEL_UPDATE("chatupdatechannel",
        Options.CONCURRENT, Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_ROOM_ENTER("enteredchatmsgcompany",
        Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_ROOM_EXIT("exitedchatmsgcompany",
        Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_ROOM_LOAD_TRANSLATION_SETTINGS("getchattranslation",
        Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    EXPERT_CHAT_ROOM_SAVE_TRANSLATION_SETTINGS("setchattranslation",
        Options.HAS_RESPONSES, Options.USER_DEPENDENT),

    /**
     * Like the customer sign-in commands, the expert sign-in carries only HAS_RESPONSES; the
     * semicolon after it ends the constant list.
     */
    EXPERT_SIGN_IN("logon",
        Options.HAS_RESPONSES);
    
    /**
     * Holds timeout constants only; being abstract, it cannot be instantiated. DEFAULT is what the
     * two-argument constructor fills in, and DISABLED is 0.
     */
    public abstract static class Timeout
    {
        public final static int DEFAULT = 20;
        public final static int DISABLED = 0;
    }
    
    /**
     * Being private, these options never leave the enum; outside code sees them only through the
     * boolean getters.
     */
    private enum Options
    {
        //Previous operations get cancelled when an operation with this command starts.
        CANCELS_PREVIOUS_OPERATIONS,
        //The ack counts as the response of the command.
        COMPLETES_ON_ACK,
        //The command does not wait for previous operations to complete before being sent.
        CONCURRENT,
        //The command has responses.
        HAS_RESPONSES,
        //The command depends on the signed-in user.
        USER_DEPENDENT;
    }

    /**
     * Each flag is assigned once in the last constructor and never changes.
     */
    private final boolean _cancelsPreviousOperations;
    private final boolean _completesOnAck;
    private final boolean _concurrent;
    private final boolean _hasResponses;
    private final String _string;
    private final int _timeout;
    private final boolean _userDependent;

    public boolean isCompletedOnAck() { return _completesOnAck; }
    public boolean isConcurrent() { return _concurrent; }
    public boolean hasResponses() { return _hasResponses; }
    public boolean shouldCancelPreviousOperations() { return _cancelsPreviousOperations; }
    public String getString() { return _string; }
    public int getTimeout() { return _timeout; }
    public boolean isUserDependent() { return _userDependent; }

    /**
     * A null or empty string returns null before any scan. Otherwise every constant's string is
     * compared with equals, so matching is exact and case-sensitive: "logon" gives EXPERT_SIGN_IN,
     * while "Logon" matches no constant. The command strings listed here are all distinct, so at
     * most one constant can match.
     */
    public static SocketCommand get(String string)
    {
        if(Strings.isNullOrEmptyString(string)) return null;

        return Utilities.seekEnumValue(SocketCommand.values(), command -> command.getString().equals(string));
    }

    /**
     * Delegates with Timeout.DEFAULT, so KEEP_ALIVE, for example, ends up with a timeout of 20.
     */
    SocketCommand(String string, Options... options) { this(string, Timeout.DEFAULT, options); }
    /**
     * Turns the options varargs into an EnumSet, so an option listed twice counts once.
     */
    SocketCommand(String string, int timeout, Options... options) { this(string, timeout, Utilities.newEnumSet(options, Options.class)); }

    /**
     * Each flag is true only when its option is in the set. For example, SIGN_OUT("logoff", 5,
     * HAS_RESPONSES) ends with hasResponses true, the other four flags false, and a timeout of 5.
     */
    SocketCommand(String string, int timeout, EnumSet<Options> options)
    {
        _cancelsPreviousOperations = options.contains(Options.CANCELS_PREVIOUS_OPERATIONS);
        _completesOnAck = options.contains(Options.COMPLETES_ON_ACK);
        _concurrent = options.contains(Options.CONCURRENT);
        _hasResponses = options.contains(Options.HAS_RESPONSES);
        _string = string;
        _timeout = timeout;
        _userDependent = options.contains(Options.USER_DEPENDENT);
    }
}
