/*
 * Turns a list of one-to-one chat messages into RecyclerView rows, putting a day separator string
 * before each message that starts a new calendar day, and draws each row with one of three holder
 * kinds chosen from the row object and whether the current author wrote it. setMessages takes a
 * snapshot of the current rows on the main thread and builds the new rows and a key for each row.
 * It compares the keys to work out removals, insertions and in-place changes, then applies them on
 * the main queue, replacing the rows whole if they changed in the meantime. Holders keep each
 * value they are given and push it into their views as it is set, and a tap on a message row
 * reaches the adapter through the holder's weak owner reference and opens a picture or a link
 * dialog. The listener and the RecyclerView are held weakly, and the RecyclerView is known only
 * between attach and detach.
 */
package com.dorvano.client.layout.fragments.expert.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.AppDelegate;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.utilities.DisplayUtility;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.CountryLanguage;
import com.dorvano.data.Customer;
import com.dorvano.data.Range;
import com.dorvano.data.old.OldChatMessageTranslation;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.DateFormatFactory;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Dates;
import com.jackfelle.jfkit.data.Image;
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

/**
 * Rows live in one list of Objects: a String is a day separator and a ChatO2OMessage is a message.
 * Any other object, a null, a message with no author, or a message whose type is neither IMAGE nor
 * one of the text kinds maps to view type -1, which onCreateViewHolder rejects.
 */
public class ExpertAssistantChatFragmentAdapter extends RecyclerView.Adapter {

    //// TYPES

    public interface Listener {
        /**
         * Host callbacks. The two infinite-scrolling ones are sent from setMessages on the main
         * queue, and exactly one of them follows each setMessages call made with
         * isInfiniteScrolling set: abort when the new list yields no row changes, finish once the
         * changes are in place.
         */
        void didAbortUpdatingMessagesWhileFetchingForInfiniteScrolling();
        void didFinishUpdatingMessagesWhileFetchingForInfiniteScrolling();
        /**
         * Sent from the row tap handler when an IMAGE message row is tapped.
         */
        void presentPictureFragmentForMessage(ExpertAssistantChatFragmentAdapter adapter, ChatO2OMessage message);
    }

    /**
     * Base row holder whose setters only store values; subclasses override the setters to copy
     * each value into the views their layout has. Every view type's holder derives from it, the
     * separator included, so any layout with a message_view gets the tap handler.
     */
    protected static class Holder extends RecyclerView.ViewHolder {

        //// CONSTANTS

        private static DateFormat _dateFormat = DateFormatFactory.newLocalizedDateFormatWithTimeStyle(DateFormat.SHORT);

        //// PROPERTIES -- SHARED

        private static DateFormat getDateFormat() {
            // One DateFormat is shared by every holder and created once when the class loads, so
            // all rows are formatted the same way.
            return _dateFormat;
        }

        //// PROPERTIES -- CELL

        private Date _date;
        public Date getDate() { return _date; }
        /**
         * An equal date returns early so the cached string survives rebinding the same message; a
         * real change clears the cache so getDateString formats again.
         */
        public void setDate(Date date) {
            if (Utilities.areObjectsEqual(_date, date)) {
                return;
            }
            _date = date;
            _dateString = null;
        }

        private String _dateString;
        /**
         * Formats lazily and caches the result. A null date yields the fixed text "00:00", which
         * is cached too, and setDate(null) on a holder that already has no date keeps that cache.
         */
        public String getDateString() {
            String string = _dateString;
            if (string == null) {
                Date date = getDate();
                if (date != null) {
                    string = Dates.stringFromDate(date, getDateFormat());
                } else {
                    string = "00:00";
                }
                _dateString = string;
            }
            return string;
        }

        private Bitmap _icon;
        public Bitmap getIcon() { return _icon; }
        public void setIcon(Bitmap icon) {
            _icon = icon;
        }

        private Bitmap _image;
        public Bitmap getImage() { return _image; }
        public void setImage(Bitmap image) {
            _image = image;
        }

        private String _peerName;
        public String getPeerName() { return _peerName; }
        public void setPeerName(String peerName) {
            _peerName = peerName;
        }

        private Uri _linkURI;
        public Uri getLinkURI() { return _linkURI; }
        public void setLinkURI(Uri linkURI) {
            _linkURI = linkURI;
        }

        private Range _linkURIRange;
        public Range getLinkURIRange() { return _linkURIRange; }
        public void setLinkURIRange(Range linkURIRange) {
            _linkURIRange = linkURIRange;
        }

        private String _text;
        public String getText() { return _text; }
        public void setText(String text) {
            _text = text;
        }

        private OldChatMessageTranslation _translation;
        public void setTranslation(OldChatMessageTranslation translation) {
            _translation = translation;
        }

        //// PROPERTIES -- ROW

