package com.dorvano.client.core;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.client.R;
import com.dorvano.client.application.AppDelegate;
import com.dorvano.client.application.AppFlavor;
import com.dorvano.client.dependencies.webrtc.activities.AssistanceActivity;
import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.client.layout.activities.DrawerActivity;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.layout.dialogs.contents.DialogAlertContent;
import com.dorvano.client.layout.dialogs.contents.DialogFormContent;
import com.dorvano.client.layout.fragments.customer.CustomerChatRoomFragment;
import com.dorvano.data.Company;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.data.old.OldChatMessageTranslation;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.ChatRoomsStore;
import com.dorvano.persistence.Persistence;
import com.dorvano.roots.AppActivity;
import com.dorvano.roots.AppObject;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.Smartglasses;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.Collections;
import java.util.Locale;

public abstract class IncomingChatMessageHandler extends AppObject
{
	private boolean _handlingPushNotification;
	AsynchronousBlockOperation _pendingAsyncOperation;
	
	
	//******** SUBCLASSES *****
    protected enum AlertDialogPurpose
    {
        ALERT_DIALOG_SIMPLE,
        ALERT_DIALOG_WITH_OPEN_CHAT,
        ALERT_DIALOG_WITH_OPEN_FILE,
        ALERT_DIALOG_WITH_OPEN_IMAGE,
        ALERT_DIALOG_WITH_REPLY,
        ALERT_DIALOG_WITH_CHANGE_COMPANY,
        DIRECT_OPERATION_OPEN_CHAT,
        DIRECT_OPERATION_SHOW_SPEECH_ENHANCED_DIALOG
    }

    private enum MessageReceivingContext
    {
        CONTEXT_HOME,
        CONTEXT_CHAT,
        CONTEXT_ASSISTANCE,
        CONTEXT_OTHER,
        NO_CONTEXT
    }
    
    
    //******** GETTERS AND SETTERS *****
    public boolean isHandlingPushNotification()
    {
        return _handlingPushNotification;
    }
    public void setHandlingPushNotification( boolean a_handlingPushNotification )
    {
        _handlingPushNotification = a_handlingPushNotification;
    }
    
	
	//******** UTILITY METHODS *******
	protected DialogAlertContent getDialogIncomingMessageHandler
	(
		OldChatMessage 		a_chatMessage, 
		Company				a_company,
		AlertDialogPurpose 	a_purpose 
	)
	{
		ChatMessageAlertDialogComposer l_composer;
		DialogAlertContent l_content;
		
		l_composer = new ChatMessageAlertDialogComposer( a_chatMessage, a_company );
		l_content = l_composer.buildForPurpose( a_purpose );
		
		return l_content;
	}
	
	protected DialogAlertContent getAsyncIncomingMessageHandler
	(
		OldChatMessage 		a_chatMessage, 
		Company				a_company,
		AlertDialogPurpose 	a_purpose 
	)
	{
		ChatMessageAlertDialogComposer l_composer;
		DialogAlertContent l_content;
		
		l_composer = new ChatMessageAlertDialogComposer( a_chatMessage, a_company );
		l_content = l_composer.enqueueAsynchronousOperationForPurpose( a_purpose );
		
		return l_content;
	}
	
	
	private MessageReceivingContext getReceivingContext()
	{
		AppActivity l_activity = DialogManager.getPresentingActivity();
		MessageReceivingContext l_ret = MessageReceivingContext.NO_CONTEXT;

		// Activity must be present
		if( l_activity != null )
		{
			if ( l_activity instanceof AssistanceActivity )
			{
				l_ret = MessageReceivingContext.CONTEXT_ASSISTANCE;
			}
			else if( l_activity instanceof CustomerActivity || l_activity instanceof ExpertActivity )
			{
				DrawerActivity l_drawerActivity = (DrawerActivity) l_activity;
				Fragment l_topFragment = l_drawerActivity.fragmentStackController.getTopFragment();

				if( l_topFragment != null )
				{
					if( l_topFragment instanceof CustomerChatRoomFragment )
					{
						l_ret = MessageReceivingContext.CONTEXT_CHAT;
					}
					else
					{
						l_ret = MessageReceivingContext.CONTEXT_HOME;
					}
				}
				else
				{
					l_ret = MessageReceivingContext.NO_CONTEXT;
				}
			}
			else
			{
				l_ret = MessageReceivingContext.CONTEXT_OTHER;
			}
		}

		return l_ret;
	}
	
