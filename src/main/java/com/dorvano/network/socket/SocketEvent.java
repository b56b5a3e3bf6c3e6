/*
 * Maps event name strings to enum constants that also record which SocketCommands each can answer
 * and whether it belongs to the customer side, the expert side, or both. get turns a name into its
 * constant, and getCustomerEvents and getExpertEvents build per-side arrays by running
 * getFilteredEvents over values() with a predicate on the target. Constants built with the
 * two-argument constructor get a null target, which both isCustomerEvent and isExpertEvent accept,
 * so those events appear in both arrays. One command may be listed by several constants, one per
 * possible reply.
 */
package com.dorvano.network.socket;

import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Constants come in three groups, common, customer and expert, each a name string followed by zero
 * or more commands; ACK lists four, so the one "ack" name answers three send-message commands and
 * the chat room update command.
 */
public enum SocketEvent
{
    // Common events:
    ACK                                     ("ack"                                      , SocketCommand.ASSISTANCE_SEND_MESSAGE,
                                                                                          SocketCommand.CHAT_ROOM_SEND_MESSAGE,
                                                                                          SocketCommand.CHAT_ROOM_UPDATE_MESSAGE,
                                                                                          SocketCommand.EXPERT_CHAT_CHANNEL_SEND_MESSAGE),
    /**
     * Meeting start and stop each have their own common success event, while
     * EXPERT_ASSISTANCE_MEETING_ERROR further down covers failures of both commands.
     */
    ASSISTANCE_MEETING_STARTED              ("acdmeetstarted"                           , SocketCommand.EXPERT_ASSISTANCE_MEETING_START),
    ASSISTANCE_MEETING_STOPPED              ("acdmeetstopped"                           , SocketCommand.EXPERT_ASSISTANCE_MEETING_STOP),
    /**
     * Constants with no command list, like this one, are not linked to any request.
     */
    ASSISTANCE_MESSAGE_RECEIVED             ("recvmsg"),
    ASSISTANCE_START_REQUESTED              ("acdstartsession"),
    /**
     * Common target although its command is an expert command, so getCustomerEvents and
     * getExpertEvents both include it; with the five EXPERT_ASSISTANCE_START_FAILED_* constants it
     * makes six replies to EXPERT_ASSISTANCE_START.
     */
    ASSISTANCE_STARTED                      ("acdsessionstarted"                        , SocketCommand.EXPERT_ASSISTANCE_START),
    /**
     * ASSISTANCE_STOP has two outcomes, this failure and ASSISTANCE_STOP_OK on the next line.
     */
    ASSISTANCE_STOP_FAILED                  ("acdclosesessionnok"                       , SocketCommand.ASSISTANCE_STOP),
    ASSISTANCE_STOP_OK                      ("acdclosesessionok"                        , SocketCommand.ASSISTANCE_STOP),
    ASSISTANCE_STOPPED                      ("acdsessionclosed"),
    CHAT_ROOM_MESSAGE_RECEIVED              ("recvchatmsgcompany"),
    CHAT_ROOM_MESSAGE_UPDATED               ("chatmsgcompanystatus"),
    /**
     * Linked to both the load and the save translation settings commands, so one reply name serves
     * either request.
     */
    CHAT_ROOM_TRANSLATION_SETTINGS_UPDATED  ("chattranslationstatus"                    , SocketCommand.EXPERT_CHAT_ROOM_LOAD_TRANSLATION_SETTINGS,
                                                                                          SocketCommand.EXPERT_CHAT_ROOM_SAVE_TRANSLATION_SETTINGS),
    /**
     * KEEP_ALIVE and SIGN_OUT each have a single reply constant, with no separate failure event.
     */
    KEEP_ALIVE                              ("aliveok"                                  , SocketCommand.KEEP_ALIVE),
    /**
     * No target and no commands, so it is offered to both sides and answers no request.
     */
    KICKED                                  ("kicked"),
    SIGN_OUT_DONE                           ("logoffdone"                               , SocketCommand.SIGN_OUT),