        private WeakReference<ExpertAssistantChatFragmentAdapter> _owner;
        /**
         * The owner is held weakly so a holder kept in the view pool does not keep the adapter
         * reachable; it is set on each bind of a message row only.
         */
        public ExpertAssistantChatFragmentAdapter getOwner() {
            WeakReference<ExpertAssistantChatFragmentAdapter> weakReference = _owner;
            return (weakReference == null) ? null : weakReference.get();
        }
        /**
         * Returns early when the owner is unchanged, so rebinding does not create a new
         * WeakReference each time.
         */
        public void setOwner(ExpertAssistantChatFragmentAdapter owner) {
            if (getOwner() == owner) {
                return;
            }
            _owner = (owner == null) ? null : new WeakReference<>(owner);
        }

        /**
         * Null when the layout has no view with id message_view; such a row has no tap handling at
         * all.
         */
        private ViewGroup _messageView;
        protected ViewGroup getMessageView() { return _messageView; }

        //// INITIALIZERS

        public Holder(View itemView) {
            super(itemView);

            _messageView = itemView.findViewById(R.id.message_view);
            if (_messageView != null) {
                // The owner is looked up at tap time, so a holder that was never bound to a
                // message, or whose adapter has been collected, ignores the tap.
                _messageView.setOnClickListener(view -> {
                    ExpertAssistantChatFragmentAdapter owner = getOwner();
                    if (owner != null) {
                        owner.chatHolderButtonTapped(this);
                    }
                });
            }
        }
    }

    /**
     * Row for a day separator string. The title shows the text upper-cased with the default locale
     * rules of toUpperCase(), and a null text shows an empty title.
     */
    protected static class SeparatorHolder extends Holder {

        //// CONSTANTS

        public static final int TYPE = 0;

        //// PROPERTIES

        private TextView _titleLabel;

        @Override
        public void setText(String text) {
            super.setText(text);

            TextView titleLabel = _titleLabel;
            if (titleLabel != null) {
                titleLabel.setText((text == null) ? "" : text.toUpperCase());
            }
        }

        //// INITIALIZERS

        public SeparatorHolder(View itemView) {
            super(itemView);

            // May be null if the separator layout lacks this id; setText then only stores the
            // text.
            _titleLabel = itemView.findViewById(R.id.cell_title_label);
        }
    }

    /**
     * Row for TEXT, LEGACY_TEXT and LEGACY_LINK messages. Setting the text, the link URI or the
     * link range each re-runs updateText, which reads all three, so the label is right after
     * whichever of them is set last; onBindViewHolder sets the text last.
     */
    protected static class TextHolder extends Holder {

        //// CONSTANTS

        public static final int RECEIVED_TYPE = 3;
        /**
         * Together with RECEIVED_TYPE these view type values must stay distinct from
         * SeparatorHolder.TYPE and the ImageHolder values, because getItemViewType and
         * onCreateViewHolder switch on them.
         */
        public static final int SENT_TYPE = 4;

        //// PROPERTIES

        private TextView _dateLabel;
        /**
         * Given the same date and peer name text as the matching real labels.
         */
        private TextView _fakeDateLabel;
        private TextView _fakePeerNameLabel;
        private ImageView _iconView;
        private TextView _peerNameLabel;
        private TextView _textLabel;
        private LinearLayout _llTranslations;

        @Override
        public void setDate(Date date) {
            // The date string is fetched only when one of the labels exists, and the cached value
            // from getDateString serves both labels.
            super.setDate(date);

            String dateString = null;

            TextView dateLabel = _dateLabel;
            if (dateLabel != null) {
                dateString = getDateString();
                dateLabel.setText(dateString);
            }

            TextView fakeDateLabel = _fakeDateLabel;
            if (fakeDateLabel != null) {
                if (dateString == null) {
                    dateString = getDateString();
                }
                fakeDateLabel.setText(dateString);
            }
        }

        /**
         * A null icon shows a transparent colour resource, so a recycled row does not keep the
         * previous row's state icon.
         */
        @Override
        public void setIcon(Bitmap icon) {
            super.setIcon(icon);

            ImageView iconView = _iconView;
            if (iconView != null) {
                if (icon != null) {
                    iconView.setImageBitmap(icon);
                } else {
                    iconView.setImageResource(android.R.color.transparent);
                }
            }
        }

        @Override
        public void setLinkURI(Uri linkURI) {
            super.setLinkURI(linkURI);

            updateText();
        }

        @Override
        public void setLinkURIRange(Range linkURIRange) {
            super.setLinkURIRange(linkURIRange);

            updateText();
        }

        /**
         * The base setter stores the null before it is turned into empty text here, so getPeerName
         * still returns null and showOpenURIDialog can fall back to the default customer's name.
         */
        @Override
        public void setPeerName(String peerName) {
            super.setPeerName(peerName);

            if (peerName == null) {
                peerName = "";
            }

            TextView fakePeerNameLabel = _fakePeerNameLabel;
            if (fakePeerNameLabel != null) {
                fakePeerNameLabel.setText(peerName);
            }
            TextView peerNameLabel = _peerNameLabel;
            if (peerNameLabel != null) {
                peerNameLabel.setText(peerName);
            }
        }

        @Override
        public void setText(String text) {
            super.setText(text);

            updateText();
        }