	/**
	 * Expert mode counts every company as the default one. Otherwise the code is compared to the
	 * stored default company's code; with no stored default, only a null code matches.
	 */
	protected static boolean isDefaultCompany( String a_code )
	{
		boolean l_ret;
		
		if( Persistence.isExpertModeActive() )
		{
			l_ret = true;
		}
		else
		{
			Company l_co = Persistence.getDefaultCompany();
			String l_defCoCode = l_co == null ? null : l_co.code;
			
			l_ret = Utilities.areObjectsEqual( l_defCoCode, a_code );
		}
		
		return l_ret;
	}
	
	
	/**
	 * Returns false only outside expert mode, when the flavor policy is not HANDLE and the user is
	 * on the home screen; every other context is always handled.
	 */
	public boolean shouldUpdateMessageState( MessageReceivingContext a_context )
	{
		boolean l_ret = true;
		
		if( Persistence.isExpertModeActive() )
		// If in expert mode I must ALWAYS handle the incoming message
		{
			l_ret = true;
		}
		else if( AppFlavor.get().getChatMessagePolicy() == AppFlavor.ChatMessagePolicy.HANDLE )
		// If the message are always to be handled, I go down without further checks
		{
			l_ret = true;
		}
		else
		// In differed mode I check the exact context
		{
			// Check if home, in that case I differ the handling of the message
			if( a_context == MessageReceivingContext.CONTEXT_HOME )
			{
				l_ret = false;
			}
		}
		
		return l_ret;
	}
	
	
	//******** MAIN METHODS *******
	