    // Customer events:
    CUSTOMER_ASSISTANCE_ENTER_QUEUE_FAILED              (Target.CUSTOMER, "acdqueuebanned"              , SocketCommand.CUSTOMER_ASSISTANCE_ENTER_QUEUE),
    /**
     * Customer constants pass Target.CUSTOMER, so isExpertEvent is false for them and
     * getExpertEvents leaves them out; the enter-queue command has this success and the failure
     * declared just above.
     */
    CUSTOMER_ASSISTANCE_ENTER_QUEUE_OK                  (Target.CUSTOMER, "acdqueueentered"             , SocketCommand.CUSTOMER_ASSISTANCE_ENTER_QUEUE),
    CUSTOMER_ASSISTANCE_EXIT_QUEUE_DONE                 (Target.CUSTOMER, "acdqueueexited"              , SocketCommand.CUSTOMER_ASSISTANCE_EXIT_QUEUE),
    CUSTOMER_ASSISTANCE_FETCH_QUEUE_LISTS_FAILED        (Target.CUSTOMER, "getcompanyqueuelistsnok"     , SocketCommand.CUSTOMER_ASSISTANCE_FETCH_QUEUE_LISTS),
    CUSTOMER_ASSISTANCE_FETCH_QUEUE_LISTS_OK            (Target.CUSTOMER, "getcompanyqueuelistsok"      , SocketCommand.CUSTOMER_ASSISTANCE_FETCH_QUEUE_LISTS),
    CUSTOMER_ASSISTANCE_KICKED                          (Target.CUSTOMER, "acdkicked"),
    CUSTOMER_ASSISTANCE_PAUSED                          (Target.CUSTOMER, "acdsessionpaused"),
    CUSTOMER_ASSISTANCE_VALIDATE_QUEUE_PIN_FAILED       (Target.CUSTOMER, "validatequeuepinnok"         , SocketCommand.CUSTOMER_ASSISTANCE_VALIDATE_QUEUE_PIN),
    CUSTOMER_ASSISTANCE_VALIDATE_QUEUE_PIN_OK           (Target.CUSTOMER, "validatequeuepinok"          , SocketCommand.CUSTOMER_ASSISTANCE_VALIDATE_QUEUE_PIN),
    CUSTOMER_CHECK_SESSION_CODE_FAILED                  (Target.CUSTOMER, "sessionidnok"                , SocketCommand.CUSTOMER_CHECK_SESSION_CODE),
    CUSTOMER_CHECK_SESSION_CODE_OK                      (Target.CUSTOMER, "sessionidok"                 , SocketCommand.CUSTOMER_CHECK_SESSION_CODE),
    CUSTOMER_GET_COMPANY_FAILED                         (Target.CUSTOMER, "companyinfonok"              , SocketCommand.CUSTOMER_GET_COMPANY),
    CUSTOMER_GET_COMPANY_OK                             (Target.CUSTOMER, "companyinfook"               , SocketCommand.CUSTOMER_GET_COMPANY),
    CUSTOMER_GUEST_SIGN_IN_FAILED_WRONG_PASSWORD        (Target.CUSTOMER, "connectidwrongpassword"      , SocketCommand.CUSTOMER_GUEST_SIGN_IN),
    CUSTOMER_GUEST_SIGN_IN_OK                           (Target.CUSTOMER, "connectidok"                 , SocketCommand.CUSTOMER_GUEST_SIGN_IN),
    CUSTOMER_GUEST_SIGN_UP_FAILED                       (Target.CUSTOMER, "iderror"                     , SocketCommand.CUSTOMER_GUEST_SIGN_UP),
    CUSTOMER_GUEST_SIGN_UP_OK                           (Target.CUSTOMER, "idok"                        , SocketCommand.CUSTOMER_GUEST_SIGN_UP),
    /**
     * CUSTOMER_MEMBER_SIGN_IN has four replies: two failures, a plain success and a success still
     * waiting for validation.
     */
    CUSTOMER_MEMBER_SIGN_IN_FAILED                      (Target.CUSTOMER, "connectusernouser"           , SocketCommand.CUSTOMER_MEMBER_SIGN_IN),
    CUSTOMER_MEMBER_SIGN_IN_FAILED_WRONG_PASSWORD       (Target.CUSTOMER, "connectuserwrongpassword"    , SocketCommand.CUSTOMER_MEMBER_SIGN_IN),
    CUSTOMER_MEMBER_SIGN_IN_OK                          (Target.CUSTOMER, "connectuserok"               , SocketCommand.CUSTOMER_MEMBER_SIGN_IN),
    CUSTOMER_MEMBER_SIGN_IN_OK_WAITING_VALIDATION       (Target.CUSTOMER, "connectuserwaitingvalidation", SocketCommand.CUSTOMER_MEMBER_SIGN_IN),
    /**
     * CUSTOMER_MEMBER_SIGN_UP_EMAIL likewise has four replies, two failures and two successes.
     */
    CUSTOMER_MEMBER_SIGN_UP_EMAIL_FAILED                (Target.CUSTOMER, "registererror"               , SocketCommand.CUSTOMER_MEMBER_SIGN_UP_EMAIL),
    CUSTOMER_MEMBER_SIGN_UP_EMAIL_FAILED_MISSING_DATA   (Target.CUSTOMER, "registermissingdata"         , SocketCommand.CUSTOMER_MEMBER_SIGN_UP_EMAIL),
    CUSTOMER_MEMBER_SIGN_UP_EMAIL_OK                    (Target.CUSTOMER, "registeralreadyvalidated"    , SocketCommand.CUSTOMER_MEMBER_SIGN_UP_EMAIL),
    CUSTOMER_MEMBER_SIGN_UP_EMAIL_OK_WAITING_VALIDATION (Target.CUSTOMER, "registerwaitingvalidation"   , SocketCommand.CUSTOMER_MEMBER_SIGN_UP_EMAIL),
    CUSTOMER_MEMBER_SIGN_UP_SMS_FAILED                  (Target.CUSTOMER, "registerbysmsnok"            , SocketCommand.CUSTOMER_MEMBER_SIGN_UP_SMS),
    CUSTOMER_MEMBER_SIGN_UP_SMS_OK                      (Target.CUSTOMER, "registerbysmsok"             , SocketCommand.CUSTOMER_MEMBER_SIGN_UP_SMS),
    CUSTOMER_MEMBER_SIGN_UP_SOCIAL_FAILED               (Target.CUSTOMER, "registersocialerror"         , SocketCommand.CUSTOMER_MEMBER_SIGN_UP_SOCIAL),
    CUSTOMER_MEMBER_SIGN_UP_SOCIAL_OK                   (Target.CUSTOMER, "registersocialok"            , SocketCommand.CUSTOMER_MEMBER_SIGN_UP_SOCIAL),
    /**
     * The search command has a single DONE reply, with no failure constant.
     */
    CUSTOMER_SEARCH_COMPANY_DONE                        (Target.CUSTOMER, "searchcompanyresult"         , SocketCommand.CUSTOMER_SEARCH_COMPANY),

