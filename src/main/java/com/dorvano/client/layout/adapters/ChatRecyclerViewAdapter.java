/*
 * Backs a chat RecyclerView: a list of ChatRoomMessage objects becomes rows of day-separator
 * strings and messages, each shown by one of four holder classes chosen by message type and
 * direction. setMessages stores the list and passes it to updateData, which sorts and compares
 * rows on a serial background queue, then edits the shared data list and sends item notifications
 * on the main thread. After an update it scrolls to the bottom or, when older messages were
 * fetched, to the first message that was already shown. onBindViewHolder pushes a message's fields
 * into the base Holder setters, and each subclass overrides only the setters its views display.
 * Taps reach the adapter through each holder's weak owner reference and are routed by message type
 * to the weakly held Listener or to a link dialog.
 */
package com.dorvano.client.layout.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.AppDelegate;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.databinding.RowChatContainerIncomingBinding;
import com.dorvano.client.databinding.RowChatContainerOutgoingBinding;
import com.dorvano.client.databinding.RowChatContentWorkflowBinding;
import com.dorvano.client.utilities.DisplayUtility;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.CountryLanguage;
import com.dorvano.data.Customer;
import com.dorvano.data.Range;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.ChatRoomsStore;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.DateFormatFactory;
import com.dorvano.utilities.Handlers;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Dates;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatRecyclerViewAdapter extends RecyclerView.Adapter<ChatRecyclerViewAdapter.Holder>
{
	/**
	 * Callbacks from the adapter, held only through a weak reference, so the caller must keep the
	 * listener alive itself. The two infinite-scrolling callbacks come only from updateData when
	 * its flag is set. The abort one fires when the rebuilt rows match the displayed rows. The
	 * finish one fires after the changes have been applied.
	 */
	public interface Listener
	{
		void didAbortUpdatingMessagesWhileFetchingForInfiniteScrolling(@NonNull ChatRecyclerViewAdapter adapter);

		void didFinishUpdatingMessagesWhileFetchingForInfiniteScrolling(@NonNull ChatRecyclerViewAdapter adapter);

		/**
		 * Sent from chatHolderButtonTapped when the tapped row holds a message of type IMAGE.
		 */
		void onImageTapped(@NonNull ChatRecyclerViewAdapter adapter, @NonNull ChatRoomMessage message);

		/**
		 * Sent for WORKFLOW_EXECUTION rows, and only when the message actually carries a workflow
		 * execution.
		 */
		void onWorkflowExecutionTapped(@NonNull ChatRecyclerViewAdapter adapter, @NonNull ChatRoomMessage.WorkflowExecution workflowExecution);

		/**
		 * Sent for WORKFLOW rows, and only when the message actually carries a workflow.
		 */
		void onWorkflowTapped(@NonNull ChatRecyclerViewAdapter adapter, @NonNull ChatRoomMessage.Workflow workflow);
	}

	/**
	 * Base row holder that stores every value onBindViewHolder sets, whatever the row type. The
	 * setters here only store values. Subclasses override the setters their layout shows, so
	 * storing a value also updates their views.
	 */
	protected static class Holder extends RecyclerView.ViewHolder
	{
		/**
		 * One short-style time format shared by all holders; it is used only to build the cached
		 * date string.
		 */
		@NonNull
		private static final DateFormat _dateFormat = DateFormatFactory.newLocalizedDateFormatWithTimeStyle(DateFormat.SHORT);
		@NonNull
		private static DateFormat getDateFormat() { return _dateFormat; }

		private Date _date;
		@Nullable
		public Date getDate() { return _date; }
		public void setDate(@Nullable Date date)
		{
			// An equal date returns before the cache is touched, so the previously formatted
			// string stays valid.
			if (Utilities.areObjectsEqual(_date, date))
				return;

			_date = date;
			// Dropping the cached string makes the next getDateString call format the new date.
			_dateString = null;
		}

		private String _dateString;
		@NonNull
		public String getDateString()
		{
			// Formats lazily and caches the result until the date changes. A null date yields the
			// fixed "00:00" text instead of a formatted time.
			String result = _dateString;
			if (result == null)
			{
				String string;

				Date date = getDate();
				if (date != null)
					string = Dates.stringFromDate(date, getDateFormat());
				else
					string = "00:00";

				result = _dateString = string;
			}
			return result;
		}

		private Bitmap _icon;
		@Nullable
		public Bitmap getIcon() { return _icon; }
		public void setIcon(@Nullable Bitmap icon) { _icon = icon;}

		private Bitmap _image;
		@Nullable
		public Bitmap getImage() { return _image; }
		public void setImage(@Nullable Bitmap image) { _image = image; }

		/**
		 * Weak, so holders kept by the RecyclerView do not keep the adapter alive. It is set on
		 * each message bind and read when the row is tapped.
		 */
		private WeakReference<ChatRecyclerViewAdapter> _owner;
		@Nullable
		public ChatRecyclerViewAdapter getOwner() { return Utilities.unwrapObject(_owner); }
		public void setOwner(@Nullable ChatRecyclerViewAdapter adapter) { _owner = Utilities.weakWrapObject(adapter); }

		/**
		 * Null when the layout has no view with id message_view; in that case the constructor
		 * attaches no tap listener.
		 */
		private final ViewGroup _messageView;
		@Nullable
		protected ViewGroup getMessageView() { return _messageView; }

		private String _peerName;
		@Nullable
		public String getPeerName() { return _peerName; }
		public void setPeerName(@Nullable String peerName) { _peerName = peerName; }

		/**
		 * Set together with _linkURIRange from the message's link in onBindViewHolder. Both are
		 * set to null when the message has no link.
		 */
		private Uri _linkURI;
		@Nullable
		public Uri getLinkURI() { return _linkURI; }
		public void setLinkURI(@Nullable Uri linkURI) { _linkURI = linkURI; }

		private Range _linkURIRange;
		@Nullable
		public Range getLinkURIRange() { return _linkURIRange; }
		public void setLinkURIRange(@Nullable Range linkURIRange) { _linkURIRange = linkURIRange; }

		private String _text;
		@Nullable
		public String getText() { return _text; }
		public void setText(@Nullable String text) { _text = text; }

		private CountryLanguage _textLanguage;
		@Nullable
		public CountryLanguage getTextLanguage() { return _textLanguage; }
		public void setTextLanguage(@Nullable CountryLanguage textLanguage) { _textLanguage = textLanguage; }

		private String _translatedText;
		@Nullable
		public String getTranslatedText() { return _translatedText; }
		public void setTranslatedText(@Nullable String translatedText) { _translatedText = translatedText; }

		private CountryLanguage _translatedTextLanguage;
		@Nullable
		public CountryLanguage getTranslatedTextLanguage() { return _translatedTextLanguage; }
		public void setTranslatedTextLanguage(@Nullable CountryLanguage translatedTextLanguage) { _translatedTextLanguage = translatedTextLanguage; }

		private ChatRoomMessage.Workflow _workflow;
		@Nullable
		public ChatRoomMessage.Workflow getWorkflow() { return _workflow; }
		public void setWorkflow(@Nullable ChatRoomMessage.Workflow workflow) { _workflow = workflow; }

		private ChatRoomMessage.WorkflowExecution _workflowExecution;
		@Nullable
		public ChatRoomMessage.WorkflowExecution getWorkflowExecution() { return _workflowExecution; }
		public void setWorkflowExecution(@Nullable ChatRoomMessage.WorkflowExecution workflowExecution) { _workflowExecution = workflowExecution; }

		public Holder(@NonNull View itemView)
		{
			super(itemView);

			ViewGroup messageView = itemView.findViewById(R.id.message_view);
			if (messageView != null)
			{
				// The click lambda reaches the holder through a weak reference and the adapter
				// through the holder's weak owner. A tap that arrives after either one is gone
				// does nothing.
				WeakReference<Holder> reference = new WeakReference<>(this);
				messageView.setOnClickListener(view -> {
					Holder holder = reference.get();
					if (holder == null)
						return;

					ChatRecyclerViewAdapter owner = holder.getOwner();
					if (owner != null)
						owner.chatHolderButtonTapped(holder);
				});
			}
			_messageView = messageView;
		}

		/**
		 * A null image view is ignored. A null bitmap shows a transparent colour, so a recycled
		 * view stops showing the previous row's bitmap.
		 */
		protected static void setImageViewBitmap(@Nullable ImageView imageView, @Nullable Bitmap bitmap)
		{
			if (imageView == null)
				return;

			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(android.R.color.transparent);
		}
	}

	/**
	 * Row for a day separator; its text is the label that updateData built for that day.
	 */
	protected static class SeparatorHolder extends Holder
	{
		/**
		 * View-type ids run from 0 to 6 across the holder classes. They must stay distinct,
		 * because getItemViewType(Object) returns them and onCreateViewHolder switches on them.
		 */
		public static final int TYPE = 0;

		private WeakReference<TextView> _titleLabel;
		@Nullable
		protected TextView getTitleLabel() { return Utilities.unwrapObject(_titleLabel); }
		protected void setTitleLabel(@Nullable TextView titleLabel) { _titleLabel = Utilities.weakWrapObject(titleLabel); }

		@Override
		public void setText(@Nullable String text)
		{
			super.setText(text);
			// Null or empty text clears the label. Other text is shown upper-cased under the
			// default locale's rules.
			Views.setText(getTitleLabel(), (Strings.isNullOrEmptyString(text)) ? (null) : (text.toUpperCase()));
		}

		public SeparatorHolder(@NonNull View itemView)
		{
			super(itemView);
			setTitleLabel(itemView.findViewById(R.id.cell_title_label));
		}
	}

	/**
	 * Row for IMAGE messages, both sent and received. One class serves both, and
	 * onCreateViewHolder picks the layout.
	 */
	protected static class ImageHolder extends Holder
	{
		public static final int RECEIVED_TYPE = 1;
		public static final int SENT_TYPE = 2;

		private WeakReference<TextView> _dateLabel;
		@Nullable
		protected TextView getDateLabel() { return Utilities.unwrapObject(_dateLabel); }
		protected void setDateLabel(@Nullable TextView dateLabel) { _dateLabel = Utilities.weakWrapObject(dateLabel); }

		private WeakReference<TextView> _fakeDateLabel;
		@Nullable
		protected TextView getFakeDateLabel() { return Utilities.unwrapObject(_fakeDateLabel); }
		protected void setFakeDateLabel(@Nullable TextView fakeDateLabel) { _fakeDateLabel = Utilities.weakWrapObject(fakeDateLabel); }

		private WeakReference<TextView> _fakePeerNameLabel;
		@Nullable
		protected TextView getFakePeerNameLabel() { return Utilities.unwrapObject(_fakePeerNameLabel); }
		protected void setFakePeerNameLabel(@Nullable TextView fakePeerNameLabel) { _fakePeerNameLabel = Utilities.weakWrapObject(fakePeerNameLabel); }

		private WeakReference<ImageView> _iconView;
		@Nullable
		protected ImageView getIconView() { return Utilities.unwrapObject(_iconView); }
		protected void setIconView(@Nullable ImageView iconView) { _iconView = Utilities.weakWrapObject(iconView); }

		private WeakReference<ImageView> _imageView;
		@Nullable
		protected ImageView getImageView() { return Utilities.unwrapObject(_imageView); }
		protected void setImageView(@Nullable ImageView imageView) { _imageView = Utilities.weakWrapObject(imageView); }

		private WeakReference<TextView> _peerNameLabel;
		@Nullable
		protected TextView getPeerNameLabel() { return Utilities.unwrapObject(_peerNameLabel); }
		protected void setPeerNameLabel(@Nullable TextView peerNameLabel) { _peerNameLabel = Utilities.weakWrapObject(peerNameLabel); }

		@Override
		public void setDate(@Nullable Date date)
		{
			super.setDate(date);

			// The base setter may return early for an unchanged date, but both labels are still
			// written here from the cached string.
			String dateString = getDateString();
			Views.setText(getDateLabel(), dateString);
			Views.setText(getFakeDateLabel(), dateString);
		}

		@Override
		public void setIcon(@Nullable Bitmap icon)
		{
			super.setIcon(icon);
			setImageViewBitmap(getIconView(), icon);
		}

		@Override
		public void setImage(@Nullable Bitmap image)
		{
			super.setImage(image);
			setImageViewBitmap(getImageView(), image);
		}


		@Override
		public void setPeerName(@Nullable String peerName)
		{
			super.setPeerName(peerName);

			// INVISIBLE rather than GONE, so an empty name still keeps its space. The label and
			// the fake label always get the same text and visibility.
			int visibility = Strings.isNullOrEmptyString(peerName) ? View.INVISIBLE : View.VISIBLE;
			Utilities.ifLet(getPeerNameLabel(), label -> {
				Views.setText(label, peerName);
				Views.setViewVisibility(label, visibility);
			});
			Utilities.ifLet(getFakePeerNameLabel(), label -> {
				Views.setText(label, peerName);
				Views.setViewVisibility(label, visibility);
			});
		}

		/**
		 * Each lookup returns null when the layout lacks that id, and the matching getter then
		 * returns null too.
		 */
		public ImageHolder(@NonNull View itemView)
		{
			super(itemView);

			setDateLabel(itemView.findViewById(R.id.cell_date_label));
			setFakeDateLabel(itemView.findViewById(R.id.fake_cell_date_label));
			setFakePeerNameLabel(itemView.findViewById(R.id.fake_cell_peer_name_label));
			setIconView(itemView.findViewById(R.id.cell_icon_view));
			setImageView(itemView.findViewById(R.id.cell_image_view));
			setPeerNameLabel(itemView.findViewById(R.id.cell_peer_name_label));
		}
	}

	/**
	 * Row for text and link messages. Setting the text or either link value reruns updateText.
	 * Setting any of the three translation values reruns updateTranslatedText. So one bind redraws
	 * several times, and the last calls, made after every value is set, decide what is shown.
	 */
	protected static class TextHolder extends Holder
	{
		public static final int RECEIVED_TYPE = 3;
		public static final int SENT_TYPE = 4;

		private WeakReference<TextView> _dateLabel;
		@Nullable
		protected TextView getDateLabel() { return Utilities.unwrapObject(_dateLabel); }
		protected void setDateLabel(@Nullable TextView dateLabel) { _dateLabel = Utilities.weakWrapObject(dateLabel); }

		private WeakReference<TextView> _fakeDateLabel;
		@Nullable
		protected TextView getFakeDateLabel() { return Utilities.unwrapObject(_fakeDateLabel); }
		protected void setFakeDateLabel(@Nullable TextView fakeDateLabel) { _fakeDateLabel = Utilities.weakWrapObject(fakeDateLabel); }

		private WeakReference<TextView> _fakePeerNameLabel;
		@Nullable
		protected TextView getFakePeerNameLabel() { return Utilities.unwrapObject(_fakePeerNameLabel); }
		protected void setFakePeerNameLabel(@Nullable TextView fakePeerNameLabel) { _fakePeerNameLabel = Utilities.weakWrapObject(fakePeerNameLabel); }

		private WeakReference<ImageView> _iconView;
		@Nullable
		protected ImageView getIconView() { return Utilities.unwrapObject(_iconView); }
		protected void setIconView(@Nullable ImageView iconView) { _iconView = Utilities.weakWrapObject(iconView); }

		private WeakReference<TextView> _peerNameLabel;
		@Nullable
		protected TextView getPeerNameLabel() { return Utilities.unwrapObject(_peerNameLabel); }
		protected void setPeerNameLabel(@Nullable TextView peerNameLabel) { _peerNameLabel = Utilities.weakWrapObject(peerNameLabel); }

		private WeakReference<TextView> _textLabel;
		@Nullable
		protected TextView getTextLabel() { return Utilities.unwrapObject(_textLabel); }
		protected void setTextLabel(@Nullable TextView textLabel) { _textLabel = Utilities.weakWrapObject(textLabel); }

		private WeakReference<LinearLayout> _translationsContainer;
		@Nullable
		protected LinearLayout getTranslationsContainer() { return Utilities.unwrapObject(_translationsContainer); }
		protected void setTranslationsContainer(@Nullable LinearLayout translationsContainer) { _translationsContainer = Utilities.weakWrapObject(translationsContainer); }

		@Override
		public void setDate(@Nullable Date date)
		{
			super.setDate(date);

			String dateString = getDateString();
			Views.setText(getDateLabel(), dateString);
			Views.setText(getFakeDateLabel(), dateString);
		}

		@Override
		public void setIcon(@Nullable Bitmap icon)
		{
			super.setIcon(icon);
			setImageViewBitmap(getIconView(), icon);
		}

		@Override
		public void setLinkURI(@Nullable Uri linkURI)
		{
			super.setLinkURI(linkURI);
			updateText();
		}

		@Override
		public void setLinkURIRange(@Nullable Range linkURIRange)
		{
			super.setLinkURIRange(linkURIRange);
			updateText();
		}

		@Override
		public void setPeerName(@Nullable String peerName)
		{
			super.setPeerName(peerName);

			int visibility = Strings.isNullOrEmptyString(peerName) ? View.INVISIBLE : View.VISIBLE;
			Utilities.ifLet(getPeerNameLabel(), label -> {
				Views.setText(label, peerName);
				Views.setViewVisibility(label, visibility);
			});
			Utilities.ifLet(getFakePeerNameLabel(), label -> {
				Views.setText(label, peerName);
				Views.setViewVisibility(label, visibility);
			});
		}

		@Override
		public void setText(@Nullable String text)
		{
			super.setText(text);
			updateText();
		}

		@Override
		public void setTextLanguage(@Nullable CountryLanguage textLanguage)
		{
			super.setTextLanguage(textLanguage);
			updateTranslatedText();
		}

		@Override
		public void setTranslatedText(@Nullable String translatedText)
		{
			super.setTranslatedText(translatedText);
			updateTranslatedText();
		}

		@Override
		public void setTranslatedTextLanguage(@Nullable CountryLanguage translatedTextLanguage)
		{
			super.setTranslatedTextLanguage(translatedTextLanguage);
			updateTranslatedText();
		}

		public TextHolder(@NonNull View itemView)
		{
			super(itemView);

			setDateLabel(itemView.findViewById(R.id.cell_date_label));
			setFakeDateLabel(itemView.findViewById(R.id.fake_cell_date_label));
			setFakePeerNameLabel(itemView.findViewById(R.id.fake_cell_peer_name_label));
			setIconView(itemView.findViewById(R.id.cell_icon_view));
			setTextLabel(itemView.findViewById(R.id.cell_text_label));
			setTranslationsContainer(itemView.findViewById(R.id.translations_layout));
			setPeerNameLabel(itemView.findViewById(R.id.cell_peer_name_label));
		}

		/**
		 * Returns without a label and clears it for empty text. A link is styled only when a link
		 * URI is set and the clamped range is non-empty. The span then covers [location, location
		 * + length) with a fixed foreground colour and an underline. Otherwise the plain text is
		 * shown.
		 */
		private void updateText()
		{
			TextView textLabel = getTextLabel();
			if (textLabel == null)
				return;

			String text = getText();
			if (Strings.isNullOrEmptyString(text))
			{
				textLabel.setText("");
				return;
			}

			// Clamp the link range to the bounds of the text.
			Range linkURIRange = getLinkURIRange();
			if (linkURIRange != null)
				linkURIRange = Range.newIntersectionRange(new Range(0, text.length()), linkURIRange);

			if ((getLinkURI() != null) && (linkURIRange != null) && (linkURIRange.length != 0))
			{
				SpannableStringBuilder textBuilder = new SpannableStringBuilder(text);

				// For example, the 8-character text "see docs" with a link at location 4 and
				// length 10 is clamped to location 4, length 4, so s = 4 and e = 8.
				int s = linkURIRange.location;
				int e = linkURIRange.location + linkURIRange.length;

				textBuilder.setSpan(new ForegroundColorSpan(0xFF0000FF), s, e, 0);
				textBuilder.setSpan(new UnderlineSpan(), s, e, 0);

				textLabel.setText(textBuilder);
			}
			else
				textLabel.setText(text);
		}

		/**
		 * Clears old translation views and the text label's flag first, so a recycled row never
		 * keeps another message's translation. Only when the original language, the translated
		 * text and its language are all set does it flag the original text and add one translation
		 * line to the container.
		 */
		private void updateTranslatedText()
		{
			LinearLayout translationsContainer = getTranslationsContainer();
			if (translationsContainer == null)
				return;

			translationsContainer.removeAllViews();

			TextView textLabel = getTextLabel();
			if (textLabel == null)
				return;

			textLabel.setCompoundDrawables(null, null, null, null);

			CountryLanguage textLanguage = getTextLanguage();
			String translatedText = getTranslatedText();
			CountryLanguage translatedTextLanguage = getTranslatedTextLanguage();

			if ((textLanguage == null) || (translatedText == null) || (translatedTextLanguage == null))
				return;

			// Without a Context the row is left cleared, with no flag and no translation line.
			Utilities.ifLet(translationsContainer.getContext(), context -> {
				setupFlagIcon(context, textLanguage.toString(), textLabel);
				translationsContainer.addView(newTranslationView(context, translatedText, translatedTextLanguage));
			});
		}

		/**
		 * Builds one translation line: 16 sp text (TextView.setTextSize(float) uses sp), a colour
		 * from resources, and the translation language's flag.
		 */
		private static TextView newTranslationView(@NonNull Context context, @NonNull String text, @NonNull CountryLanguage language)
		{
			TextView result = new TextView(context);

			result.setTextSize(16);
			result.setTextColor(ContextCompat.getColor(context, R.color.ActyBlack));
			result.setText(text);

			setupFlagIcon(context, language.toString(), result);

			return result;
		}

		/**
		 * The language string is parsed back into a CountryLanguage. Its ISO 3166 country code,
		 * lower-cased, names a raw image, which is scaled to 22 x 14 dp and placed at the left of
		 * the text. A language that cannot be parsed, or a missing image, falls back to
		 * flag_placeholder.
		 */
		private static void setupFlagIcon(@Nullable Context context, @Nullable String languageString, @NonNull TextView textLabel)
		{
			// setCompoundDrawablePadding takes pixels, so this gap is 16 px at any density, unlike
			// the dp-sized flag.
			textLabel.setCompoundDrawablePadding(16);

			CountryLanguage language = CountryLanguage.newFromCountryLanguageString(languageString);

			Bitmap iconBitmap = (language != null) ? (AppResources.getRawImage(context, language.getISO3166CountryCode().toLowerCase())) : (null);
			if (iconBitmap != null)
				iconBitmap = Bitmap.createScaledBitmap(iconBitmap, DisplayUtility.dp2px(context, 22), DisplayUtility.dp2px(context, 14), true);

			Drawable icon = (iconBitmap != null) ? (new BitmapDrawable(context.getResources(), iconBitmap)) : (null);
			if (icon == null)
				textLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_placeholder, 0, 0, 0);
			else
				textLabel.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}
	}

	/**
	 * Row for WORKFLOW and WORKFLOW_EXECUTION messages, built from two data-binding layouts. An
	 * incoming or outgoing container hosts a shared workflow content layout inside its
	 * FrameLayout. The content has two metadata blocks, contentMetadata and fakeContentMetadata,
	 * and the date, icon and peer-name setters write both the same way.
	 */
	protected static class WorkflowHolder extends Holder
	{
		public static final int RECEIVED_TYPE = 5;
		public static final int SENT_TYPE = 6;

		private final ViewDataBinding containerBinding;
		private final RowChatContentWorkflowBinding contentBinding;

		@Override
		public void setDate(@Nullable Date date)
		{
			super.setDate(date);
			RowChatContentWorkflowBinding binding = contentBinding;

			String dateString = getDateString();
			Views.setText(binding.contentMetadata.dateLabel, dateString);
			Views.setText(binding.fakeContentMetadata.dateLabel, dateString);
		}

		@Override
		public void setIcon(@Nullable Bitmap icon)
		{
			super.setIcon(icon);
			RowChatContentWorkflowBinding binding = contentBinding;

			// The icon comes from getStateIcon. On incoming rows both statusImage views were
			// hidden in the constructor, so it is stored but not seen there.
			setImageViewBitmap(binding.contentMetadata.statusImage, icon);
			setImageViewBitmap(binding.fakeContentMetadata.statusImage, icon);
		}

		@Override
		public void setPeerName(@Nullable String peerName)
		{
			super.setPeerName(peerName);
			RowChatContentWorkflowBinding binding = contentBinding;

			// GONE here, unlike the INVISIBLE used by image and text rows, so an empty name gives
			// up its space.
			int visibility = (Strings.isNullOrEmptyString(peerName)) ? (View.GONE) : (View.VISIBLE);
			TextView peerNameLabel;

			peerNameLabel = binding.contentMetadata.peerNameLabel;
			Views.setText(peerNameLabel, peerName);
			Views.setViewVisibility(peerNameLabel, visibility);

			peerNameLabel = binding.fakeContentMetadata.peerNameLabel;
			Views.setText(peerNameLabel, peerName);
			Views.setViewVisibility(peerNameLabel, visibility);
		}

		@Override
		public void setWorkflow(@Nullable ChatRoomMessage.Workflow workflow)
		{
			super.setWorkflow(workflow);
			updateWorkflowDisplayedData();
		}

		@Override
		public void setWorkflowExecution(@Nullable ChatRoomMessage.WorkflowExecution workflowExecution)
		{
			super.setWorkflowExecution(workflowExecution);
			updateWorkflowDisplayedData();
		}

		/**
		 * Inflates both layouts without attaching them to the parent, because RecyclerView
		 * attaches the item view itself. It then nests the content in the container, colours the
		 * divider with the received-border colour, and wires taps on the frame layout.
		 */
		public static WorkflowHolder newIncoming(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent)
		{
			RowChatContainerIncomingBinding containerBinding = DataBindingUtil.inflate(inflater, R.layout.row_chat_container_incoming, parent, false);
			RowChatContentWorkflowBinding contentBinding = DataBindingUtil.inflate(inflater, R.layout.row_chat_content_workflow, parent, false);

			FrameLayout frameLayout = containerBinding.container;
			addContentToContainer(frameLayout, contentBinding.getRoot());
			Views.setViewBackground(contentBinding.divider, AppResources.getColor(parent.getContext(), R.color.chat_box_received_border));

			WorkflowHolder result = new WorkflowHolder(containerBinding, contentBinding);
			setUpClickListener(frameLayout, result);
			return result;
		}

		/**
		 * Same steps as newIncoming, with the outgoing container and the sent-border divider
		 * colour.
		 */
		public static WorkflowHolder newOutgoing(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent)
		{
			RowChatContainerOutgoingBinding containerBinding = DataBindingUtil.inflate(inflater, R.layout.row_chat_container_outgoing, parent, false);
			RowChatContentWorkflowBinding contentBinding = DataBindingUtil.inflate(inflater, R.layout.row_chat_content_workflow, parent, false);

			FrameLayout frameLayout = containerBinding.container;
			addContentToContainer(frameLayout, contentBinding.getRoot());
			Views.setViewBackground(contentBinding.divider, AppResources.getColor(parent.getContext(), R.color.chat_box_sent_border));

			WorkflowHolder result = new WorkflowHolder(containerBinding, contentBinding);
			setUpClickListener(frameLayout, result);
			return result;
		}

		private WorkflowHolder(@NonNull RowChatContainerIncomingBinding containerBinding, @NonNull RowChatContentWorkflowBinding contentBinding)
		{
			// The container root becomes itemView. The base constructor adds its own tap listener
			// only if that root contains a view with id message_view.
			super(containerBinding.getRoot());

			this.containerBinding = containerBinding;
			this.contentBinding = contentBinding;

			// Incoming messages show no delivery status.
			contentBinding.contentMetadata.statusImage.setVisibility(View.GONE);
			contentBinding.fakeContentMetadata.statusImage.setVisibility(View.GONE);
		}

		private WorkflowHolder(@NonNull RowChatContainerOutgoingBinding containerBinding, @NonNull RowChatContentWorkflowBinding contentBinding)
		{
			// Outgoing rows leave both statusImage views visible, so the delivery-state icon
			// shows.
			super(containerBinding.getRoot());

			this.containerBinding = containerBinding;
			this.contentBinding = contentBinding;
		}

		private static void addContentToContainer(@NonNull ViewGroup parent, @NonNull View content)
		{
			// The container's padding is zeroed before the content is added.
			parent.setPadding(0, 0, 0, 0);
			parent.addView(content);
		}

		/**
		 * Same weak pattern as the Holder constructor. A tap after the holder or its owner is gone
		 * does nothing.
		 */
		private static void setUpClickListener(@NonNull View view, @NonNull WorkflowHolder holder)
		{
			WeakReference<Holder> reference = new WeakReference<>(holder);
			view.setOnClickListener(currentView -> {
				Holder innerHolder = reference.get();
				if (innerHolder == null)
					return;

				Utilities.ifLet(innerHolder.getOwner(), owner -> owner.chatHolderButtonTapped(innerHolder));
			});
		}

		/**
		 * A workflow takes precedence over a workflow execution. Workflow rows show the "new"
		 * image and text with the workflow's name. Executions show their workflow's name with the
		 * "done" pair when isSubmitted and the "started" pair otherwise.
		 */
		private void updateWorkflowDisplayedData()
		{
			RowChatContentWorkflowBinding binding = contentBinding;

			ChatRoomMessage.Workflow workflow = getWorkflow();
			if (workflow != null)
			{
				Views.setImageResource(binding.imageView, R.drawable.row_chat_content_workflow_image_new);
				Views.setText(binding.textLabel, R.string.chat_message_row_workflow_new);
				Views.setText(binding.titleLabel, workflow.name);

				return;
			}

			ChatRoomMessage.WorkflowExecution workflowExecution = getWorkflowExecution();
			if (workflowExecution == null)
				return;

			Views.setText(binding.titleLabel, workflowExecution.workflow.name);

			if (workflowExecution.isSubmitted)
			{
				Views.setImageResource(binding.imageView, R.drawable.row_chat_content_workflow_image_done);
				Views.setText(binding.textLabel, R.string.chat_message_row_workflow_done);
			}
			else
			{
				Views.setImageResource(binding.imageView, R.drawable.row_chat_content_workflow_image_started);
				Views.setText(binding.textLabel, R.string.chat_message_row_workflow_started);
			}
		}
	}

	/**
	 * Weak reference; callbacks are skipped once the listener has been collected.
	 */
	private WeakReference<Listener> _listener;
	@Nullable
	public Listener getListener() { return Utilities.unwrapObject(_listener); }
	public void setListener(@Nullable Listener listener) { _listener = Utilities.weakWrapObject(listener); }

	/**
	 * Displayed rows in order: String separator labels and ChatRoomMessage objects. The code only
	 * changes it inside updateData's main-handler block. getItemCount, getItemViewType and
	 * onBindViewHolder read it by position.
	 */
	private final List<Object> data = new ArrayList<>();
	/**
	 * Copy of the last list passed to setMessages, kept in the caller's order, not sorted.
	 */
	private final List<ChatRoomMessage> messages = new ArrayList<>();

	/**
	 * Serial queue, so row builds run one at a time and off the main thread.
	 */
	private final OperationQueue queue = OperationQueue.newSerialQueue(getClass().getSimpleName());

	/**
	 * Weak reference, set while the adapter is attached. It supplies the Context for the today and
	 * yesterday labels and for state icons. While detached, separators use the long date format
	 * and getStateIcon returns null.
	 */
	private WeakReference<RecyclerView> _recyclerView;
	@Nullable
	protected RecyclerView getRecyclerView() { return Utilities.unwrapObject(_recyclerView); }
	protected void setRecyclerView(@Nullable RecyclerView recyclerView) { _recyclerView = Utilities.weakWrapObject(recyclerView); }

	/**
	 * Collections.unmodifiableList is a live view, so callers see later refills of messages but
	 * cannot change it.
	 */
	private final List<ChatRoomMessage> readOnlyMessages = Collections.unmodifiableList(messages);
	@NonNull
	public List<ChatRoomMessage> getMessages() { return readOnlyMessages; }

	public void setMessages(@Nullable List<ChatRoomMessage> messages, boolean isFetchingForInfiniteScrolling)
	{
		List<ChatRoomMessage> oldMessages = this.messages;
		// Equal lists stop here, with no rebuild and no listener callback, even when
		// isFetchingForInfiniteScrolling is true.
		if (Utilities.areObjectsEqual(oldMessages, messages))
			return;

		Logger.logDebug(this, String.format(Locale.US, "Updating messages. [newSize = '%d'; oldSize = '%d']", (messages != null) ? (messages.size()) : (0), oldMessages.size()));

		// The stored list is cleared and refilled in place, so readOnlyMessages keeps viewing it.
		// A null argument leaves it empty.
		oldMessages.clear();
		if (messages != null)
			oldMessages.addAll(messages);

		// updateData gets the caller's list, not the stored copy, and copies it again before
		// sorting.
		updateData(messages, isFetchingForInfiniteScrolling);
	}

	public void reloadMessage(@NonNull ChatRoomMessage message)
	{
		// Posted to the main queue, where data is changed. It matches the first row holding this
		// exact instance, comparing identity rather than ID, and refreshes only that row. A
		// different object with the same ID is not matched.
		WeakReference<ChatRecyclerViewAdapter> reference = new WeakReference<>(this);
		OperationQueue.getMainQueue().addOperation(() -> {
			ChatRecyclerViewAdapter adapter = reference.get();
			if (adapter == null)
				return;

			List<Object> data = adapter.data;
			for (int i = 0, size = data.size(); i < size; i++)
			{
				ChatRoomMessage m = Utilities.filterByType(data.get(i), ChatRoomMessage.class);
				if (m != message)
					continue;

				adapter.notifyItemChanged(i);
				break;
			}
		});
	}

	// Builds the new rows (day separators and messages) in the background, compares them with the
	// displayed rows by key and applies the differences on the main thread.
	private void updateData(@Nullable List<ChatRoomMessage> messages, final boolean isFetchingForInfiniteScrolling)
	{
		// Copied on the calling thread, so later changes to the caller's list cannot reach the
		// background build.
		List<ChatRoomMessage> sortedMessages = (messages != null) ? (new ArrayList<>(messages)) : (Collections.emptyList());

		int size = sortedMessages.size();

		OperationQueue queue = this.queue;
		// Asks the serial queue to cancel earlier builds before queuing this one, so the newest
		// message list is the one that gets built.
		queue.cancelAllOperations();
		queue.addOperation(() -> {
			// Ascending by date. Collections.sort is stable, so messages with equal dates keep
			// their incoming order.
			Collections.sort(sortedMessages, (lhs, rhs) -> lhs.getDate().compareTo(rhs.getDate()));

			List<Object> newData = new ArrayList<>(size);

			List<Object> oldData = new ArrayList<>();
			// The displayed rows are copied through the main handler, where data is changed. The
			// comparison below runs against this snapshot.
			Handlers.runOnMainHandler(() -> oldData.addAll(data), true);

			List<Integer> insertIndexes = new ArrayList<>(size);
			List<Integer> reloadIndexes = new ArrayList<>(size);
			List<Integer> removeIndexes = new ArrayList<>(size);
			List<Integer> updateIndexes = new ArrayList<>(size);

			// Position of the first already displayed message, kept in view while loading older messages.
			boolean foundAnchor = false;
			int anchorPosition = 0;

			// With no messages, every displayed row is marked for removal.
			if (size == 0)
			{
				for (int i = 0; i < oldData.size(); i++)
					removeIndexes.add(i);

			} else
			{
				Calendar calendar1 = Calendar.getInstance();
				Calendar calendar2 = Calendar.getInstance();

				DateFormat dateFormat = DateFormatFactory.newLocalizedDateFormatWithDateStyle(DateFormat.LONG);
				// Date of the last message that started a day section; a new separator is needed
				// when the next message falls on another day.
				Date lastDate = null;

				List<String> newKeys = new ArrayList<>(size);

				RecyclerView recyclerView = getRecyclerView();
				Context context = (recyclerView != null) ? (recyclerView.getContext()) : (null);

				for (ChatRoomMessage message : sortedMessages)
				{
					Date date = message.getDate();
					//noinspection SimplifiableConditionalExpression
					boolean shouldAddHeader = (lastDate == null) ? (true) : (false);
					if (!shouldAddHeader)
					{
						calendar1.setTime(lastDate);
						calendar2.setTime(date);

						// Equal era, year and day of year in the default time zone mean the same
						// calendar day, so no separator is added.
						shouldAddHeader = (calendar1.get(Calendar.ERA) != calendar2.get(Calendar.ERA)) || (calendar1.get(Calendar.YEAR) != calendar2.get(Calendar.YEAR)) || (calendar1.get(Calendar.DAY_OF_YEAR) != calendar2.get(Calendar.DAY_OF_YEAR));
					}
					if (shouldAddHeader)
					{
						String dateString = null;
						// Labels are the today string, the yesterday string, or the LONG localized
						// date. Without a Context the LONG date is always used.
						if (context != null)
						{
							if (DateUtils.isToday(date.getTime()))
								dateString = context.getString(R.string.general_today);
							else
							{
								calendar1.setTime(date);

								// A fresh Calendar moved back one day gives yesterday, which is
								// compared by era, year and day of year.
								calendar2 = Calendar.getInstance();
								calendar2.add(Calendar.DAY_OF_MONTH, -1);

								if ((calendar1.get(Calendar.ERA) == calendar2.get(Calendar.ERA)) && (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) && (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR)))
								{
									dateString = context.getString(R.string.general_yesterday);
								}
							}
						}
						if (dateString == null)
							dateString = dateFormat.format(date);

						newData.add(dateString);

						// Keys identify rows across rebuilds: "s: " plus the label for separators,
						// and "m: " plus the unique ID for messages. A separator whose label
						// changes, for example from the today text to the yesterday text, counts
						// as a different row.
						newKeys.add("s: " + dateString);

						lastDate = date;
					}

					newData.add(message);

					newKeys.add("m: " + message.getUniqueID());
				}

				// Keys for the snapshot are built the same way, so old and new keys can be matched
				// as strings.
				List<String> oldKeys = new ArrayList<>(oldData.size());
				for (Object object : oldData)
				{
					String string = Utilities.filterByType(object, String.class);
					if (string != null)
					{
						oldKeys.add("s: " + string);
						continue;
					}

					ChatRoomMessage message = Utilities.filterByType(object, ChatRoomMessage.class);
					if (message != null)
						oldKeys.add("m: " + message.getUniqueID());
				}

				// Old rows whose key is gone are marked for removal. While older messages are
				// fetched, the first old message key still present becomes the anchor, at its
				// index in the new rows. For example, old [s: B, m: 5] and new [s: A, m: 3, s: B,
				// m: 5] give anchor 3.
				for (int i = 0; i < oldKeys.size(); i++)
				{
					String oldKey = oldKeys.get(i);
					if (!newKeys.contains(oldKey))
					{
						removeIndexes.add(i);
						continue;
					}

					if (!foundAnchor && isFetchingForInfiniteScrolling && oldKey.startsWith("m: "))
					{
						anchorPosition = newKeys.indexOf(oldKey);
						foundAnchor = true;
					}
				}

				// For example, with old [s: A, m: 1] and new [s: B, m: 1], old index 0 is marked
				// removed first. New index 0 is unknown and sits at that removed index. Both rows
				// are separators, so index 0 goes to reloadIndexes and nothing is removed or
				// inserted.
				for (int i = 0; i < newKeys.size(); i++)
				{
					String newKey = newKeys.get(i);
					if (!oldKeys.contains(newKey))
					{
						// A removed row replaced at the same index becomes a change instead of a removal plus an insertion.
						//noinspection SuspiciousMethodCalls
						if (removeIndexes.contains(i))
						{
							// A matching view type becomes a reload and a different one an update.
							// Both are applied later as a set plus notifyItemChanged.
							if (getItemViewType(newData.get(i)) == getItemViewType(oldData.get(i)))
								reloadIndexes.add(i);
							else
								updateIndexes.add(i);

							//noinspection SuspiciousMethodCalls
							removeIndexes.remove((Integer) i);
						} else
							insertIndexes.add(i);

						continue;
					}

					// Keys found on both sides are compared only when they sit at the same index.
					// Rows that merely moved are not reported as moves.
					if (i >= oldKeys.size())
						continue;

					if (!newKey.equals(oldKeys.get(i)))
						continue;

					if (!newKey.startsWith("m: "))
						continue;

					// These casts hold because "m: " keys are only built from ChatRoomMessage
					// rows.
					ChatRoomMessage message1 = (ChatRoomMessage) newData.get(i);
					ChatRoomMessage message2 = (ChatRoomMessage) oldData.get(i);

					// A changed status reloads the row, so its state icon is redrawn.
					if (message1.getStatus() != message2.getStatus())
						reloadIndexes.add(i);
				}
			}

			// Copied into effectively final locals so the main-thread lambda can capture them.
			boolean foundAnchor1 = foundAnchor;
			int anchorPosition1 = anchorPosition;

			boolean didInsert = insertIndexes.size() > 0;
			boolean didReload = reloadIndexes.size() > 0;
			boolean didRemove = removeIndexes.size() > 0;
			boolean didUpdate = updateIndexes.size() > 0;

			// When nothing changed, no main-thread work is done, apart from the abort callback
			// during a fetch.
			if (!didInsert && !didReload && !didRemove && !didUpdate)
			{
				if (isFetchingForInfiniteScrolling)
				{
					OperationQueue.getMainQueue().addOperation(() -> {
						Listener listener = getListener();
						if (listener != null)
							listener.didAbortUpdatingMessagesWhileFetchingForInfiniteScrolling(this);
					});
				}
				return;
			}

			Handlers.runOnMainHandler(() -> {
				Logger.logDebug(this, String.format(Locale.US, "Updating data. [inserted = '%d'; removed = '%d'; reloaded = '%d'; updated = '%d']", insertIndexes.size(), removeIndexes.size(), reloadIndexes.size(), updateIndexes.size()));

				List<Object> data = ChatRecyclerViewAdapter.this.data;
				// With no new rows, the whole list is cleared with a single range notification.
				if (newData.size() == 0)
				{
					int size1 = data.size();
					if (size1 > 0)
					{
						data.clear();
						notifyItemRangeRemoved(0, size1);
					}
				} else
				{
					if (didRemove)
					{
						// removeIndexes is ascending, so walking it backwards removes the highest
						// index first and leaves lower indexes valid. For example, removing 1 and
						// 3 from five rows removes 3, then 1.
						for (int i = removeIndexes.size() - 1; i >= 0; i--)
						{
							int index = removeIndexes.get(i);
							data.remove(index);
							notifyItemRemoved(index);
						}
					}
					if (didInsert)
					{
						// Inserts run in ascending order, so each one lands at its newData index
						// once the rows before it are in place. For example, inserting 0 then 1
						// turns [s: B, m: 5] into [s: A, m: 3, s: B, m: 5].
						for (Integer index : insertIndexes)
						{
							data.add(index, newData.get(index));
							notifyItemInserted(index);
						}
					}
					if (didUpdate)
					{
						// Updates and reloads replace the object at the same index and rebind that
						// row.
						for (Integer index : updateIndexes)
						{
							data.set(index, newData.get(index));
							notifyItemChanged(index);
						}
					}
					if (didReload)
					{
						for (Integer index : reloadIndexes)
						{
							data.set(index, newData.get(index));
							notifyItemChanged(index);
						}
					}

					// Normal updates, and fetches that found no anchor, go to the last row.
					// Otherwise the previously first shown message is kept in view.
					if (!isFetchingForInfiniteScrolling || !foundAnchor1)
					{
						scrollToBottom();
					} else
					{
						RecyclerView recyclerView = getRecyclerView();
						if (recyclerView != null)
							recyclerView.scrollToPosition(anchorPosition1);
					}
				}

				// The finish callback runs after the changes are applied, including when every row
				// was cleared.
				if (isFetchingForInfiniteScrolling)
				{
					Listener listener = getListener();
					if (listener != null)
						listener.didFinishUpdatingMessagesWhileFetchingForInfiniteScrolling(this);
				}
			}, true);
		});
	}

	/**
	 * Separators map to 0, and messages map by type and direction. Anything else, including a
	 * message of an unlisted type, gives -1, which onCreateViewHolder rejects with
	 * IllegalStateException. updateData also calls this on the background thread to compare rows.
	 */
	private int getItemViewType(@NonNull Object object)
	{
		if (object instanceof String)
			return SeparatorHolder.TYPE;

		ChatRoomMessage message = Utilities.filterByType(object, ChatRoomMessage.class);
		if (message != null)
		{
			boolean isSent = message.getDirection() == ChatRoomMessage.Direction.OUTGOING;
			switch (message.getType())
			{
				case IMAGE:
					return (isSent) ? (ImageHolder.SENT_TYPE) : (ImageHolder.RECEIVED_TYPE);
				case LEGACY_TEXT:
				case LEGACY_LINK:
				case TEXT:
					return (isSent) ? (TextHolder.SENT_TYPE) : (TextHolder.RECEIVED_TYPE);
				case WORKFLOW_EXECUTION:
				case WORKFLOW:
					return (isSent) ? WorkflowHolder.SENT_TYPE : WorkflowHolder.RECEIVED_TYPE;
				default:
					break;
			}
		}

		return -1;
	}

	/**
	 * Scrolls to the last row in data; nothing happens while detached.
	 */
	public void scrollToBottom()
	{
		RecyclerView recyclerView = getRecyclerView();
		if (recyclerView != null)
			recyclerView.scrollToPosition(data.size() - 1);
	}

	/**
	 * The dialog names the holder's peer. When that name is null, the default customer's display
	 * name is used; an empty name is kept as it is.
	 */
	private static void showOpenUriDialog(@NonNull ChatRecyclerViewAdapter.Holder holder, @NonNull String text, @NonNull Uri uri)
	{
		String peerName = holder.getPeerName();
		if (peerName == null)
		{
			Customer customer = Persistence.getDefaultCustomer();
			if (customer != null)
				peerName = customer.getDisplayName();
		}

		AppDelegate.getSharedInstance().presentChatMessageDialog(peerName, text, uri, null);
	}

	private void chatHolderButtonTapped(@NonNull ChatRecyclerViewAdapter.Holder holder)
	{
		// getBindingAdapterPosition returns NO_POSITION (-1) when the holder has no adapter
		// position.
		int index = holder.getBindingAdapterPosition();

		List<Object> data = this.data;
		// Taps with no position, or whose position lies beyond the current rows, are ignored.
		if ((index < 0) || (data.size() <= index))
			return;

		ChatRoomMessage message = Utilities.filterByType(data.get(index), ChatRoomMessage.class);
		if (message == null)
			return;

		// IMAGE and the two workflow types go to the listener. LEGACY_LINK opens the dialog with
		// the holder's text and link URI. TEXT opens it with the link URI as both text and target.
		// Any other type is ignored.
		switch (message.getType())
		{
			case IMAGE:
				Utilities.ifLet(getListener(), listener -> listener.onImageTapped(this, message));
				break;
			case LEGACY_LINK:
				Utilities.ifLet(holder.getLinkURI(), uri -> showOpenUriDialog(holder, holder.getText(), uri));
				break;
			case TEXT:
				Utilities.ifLet(message.getLink(), link -> showOpenUriDialog(holder, link.uri.toString(), link.uri));
				break;
			case WORKFLOW_EXECUTION:
				Utilities.ifLet(getListener(), listener -> Utilities.ifLet(message.getWorkflowExecution(), workflowExecution -> listener.onWorkflowExecutionTapped(this, workflowExecution)));
				break;
			case WORKFLOW:
				Utilities.ifLet(getListener(), listener -> Utilities.ifLet(message.getWorkflow(), workflow -> listener.onWorkflowTapped(this, workflow)));
				break;
		}
	}

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
	{
		super.onAttachedToRecyclerView(recyclerView);
		setRecyclerView(recyclerView);
	}

	@Override
	public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)
	{
		// Cleared before super, so nothing uses a detached RecyclerView for context or scrolling.
		setRecyclerView(null);

		super.onDetachedFromRecyclerView(recyclerView);
	}

	/**
	 * Needs an attached RecyclerView for resources and returns null without one. Non-image
	 * messages get the dark syncing and sent drawables, and images get the light ones. Failed and
	 * read states use one drawable for all types. For example, TEXT with NOT_SENT gives
	 * chat_states_syncing_dark, and IMAGE with SENT gives chat_states_sent_light.
	 */
	@Nullable
	protected Bitmap getStateIcon(@NonNull ChatRoomMessage.Status status, @NonNull ChatRoomMessage.Type messageType)
	{
		RecyclerView recyclerView = getRecyclerView();
		if (recyclerView == null)
			return null;

		Context context = recyclerView.getContext();
		if (context == null)
			return null;

		Resources resources = context.getResources();
		if (resources == null)
			return null;

		boolean displayDarkIcon = messageType != ChatRoomMessage.Type.IMAGE;

		@DrawableRes int resource = 0;
		switch (status)
		{
			case FAILED:
			{
				resource = R.drawable.chat_states_failed;
				break;
			}
			case NOT_SENT:
			{
				resource = (displayDarkIcon) ? (R.drawable.chat_states_syncing_dark) : (R.drawable.chat_states_syncing_light);
				break;
			}
			case SERVER:
			case SENT:
			{
				resource = (displayDarkIcon) ? (R.drawable.chat_states_sent_dark) : (R.drawable.chat_states_sent_light);
				break;
			}
			case VIEWED:
			case DOUBLE_VIEWED:
			{
				resource = R.drawable.chat_states_read;
				break;
			}
		}

		// A bitmap is returned only when the drawable is a BitmapDrawable; otherwise the result is
		// null.
		BitmapDrawable drawable = Utilities.filterByType(ResourcesCompat.getDrawable(resources, resource, null), BitmapDrawable.class);

		return Utilities.ifLet(drawable, (Utilities.IfLetGetBlock<BitmapDrawable, Bitmap>) BitmapDrawable::getBitmap);
	}

	@Override
	public int getItemCount() { return data.size(); }

	/**
	 * position must be a valid index into data.
	 */
	@Override
	public int getItemViewType(int position) { return getItemViewType(data.get(position)); }

	@Override
	public void onBindViewHolder(@NonNull Holder holder, int position)
	{
		Object object = data.get(position);
		if (object == null)
			return;

		String string = Utilities.filterByType(object, String.class);
		// A separator string is only shown on a SeparatorHolder. On any other holder it matches
		// neither branch, so nothing is bound.
		if ((string != null) && (holder instanceof SeparatorHolder))
		{
			((SeparatorHolder) holder).setText(string);
			return;
		}

		ChatRoomMessage message = Utilities.filterByType(object, ChatRoomMessage.class);
		if (message != null)
		{
			// The owner is set on each bind so taps reach this adapter. All setters run on every
			// holder type, and those a type does not display just store the value.
			holder.setOwner(this);
			holder.setDate(message.getDate());
			holder.setIcon(getStateIcon(message.getStatus(), message.getType()));
			holder.setImage(message.getImage());
			holder.setPeerName(message.getSender());
			holder.setText(message.getText());
			holder.setTextLanguage(message.getTextLanguage());
			holder.setTranslatedText(message.getTranslatedText());
			holder.setTranslatedTextLanguage(message.getTranslatedTextLanguage());
			holder.setWorkflow(message.getWorkflow());
			holder.setWorkflowExecution(message.getWorkflowExecution());

			// The link is cleared when the message has none, so a recycled holder does not keep
			// the previous row's link.
			Utilities.ifLet(message.getLink(), link -> { holder.setLinkURI(link.uri); holder.setLinkURIRange(link.range); },
					() -> { holder.setLinkURI(null); holder.setLinkURIRange(null); });

			// Displayed incoming messages are marked as read on the server.
			if ((message.getDirection() != ChatRoomMessage.Direction.OUTGOING) && (message.getStatus() == ChatRoomMessage.Status.SENT))
			{
				// Every bind while the status is still SENT queues another store insert. The copy
				// is flagged for a server update with state DOUBLE_VIEWED and written on the
				// background queue.
				Utilities.ifLet(OldChatMessage.newOldChatMessageFromChatRoomMessage(message, true), oldMessage -> {
					oldMessage.setShouldUpdateStateOnServer(true);
					oldMessage.setState(OldChatMessage.State.DOUBLE_VIEWED);
					OperationQueue.getBackgroundQueue().addOperation(() -> ChatRoomsStore.insertMessage(oldMessage));
				});
			}
		}
	}

	@NonNull
	@Override
	public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		// Image and text rows inflate their own layouts without attaching them. Workflow rows use
		// the factory methods, and an unknown type throws.
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		switch (viewType)
		{
			case ImageHolder.RECEIVED_TYPE:
				return new ImageHolder(inflater.inflate(R.layout.row_chat_received_image, parent, false));
			case ImageHolder.SENT_TYPE:
				return new ImageHolder(inflater.inflate(R.layout.row_chat_sent_image, parent, false));
			case TextHolder.RECEIVED_TYPE:
				return new TextHolder(inflater.inflate(R.layout.row_chat_received_text, parent, false));
			case TextHolder.SENT_TYPE:
				return new TextHolder(inflater.inflate(R.layout.row_chat_sent_text, parent, false));
			case SeparatorHolder.TYPE:
				return new SeparatorHolder(inflater.inflate(R.layout.row_chat_separator, parent, false));
			case WorkflowHolder.RECEIVED_TYPE:
				return WorkflowHolder.newIncoming(inflater, parent);
			case WorkflowHolder.SENT_TYPE:
				return WorkflowHolder.newOutgoing(inflater, parent);
			default:
				throw new IllegalStateException("Wrong type");
		}
	}
}