	//_____DEFAULT MESSAGE ACTION____
	public void handleIncomingChatMessage( OldChatMessage a_chatMessage, boolean a_sentAsNotification, Company a_company )
	{
		String l_callerId = getLogTag();
		
		// The alert content is composed lazily inside the dialog manager, so the context is read
		// when the alert is about to be shown, not when the message arrived. Returning null shows
		// no alert.
		DialogManager.presentAlert( () -> {
			AppActivity l_presentingActivity = DialogManager.getPresentingActivity();

			// Without a presenting activity the message can not be handled
			if( l_presentingActivity == null )
			{
				return null;
			}

			MessageReceivingContext l_context = getReceivingContext();
			DialogAlertContent l_content = null;
			boolean l_wasHandlingPush;
			boolean l_showAlert;

			switch( l_context )
			{
				case NO_CONTEXT:
					Logger.logCritical( l_callerId,  "annot manage message with no presenting activity ");
					break;

				//_______________NOT ON HOME (OR CUSTOMER/EXPERT CHAT/NOTIFICATION) SCREEN_______________
				case CONTEXT_OTHER:

					if( shouldUpdateMessageState( l_context ) )
					// Full handler: the alert depends on the company of the message
					{
						if( isDefaultCompany( a_company.code ) )
						{
							Logger.logDebug(l_callerId, "other activity - normal on default company - asking for chat ");
							l_content = getDialogIncomingMessageHandler( a_chatMessage, a_company, AlertDialogPurpose.ALERT_DIALOG_WITH_OPEN_CHAT );
						}
						else
						{
							Logger.logDebug(l_callerId, "other activity - normal on default company - asking for chat ");
							l_content = getDialogIncomingMessageHandler( a_chatMessage, a_company, AlertDialogPurpose.ALERT_DIALOG_WITH_CHANGE_COMPANY );
						}
					}
					else
					{
						Logger.logDebug( l_callerId, "Differed mode: Message ignored" );
					}

					break;

					//_______________ASSISTANCE / CALL SCREEN_______________
				case CONTEXT_ASSISTANCE:

					// Images and files sent by the assistance operator can be opened from the alert
					if( a_chatMessage.getDataType() == OldChatMessage.Type.IMAGE )
					{
						l_content = getDialogIncomingMessageHandler( a_chatMessage, a_company, AlertDialogPurpose.ALERT_DIALOG_WITH_OPEN_IMAGE );
					}

					else if( a_chatMessage.getUri() != null )
					{
						l_content = getDialogIncomingMessageHandler( a_chatMessage, a_company, AlertDialogPurpose.ALERT_DIALOG_WITH_OPEN_FILE );
					}
					
					else if( a_chatMessage.getTranslation() != null )
					{
						// No alert content is returned here; the translation is delivered through
						// a queued broadcast instead.
						getAsyncIncomingMessageHandler( a_chatMessage, a_company, AlertDialogPurpose.DIRECT_OPERATION_SHOW_SPEECH_ENHANCED_DIALOG );
					}
					else if( isDefaultCompany( a_company.code ) )
					{
						// if this is a chat message I am able to reply within the alert dialog;
						l_content = getDialogIncomingMessageHandler( a_chatMessage, a_company, AlertDialogPurpose.ALERT_DIALOG_WITH_REPLY );
					}
					else
					{
						l_content = getDialogIncomingMessageHandler( a_chatMessage, a_company, AlertDialogPurpose.ALERT_DIALOG_SIMPLE );
					}	
					
					break;
					//_______________CHAT SCREEN_______________
				case CONTEXT_CHAT:

					if( isDefaultCompany( a_company.code ) )
					// Already in the chat of the default company: no alert needed
					{
						Logger.logDebug(l_callerId, "Already in chat - skipping alert");
					}
					else 
					// Present alert to ask to change the company
					{
						Logger.logDebug(l_callerId, "Received in chat - Changing company");
						l_content = getDialogIncomingMessageHandler( a_chatMessage, a_company, AlertDialogPurpose.ALERT_DIALOG_WITH_CHANGE_COMPANY );
					}
						

					break;
					//_______________HOME (Notification Home) SCREEN_______________
				case CONTEXT_HOME:
					
					// The flag is read before it is reset so that only the first message after a
					// push is treated as coming from that push.
					l_wasHandlingPush = isHandlingPushNotification();

					// Always reset the status hook that handles the pending push notification
					setHandlingPushNotification( false );

					Logger.logDebug(l_callerId, "Sent as notification: " + a_sentAsNotification + "; Handling push notification: " + l_wasHandlingPush );

					// Check if we must handle the incoming messages
					l_showAlert = shouldUpdateMessageState( l_context );

					// I am on home, but am not interested in update
					if( l_showAlert == false )
					// The alert is shown only if I was handling a notification on the default company
					{
						// In deferred mode on home, a message is shown only if it is the push the
						// user opened and it belongs to the default company.
						l_showAlert = l_wasHandlingPush && isDefaultCompany( a_company.code );
					}
					
					if( l_showAlert == false )
					{
						Logger.logDebug( l_callerId, "Differed mode: Notification ignored" );
					}				
					else if( a_sentAsNotification && l_wasHandlingPush )
					{
						// Notification opens automatically only if received on default company chat
						
						if( isDefaultCompany( a_company.code ) )
						{
							Logger.logDebug(l_callerId, "Notification on default company - forcing open chat");
							getAsyncIncomingMessageHandler( a_chatMessage, a_company, AlertDialogPurpose.DIRECT_OPERATION_OPEN_CHAT );
						}
						else 
						// On other company I ask to change the company and open the chat
						{
							Logger.logDebug(l_callerId, "normal on other company - asking for chat ");
							l_content = getDialogIncomingMessageHandler( a_chatMessage, a_company, AlertDialogPurpose.ALERT_DIALOG_WITH_CHANGE_COMPANY );
						}
					}
					else
					{
						if( isDefaultCompany( a_company.code )  )
						{
							if( Persistence.isExpertModeActive() )
							{
								Logger.logDebug(l_callerId, "normal on default company - reply in-place ");
								l_content = getDialogIncomingMessageHandler( a_chatMessage, a_company, AlertDialogPurpose.ALERT_DIALOG_WITH_REPLY );
							}
							else
							{
								Logger.logDebug(l_callerId, "normal on default company - asking for chat ");
								l_content = getDialogIncomingMessageHandler( a_chatMessage, a_company, AlertDialogPurpose.ALERT_DIALOG_WITH_OPEN_CHAT );
							}
						}
						else 
						// On other company I ask to change the company and open the chat
						{
							Logger.logDebug(l_callerId, "normal on other company - asking for chat ");
							l_content = getDialogIncomingMessageHandler( a_chatMessage, a_company, AlertDialogPurpose.ALERT_DIALOG_WITH_CHANGE_COMPANY );
						}

					} 
					
					break; // End CONTEXT HOME
			} // End presentation context switch case

			// If an alert is scheduled for presentation, the message is marked as double-viewed (except in web home flavors)
			if( l_content != null && AppFlavor.get().getHomeType() != AppFlavor.HomeType.WEB )
			{
				// The operation is enqueued with the default content priority of the dialog manager
				BlockOperation l_setViewedOperation = new BlockOperation( () -> {
					a_chatMessage.setShouldUpdateStateOnServer(true);
					a_chatMessage.setState( OldChatMessage.State.DOUBLE_VIEWED );
					ChatRoomsStore.insertMessage(a_chatMessage);
				});
				l_setViewedOperation.setQueuePriority( DialogManager.DEFAULT_CONTENT_OPERATION_PRIORITY );

				DialogManager.enqueueOperation( l_setViewedOperation );
			}

			// Return the dialog content composed above (may be null)
			return l_content;
		});
	}

