/*
 * Connects the customer side of the app to the server. Each public call checks its arguments where
 * needed, queues work on the manager's executor, and forwards the request to one of three places:
 * the socket emitter, the customer HTTP front-end controller or a separate workflows HTTP
 * controller, before logging or wrapping the outcome for the caller's completion. Assistance
 * events arriving on the socket are turned into Delegate callbacks, also dispatched through the
 * executor, and every other event is handed to the base class. Sign-in chooses between named and
 * guest accounts; a guest with no customer code is signed up first and then signed in with the
 * account the server returns. Workflows requests rewrite expired-token and bad-signature JWT
 * failures into their own error codes, so callers can tell when the token must be renewed.
 */
package com.dorvano.network.managers;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import com.dorvano.data.AssistanceEnterQueueData;
import com.dorvano.data.AssistanceFeedback;
import com.dorvano.data.AssistanceKickedData;
import com.dorvano.data.AssistanceQueueListsData;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomMutableMessage;
import com.dorvano.data.ChatRoomUploadMessageAttachmentResult;
import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.data.CustomerAssistanceStoppedData;
import com.dorvano.data.SpeechToTextData;
import com.dorvano.data.TextToSpeechData;
import com.dorvano.logs.Logger;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.network.errors.ErrorFactory;
import com.dorvano.network.http.HTTPController;
import com.dorvano.network.http.HTTPCustomerFrontEndController;
import com.dorvano.network.http.HTTPWorkflowsController;
import com.dorvano.network.managers.interfaces.CustomerNetworkInterface;
import com.dorvano.network.socket.CustomerSocketController;
import com.dorvano.network.socket.CustomerSocketEmitter;
import com.dorvano.network.socket.SocketEvent;
import com.dorvano.network.socket.SocketReceivedData;
import com.dorvano.network.socket.SocketReceiver;
import com.dorvano.persistence.ImagesStore;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Executor;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The generic arguments bind the base NetworkManager to this delegate type, the customer HTTP
 * front-end controller, the customer socket controller and the customer emitter. The factory
 * overrides near the end of the class return instances of exactly those types.
 */
public class CustomerNetworkManager extends NetworkManager<CustomerNetworkManager.Delegate, HTTPCustomerFrontEndController, CustomerNetworkManager, CustomerSocketController, CustomerSocketEmitter> implements CustomerNetworkInterface {

    /**
     * The workflows controller is not one of the base class's generic parts. It is therefore built
     * here on the same server URL and kept in a final field, which the workflows methods reach
     * through the manager instance the executor passes in.
     */
    public CustomerNetworkManager(Uri serverUrl, Delegate delegate) {
        super(serverUrl, delegate);
        this.httpWorkflowsController = new HTTPWorkflowsController(serverUrl);
    }

    /**
     * Kick, stop, pause and meeting notifications all share one pattern: the executor hands its
     * bound manager to the block, and that manager forwards to the delegate through
     * notifyDelegate. If the socket payload did not filter to AssistanceKickedData and arrives
     * here as null, the only effect is a warning in the log; the delegate is not told.
     */
    private void notifyDelegateAssistanceKicked(final AssistanceKickedData data) {
        if (data != null) {
            getExecutor().execute(networkManager -> {
                networkManager.notifyDelegate(delegate -> {
                    delegate.onAssistanceKicked(networkManager, data);
                });
            });
        } else {
            Logger.logWarning(getLogTag(), "Failed to notify delegate that assistance kicked: missing data.");
        }
    }

    /**
     * A missing session code is replaced with an empty string, so onAssistanceMeetingStarted never
     * receives null. Unlike the kicked and stopped cases, this method has no null guard and always
     * notifies.
     */
    private void notifyDelegateAssistanceMeetingStarted(final String sessionCode) {
        getExecutor().execute(networkManager -> {
            networkManager.notifyDelegate(delegate -> {
                delegate.onAssistanceMeetingStarted(networkManager, Utilities.replaceIfNull(sessionCode, ""));
            });
        });
    }

    /**
     * Carries no payload, so nothing is checked before the delegate is notified through the
     * executor.
     */
    private void notifyDelegateAssistanceMeetingStopped() {
        getExecutor().execute(networkManager -> {
            networkManager.notifyDelegate(delegate -> {
                delegate.onAssistanceMeetingStopped(networkManager);
            });
        });
    }

    /**
     * Carries no payload, so nothing is checked; it notifies the delegate directly through the
     * executor.
     */
    private void notifyDelegateAssistancePaused() {
        getExecutor().execute(networkManager -> {
            networkManager.notifyDelegate(delegate -> {
                delegate.onAssistancePaused(networkManager);
            });
        });
    }
    
    /**
     * Same guard as the kicked notification: a null CustomerAssistanceStoppedData only logs a
     * warning, and the delegate never hears about the stop.
     */
    private void notifyDelegateAssistanceStopped(CustomerAssistanceStoppedData data) {
        if (data != null) {
            getExecutor().execute(networkManager -> {
                networkManager.notifyDelegate(delegate -> {
                    delegate.onAssistanceStopped(networkManager, data);
                });
            });
        } else {
            Logger.logWarning(getLogTag(), "Failed to notify delegate that assistance stopped: missing data.");
        }
    }