        /**
         * Clears earlier translation views and the message label's flag first, so a recycled row
         * starts without them. With a translation, the source language flag goes on the message
         * text, and one new label with the translated text and the target language flag is added
         * to the translations layout.
         */
        @Override
        public void setTranslation(final OldChatMessageTranslation translation) {
            super.setTranslation(translation);

            LinearLayout linearLayout = _llTranslations;
            if (linearLayout != null) {
                linearLayout.removeAllViews();

                _textLabel.setCompoundDrawables(null, null, null, null);
            }
            if (translation == null) { return; }
            if (_llTranslations != null) {
                Context context = _llTranslations.getContext();
                setupFlagIcon(context, translation.getFrom(), _textLabel);
                _llTranslations.addView(getTranslationView(translation));
            }
        }

        /**
         * Builds a new label on each call; setTextSize(16) uses scaled pixels, the default unit of
         * that method, while the padding set in setupFlagIcon is in plain pixels.
         */
        private TextView getTranslationView(OldChatMessageTranslation translation) {
            Context context = _llTranslations.getContext();
            TextView translationLabel = new TextView(context);
            translationLabel.setTextSize(16);
            translationLabel.setTextColor(ContextCompat.getColor(context, R.color.ActyBlack));
            translationLabel.setText(translation.getText());

            setupFlagIcon(context, translation.getTo(), translationLabel);

            return translationLabel;
        }

        /**
         * Parses the country-language string, lower-cases its ISO 3166 country code to name a raw
         * image (a code of FR gives the name fr), scales that image to 22 by 14 dp and sets it as
         * the left compound drawable. When no image is found the flag_placeholder drawable is used
         * instead, so the text keeps the same indent.
         */
        private void setupFlagIcon(Context context, String countryLanguageString, TextView textView) {
            textView.setCompoundDrawablePadding(16);
            CountryLanguage to = CountryLanguage.newFromCountryLanguageString(countryLanguageString);
            String flagName = to.getISO3166CountryCode().toLowerCase();
            Bitmap flagBitmap = AppResources.getRawImage(context, flagName);
            if (flagBitmap != null) {
                // The true filter flag smooths the image while scaling it down or up to the fixed
                // flag size.
                flagBitmap = Bitmap.createScaledBitmap(flagBitmap, DisplayUtility.dp2px(context, 22), DisplayUtility.dp2px(context, 14), true);
            }
            Drawable flagDrawable = (flagBitmap == null) ? null : new BitmapDrawable(context.getResources(), flagBitmap);
            if (flagDrawable != null) {
                textView.setCompoundDrawablesWithIntrinsicBounds(flagDrawable, null, null, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_placeholder, 0, 0, 0);
            }
        }

        //// INITIALIZERS

        public TextHolder(View itemView) {
            super(itemView);

            _dateLabel = itemView.findViewById(R.id.cell_date_label);
            _fakeDateLabel = itemView.findViewById(R.id.fake_cell_date_label);
            _fakePeerNameLabel = itemView.findViewById(R.id.fake_cell_peer_name_label);
            _iconView = itemView.findViewById(R.id.cell_icon_view);
            _textLabel = itemView.findViewById(R.id.cell_text_label);
            _llTranslations = itemView.findViewById(R.id.translations_layout);
            _peerNameLabel = itemView.findViewById(R.id.cell_peer_name_label);
        }

        //// EVENTS

        private void updateText() {
            // Builds the label from the stored text, link URI and link range. The range is first
            // intersected with the whole text, so only characters inside the text can be styled;
            // if there is no URI, or the intersection is null or empty, the plain text is shown.
            TextView textLabel = _textLabel;
            if (textLabel == null) {
                return;
            }

            String text = getText();
            // Setting empty text also drops any spans left from a previous row.
            if (Strings.isNullOrEmptyString(text)) {
                textLabel.setText("");
                return;
            }

            Range range = getLinkURIRange();
            if (range != null) {
                Range containerRange = new Range(0, text.length());
                range = Range.newIntersectionRange(containerRange, range);
            }
            if ((getLinkURI() == null) || (range == null) || (range.length == 0)) {
                textLabel.setText(text);
                return;
            }

            // The spans only colour the link blue and underline it; the link is opened by the row
            // tap in chatHolderButtonTapped, not by the label. End is exclusive, so location 4 and
            // length 5 style characters 4 to 8, with end 9.
            SpannableStringBuilder spannableText = new SpannableStringBuilder(text);
            int location = range.location;
            int end = location + range.length;
            spannableText.setSpan(new ForegroundColorSpan(Color.BLUE), location, end, 0);
            spannableText.setSpan(new UnderlineSpan(), location, end, 0);
            textLabel.setText(spannableText);
        }
    }

    /**
     * Row for IMAGE messages, showing the thumbnail, date, state icon and sender name.
     */
    protected static class ImageHolder extends Holder {

        //// CONSTANTS

        public static final int RECEIVED_TYPE = 1;
        public static final int SENT_TYPE = 2;

        //// PROPERTIES

        private TextView _dateLabel;
        private ImageView _iconView;
        private ImageView _imageView;
        private TextView _peerNameLabel;
        private TextView _fakePeerNameLabel;

        /**
         * Shows the cached date string from the base class, "00:00" when the message has no date.
         */
        @Override
        public void setDate(Date date) {
            super.setDate(date);

            TextView dateLabel = _dateLabel;
            if (dateLabel != null) {
                dateLabel.setText(getDateString());
            }
        }