    //_____MAIN METHODS____
	abstract protected void sendChatMessage( String a_text );

	public void finishPendingAsyncOperation() 
	{
	    if( _pendingAsyncOperation == null )
        {
            return;
        }
	    
        _pendingAsyncOperation.finish();
        _pendingAsyncOperation = null;
    }
	
	
	//******** SUBCLASSES *******
	public interface ImageViewerPresenter
	{
		void presentImageViewer( OldChatMessage a_message );
	}
	
	
	
	/**
	 * A single composer (builder) class used to compose the alert based on different chat policies
	 */
	public class ChatMessageAlertDialogComposer 
	{
		//______PROPERTIES_____
		private Context _context;
		private OldChatMessage _chatMessage;
		private AlertDialogPurpose _purpose;
		private boolean _mustChangeCompany;
		private Company _company;
		
		
		// __CONSTRUCTOR
		private ChatMessageAlertDialogComposer( OldChatMessage a_messsage, Company a_company )
		{
			_chatMessage = a_messsage;
			_context = AppRoot.getSharedContext();
			_company = a_company;
		}

		// __SETTERS__
		private void setPurpose( AlertDialogPurpose a_purpose  )
		{
			_mustChangeCompany = a_purpose == AlertDialogPurpose.ALERT_DIALOG_WITH_CHANGE_COMPANY;
			_purpose = a_purpose;
		}
		
		
		// __UTILITY__
		private void changeDefaultCompanyIfNeeded()
		{
			// The company of the message becomes the default one and the user is notified
			if( _mustChangeCompany )
			{
				Company l_default = new Company();
				String l_msg;

				l_default.isChatAllowed = true;
				l_default.code = _company.code;
				l_default.name = _company.name;

				Persistence.setDefaultCompany( l_default );

				if( Strings.isNullOrEmptyString( _company.name ) )
				{
					l_msg = String.format( _context.getString( R.string.chat_company_changed_no_name ), _company.code );
				}
				else
				{
					l_msg = String.format( _context.getString( R.string.chat_company_changed ), _company.name );
				}

				Toast.makeText( DialogManager.getPresentingActivity(), l_msg, Toast.LENGTH_SHORT ).show();
			}
		}
		