    // Expert events:
    EXPERT_ASSISTANCE_MEETING_ERROR                         (Target.EXPERT, "acdmeeterror"                  , SocketCommand.EXPERT_ASSISTANCE_MEETING_START, SocketCommand.EXPERT_ASSISTANCE_MEETING_STOP),
    /**
     * Expert constants pass Target.EXPERT; EXPERT_ASSISTANCE_MEETING_ERROR just above lists two
     * commands, so it may answer either the meeting start or the meeting stop request.
     */
    EXPERT_ASSISTANCE_START_FAILED_CUSTOMER_BANNED          (Target.EXPERT, "acdstartsessionbanned"         , SocketCommand.EXPERT_ASSISTANCE_START),
    EXPERT_ASSISTANCE_START_FAILED_CUSTOMER_BUSY            (Target.EXPERT, "acdstartsessionuserbusy"       , SocketCommand.EXPERT_ASSISTANCE_START),
    EXPERT_ASSISTANCE_START_FAILED_CUSTOMER_DENIED          (Target.EXPERT, "acdsessiondenied"              , SocketCommand.EXPERT_ASSISTANCE_START),
    EXPERT_ASSISTANCE_START_FAILED_CUSTOMER_INVALID         (Target.EXPERT, "acdstartsessionnouser"         , SocketCommand.EXPERT_ASSISTANCE_START),
    EXPERT_ASSISTANCE_START_FAILED_LICENSE_INVALID          (Target.EXPERT, "acdstartsessionnolicense"      , SocketCommand.EXPERT_ASSISTANCE_START),
    EXPERT_CHAT_CHANNEL_CREATE_FAILED                       (Target.EXPERT, "chatchannelcreatefailed"       , SocketCommand.EXPERT_CHAT_CHANNEL_CREATE),
    EXPERT_CHAT_CHANNEL_CREATE_OK                           (Target.EXPERT, "chatchannelcreated"            , SocketCommand.EXPERT_CHAT_CHANNEL_CREATE),
    EXPERT_CHAT_CHANNEL_DELETE_FAILED                       (Target.EXPERT, "chatchanneldeletefailed"       , SocketCommand.EXPERT_CHAT_CHANNEL_DELETE),
    EXPERT_CHAT_CHANNEL_DELETE_OK                           (Target.EXPERT, "chatchanneldeleted"            , SocketCommand.EXPERT_CHAT_CHANNEL_DELETE),
    EXPERT_CHAT_CHANNEL_ENTER_FAILED                        (Target.EXPERT, "chatchannelenterfailed"        , SocketCommand.EXPERT_CHAT_CHANNEL_ENTER),
    EXPERT_CHAT_CHANNEL_ENTER_OK                            (Target.EXPERT, "chatchannelentered"            , SocketCommand.EXPERT_CHAT_CHANNEL_ENTER),
    EXPERT_CHAT_CHANNEL_EXIT_FAILED                         (Target.EXPERT, "chatchannelexitfailed"         , SocketCommand.EXPERT_CHAT_CHANNEL_EXIT),
    EXPERT_CHAT_CHANNEL_EXIT_OK                             (Target.EXPERT, "chatchannelexited"             , SocketCommand.EXPERT_CHAT_CHANNEL_EXIT),
    EXPERT_CHAT_CHANNEL_FETCH_COMPANY_EXPERTS_FAILED        (Target.EXPERT, "chatgetcompanyoperatorserror"  , SocketCommand.EXPERT_CHAT_CHANNEL_FETCH_COMPANY_EXPERTS),
    EXPERT_CHAT_CHANNEL_FETCH_COMPANY_EXPERTS_OK            (Target.EXPERT, "chatgetcompanyoperatorsresult" , SocketCommand.EXPERT_CHAT_CHANNEL_FETCH_COMPANY_EXPERTS),
    EXPERT_CHAT_CHANNEL_FETCH_INFO_FAILED                   (Target.EXPERT, "chatinfochannelerror"          , SocketCommand.EXPERT_CHAT_CHANNEL_FETCH_INFO),
    EXPERT_CHAT_CHANNEL_FETCH_INFO_OK                       (Target.EXPERT, "chatinfochannelresult"         , SocketCommand.EXPERT_CHAT_CHANNEL_FETCH_INFO),
    EXPERT_CHAT_CHANNEL_FETCH_JOINED_CHANNELS_FAILED        (Target.EXPERT, "chatlistchannelserror"         , SocketCommand.EXPERT_CHAT_CHANNEL_FETCH_JOINED_CHANNELS),
    EXPERT_CHAT_CHANNEL_FETCH_JOINED_CHANNELS_OK            (Target.EXPERT, "chatlistchannelsresult"        , SocketCommand.EXPERT_CHAT_CHANNEL_FETCH_JOINED_CHANNELS),
    EXPERT_CHAT_CHANNEL_FETCH_MESSAGES_FAILED               (Target.EXPERT, "chatlistchannelmessageserror"  , SocketCommand.EXPERT_CHAT_CHANNEL_FETCH_MESSAGES),
    EXPERT_CHAT_CHANNEL_FETCH_MESSAGES_OK                   (Target.EXPERT, "chatlistchannelmessagesresult" , SocketCommand.EXPERT_CHAT_CHANNEL_FETCH_MESSAGES),
    EXPERT_CHAT_CHANNEL_INVITE_FAILED                       (Target.EXPERT, "chatchannelinvitefailed"       , SocketCommand.EXPERT_CHAT_CHANNEL_INVITE),
    EXPERT_CHAT_CHANNEL_INVITE_OK                           (Target.EXPERT, "chatchannelinvited"            , SocketCommand.EXPERT_CHAT_CHANNEL_INVITE),
    EXPERT_CHAT_CHANNEL_JOIN_FAILED                         (Target.EXPERT, "chatchanneljoinfailed"         , SocketCommand.EXPERT_CHAT_CHANNEL_JOIN),
    EXPERT_CHAT_CHANNEL_JOIN_OK                             (Target.EXPERT, "chatchanneljoined"             , SocketCommand.EXPERT_CHAT_CHANNEL_JOIN),
    EXPERT_CHAT_CHANNEL_KICK_FAILED                         (Target.EXPERT, "chatchannelkickfailed"         , SocketCommand.EXPERT_CHAT_CHANNEL_KICK),
    EXPERT_CHAT_CHANNEL_KICK_OK                             (Target.EXPERT, "chatchannelkicked"             , SocketCommand.EXPERT_CHAT_CHANNEL_KICK),
    /**
     * This constant and the next carry no command, so neither is tied to a request.
     */
    EXPERT_CHAT_CHANNEL_MESSAGE_AVAILABLE                   (Target.EXPERT, "chatchannelnewmessage"),
    EXPERT_CHAT_CHANNEL_MESSAGE_RECEIVED                    (Target.EXPERT, "recvmsgchatchannel"),
    EXPERT_CHAT_CHANNEL_QUIT_FAILED                         (Target.EXPERT, "chatchannelquitfailed"         , SocketCommand.EXPERT_CHAT_CHANNEL_QUIT),
    EXPERT_CHAT_CHANNEL_QUIT_OK                             (Target.EXPERT, "chatchannelquitted"            , SocketCommand.EXPERT_CHAT_CHANNEL_QUIT),
    EXPERT_CHAT_CHANNEL_RENAME_FAILED                       (Target.EXPERT, "chatchannelrenamefailed"       , SocketCommand.EXPERT_CHAT_CHANNEL_RENAME),
    EXPERT_CHAT_CHANNEL_RENAME_OK                           (Target.EXPERT, "chatchannelrenamed"            , SocketCommand.EXPERT_CHAT_CHANNEL_RENAME),
    EXPERT_CHAT_CHANNEL_SEARCH_FAILED                       (Target.EXPERT, "chatsearchchannelserror"       , SocketCommand.EXPERT_CHAT_CHANNEL_SEARCH),
    EXPERT_CHAT_CHANNEL_SEARCH_OK                           (Target.EXPERT, "chatsearchchannelsresult"      , SocketCommand.EXPERT_CHAT_CHANNEL_SEARCH),
    EXPERT_CHAT_CHANNEL_UPDATE_FAILED                       (Target.EXPERT, "chatchannelupdatefailed"       , SocketCommand.EXPERT_CHAT_CHANNEL_UPDATE),
    EXPERT_CHAT_CHANNEL_UPDATE_OK                           (Target.EXPERT, "chatchannelupdated"            , SocketCommand.EXPERT_CHAT_CHANNEL_UPDATE),
    /**
     * Linked to EXPERT_CHAT_ROOM_ENTER, alongside the ENTER_FAILED constant that follows.
     */
    EXPERT_CHAT_ROOM_CUSTOMER_UPDATED                       (Target.EXPERT, "customerstatus"                , SocketCommand.EXPERT_CHAT_ROOM_ENTER),
    EXPERT_CHAT_ROOM_ENTER_FAILED                           (Target.EXPERT, "chatnolicense"                 , SocketCommand.EXPERT_CHAT_ROOM_ENTER),
    EXPERT_CHAT_ROOM_EXIT_DONE                              (Target.EXPERT, "chatmsgcompanyexited"          , SocketCommand.EXPERT_CHAT_ROOM_EXIT),
    EXPERT_CHAT_ROOM_MESSAGES_WAITING                       (Target.EXPERT, "waitingmsg"),
    EXPERT_CUSTOMER_QUEUE_UPDATED                           (Target.EXPERT, "acduserslist"),
    /**
     * EXPERT_SIGN_IN has seven replies, six failures and EXPERT_SIGN_IN_OK, whose semicolon closes
     * the constant list.
     */
    EXPERT_SIGN_IN_FAILED_ALREADY_SIGNED_IN                 (Target.EXPERT, "logonalreadylogged"            , SocketCommand.EXPERT_SIGN_IN),
    EXPERT_SIGN_IN_FAILED_LICENSE_EXPIRED                   (Target.EXPERT, "logonlicenseexpired"           , SocketCommand.EXPERT_SIGN_IN),
    EXPERT_SIGN_IN_FAILED_LICENSE_INVALID                   (Target.EXPERT, "logonnolicense"                , SocketCommand.EXPERT_SIGN_IN),
    EXPERT_SIGN_IN_FAILED_WAITING_VALIDATION                (Target.EXPERT, "logonwaitingvalidation"        , SocketCommand.EXPERT_SIGN_IN),
    EXPERT_SIGN_IN_FAILED_WRONG_DEVICE_LICENSE              (Target.EXPERT, "logonwrongpclicense"           , SocketCommand.EXPERT_SIGN_IN),
    EXPERT_SIGN_IN_FAILED_WRONG_PASSWORD                    (Target.EXPERT, "logonwrongpassword"            , SocketCommand.EXPERT_SIGN_IN),
    EXPERT_SIGN_IN_OK                                       (Target.EXPERT, "logged"                        , SocketCommand.EXPERT_SIGN_IN);