        /**
         * Same as the text row: a null icon becomes transparent so recycled rows lose the old
         * icon.
         */
        @Override
        public void setIcon(Bitmap icon) {
            super.setIcon(icon);

            ImageView iconView = _iconView;
            if (iconView != null) {
                if (icon != null) {
                    iconView.setImageBitmap(icon);
                } else {
                    iconView.setImageResource(android.R.color.transparent);
                }
            }
        }

        /**
         * A null image, which onBindViewHolder passes when the message has no Image, shows a
         * transparent colour instead of the recycled row's thumbnail.
         */
        @Override
        public void setImage(Bitmap image) {
            super.setImage(image);

            ImageView imageView = _imageView;
            if (imageView != null) {
                if (image != null) {
                    imageView.setImageBitmap(image);
                } else {
                    imageView.setImageResource(android.R.color.transparent);
                }
            }
        }

        /**
         * Unlike the text row, a null name hides both name labels with GONE instead of showing
         * empty text; both visibilities change only when the real name label exists.
         */
        @Override
        public void setPeerName(String peerName) {
            super.setPeerName(peerName);

            TextView peerNameLabel = _peerNameLabel;
            if (peerNameLabel != null) {
                peerNameLabel.setText((peerName == null) ? "" : peerName);
                peerNameLabel.setVisibility((peerName != null) ? View.VISIBLE : View.GONE);
                _fakePeerNameLabel.setVisibility((peerName != null) ? View.VISIBLE : View.GONE);
            }
        }

        //// INITIALIZERS

        public ImageHolder(View itemView) {
            super(itemView);

            _dateLabel = itemView.findViewById(R.id.cell_date_label);
            _iconView = itemView.findViewById(R.id.cell_icon_view);
            _imageView = itemView.findViewById(R.id.cell_image_view);
            _peerNameLabel = itemView.findViewById(R.id.cell_peer_name_label);
            _fakePeerNameLabel = itemView.findViewById(R.id.fake_cell_peer_name_label);
        }
    }

    //// PROPERTIES -- CHAT

    private ChatO2OMessage.Author _currentAuthor = new ChatO2OMessage.Author();
    /**
     * Compared with each message's author to pick sent or received rows. Changing it does not
     * rebind rows already shown, and a null author makes every message row type -1.
     */
    public ChatO2OMessage.Author getCurrentAuthor() { return _currentAuthor; }
    public void setCurrentAuthor(ChatO2OMessage.Author currentAuthor) {
        _currentAuthor = currentAuthor;
    }

    /**
     * The last list applied by setMessages, replaced only in its main-queue step; getMessages
     * returns a read-only view that follows later replacements.
     */
    private final List<ChatO2OMessage> _messages = new ArrayList<>();
    public List<ChatO2OMessage> getMessages() { return Collections.unmodifiableList(_messages); }
    /**
     * Runs on the main queue and matches by identity, not equals, so only the same instance held
     * in the rows is redrawn. The first match gets notifyItemChanged, which re-runs
     * onBindViewHolder and so refreshes its state icon and text.
     */
    public void reloadMessage(final ChatO2OMessage message) {
        OperationQueue.getMainQueue().addOperation(() -> {
            List<Object> data = getRecyclerData();
            for (int index = 0; index < data.size(); index++) {
                Object object = data.get(index);
                if (!(object instanceof ChatO2OMessage)) {
                    continue;
                }
                if (((ChatO2OMessage) object) == message) {
                    notifyItemChanged(index);
                    break;
                }
            }
        });
    }
    /**
     * Plain update: after any change the list scrolls to its last row.
     */
    public void setMessages(List<ChatO2OMessage> messages) {
        setMessages(messages, false);
    }
    /**
     * May be called from any thread. It copies the current rows on the main thread, waiting for
     * that copy when called elsewhere, builds the new rows and the change lists on the calling
     * thread, and posts the apply step to the main queue. A separator is added before a message
     * whenever its day differs from the date of the message that opened the current separator.
     */
    public void setMessages(List<ChatO2OMessage> messages, boolean isInfiniteScrolling) {
        // A null list is treated as empty, which marks every current row for removal.
        if (messages == null) {
            messages = new ArrayList<>();
        }

        final List<ChatO2OMessage> inMessages = messages;
        final List<Object> inRecyclerData = new ArrayList<>(messages.size());

        final List<Object> outRecyclerData = new ArrayList<>();
        // The current rows are only changed on the main queue, so the snapshot is taken there; a
        // background caller blocks until the copy is done.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            outRecyclerData.addAll(getRecyclerData());
        } else {
            BlockOperation operation = new BlockOperation(() -> outRecyclerData.addAll(getRecyclerData()));
            OperationQueue.getMainQueue().addOperation(operation);
            operation.waitUntilFinished();
        }
        final List<Integer> insert = new ArrayList<>(messages.size());
        final List<Integer> update = new ArrayList<>(messages.size());
        final List<Integer> remove = new ArrayList<>(messages.size());
        final List<Integer> reload = new ArrayList<>(messages.size());
        // One-element arrays let the posted lambda read values this method sets later, since
        // captured locals must be effectively final.
        final boolean[] shouldScroll = new boolean[1];
        final int[] scrollToPosition = new int[1];