		private AsynchronousBlockOperation getAsyncOperationForOpenChat( Hook<AsynchronousBlockOperation> a_hook )
		{
			AsynchronousBlockOperation l_operation = new AsynchronousBlockOperation( () ->{
				
				// Only a customer activity can present the chat here; any other presenting
				// activity yields null and is handled by the null check.
				CustomerActivity l_activity = Utilities.filterByType( DialogManager.getPresentingActivity(), CustomerActivity.class );
				
				if( l_activity == null )
				{
					//In case I have no presenting customer activity, the operation must finish itself to release the queue
					AsynchronousBlockOperation l_selfOp = a_hook.get();
					if( l_selfOp != null )
					{
						l_selfOp.finish();
					}
					
					return;
				}
				
				// Register the pending operation, so that it can be finished later by finishPendingAsyncOperation
				_pendingAsyncOperation = a_hook.get();
				
				l_activity.presentChatFragmentAsSoonAsPossible();
			});
			
			return l_operation;
		}
		
		
		private AsynchronousBlockOperation getAsyncOperationForShowSpeechEnhancedDialog( Hook<AsynchronousBlockOperation> a_hook )
		{
			AsynchronousBlockOperation l_operation = new AsynchronousBlockOperation( () ->{
				
				// Register the pending operation, so that it can be finished later by finishPendingAsyncOperation
				_pendingAsyncOperation = a_hook.get();
				
				String l_title = getAlertTitle();
				// The result is discarded; the message text is sent separately through the intent
				// extras below.
				getAlertMessage();
				
				// The cast assumes this purpose is only enqueued from the assistance context,
				// where the presenting activity is an AssistanceActivity.
				AssistanceActivity l_activity = (AssistanceActivity) DialogManager.getPresentingActivity();
				Intent intent = new Intent( "TRANSLATION_RECEIVED_ACTION" );
				intent.putExtra( "TRANSLATION", _chatMessage.getTranslation() );
				intent.putExtra( "SOURCE_MESSAGE", _chatMessage.getText() );
				intent.putExtra( "TITLE", l_title );
				LocalBroadcastManager.getInstance( l_activity ).sendBroadcast( intent );
			});
			
			return l_operation;
		}

		/**
		 * Outside the HANDLE policy the reply button does nothing: no company change and no chat
		 * is opened. The fragment is presented on the UI thread because the block may run
		 * elsewhere.
		 */
		private Blocks.Block getBlockForOpenChat()
		{
			return () -> {
				if( AppFlavor.get().getChatMessagePolicy() == AppFlavor.ChatMessagePolicy.HANDLE )
				// Full handler: chat must be opened here
				{
					changeDefaultCompanyIfNeeded();

					CustomerActivity l_activity = Utilities.filterByType( DialogManager.getPresentingActivity(), CustomerActivity.class );
					if( l_activity != null )
					{
						l_activity.runOnUiThread( () -> l_activity.presentChatFragment() );
					}
				}
			};
		}

		/**
		 * The URL is opened only when the presenting activity is an assistance activity. The cast
		 * to DrawerActivity throws if another kind of activity is presenting.
		 */
		private Blocks.Block getBlockForOpenFile()
		{
			return () -> {
				DrawerActivity l_activity = (DrawerActivity) DialogManager.getPresentingActivity();
				if( l_activity == null )
				{
					return;
				}

				if( l_activity instanceof AssistanceActivity )
				{
					// In Assistance scenario the application can open the content itself
					AppDelegate.getSharedInstance().handleOpenURLString( _chatMessage.getUri().toString() );
				}
				else
				// Other activities do not open the file here
				{
					return;
				}
			};
		}