    /**
     * Arguments are checked locally before any socket traffic, session code first and then company
     * code. When both are empty, the caller only sees the missing-session-code error. Once the
     * server refuses the code, the emitter's error is kept as the cause of a new REQUEST_FAILED
     * error whose message names both codes.
     */
    @Override
    public void checkSessionCode(String sessionCode, String companyCode, Blocks.SimpleCompletion completion) {
        if (Strings.isEmptyString(sessionCode)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing session code."), true);
        } else if (Strings.isEmptyString(companyCode)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing company code."), true);
        } else {
            // Read once here so the success and failure callbacks, which may run later, log under
            // the same tag as the request.
            final String logTag = getLogTag();
            getExecutor().execute(
                    networkManager -> {
                        networkManager.getSocketEmitter().emitCheckSessionCode(sessionCode, companyCode, new Blocks.SimpleCompletion(
                                () -> {
                                    Logger.logInfo(logTag, String.format(Locale.US, "Session code accepted. [sessionCode = '%s'; companyCode = '%s']", sessionCode, companyCode));
                                    completion.execute();
                                },
                                error -> {
                                    String message = String.format(Locale.US, "Session code refused. [sessionCode = '%s'; companyCode = '%s']", sessionCode, companyCode);
                                    Logger.logError(logTag, message, error);
                                    completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, message, error));
                                }));
                    },
                    completion::executeWithError);
        }
    }

    /**
     * Nothing is validated or logged here. The emitter gets the caller's completion directly, so
     * results and errors come back exactly as the socket layer produces them.
     */
    public void enterCompanyQueue(String companyCode, String queueID, String sessionCode, String supportCode, Blocks.Completion<AssistanceEnterQueueData> completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getSocketEmitter().emitAssistanceEnterQueue(companyCode, queueID, sessionCode, supportCode, completion);
                },
                completion::executeWithError);
    }

    /**
     * The caller's block receives the emitter's outcome and is also wrapped as the executor's
     * failure handler, so it runs on that path as well.
     */
    public void exitCompanyQueue(Blocks.Block block) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getSocketEmitter().emitAssistanceExitQueue(block);
                },
                Blocks.wrapInFailureBlock(block));
    }

    /**
     * The argument order here is sessionCode, queueID, companyCode, which differs from
     * enterCompanyQueue where the company code comes first. It is passed on in this same order, so
     * callers must not swap the two.
     */
    @Override
    public void fetchCompanyQueueLists(String sessionCode, String queueID, String companyCode, Blocks.Completion<AssistanceQueueListsData> completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getSocketEmitter().emitAssistanceFetchQueueLists(sessionCode, queueID, companyCode, completion);
                },
                completion::executeWithError);
    }

    /**
     * A pass-through to the socket emitter, with the block also wrapped to handle executor
     * failure.
     */
    @Override
    public void sendAssistanceFeedback(final AssistanceFeedback feedback, Blocks.Block block) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getSocketEmitter().emitAssistanceFeedback(feedback, block);
                },
                Blocks.wrapInFailureBlock(block));
    }

    /**
     * The image bytes are supplied through a getter and handed on untouched, so the HTTP
     * controller decides when they are produced. The customer code and password travel together as
     * an AuthInfo, the same pairing every credentialed HTTP call in this class uses.
     */
    @Override
    public void uploadAssistanceImage(String customerCode, String password, String companyCode, Utilities.Getter<byte[]> imageDataGetter, Date date, Location location, Blocks.Completion<String> completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getHTTPFrontEndController().uploadAssistanceImage(
                            new HTTPController.AuthInfo(customerCode, password),
                            companyCode,
                            imageDataGetter,
                            date,
                            location,
                            completion);
                },
                completion::executeWithError);
    }

    /**
     * The PIN is checked before the company code. The log and error messages name only the company
     * code, so the PIN itself never reaches the log.
     */
    @Override
    public void validateCompanyQueuePIN(String companyCode, String pin, Blocks.SimpleCompletion completion) {
        if (Strings.isEmptyString(pin)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing queue PIN."), true);
        } else if (Strings.isEmptyString(companyCode)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing company code."), true);
        } else {
            final String logTag = getLogTag();
            getExecutor().execute(
                    networkManager -> {
                        networkManager.getSocketEmitter().emitAssistanceValidateQueuePIN(companyCode, pin, new Blocks.SimpleCompletion(
                                () -> {
                                    Logger.logInfo(logTag, String.format(Locale.US, "Queue PIN accepted. [companyCode = '%s']", companyCode));
                                    completion.execute();
                                },
                                error -> {
                                    String message = String.format(Locale.US, "Queue PIN refused. [companyCode = '%s']", companyCode);
                                    Logger.logError(logTag, message, error);
                                    completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, message, error));
                                }));
                    },
                    completion::executeWithError);
        }
    }

    /**
     * Authenticated HTTP download, identified by company code and image name. The controller's
     * result or error reaches the caller unchanged.
     */
    @Override
    public void downloadChatRoomImage(String customerCode, String password, String companyCode, String imageName, Blocks.Completion<Image> completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getHTTPFrontEndController().downloadChatRoomImage(new HTTPController.AuthInfo(customerCode, password), companyCode, imageName, completion);
                },
                completion::executeWithError);
    }

    /**
     * Both speech conversions go over HTTP with credentials and no local checks. Text-to-speech
     * also takes a target File, and its completion signals only success or failure.
     */
    @Override
    public void requestSpeechToTextConversion(String customerCode, String password, SpeechToTextData data, Blocks.Completion<String> completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getHTTPFrontEndController().requestSpeechToTextConversion(new HTTPController.AuthInfo(customerCode, password), data, completion);
                },
                completion::executeWithError);
    }

    @Override
    public void requestTextToSpeechConversion(String customerCode, String password, TextToSpeechData data, File file, Blocks.SimpleCompletion completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getHTTPFrontEndController().requestTextToSpeechConversion(new HTTPController.AuthInfo(customerCode, password), data, file, completion);
                },
                completion::executeWithError);
    }

    /**
     * Only image messages are accepted. The bitmap is not taken from the message; it is loaded
     * from ImagesStore under the "chat" group, keyed by the message's local unique ID, so the
     * image must have been stored there before sending. The room's company code must be non-empty,
     * or the call fails with MISSING_DATA before the executor is involved.
     */
    private void sendChatRoomImageMessage(final String customerCode, final String password, final ChatRoomMessage message, Blocks.Completion<ChatRoomMessage> completion) {
        if (message.getType() == ChatRoomMessage.Type.IMAGE) {
            final String companyCode = message.getRoomID().companyCode;
            if (!Strings.isEmptyString(companyCode)) {
                final Date date = message.getDate();
                final String logTag = getLogTag();
                final String identifier = message.getUniqueID();
                getExecutor().execute(
                        networkManager -> {
                            Bitmap image;
                            try {
                                // A store failure is logged and treated exactly like a missing
                                // image. The caller then receives the generic missing-image error
                                // and not the store's error.
                                image = ImagesStore.loadImage(AppRoot.getSharedContext(), identifier, "chat");
                            } catch (Error error) {
                                Logger.logError(logTag, "Failed to load image from store.", error);
                                image = null;
                            }
                            if (image != null) {
                                networkManager.getHTTPFrontEndController().sendChatRoomImageMessage(
                                        new HTTPController.AuthInfo(customerCode, password),
                                        companyCode,
                                        image,
                                        date,
                                        new Blocks.Completion<>(
                                                result -> {
                                                    // The server assigns its own message identifier.
                                                    // Both the old and new identifiers are logged so the
                                                    // local and server copies can be matched.
                                                    String newIdentifier = result.getChatMessageID();
                                                    Logger.logInfo(logTag, String.format(Locale.US, "Chat room image message sent. [companyCode = '%s'; newIdentifier = '%s'; oldIdentifier = '%s']", companyCode, newIdentifier, identifier));
                                                    Bitmap thumbnail = result.getThumbnail();
                                                    ChatRoomMutableMessage mutableMessage;
                                                    if (thumbnail != null) {
                                                        // Rebuild the message around the server-provided thumbnail.
                                                        mutableMessage = ChatRoomMutableMessage.newImageMessage(thumbnail);
                                                        mutableMessage.setDate(date);
                                                        mutableMessage.setDirection(message.getDirection());
                                                        mutableMessage.setNeedsUpdateStatusOnServer(message.doesNeedUpdateStatusOnServer());
                                                        mutableMessage.setRecipient(message.getRecipient());
                                                        mutableMessage.setRoomID(message.getRoomID());
                                                        mutableMessage.setSender(message.getSender());
                                                    } else {
                                                        // With no thumbnail, the message is copied whole, so
                                                        // it keeps its locally held image content.
                                                        mutableMessage = message.mutableCopy();
                                                    }
                                                    // Marking the copy as SERVER and giving it the
                                                    // server's identifier is what distinguishes a sent
                                                    // message from the caller's original. The original
                                                    // object itself is never modified.
                                                    mutableMessage.setStatus(ChatRoomMessage.Status.SERVER);
                                                    mutableMessage.setUniqueID(newIdentifier);
                                                    completion.executeWithResult(mutableMessage);
                                                },
                                                error -> {
                                                    Logger.logError(logTag, String.format(Locale.US, "Failed to send chat room image message. [companyCode = '%s'; identifier = '%s']", companyCode, identifier), error);
                                                    completion.executeWithError(error);
                                                }));
                            } else {
                                // Reached both when the store has no image for the identifier and
                                // when loading threw.
                                completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing image."));
                            }
                        },
                        completion::executeWithError);
            } else {
                completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing company code."), true);
            }
        } else {
            // This guard is only reached on a direct call with another type, since
            // sendChatRoomMessage routes only IMAGE messages here.
            completion.executeWithError(ErrorFactory.newError(ErrorCode.UNEXPECTED_ERROR, "Wrong chat room message type."));
        }
    }

    /**
     * Dispatches on the message type. Only the image path uses the customer code and password,
     * because it goes over authenticated HTTP; text and workflow-execution messages go out on the
     * socket without them. Any other type fails at once with WRONG_TYPE.
     */
    @Override
    public void sendChatRoomMessage(String customerCode, String password, ChatRoomMessage message, Blocks.Completion<ChatRoomMessage> completion) {
        ChatRoomMessage.Type messageType = message.getType();
        if (messageType == ChatRoomMessage.Type.IMAGE) {
            sendChatRoomImageMessage(customerCode, password, message, completion);
        } else if (messageType == ChatRoomMessage.Type.TEXT) {
            sendChatRoomTextMessage(message, completion);
        } else if (messageType == ChatRoomMessage.Type.WORKFLOW_EXECUTION) {
            sendChatRoomWorkflowExecutionMessage(message, completion);
        } else {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.WRONG_TYPE, "Unsupported chat room message type."), true);
        }
    }

    /**
     * Guards run in this order: type, then company code, then text, each failing with its own
     * error before anything is queued. On success, the returned copy also takes the detected text
     * language and any translated text and language reported by the server.
     */
    private void sendChatRoomTextMessage(final ChatRoomMessage message, Blocks.Completion<ChatRoomMessage> completion) {
        if (message.getType() == ChatRoomMessage.Type.TEXT) {
            final String companyCode = message.getRoomID().companyCode;
            if (!Strings.isEmptyString(companyCode)) {
                String text = message.getText();
                if (!Strings.isNullOrEmptyString(text)) {
                    final Date date = message.getDate();
                    final String logTag = getLogTag();
                    final String identifier = message.getUniqueID();
                    getExecutor().execute(
                            networkManager -> {
                                networkManager.getSocketEmitter().emitChatRoomSendTextMessage(
                                        companyCode,
                                        text,
                                        date,
                                        new Blocks.Completion<>(
                                                result -> {
                                                    // The local unique ID is replaced by the server's
                                                    // ID, and both are logged so the two versions of the
                                                    // message can be matched.
                                                    String newIdentifier = result.getChatMessageID();
                                                    Logger.logInfo(logTag, String.format(Locale.US, "Chat room text message sent. [companyCode = '%s'; newIdentifier = '%s'; oldIdentifier = '%s']", companyCode, newIdentifier, identifier));
                                                    ChatRoomMutableMessage mutableMessage = message.mutableCopy();
                                                    mutableMessage.setStatus(ChatRoomMessage.Status.SERVER);
                                                    // These three fields come only from the server
                                                    // result and can differ from anything the original
                                                    // message held.
                                                    mutableMessage.setTextLanguage(result.getTextLanguage());
                                                    mutableMessage.setTranslatedText(result.getTranslatedText());
                                                    mutableMessage.setTranslatedTextLanguage(result.getTranslatedTextLanguage());
                                                    mutableMessage.setUniqueID(newIdentifier);
                                                    completion.executeWithResult(mutableMessage);
                                                },
                                                error -> {
                                                    Logger.logError(logTag, String.format(Locale.US, "Failed to send chat room text message. [companyCode = '%s'; identifier = '%s']", companyCode, identifier), error);
                                                    completion.executeWithError(error);
                                                }));
                            },
                            completion::executeWithError);
                } else {
                    completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing text."), true);
                }
            } else {
                completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing company code."), true);
            }
        } else {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.UNEXPECTED_ERROR, "Wrong chat room message type."));
        }
    }

    /**
     * The same structure as the text sender, except that the payload is the message's
     * WorkflowExecution, which must be non-null. The returned copy only changes status and
     * identifier.
     */
    private void sendChatRoomWorkflowExecutionMessage(final ChatRoomMessage message, Blocks.Completion<ChatRoomMessage> completion) {
        if (message.getType() == ChatRoomMessage.Type.WORKFLOW_EXECUTION) {
            final String companyCode = message.getRoomID().companyCode;
            if (!Strings.isEmptyString(companyCode)) {
                ChatRoomMessage.WorkflowExecution execution = message.getWorkflowExecution();
                if (execution != null) {
                    final Date date = message.getDate();
                    final String logTag = getLogTag();
                    final String identifier = message.getUniqueID();
                    getExecutor().execute(
                            networkManager -> {
                                // The date sent is the message's own date, so the server records
                                // the time the message was composed, not the time it was sent.
                                networkManager.getSocketEmitter().emitChatRoomSendWorkflowExecutionMessage(
                                        companyCode,
                                        execution,
                                        date,
                                        new Blocks.Completion<>(
                                                result -> {
                                                    String newIdentifier = result.getChatMessageID();
                                                    Logger.logInfo(logTag, String.format(Locale.US, "Chat room workflow execution message sent. [companyCode = '%s'; newIdentifier = '%s'; oldIdentifier = '%s']", companyCode, newIdentifier, identifier));
                                                    ChatRoomMutableMessage mutableMessage = message.mutableCopy();
                                                    mutableMessage.setStatus(ChatRoomMessage.Status.SERVER);
                                                    mutableMessage.setUniqueID(newIdentifier);
                                                    completion.executeWithResult(mutableMessage);
                                                },
                                                error -> {
                                                    Logger.logError(logTag, String.format(Locale.US, "Failed to send chat room workflow execution message. [companyCode = '%s'; identifier = '%s']", companyCode, identifier), error);
                                                    completion.executeWithError(error);
                                                }));
                            },
                            completion::executeWithError);
                } else {
                    completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing workflow execution."), true);
                }
            } else {
                completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing company code."), true);
            }
        } else {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.UNEXPECTED_ERROR, "Wrong chat room message type."));
        }
    }

    /**
     * An empty company code fails locally. Socket errors are wrapped as REQUEST_FAILED, with the
     * original kept as the cause and the company code named in the message.
     */
    @Override
    public void sendChatRoomWritingMessageNotification(String companyCode, Blocks.SimpleCompletion completion) {
        if (!Strings.isEmptyString(companyCode)) {
            final String logTag = getLogTag();
            getExecutor().execute(
                    networkManager -> {
                        networkManager.getSocketEmitter().emitChatRoomWritingMessage(
                                companyCode,
                                new Blocks.SimpleCompletion(
                                        () -> {
                                            Logger.logInfo(logTag, String.format(Locale.US, "Chat room writing message notification sent. [companyCode = '%s']", companyCode));
                                            completion.execute();
                                        },
                                        error -> {
                                            String message = String.format(Locale.US, "Failed to send chat room writing message notification. [companyCode = '%s']", companyCode);
                                            Logger.logError(logTag, message, error);
                                            completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, message, error));
                                        }));
                    },
                    completion::executeWithError);
        } else {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing company code."), true);
        }
    }

    /**
     * companyCode comes last in this signature but second in the controller call. Keep that in
     * mind when adding arguments to either side.
     */
    @Override
    public void uploadChatRoomAttachment(String customerCode, String password, File file, String type, Date date, String companyCode, Blocks.Completion<ChatRoomUploadMessageAttachmentResult> completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getHTTPFrontEndController().uploadChatRoomAttachment(
                            new HTTPController.AuthInfo(customerCode, password),
                            companyCode,
                            file,
                            type,
                            date,
                            completion);
                },
                completion::executeWithError);
    }

    /**
     * Both company lookups go over the socket, with no local checks and no wrapping of the result.
     */
    @Override
    public void getCompany(String companyCode, String identifier, Blocks.Completion<Company> completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getSocketEmitter().emitGetCompany(companyCode, identifier, completion);
                },
                completion::executeWithError);
    }

    /**
     * The query string is passed as is, and the resulting Company array comes straight from the
     * emitter.
     */
    @Override
    public void searchCompanies(String query, Blocks.Completion<Company[]> completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getSocketEmitter().emitSearchCompany(query, completion);
                },
                completion::executeWithError);
    }

    /**
     * Uploads the given log files over authenticated HTTP. The list is handed on without any
     * checks.
     */
    @Override
    public void sendLogs(String customerCode, String password, List<File> logs, Blocks.SimpleCompletion completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getHTTPFrontEndController().sendLogs(
                            new HTTPController.AuthInfo(customerCode, password),
                            logs,
                            completion);
                },
                completion::executeWithError);
    }

    /**
     * Unlike most customer calls, this sends only the customer code, with no password, over the
     * socket.
     */
    @Override
    public void sendSuggestion(String customerCode, String value, Blocks.Block block) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getSocketEmitter().emitSuggestion(customerCode, value, block);
                },
                Blocks.wrapInFailureBlock(block));
    }

    /**
     * The password goes to the socket emitter along with the code. The block receives the outcome
     * and also serves as the executor failure handler.
     */
    @Override
    public void deleteCustomer(String customerCode, String password, Blocks.Block block) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getSocketEmitter().emitDelete(customerCode, password, block);
                },
                Blocks.wrapInFailureBlock(block));
    }

    /**
     * Guest customers are routed to signInAsGuest. For named accounts, the user name and then the
     * password must be non-empty, or the call fails locally with MISSING_DATA. Server rejections
     * are wrapped as SIGN_IN_FAILED, and the log line names the user name but not the password.
     */
    public void signIn(Customer customer, boolean useCaches, Blocks.Completion<Customer> completion) {
        if (customer.isGuest) {
            signInAsGuest(customer, useCaches, completion);
        } else {
            String userName = customer.userName;
            if (!Strings.isNullOrEmptyString(userName)) {
                String password = customer.password;
                if (!Strings.isNullOrEmptyString(password)) {
                    final String logTag = getLogTag();
                    getExecutor().execute(
                            networkManager -> {
                                networkManager.getSocketEmitter().emitSignIn(
                                        userName,
                                        password,
                                        new Blocks.Completion<>(
                                                customer2 -> {
                                                    // The logged code and user name come from the
                                                    // customer the server returned, not from the one
                                                    // passed in.
                                                    Logger.logInfo(logTag, String.format(Locale.US, "Signed in. [customerCode = '%s'; userName = '%s']", customer2.code, customer2.userName));
                                                    completion.executeWithResult(customer2);
                                                },
                                                error -> {
                                                    String message = String.format(Locale.US, "Failed to sign in. [userName = '%s']", userName);
                                                    Logger.logError(logTag, message, error);
                                                    completion.executeWithError(ErrorFactory.newError(ErrorCode.SIGN_IN_FAILED, message, error));
                                                }));
                            },
                            completion::executeWithError);
                } else {
                    completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing password."), true);
                }
            } else {
                completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing user name."), true);
            }
        }
    }

    /**
     * A guest customer with a code but an empty password fails at once. With no code, a new guest
     * is signed up first, and this method is called again with the returned customer. That second
     * call takes the first branch, provided the server gave the new guest a code and password.
     */
    protected void signInAsGuest(Customer customer, boolean useCaches, Blocks.Completion<Customer> completion) {
        // The executor is kept in a local variable so the same executor can queue the re-entry
        // after sign-up finishes.
        Executor<CustomerNetworkManager> executor = getExecutor();
        String customerCode = customer.code;
        if (!Strings.isEmptyString(customerCode)) {
            String password = customer.password;
            if (!Strings.isNullOrEmptyString(password)) {
                final String logTag = getLogTag();
                executor.execute(
                        networkManager -> {
                            networkManager.getSocketEmitter().emitSignInAsGuest(
                                    customerCode,
                                    password,
                                    new Blocks.Completion<>(
                                            customer2 -> {
                                                Logger.logInfo(logTag, String.format(Locale.US, "Signed in as guest. [customerCode = '%s']", customer2.code));
                                                completion.executeWithResult(customer2);
                                            },
                                            error -> {
                                                String message = String.format(Locale.US, "Failed to sign in as guest. [customerCode = '%s']", customerCode);
                                                Logger.logError(logTag, message, error);
                                                completion.executeWithError(ErrorFactory.newError(ErrorCode.SIGN_IN_FAILED, message, error));
                                            }));
                        },
                        completion::executeWithError);
            } else {
                completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing guest password."), true);
            }
        } else {
            // No guest account yet: create one, then sign in with it.
            signUpAsGuest(
                    useCaches,
                    new Blocks.Completion<>(
                            customer2 -> executor.execute(networkManager -> {
                                // The call is re-entered through the manager the executor
                                // provides. Errors from either sign-up or this second attempt
                                // reach the same caller completion.
                                networkManager.signInAsGuest(customer2, useCaches, completion);
                            }, completion::executeWithError),
                            completion::executeWithError));
        }
    }

    /**
     * useCaches is forwarded to the emitter. Failures are wrapped as SIGN_UP_FAILED with the
     * original as the cause, and success passes on the server's new guest customer.
     */
    protected void signUpAsGuest(boolean useCaches, Blocks.Completion<Customer> completion) {
        final String logTag = getLogTag();
        getExecutor().execute(
                networkManager -> {
                    networkManager.getSocketEmitter().emitSignUpAsGuest(useCaches, new Blocks.Completion<>(
                            customer -> {
                                Logger.logInfo(logTag, String.format(Locale.US, "Signed up as new guest. [customerCode = '%s']", customer.code));
                                completion.executeWithResult(customer);
                            },
                            error -> {
                                Logger.logError(logTag, "Failed to sign up as new guest.", error);
                                completion.executeWithError(ErrorFactory.newError(ErrorCode.SIGN_UP_FAILED, "Failed to sign up as new guest.", error));
                            }));
                },
                completion::executeWithError);
    }

    /**
     * No local validation: empty or null fields reach the server, and only its rejection is
     * reported. The failure log names the email address, but not the password or phone number.
     */
    public void signUpWithEmail(String email, String password, String country, String phone, boolean useCaches, Blocks.Completion<Customer> completion) {
        final String logTag = getLogTag();
        getExecutor().execute(
                networkManager -> {
                    networkManager.getSocketEmitter().emitSignUpWithEmail(
                            email,
                            password,
                            country,
                            phone,
                            useCaches,
                            new Blocks.Completion<>(
                                    customer -> {
                                        Logger.logInfo(logTag, String.format(Locale.US, "Signed up. [customerCode = '%s'; userName = '%s']", customer.code, customer.userName));
                                        completion.executeWithResult(customer);
                                    },
                                    error -> {
                                        String message = String.format(Locale.US, "Failed to sign up. [email = '%s']", email);
                                        Logger.logError(logTag, message, error);
                                        completion.executeWithError(ErrorFactory.newError(ErrorCode.SIGN_UP_FAILED, message, error));
                                    }));
                },
                completion::executeWithError);
    }

    /**
     * The failure message deliberately names neither the phone number nor the SMS code. Success is
     * logged with the server's customer code and user name.
     */
    public void signUpWithSMSCode(String smsCode, String phoneNumber, boolean useCaches, Blocks.Completion<Customer> completion) {
        final String logTag = getLogTag();
        getExecutor().execute(
                networkManager -> {
                    networkManager.getSocketEmitter().emitSignUpWithSMSCode(
                            smsCode,
                            phoneNumber,
                            useCaches,
                            new Blocks.Completion<>(
                                    customer -> {
                                        Logger.logInfo(logTag, String.format(Locale.US, "Signed up. [customerCode = '%s'; userName = '%s']", customer.code, customer.userName));
                                        completion.executeWithResult(customer);
                                    },
                                    error -> {
                                        String message = "Failed to sign up with SMS code.";
                                        Logger.logError(logTag, message, error);
                                        completion.executeWithError(ErrorFactory.newError(ErrorCode.SIGN_UP_FAILED, message, error));
                                    }));
                },
                completion::executeWithError);
    }

    /**
     * The social token is never written to the log, whether the call succeeds or fails.
     */
    public void signUpWithSocial(String token, boolean useCaches, Blocks.Completion<Customer> completion) {
        final String logTag = getLogTag();
        getExecutor().execute(
                networkManager -> {
                    networkManager.getSocketEmitter().emitSignUpWithSocial(
                            token,
                            useCaches,
                            new Blocks.Completion<>(
                                    customer -> {
                                        Logger.logInfo(logTag, String.format(Locale.US, "Signed up. [customerCode = '%s'; userName = '%s']", customer.code, customer.userName));
                                        completion.executeWithResult(customer);
                                    },
                                    error -> {
                                        String message = "Failed to sign up with social token.";
                                        Logger.logError(logTag, message, error);
                                        completion.executeWithError(ErrorFactory.newError(ErrorCode.SIGN_UP_FAILED, message, error));
                                    }));
                },
                completion::executeWithError);
    }

    /**
     * The skin check and download send only the customer code and build no AuthInfo, unlike
     * notifySkinInstalled, which sends the password too.
     */
    @Override
    public void checkSkinUpdates(String customerCode, Blocks.Completion<Date> completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getHTTPFrontEndController().checkSkinUpdates(customerCode, completion);
                },
                completion::executeWithError);
    }

    /**
     * The downloaded skin description comes back as a raw JSONObject, not parsed here.
     */
    @Override
    public void downloadSkinUpdates(String customerCode, Blocks.Completion<JSONObject> completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getHTTPFrontEndController().downloadSkinUpdates(customerCode, completion);
                },
                completion::executeWithError);
    }

    /**
     * Reports a skin as installed, using credentials; the completion only signals success or
     * failure.
     */
    @Override
    public void notifySkinInstalled(String customerCode, String password, String skinID, Blocks.SimpleCompletion completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getHTTPFrontEndController().notifySkinInstalled(
                            new HTTPController.AuthInfo(customerCode, password),
                            skinID,
                            completion);
                },
                completion::executeWithError);
    }

    /**
     * Goes through the workflows controller, not the front-end controller, and takes no JWT token.
     * Success passes straight through, while every error is run through the JWT renewal check
     * first, so a caller may receive a WORKFLOWS_JWT_TOKEN_* code.
     */
    public void checkWorkflowExecutionExistence(String companyCode, String identifier, Blocks.Completion<Boolean> completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.httpWorkflowsController.checkWorkflowExecutionExistence(
                            companyCode,
                            identifier,
                            new Blocks.Completion<>(
                                    completion::executeWithResult,
                                    error -> completion.executeWithError(networkManager.replaceErrorIfWorkflowsJWTTokenNeedsRenewal(error))));
                },
                completion::executeWithError);
    }

    /**
     * Same flow as the execution existence check, but asks whether the workflow itself exists.
     */
    public void checkWorkflowExistence(String companyCode, String identifier, Blocks.Completion<Boolean> completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.httpWorkflowsController.checkWorkflowExistence(
                            companyCode,
                            identifier,
                            new Blocks.Completion<>(
                                    completion::executeWithResult,
                                    error -> completion.executeWithError(networkManager.replaceErrorIfWorkflowsJWTTokenNeedsRenewal(error))));
                },
                completion::executeWithError);
    }

    /**
     * The caller supplies the JWT token. An expired or badly signed token surfaces as one of the
     * dedicated workflows token errors, not as a generic request failure.
     */
    public void fetchWorkflowExecution(String executionID, String jwtToken, Blocks.Completion<ChatRoomMessage.WorkflowExecution> completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.httpWorkflowsController.fetchExecution(
                            executionID,
                            jwtToken,
                            new Blocks.Completion<>(
                                    completion::executeWithResult,
                                    error -> completion.executeWithError(networkManager.replaceErrorIfWorkflowsJWTTokenNeedsRenewal(error))));
                },
                completion::executeWithError);
    }

    /**
     * Same token handling as fetchWorkflowExecution. The count reaches the caller unchanged.
     */
    public void fetchWorkflowsCount(String jwtToken, Blocks.Completion<Integer> completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.httpWorkflowsController.fetchCount(
                            jwtToken,
                            new Blocks.Completion<>(
                                    completion::executeWithResult,
                                    error -> completion.executeWithError(networkManager.replaceErrorIfWorkflowsJWTTokenNeedsRenewal(error))));
                },
                completion::executeWithError);
    }

    /**
     * Asks the front-end controller, with customer credentials and company code, for a workflows
     * JWT. Unlike the workflows-controller calls, its errors are passed on without the renewal
     * rewrite.
     */
    public void fetchWorkflowsJWTToken(String customerCode, String password, String companyCode, Blocks.Completion<String> completion) {
        getExecutor().execute(
                networkManager -> {
                    networkManager.getHTTPFrontEndController().fetchWorkflowsJWTToken(
                            new HTTPController.AuthInfo(customerCode, password),
                            companyCode,
                            completion);
                },
                completion::executeWithError);
    }

    @Override
    protected Executor<CustomerNetworkManager> newExecutor() {
        return new Executor<>(this);
    }

    @Override
    protected HTTPCustomerFrontEndController newHTTPFrontEndController(Uri serverUrl) {
        return new HTTPCustomerFrontEndController(serverUrl);
    }

    @Override
    protected CustomerSocketEmitter getSocketEmitter() {
        return getSocketController().getEmitter();
    }

    @Override
    protected CustomerSocketController newSocketController(Uri serverUrl) {
        return new CustomerSocketController(serverUrl);
    }

    /**
     * Used only for the workflows calls above. It is final and set once in the constructor.
     */
    private final HTTPWorkflowsController httpWorkflowsController;

    /**
     * Rewrites an error only when every layer matches: an Error in ErrorFactory.DOMAIN with code
     * REQUEST_FAILED, whose cause is an Error in SERVER_DOMAIN with status 401, whose message
     * parses as JSON. Any mismatch yields null, and the outer replaceIfNull then returns the
     * original error unchanged.
     */
    private Throwable replaceErrorIfWorkflowsJWTTokenNeedsRenewal(Throwable error) {
        return Utilities.replaceIfNull(Utilities.ifLetAs(error, Error.class, error2 -> {
            // Only request failures are examined. Errors from other domains or with other codes
            // fall through to the original.
            if (error2.checkAgainst(ErrorFactory.DOMAIN, ErrorCode.REQUEST_FAILED.getValue())) {
                return Utilities.ifLetAs(error2.getCause(), Error.class, error3 -> {
                    // For example, a 401 whose body is {"code":"FAST_JWT_EXPIRED"} becomes
                    // WORKFLOWS_JWT_TOKEN_EXPIRED. A 403, or a 401 with another code, passes
                    // through unchanged.
                    if (error3.checkAgainst(ErrorFactory.SERVER_DOMAIN, 401)) {
                        return Utilities.ifLet(JSON.jsonObjectFromString(error3.getMessage()), errorJSON -> {
                            String code = JSON.getString(errorJSON, "code");
                            // Only these two server codes are mapped. The new errors carry no
                            // cause, so the server's message is dropped once the error is
                            // replaced.
                            switch (code) {
                                case "FAST_JWT_EXPIRED":
                                    return ErrorFactory.newError(ErrorCode.WORKFLOWS_JWT_TOKEN_EXPIRED, "Workflows JWT token expired.");
                                case "FAST_JWT_INVALID_SIGNATURE":
                                    return ErrorFactory.newError(ErrorCode.WORKFLOWS_JWT_TOKEN_INVALID_SIGNATURE, "Workflows JWT token invalid signature.");
                                default:
                                    return null;
                            }
                        });
                    } else {
                        return null;
                    }
                });
            } else {
                return null;
            }
        }), error);
    }