        // With no messages every old index goes to remove; the apply step then sees an empty
        // inRecyclerData and replaces the rows whole.
        if (messages.size() == 0) {
            for (int index = 0; index < outRecyclerData.size(); index++) {
                remove.add(index);
            }
        } else {
            Calendar compareCalendar = Calendar.getInstance();
            {
                RecyclerView recyclerView = getRecyclerView();
                // Without an attached RecyclerView there is no Context, so the Today and Yesterday
                // labels are skipped and every separator uses the long date format.
                Context context = (recyclerView != null) ? recyclerView.getContext() : null;

                Date currentCompareDate = null;
                Calendar currentDateCalendar = Calendar.getInstance();
                DateFormat dateFormat = DateFormatFactory.newLocalizedDateFormatWithDateStyle(DateFormat.LONG);

                List<String> inDataKeys = new ArrayList<>(messages.size());
                for (ChatO2OMessage message : messages) {
                    Date messageDate = message.getDate();
                    // The first message always opens a day. Later ones are compared by era, year
                    // and day of year in the default time zone, so a message at 23:50 and the next
                    // at 00:10 the following day get a new separator between them, though only 20
                    // minutes apart.
                    boolean isDifferentDay = (currentCompareDate == null);
                    if (!isDifferentDay) {
                        compareCalendar.setTime(currentCompareDate);
                        currentDateCalendar.setTime(messageDate);
                        isDifferentDay = (compareCalendar.get(Calendar.ERA) != currentDateCalendar.get(Calendar.ERA))
                                || (compareCalendar.get(Calendar.YEAR) != currentDateCalendar.get(Calendar.YEAR))
                                || (compareCalendar.get(Calendar.DAY_OF_YEAR) != currentDateCalendar.get(Calendar.DAY_OF_YEAR));
                    }
                    if (isDifferentDay) {
                        String dateString = null;
                        if (context != null) {
                            // The yesterday test moves a calendar back one calendar day from now
                            // and compares era, year and day of year, which also works across the
                            // first of January.
                            if (DateUtils.isToday(messageDate.getTime())) {
                                dateString = context.getString(R.string.general_today);
                            } else {
                                Calendar messageCalendar = Calendar.getInstance();
                                messageCalendar.setTime(messageDate);
                                Calendar yesterdayCalendar = Calendar.getInstance();
                                yesterdayCalendar.add(Calendar.DATE, -1);
                                if ((messageCalendar.get(Calendar.ERA) == yesterdayCalendar.get(Calendar.ERA))
                                        && (messageCalendar.get(Calendar.YEAR) == yesterdayCalendar.get(Calendar.YEAR))
                                        && (messageCalendar.get(Calendar.DAY_OF_YEAR) == yesterdayCalendar.get(Calendar.DAY_OF_YEAR))) {
                                    dateString = context.getString(R.string.general_yesterday);
                                }
                            }
                        }
                        if (dateString == null) {
                            dateString = dateFormat.format(messageDate);
                        }
                        // Separators are keyed by their text with "s: " and messages by identifier
                        // with "m: ", so a separator never matches a message. A Today separator
                        // gets another text the next day, so its key changes and the row is
                        // replaced; rows with the same key share it, and indexOf below finds only
                        // the first.
                        inRecyclerData.add(dateString);
                        inDataKeys.add("s: " + dateString);
                        currentCompareDate = messageDate;
                    }
                    inRecyclerData.add(message);
                    inDataKeys.add("m: " + message.getIdentifier());
                }

                List<String> outDataKeys = new ArrayList<>(outRecyclerData.size());
                // Keys for the snapshot are built the same way, so old and new rows with equal
                // content get equal keys.
                for (Object outMessage : outRecyclerData) {
                    if (outMessage instanceof String) {
                        outDataKeys.add("s: " + outMessage);
                    } else if (outMessage instanceof ChatO2OMessage) {
                        outDataKeys.add("m: " + ((ChatO2OMessage) outMessage).getIdentifier());
                    }
                }

                shouldScroll[0] = false;
                scrollToPosition[0] = 0;
                // Each old key missing from the new keys is a removal at its old index, collected
                // in ascending order. For infinite scrolling, the first old message that survives
                // sets the scroll target to its index in the new rows: if that message now sits at
                // index 6, the list jumps to 6 and stays on it rather than on the older rows
                // loaded above.
                for (int index = 0; index < outDataKeys.size(); index += 1) {
                    final String key = outDataKeys.get(index);
                    if (!inDataKeys.contains(key)) {
                        remove.add(index);
                        continue;
                    }
                    if (!shouldScroll[0] && isInfiniteScrolling && key.startsWith("m: ")) {
                        shouldScroll[0] = true;
                        scrollToPosition[0] = inDataKeys.indexOf(key);
                    }
                }
                // Walks the new keys in order. A key absent from the old rows is an insertion, or
                // an in-place change when it pairs with a removal as described below; a key in
                // both is only checked further when it is a message at the same index in both
                // lists.
                for (int index = 0; index < inDataKeys.size(); index += 1) {
                    final String key = inDataKeys.get(index);
                    if (!outDataKeys.contains(key)) {
                        // An index that is both removed and newly filled, with as many removals
                        // as insertions before it, becomes an in-place
                        // change instead of a remove plus insert. It counts as an update if the
                        // row type stays the same and as a reload if the type changes.
                        if (remove.contains(index) && (remove.indexOf(index) == insert.size())) {
                            // Example: old rows [s: Today, m: 1] and new rows [s: Today, m: 2]
                            // give removals [1]. New index 1 is in remove, and remove.indexOf(1)
                            // is 0, equal to insert.size() 0, so it pairs. Both rows map to the
                            // same view type, so index 1 becomes an update and leaves the
                            // removals.
                            if (getItemViewType(inRecyclerData.get(index)) == getItemViewType(outRecyclerData.get(index))) {
                                update.add(index);
                            } else {
                                reload.add(index);
                            }
                            remove.remove((Integer) index);
                        } else {
                            insert.add(index);
                        }
                        continue;
                    }
                    // The size check keeps outDataKeys.get in range; separators and messages now
                    // at another index are not compared further.
                    if ((index >= outDataKeys.size()) || !key.equals(outDataKeys.get(index)) || !key.startsWith("m: ")) {
                        continue;
                    }

                    ChatO2OMessage inMessage = (ChatO2OMessage) inRecyclerData.get(index);
                    ChatO2OMessage outMessage = (ChatO2OMessage) outRecyclerData.get(index);
                    // State is an enum, so != compares values; a move from NOT_SENT to SENT, for
                    // example, redraws the row so getStateIcon gives the new icon.
                    if (inMessage.getState() != outMessage.getState()) {
                        update.add(index);
                    }
                }
            }
        }