		private Blocks.Block getBlockForOpenPicture()
		{
			return () -> {
				Utilities.ifLetAs(DialogManager.getPresentingActivity(), ImageViewerPresenter.class, (presenter)->{
					presenter.presentImageViewer( _chatMessage );
				});
			};
		}

		private Blocks.Block getBlockForReply()
		{
			String l_callerId = IncomingChatMessageHandler.this.getLogTag();

			// The reply form is queued as a separate dialog after this alert closes. Blank or
			// whitespace-only text is dropped without sending.
			Blocks.Block l_block = () -> {
				DialogManager.presentForm(() -> {
					DialogFormContent content = new DialogFormContent( Collections.singletonList( (Dialogs.FormFieldConfigurator) textField -> {} ) );
					
					content.setTitle( _context.getString( R.string.operator_assistance_send_chat_message ) );
					
					Dialogs.FormButton positiveButton = new Dialogs.FormButton(_context, R.string.general_send, fields -> {

						String l_text = fields[0].getText().toString().trim();
						
						if( Strings.isNullOrEmptyString( l_text ) )
						{
							return ;
						}

						sendChatMessage( l_text );
					});
					
					content.setPositiveButton( positiveButton );

					Dialogs.FormButton negativeButton = new Dialogs.FormButton( _context , R.string.general_cancel, (fields)->{
						Logger.logCritical( l_callerId, "NEGATIVE" );
					});
					content.setNegativeButton( negativeButton );

					return content;
					}, DialogManager.DEFAULT_CONTENT_OPERATION_PRIORITY);
			};

			return l_block;
		}


		//_______ALL ALERT PARTS_______
		private String getAlertMessage()
		{
			String l_ret = "";
			
			if( _chatMessage.getDataType() == OldChatMessage.Type.IMAGE )
			{
				l_ret = _context.getString( R.string.chat_message_alert_picture_text );
			}
			else
			{
				l_ret = _chatMessage.getText();
				OldChatMessageTranslation l_translation = _chatMessage.getTranslation();
				
				if( l_translation != null )
				{
					l_ret = "(" + l_translation.getFrom() + ") " + l_ret + "\n(" + l_translation.getTo() + ") " + l_translation.getText();
				}
			}
			
			return l_ret;
		}
		
		/**
		 * For a company other than the default, the company name goes on the first line and the
		 * sender on the second.
		 */
		private String getAlertTitle()
		{
			String l_ret;

			if( isDefaultCompany( _company.code ) )
			{
				l_ret = _chatMessage.getSender();
			}
			else
			{
				String l_sender = _chatMessage.getSender();
				String l_company = _company.name;

				l_ret = String.format( Locale.US, "%s\n%s", l_company, l_sender );
			}

			return l_ret;
		}

		
		/**
		 * Every purpose except the simple alert gets a cancel button; the simple alert has only
		 * the neutral OK.
		 */
		private Dialogs.Button getAlertNegativeButton()
		{
			Dialogs.Button l_ret = null;
			
			if( _purpose != AlertDialogPurpose.ALERT_DIALOG_SIMPLE )
			{
				l_ret = new Dialogs.Button( _context , R.string.general_cancel );
			}
			
			return l_ret;
		}
		
		private Dialogs.Button getAlertNeutralButton()
		{
			Dialogs.Button l_ret = null;
			
			switch ( _purpose )
			{
				case ALERT_DIALOG_SIMPLE:
				{
					l_ret = new Dialogs.Button( _context , R.string.general_ok );
					break;
				}

				case ALERT_DIALOG_WITH_CHANGE_COMPANY:
				case ALERT_DIALOG_WITH_OPEN_CHAT:
				case ALERT_DIALOG_WITH_REPLY:
				{
					// Add button to open a received picture
					if( _chatMessage.getDataType() == OldChatMessage.Type.IMAGE )
					{
						l_ret = new Dialogs.Button(_context, R.string.chat_message_alert_picture_open, getBlockForOpenPicture());
					}
					break;
				}

				default:
					break;
			}
			
			return l_ret;
		}
		