    /**
     * Private, so callers learn the side only through isCustomerEvent and isExpertEvent; a null
     * target stands for both sides.
     */
    private enum Target
    {
        CUSTOMER,
        EXPERT
    }

    /**
     * Set once per constant in the constructor and never reassigned.
     */
    private final EnumSet<SocketCommand> _commands;
    private final String _string;
    private final Target _target;

    /**
     * Returns the stored set itself, so any change a caller makes to it is seen by every later
     * call on this constant.
     */
    public EnumSet<SocketCommand> getCommands()
    {
        return _commands;
    }

    /**
     * True for customer and common constants: KICKED, with a null target, and
     * CUSTOMER_GET_COMPANY_OK both return true, while EXPERT_SIGN_IN_OK returns false.
     */
    public boolean isCustomerEvent()
    {
        return _target == null || _target == Target.CUSTOMER;
    }

    /**
     * Mirror of isCustomerEvent: EXPERT_SIGN_IN_OK and KICKED return true, CUSTOMER_GET_COMPANY_OK
     * returns false.
     */
    public boolean isExpertEvent()
    {
        return _target == null || _target == Target.EXPERT;
    }

    public String getString()
    {
        return _string;
    }

    public static SocketEvent get(String s)
    {
        // Null or empty input returns null at once; otherwise the name is matched by exact,
        // case-sensitive equals against each constant's string, so "Ack" does not find ACK.
        if (Strings.isNullOrEmptyString(s))
            return null;

        return Utilities.seekEnumValue(values(), value -> value.getString().equals(s));
    }