        final boolean shouldInsert = (insert.size() > 0);
        final boolean shouldUpdate = (update.size() > 0);
        final boolean shouldRemove = (remove.size() > 0);
        final boolean shouldReload = (reload.size() > 0);
        // With no change nothing is posted and _messages keeps its old list, even when the new
        // list holds other message objects with the same keys and states.
        if (!shouldInsert && !shouldUpdate && !shouldRemove && !shouldReload) {
            if (isInfiniteScrolling) {
                OperationQueue.getMainQueue().addOperation(() -> {
                    Listener listener = getListener();
                    if (listener != null) {
                        listener.didAbortUpdatingMessagesWhileFetchingForInfiniteScrolling();
                    }
                });
            }
            return;
        }

        // Runs on the main queue, where the rows are read and written. It replaces _messages
        // first, then either rebuilds all rows or applies removals from the highest index down,
        // insertions in ascending order of their index in the new rows, and then reloads and
        // updates, which set rows in place.
        OperationQueue.getMainQueue().addOperation(() -> {
            Logger.logDebug(ExpertAssistantChatFragmentAdapter.this, String.format(Locale.US, "Updating data. [inserted = '%d'; removed = '%d'; reloaded = '%d'; updated = '%d']", insert.size(), remove.size(), update.size(), reload.size()));

            _messages.clear();
            _messages.addAll(inMessages);

            List<Object> data = getRecyclerData();
            // The changes were worked out from a snapshot of the rows: when another update has changed
            // the rows since, they no longer fit, and the rows are replaced whole.
            if (inRecyclerData.size() == 0 || !data.equals(outRecyclerData)) {
                // This branch is also taken when every row was removed. notifyDataSetChanged
                // redraws all rows, and no scrolling happens on this path.
                data.clear();
                data.addAll(inRecyclerData);
                notifyDataSetChanged();
            } else {
                if (shouldRemove) {
                    // Walking backwards keeps the indexes valid: for removals [1, 3], row 3 goes
                    // first, so row 1 still names the intended row.
                    for (int index = remove.size() - 1; index >= 0; index -= 1) {
                        final int position = remove.get(index);
                        // position is an int, so List.remove(int) removes by index, not the object
                        // equal to an Integer.
                        data.remove(position);
                        notifyItemRemoved(position);
                    }
                }
                if (shouldInsert) {
                    for (final int position : insert) {
                        // Ascending order means for inserts [0, 1] new row 0 is placed first and
                        // new row 1 lands right after it.
                        data.add(position, inRecyclerData.get(position));
                        notifyItemInserted(position);
                    }
                }
                if (shouldReload) {
                    for (final int position : reload) {
                        data.set(position, inRecyclerData.get(position));
                        notifyItemChanged(position);
                    }
                }
                if (shouldUpdate) {
                    for (final int position : update) {
                        data.set(position, inRecyclerData.get(position));
                        notifyItemChanged(position);
                    }
                }
                // An infinite-scrolling update with a surviving message jumps to that message's
                // new index; any other applied change, even a state update alone, scrolls to the
                // last row.
                if (isInfiniteScrolling && shouldScroll[0]) {
                    RecyclerView recyclerView = getRecyclerView();
                    if (recyclerView != null) {
                        recyclerView.scrollToPosition(scrollToPosition[0]);
                    }
                } else {
                    scrollToBottom();
                }
            }

            // Sent on both the rebuild path and the incremental path, after the rows are in place.
            if (isInfiniteScrolling) {
                Listener listener = getListener();
                if (listener != null) {
                    listener.didFinishUpdatingMessagesWhileFetchingForInfiniteScrolling();
                }
            }
        });
    }

    /**
     * Rows the RecyclerView shows; setMessages changes them only inside its main-queue step, and
     * getItemCount, getItemViewType and onBindViewHolder read them directly.
     */
    private final List<Object> _recyclerData = new ArrayList<>();
    protected List<Object> getRecyclerData() { return _recyclerData; }

    //// PROPERTIES -- ROW

    private WeakReference<Listener> _listener = null;
    /**
     * The listener is held weakly, so the host must keep its own reference or the callbacks stop.
     */
    public Listener getListener() {
        WeakReference<Listener> weakReference = _listener;
        return (weakReference == null) ? null : weakReference.get();
    }
    public void setListener(Listener listener) {
        _listener = (listener == null) ? null : new WeakReference<>(listener);
    }

    /**
     * Set on attach and cleared on detach. While it is absent, state icons are null, separators
     * lack the Today and Yesterday labels, and scrolling is skipped.
     */
    private  WeakReference<RecyclerView> _recyclerView = null;
    protected RecyclerView getRecyclerView() {
        WeakReference<RecyclerView> weakReference = _recyclerView;
        return (weakReference == null) ? null : weakReference.get();
    }
    protected void setRecyclerView(RecyclerView recyclerView) {
        _recyclerView = (recyclerView == null) ? null : new WeakReference<>(recyclerView);
    }

    //// UTILITY METHODS

    protected Bitmap getStateIcon(ChatO2OMessage.State state, ChatO2OMessage.Type type) {
        // Picks a state drawable, with dark variants for text messages and light variants for
        // others: a SENT or SERVER text message gets chat_states_sent_dark, while a SENT image
        // gets chat_states_sent_light; both viewed states share chat_states_read. Returns null
        // without an attached RecyclerView or when the drawable is not a BitmapDrawable, and the
        // holder then shows a transparent icon.
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView == null) {
            return null;
        }
        Context context = recyclerView.getContext();
        if (context == null) {
            return null;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            return null;
        }

        // LEGACY_LINK counts as a text message here, matching its text row in getItemViewType.
        boolean isTextMessage = ((type == ChatO2OMessage.Type.LEGACY_LINK) || (type == ChatO2OMessage.Type.LEGACY_TEXT) || (type == ChatO2OMessage.Type.TEXT));
        int resId = 0;
        switch (state) {
            case DOUBLE_VIEWED:
            case VIEWED:
                resId = R.drawable.chat_states_read;
                break;
            case FAILED:
                resId = R.drawable.chat_states_failed;
                break;
            case NOT_SENT:
                resId = isTextMessage ? R.drawable.chat_states_syncing_dark : R.drawable.chat_states_syncing_light;
                break;
            case SENT:
                resId = isTextMessage ? R.drawable.chat_states_sent_dark : R.drawable.chat_states_sent_light;
                break;
            case SERVER:
                resId = isTextMessage ? R.drawable.chat_states_sent_dark : R.drawable.chat_states_sent_light;
                break;
            default:
                break;
        }
        Drawable drawable = ResourcesCompat.getDrawable(resources, resId, null);
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * Authors match only when both identifiers are non-null and equal; a null identifier on either
     * side makes the message count as received.
     */
    private boolean compareAuthors(ChatO2OMessage.Author authorA, ChatO2OMessage.Author authorB) {
        boolean compare = false;
        String identifierA = authorA.getIdentifier();
        String identifierB = authorB.getIdentifier();
        if ((identifierA != null) && (identifierB != null)) {
            compare = (identifierA.compareTo(identifierB) == 0);
        }
        return compare;
    }

    /**
     * Maps a row object to a view type: String to the separator, IMAGE to the image types and the
     * three text kinds to the text types, sent when the author matches the current author.
     * setMessages also uses it to choose update or reload when a row is replaced in place.
     */
    private int getItemViewType(Object item) {
        if (item == null) {
            return -1;
        }
        if (item instanceof String) {
            return SeparatorHolder.TYPE;
        }
        if (item instanceof ChatO2OMessage) {
            ChatO2OMessage message = (ChatO2OMessage) item;
            ChatO2OMessage.Author currentAuthor = getCurrentAuthor();
            ChatO2OMessage.Author messageAuthor = message.getAuthor();
            if ((currentAuthor != null) && (messageAuthor != null)) {
                ChatO2OMessage.Type messageType = message.getType();
                boolean isSentMessage = compareAuthors(currentAuthor, messageAuthor);
                if (messageType == ChatO2OMessage.Type.IMAGE) {
                    return isSentMessage ? ImageHolder.SENT_TYPE : ImageHolder.RECEIVED_TYPE;
                }
                if ((messageType == ChatO2OMessage.Type.TEXT) || (messageType == ChatO2OMessage.Type.LEGACY_TEXT) || (messageType == ChatO2OMessage.Type.LEGACY_LINK)) {
                    return isSentMessage ? TextHolder.SENT_TYPE : TextHolder.RECEIVED_TYPE;
                }
            }
        }
        return -1;
    }

    /**
     * Targets the last row of the current list, separators included, so it should run after the
     * rows are updated.
     */
    public void scrollToBottom() {
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null) {
            recyclerView.scrollToPosition(getRecyclerData().size() - 1);
        }
    }

    /**
     * Finds the tapped row by the holder's adapter position in the current rows. IMAGE asks the
     * listener to show the picture, and TEXT opens a dialog titled with the message URI's string.
     * LEGACY_LINK takes its link and title from the holder's stored values, and other types do
     * nothing.
     */
    private void chatHolderButtonTapped(Holder holder) {
        int position = holder.getAdapterPosition();
        List<Object> data = getRecyclerData();
        // Guards against a pending position or a stale position beyond the current rows after an update.
        if ((position < 0) || (data.size() <= position)) {
            return;
        }

        Object dataItem = data.get(position);
        if (!(dataItem instanceof ChatO2OMessage)) {
            return;
        }

        ChatO2OMessage message = (ChatO2OMessage) dataItem;
        switch (message.getType()) {
            case IMAGE:
                Listener listener = getListener();
                if (listener != null) {
                    listener.presentPictureFragmentForMessage(this, message);
                }
                break;

            case TEXT:
                Uri uri = message.getURI();
                if (uri == null) {
                    break;
                }
                showOpenURIDialog(holder, uri.toString(), uri);
                break;

            case LEGACY_LINK:
                Uri linkURI = holder.getLinkURI();
                if (linkURI == null) {
                    break;
                }
                showOpenURIDialog(holder, holder.getText(), linkURI);
                break;

            default:
                break;
        }
    }

    /**
     * Uses the row's peer name, falling back to the default customer's display name when the bound
     * author had none; the name stays null when there is no default customer.
     */
    private static void showOpenURIDialog(Holder holder, String title, Uri uri) {
        String peerName = holder.getPeerName();
        if (peerName == null) {
            Customer customer = Persistence.getDefaultCustomer();
            if (customer != null) {
                peerName = customer.getDisplayName();
            }
        }
        AppDelegate.getSharedInstance().presentChatMessageDialog(peerName, title, uri, null);
    }

    //// INHERITED METHODS

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Keeps the view weakly for its Context and for scrolling.
        super.onAttachedToRecyclerView(recyclerView);
        setRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Cleared before the superclass call, so nothing here uses the detached view afterwards.
        setRecyclerView(null);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return getRecyclerData().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Delegates to the object overload, so the view type follows the current author at the
        // time the row is laid out.
        return getItemViewType(getRecyclerData().get(position));
    }

    /**
     * A String row binds only a SeparatorHolder, while a message row binds any Holder, since every
     * holder derives from it. Each of these fields is set on every bind, nulls included, so none
     * carries over from the row the holder showed before; setText comes last so the text row's
     * label is built with the URI and range already stored.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = getRecyclerData().get(position);
        if (item == null) {
            return;
        }
        if ((item instanceof String) && (holder instanceof SeparatorHolder)) {
            ((SeparatorHolder) holder).setText((String) item);
            return;
        }
        if ((item instanceof ChatO2OMessage) && (holder instanceof Holder)) {
            Holder chatHolder = (Holder) holder;
            ChatO2OMessage message = (ChatO2OMessage) item;
            chatHolder.setOwner(this);
            {
                Image image = message.getImage();
                chatHolder.setImage((image == null) ? null : image.getThumbnail());
            }
            {
                ChatO2OMessage.Author author = message.getAuthor();
                chatHolder.setPeerName((author != null) ? author.getDisplayName() : null);
            }
            chatHolder.setDate(message.getDate());
            chatHolder.setIcon(getStateIcon(message.getState(), message.getType()));
            chatHolder.setLinkURI(message.getURI());
            chatHolder.setLinkURIRange(message.getURIRange());
            chatHolder.setText(message.getText());
        }
    }

    /**
     * Inflates a layout per view type with attachToRoot false, because RecyclerView adds the row
     * itself; sent and received rows share a holder class but use different layouts.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type -1 from getItemViewType reaches the default case and throws IllegalStateException.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case SeparatorHolder.TYPE:
                return new SeparatorHolder(inflater.inflate(R.layout.row_chat_separator, parent, false));

            case ImageHolder.RECEIVED_TYPE:
                return new ImageHolder(inflater.inflate(R.layout.row_chat_received_image, parent, false));

            case ImageHolder.SENT_TYPE:
                return new ImageHolder(inflater.inflate(R.layout.row_chat_sent_image, parent, false));

            case TextHolder.RECEIVED_TYPE:
                return new TextHolder(inflater.inflate(R.layout.row_chat_received_text, parent, false));

            case TextHolder.SENT_TYPE:
                return new TextHolder(inflater.inflate(R.layout.row_chat_sent_text, parent, false));

            default:
                throw new IllegalStateException("Wrong type");
        }
    }
}