		private Dialogs.Button getAlertPositiveButton()
		{
			Dialogs.Button l_ret = null;

			switch ( _purpose )
			{
				case ALERT_DIALOG_WITH_OPEN_FILE:
				{
					l_ret = new Dialogs.Button(_context, R.string.push_notification_button_open_url, getBlockForOpenFile());
					break;
				}

				case ALERT_DIALOG_WITH_CHANGE_COMPANY:
				case ALERT_DIALOG_WITH_OPEN_CHAT:
				{
					// When the smartglasses focusable mode is active, no reply button is added and
					// the alert has no positive action.
					if( Smartglasses.IS_FOCUSABLE_MODE_ACTIVE == false )
					{
						l_ret = new Dialogs.Button(_context, R.string.general_reply, getBlockForOpenChat());
					}
					break;
				}

				case ALERT_DIALOG_WITH_REPLY:
				{
					if( Smartglasses.IS_FOCUSABLE_MODE_ACTIVE == false )
					{
						l_ret = new Dialogs.Button(_context, R.string.general_reply, getBlockForReply());
					}
					break;
				}

				case ALERT_DIALOG_WITH_OPEN_IMAGE:
				{
					l_ret = new Dialogs.Button(_context, R.string.chat_message_alert_picture_open, getBlockForOpenPicture());
					break;
				}

				default:
					break;


			}

			return l_ret;
		}

		/**
		 * Purposes other than the two direct operations, or open-chat under a non-HANDLE policy,
		 * enqueue nothing.
		 */
		private DialogAlertContent enqueueAsynchronousOperationForPurpose( AlertDialogPurpose a_purpose )
		{
			AsynchronousBlockOperation l_operation = null;
			Hook<AsynchronousBlockOperation> l_hook= new Hook<>();
			
			switch ( a_purpose )
			{
				case DIRECT_OPERATION_SHOW_SPEECH_ENHANCED_DIALOG:
				{
					l_operation = getAsyncOperationForShowSpeechEnhancedDialog( l_hook );
					break;
				}
				
				case DIRECT_OPERATION_OPEN_CHAT:
				{
					if( AppFlavor.get().getChatMessagePolicy() == AppFlavor.ChatMessagePolicy.HANDLE )
						// Only when chat messages are fully handled
					{
						l_operation = getAsyncOperationForOpenChat( l_hook );
					}
					break;
				}

				default:
					break;
			}
			
			if( l_operation != null )
			{
				// Enqueue the operation and push it into a Hook, so that it can be accessed by itself to finish the execution when needed
				l_operation.setQueuePriority( DialogManager.DEFAULT_CONTENT_OPERATION_PRIORITY );
				// Clearing the hook on completion keeps a later hook.get() from returning a
				// finished operation; the hook is filled only after this completion is set, so it
				// holds the operation before it is enqueued and can run.
				l_operation.setCompletion( () -> l_hook.set( null ) );
				l_hook.set( l_operation );
							
				DialogManager.enqueueOperation( l_operation );			
			}
			
			// Always null: the operation is enqueued instead of composing an alert
			return null;
		}
		
		/**
		 * Sets the purpose first, because the button getters and the company change all read it.
		 */
		private DialogAlertContent buildForPurpose( AlertDialogPurpose a_purpose )
		{
			ChatMessageAlertDialogComposer l_composer = this;
			l_composer.setPurpose( a_purpose );
			
			DialogAlertContent l_ret = new DialogAlertContent();

			l_ret.setTitle( l_composer.getAlertTitle() );		
			l_ret.setMessage( l_composer.getAlertMessage() );
			l_ret.setNegativeButton( l_composer.getAlertNegativeButton() );
			l_ret.setNeutralButton( l_composer.getAlertNeutralButton() );
			l_ret.setPositiveButton( l_composer.getAlertPositiveButton() );
	
			return l_ret;
		}
	}
}