//region SocketReceiver.Delegate implementation
    @Override
    public void onDataReceived(SocketReceiver receiver, SocketEvent event, SocketReceivedData data) {
        // Handles five assistance events and passes every other event to the base class. Each
        // payload is filtered to the type its notification expects before the delegate is
        // notified. Null content becomes an empty session code for meeting start, and only a
        // warning for stop and kick.
        if (event == SocketEvent.ASSISTANCE_MEETING_STARTED) {
            // The meeting-start payload is read as a plain String session code.
            notifyDelegateAssistanceMeetingStarted(data.getFilteredContent(String.class));
        } else if (event == SocketEvent.ASSISTANCE_MEETING_STOPPED) {
            notifyDelegateAssistanceMeetingStopped();
        } else if (event == SocketEvent.ASSISTANCE_STOPPED) {
            notifyDelegateAssistanceStopped(data.getFilteredContent(CustomerAssistanceStoppedData.class));
        } else if (event == SocketEvent.CUSTOMER_ASSISTANCE_KICKED) {
            notifyDelegateAssistanceKicked(data.getFilteredContent(AssistanceKickedData.class));
        } else if (event == SocketEvent.CUSTOMER_ASSISTANCE_PAUSED) {
            notifyDelegateAssistancePaused();
        } else {
            // Events not matched above are handled by the base class, so assistance handling here
            // adds to the base behaviour and does not replace it.
            super.onDataReceived(receiver, event, data);
        }
    }
//endregion

    public interface Delegate extends NetworkManager.Delegate<CustomerNetworkManager> {
        /**
         * Each callback receives the manager that raised it. In this class they are invoked only
         * from the notifyDelegate* helpers, always through the executor.
         */
        void onAssistanceKicked(final CustomerNetworkManager networkManager, final AssistanceKickedData data);
        void onAssistanceMeetingStarted(final CustomerNetworkManager networkManager, String sessionCode);
        void onAssistanceMeetingStopped(final CustomerNetworkManager networkManager);
        void onAssistancePaused(final CustomerNetworkManager networkManager);
        void onAssistanceStopped(final CustomerNetworkManager networkManager, CustomerAssistanceStoppedData data);
    }
}