    public static SocketEvent[] getCustomerEvents()
    {
        // Builds a new array on each call holding the customer and common constants.
        return getFilteredEvents(new Utilities.CollectionFilter<SocketEvent>()
        {
            @Override
            public boolean isAcceptable(SocketEvent object)
            {
                return object.isCustomerEvent();
            }
        });
    }

    private static SocketEvent[] getFilteredEvents(Utilities.CollectionFilter<SocketEvent> filter)
    {
        SocketEvent[] commands = values();
        // Keeps declaration order and sizes the list for the case where every constant passes the
        // filter.
        List<SocketEvent> filteredValues = new ArrayList<>(commands.length);
        for (SocketEvent command : commands)
        {
            if (filter.isAcceptable(command))
                filteredValues.add(command);
        }

        // The array handed to toArray already has the kept count, so it is filled and returned as
        // a new array for each call.
        return filteredValues.toArray(new SocketEvent[filteredValues.size()]);
    }

    public static SocketEvent[] getExpertEvents()
    {
        // Expert and common constants in declaration order; common ones such as ACK appear both
        // here and in getCustomerEvents.
        return getFilteredEvents(new Utilities.CollectionFilter<SocketEvent>()
        {
            @Override
            public boolean isAcceptable(SocketEvent object)
            {
                return object.isExpertEvent();
            }
        });
    }

    SocketEvent(String string, SocketCommand... commands)
    {
        // Used by the common constants; the null target it passes is what makes isCustomerEvent
        // and isExpertEvent both true.
        this(null, string, commands);
    }

    SocketEvent(Target target, String string, SocketCommand... commands)
    {
        // Utilities.newEnumSet receives the raw varargs array, which is empty for constants that
        // list no commands.
        _commands = Utilities.newEnumSet(commands, SocketCommand.class);
        _string = string;
        _target = target;
    }
}
