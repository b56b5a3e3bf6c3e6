package com.dorvano.client.layout.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.WearML;
import com.dorvano.data.Expert;
import com.dorvano.data.old.OldQueuedCustomer;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.Handlers;
import com.dorvano.utilities.Smartglasses;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists customers in two sections, those paused by the current operator first and then everyone
 * else, each preceded by a header row; a header exists only while its section is non-empty.
 */
public class ExpertQueueRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // NESTED DECLARATIONS

    public interface Listener {
        // PUBLIC METHODS
        void didSelectUser(ExpertQueueRecyclerViewAdapter adapter, OldQueuedCustomer user);
        /**
         * Fired from the connect button and from either the kick button or its surrounding
         * container.
         */
        void didKickUser(ExpertQueueRecyclerViewAdapter adapter, OldQueuedCustomer user);
    }

    // FIELDS
    private WeakReference<Listener> _listener = null;
    public Listener getListener() {
        // The listener is weakly held, so this returns null once the owner has been collected;
        // callers must tolerate that.
        return Utilities.unwrapObject(_listener);
    }
    public void setListener(Listener listener) {
        _listener = Utilities.weakWrapObject(listener);
    }

    private final ArrayList<OldQueuedCustomer> _pausedUsers = new ArrayList<>();
    protected ArrayList<OldQueuedCustomer> getPausedUsers() {
        return _pausedUsers;
    }

    private int _pausedUsersHeaderPosition = -1;
    protected int getPausedUsersHeaderPosition() {
        return _pausedUsersHeaderPosition;
    }

    /**
     * Copies the given list into the owned list rather than keeping the caller's instance; an
     * equal list is ignored.
     */
    protected void setPausedUsers(ArrayList<OldQueuedCustomer> pausedUsers) {
        // Validate the given paused users value
        if (_pausedUsers == pausedUsers || _pausedUsers.equals(pausedUsers))
            return;

        // Update the paused user
        _pausedUsers.clear();
        _pausedUsers.addAll(pausedUsers);
    }

    private final ArrayList<OldQueuedCustomer> _queuedUsers = new ArrayList<>();
    protected ArrayList<OldQueuedCustomer> getQueuedUsers() {
        return _queuedUsers;
    }
    /**
     * Same copy-in semantics as setPausedUsers: the adapter never aliases the caller's list.
     */
    protected void setQueuedUsers(ArrayList<OldQueuedCustomer> queuedUsers) {
        // Validate the given queued users
        if (_queuedUsers == queuedUsers || _queuedUsers.equals(queuedUsers))
            return;

        // Update the queued users
        _queuedUsers.clear();
        _queuedUsers.addAll(queuedUsers);
    }

    private int _queuedUsersHeaderPosition = -1;
    protected int getQueuedUsersHeaderPosition() {
        return _queuedUsersHeaderPosition;
    }

    private WeakReference<RecyclerView> _recyclerView = null;
    protected RecyclerView getRecyclerView() {
        return (_recyclerView == null) ? null : _recyclerView.get();
    }
    protected void setRecyclerView(RecyclerView recyclerView) {
        _recyclerView = (recyclerView == null) ? null : new WeakReference<>(recyclerView);
    }

    private Timer _timer = null;

    /**
     * Kept as the caller's array reference, unlike the section lists which are rebuilt copies.
     */
    private OldQueuedCustomer[] _users = null;
    public OldQueuedCustomer[] getUsers() {
        return _users;
    }
    /**
     * An array equal element by element to the current one is a no-op, so no rebuild and no reload
     * happen. A null or empty array stops the refresh timer and empties both sections.
     */
    public void setUsers(OldQueuedCustomer[] users) {
        // Validate the given users
        if (Arrays.equals(_users, users))
            return;

        // Update the users
        _users = users;

        // Regenerate the paused/queued users
        int usersLength = 0;
        if (users != null)
            usersLength = users.length;
        ArrayList<OldQueuedCustomer> pausedUsers = new ArrayList<>(usersLength);
        ArrayList<OldQueuedCustomer> queuedUsers = new ArrayList<>(usersLength);
        if (usersLength > 0) {
            // Get the operator name from the default operator
            String operatorName = "";
            // With no default expert the name stays empty, so only customers whose paused-by
            // operator equals the empty string land in the paused section.
            Expert operator = Persistence.getDefaultExpert();
            if (operator != null)
                operatorName = operator.userName;
            for (OldQueuedCustomer user : users) {
                // Set whether or not the user is paused by the current operator
                boolean addToPausedUsers = operatorName.equals(user.getPausedByOperator());

                // Update the lists of users
                if (addToPausedUsers)
                    pausedUsers.add(user);
                else
                    queuedUsers.add(user);
            }

            // Initiate a timer to refresh the counters every second
            if (_timer == null) {
                // Create a timer task to asynchronously update the paused timers
                TimerTask timerTask = new TimerTask() {
                    // Runs on the Timer's background thread, so all view access is posted to the
                    // main handler.
                    @Override
                    public void run() {
                        // Update each of the user holder timer labels whenever the timer fires
                        Handlers.postOnMainHandler(() -> {
                            // Only visible children are touched; rows bound later get a fresh
                            // label from setUser during binding.
                            RecyclerView recyclerView = getRecyclerView();
                            if (recyclerView != null) {
                                int numChildren = recyclerView.getChildCount();
                                for (int i = 0; i < numChildren; i++) {
                                    View child = recyclerView.getChildAt(i);
                                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                                    if (holder instanceof UserHolder)
                                        ((UserHolder) holder).updateTimerLabel();
                                }
                            }
                        });
                    }
                };

                // Schedule the timer task on our timer
                _timer = new Timer();
                // One shared timer is created only when users first appear and lives until the
                // list becomes empty, so repeated setUsers calls never stack timers.
                _timer.schedule(timerTask, 1000/*initial 1 second delay*/, 1000/*every second*/);
            }
        } else if (_timer != null) {
            // Destroy the timer
            _timer.cancel();
            _timer = null;
        }
        // Both lists must be replaced before the header positions are recomputed, since those
        // positions derive from the list sizes.
        setPausedUsers(pausedUsers);
        setQueuedUsers(queuedUsers);

        updateHeadersPositions();

        // Reload the recycler view
        notifyDataSetChanged();
    }

    // PRIVATE METHODS

    private void updateHeadersPositions() {
        // Get the initial headers positions
        int pausedUsersCount = getPausedUsers().size();
        // Header positions in the flat list, -1 when the section is empty. With 2 paused and 3
        // queued: paused header 0, paused rows 1-2, queued header 3, queued rows 4-6.
        int queuedUsersCount = getQueuedUsers().size();
        int pausedUsersHeaderPosition = (pausedUsersCount > 0) ? 0 : -1;
        // With no paused users, -1 + 0 + 1 puts the queued header at 0.
        int queuedUsersHeaderPosition = (queuedUsersCount > 0) ? (pausedUsersHeaderPosition + pausedUsersCount + 1) : -1;

        // Set the ivars
        _pausedUsersHeaderPosition = pausedUsersHeaderPosition;
        _queuedUsersHeaderPosition = queuedUsersHeaderPosition;
    }

    // IMPLEMENTATION

    @Override
    public int getItemCount() {
        // Each section contributes its rows plus one for its header, only when that header exists.
        return getPausedUsers().size() + getQueuedUsers().size() +
               ((getPausedUsersHeaderPosition() != -1) ? 1 : 0) +
               ((getQueuedUsersHeaderPosition() != -1) ? 1 : 0);
    }

    /**
     * The view types returned here must match the branches in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        // Headers use view type 0, user rows use view type 1
        return (position == getPausedUsersHeaderPosition() || position == getQueuedUsersHeaderPosition()) ? 0 : 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Set the recycler view instance on ourself
        setRecyclerView(recyclerView);

        // Restart the refresh timer if users are present
        if (_timer == null && _users != null && _users.length > 0) {
            OldQueuedCustomer[] users = _users;
            _users = null;
            setUsers(users);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Remove the recycler view instance from ourself
        setRecyclerView(null);

        // Stop the refresh timer while detached
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Get the user holder data
        int pausedUsersHeaderPosition = getPausedUsersHeaderPosition();
        int queuedUsersHeaderPosition;
        OldQueuedCustomer user;
        int userIndex;
        // Relies on an attached recycler view for the context; binding while detached would
        // dereference null.
        if (position == getPausedUsersHeaderPosition()) {
            // Get the main context
            RecyclerView recyclerView = getRecyclerView();
            Context mainContext = recyclerView.getContext();

            // Update the Header Holder with the "Paused Users" header
            String headerText = mainContext.getResources().getString(R.string.operator_home_paused_users_header).toUpperCase();
            HeaderHolder holder = (HeaderHolder) viewHolder;
            holder.getLengthLabel().setText(String.valueOf(getPausedUsers().size()));
            holder.getTitleLabel().setText(headerText);
        } else if (position == (queuedUsersHeaderPosition = getQueuedUsersHeaderPosition())) {
            // Get the main context
            RecyclerView recyclerView = getRecyclerView();
            Context mainContext = recyclerView.getContext();

            // Update the Header Holder with the "Queued Users" header
            String headerText = mainContext.getResources().getString(R.string.operator_home_queued_users_header).toUpperCase();
            HeaderHolder holder = (HeaderHolder) viewHolder;
            holder.getLengthLabel().setText(String.valueOf(getQueuedUsers().size()));
            holder.getTitleLabel().setText(headerText);
        } else if (queuedUsersHeaderPosition != -1 && position >= queuedUsersHeaderPosition) {
            // Update the User Holder by fetching the data from the queued users
            userIndex = position - 1 - queuedUsersHeaderPosition;
            // The list index is the position minus the header position minus one.
            user = getQueuedUsers().get(userIndex);
            userIndex += getPausedUsers().size();
            UserHolder holder = (UserHolder) viewHolder;
            holder.setIndex(userIndex);
            holder.setUser(user);
            holder.setPaused(getPausedUsers().contains(user));
        } else {
            // Update the User Holder by fetching the data from the paused users
            userIndex = position - 1 - pausedUsersHeaderPosition;
            user = getPausedUsers().get(userIndex);
            UserHolder holder = (UserHolder) viewHolder;
            holder.setIndex(userIndex);
            holder.setUser(user);
            holder.setPaused(getPausedUsers().contains(user));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Construct a new view instance of the item based on the given view type
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        if (viewType == 0) {
            // Construct the view for the section header
            view = inflater.inflate(R.layout.expert_home_queued_customers_header, parent, false);
            viewHolder = new HeaderHolder(view);
        } else {
            // Construct the view generic user row
            view = inflater.inflate(R.layout.expert_home_queued_customers_row, parent, false);
            viewHolder = new UserHolder(view);
        }

        // Return the view holder for the view
        return viewHolder;
    }

    // INNER CLASSES

    protected static class HeaderHolder extends RecyclerView.ViewHolder {
        // FIELDS
        private TextView _lengthLabel;
        public TextView getLengthLabel() {
            return _lengthLabel;
        }

        private TextView _titleLabel;
        public TextView getTitleLabel() {
            return _titleLabel;
        }

        // PUBLIC METHODS

        public HeaderHolder(View view) {
            super(view);

            // Fetch a reference to the length and title label
            _lengthLabel = view.findViewById(R.id.length_label);
            _titleLabel = view.findViewById(R.id.title_label);
        }
    }

    /**
     * Non-static so the click handler can read the adapter's listener and pass the adapter back.
     */
    protected class UserHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // FIELDS
        private int _index;
        public int getIndex() {
            return _index;
        }
        /**
         * Voice commands are re-registered only when the index actually changes, since recycling
         * rebinds holders often.
         */
        public void setIndex(int index) {
            // Validate the given index
            if (_index == index)
                return;

            // Update the index
            _index = index;

            // Update the voice commands
            updateVoiceCommands();
        }

        /**
         * Held weakly so that a recycled row does not keep a removed customer alive; the timer and
         * click handler treat a collected user as absent.
         */
        private WeakReference<OldQueuedCustomer> _user;
        public OldQueuedCustomer getUser() {
            // Fetch and return a strong reference to the underlying user
            return (_user == null) ? null : _user.get();
        }
        public void setUser(OldQueuedCustomer user) {
            // Set the user
            _user = Utilities.weakWrapObject(user);

            // Update the user label
            _userLabel.setText((user == null) ? "" : user.getDisplayName());

            // Update the timer label
            updateTimerLabel();
        }

        private boolean _paused;
        public void setPaused(boolean paused) {
            // Update the paused value
            _paused = paused;

            // Update the icon of the connect button
            updateConnectButton();
        }
        public boolean getPaused() {
            return _paused;
        }

        // PRIVATE METHOD

        private void updateVoiceCommands() {
            // Validate that we are ready to work with the wear ML overlay
            if (Smartglasses.IS_WEARML_READY == false)
                return;

            // Get the main context of our holder
            View view= itemView;
            Context mainContext = view.getContext();
            if (mainContext == null)
                return;

            // Fetch the voice command for the connect button and kick button from the resources
            String connectVoiceCommand, kickVoiceCommand;
            // Spoken numbers are one-based, so index 0 is announced as 1.
            int index = getIndex() + 1;
            Locale locale = Locale.getDefault();
            connectVoiceCommand = String.format(locale, "%s %d", mainContext.getString(R.string.voice_command_assistance_start), index);
            kickVoiceCommand = String.format(locale, "%s %d", mainContext.getString(R.string.voice_command_assistance_kick), index);

            // Remove any previously registered voice commands
            WearML.hideOverlay(_kickButtonContainer);

            // Register the voice commands
            WearML.registerVoiceCommand(_connectButton, connectVoiceCommand, WearML.OverlayOrientation.RIGHT);
            WearML.registerVoiceCommand(_kickButton, kickVoiceCommand, WearML.OverlayOrientation.LEFT);
        }

        private TextView _userLabel;
        private ImageButton _connectButton, _kickButton;
        private RelativeLayout _kickButtonContainer;
        private TextView _timerLabel;

        // PUBLIC METHODS

        public UserHolder(View view) {
            super(view);

            // Attempt to fetch a reference to the connect and kick buttons
            ImageButton button = view.findViewById(R.id.connect_button);
            if (button != null) {
                button.setOnClickListener(this);
                _connectButton = button;
            }
            button = view.findViewById(R.id.kick_button);
            if (button != null) {
                button.setOnClickListener(this);
                _kickButton = button;
            }

            // Attempt to fetch a reference to the kick button container
            RelativeLayout container = view.findViewById(R.id.kick_button_container);
            if (container != null) {
                container.setOnClickListener(this);
                _kickButtonContainer = container;
            }


            // Fetch a reference to the user and timer label
            _timerLabel = view.findViewById(R.id.timer_label);
            _userLabel = view.findViewById(R.id.user_label);

            // Update the connect button icon and the voice commands
            updateConnectButton();
            // Runs with the default index 0, so a new row gets the commands for number 1 until it
            // is bound.
            updateVoiceCommands();
        }

        public void updateConnectButton() {
            // Set the appropriate icon on the connect button
            int imageResource = (getPaused()) ? R.drawable.paused_button : R.drawable.connect_button;
            // Assumes the row layout contains a connect button; the constructor leaves the field
            // null otherwise.
            _connectButton.setImageResource(imageResource);
        }
        public void updateTimerLabel() {
            // Placeholder shown when there is no user or no paused-since date.
            String timerText = "--:--:--";

            // Fetch the user
            OldQueuedCustomer user = getUser();
            if (user != null) {
                // Fetch the date the user was marked as paused
                Date pausedSinceDate = user.getPausedSinceDate();
                if (pausedSinceDate != null) {
                    // Calculate the number of milliseconds elapsed since that date
                    long nowMilli = System.currentTimeMillis();
                    long pausedMilli = pausedSinceDate.getTime();
                    long diffMilli = nowMilli - pausedMilli;

                    // Convert the difference to hours, minutes, and seconds
                    long diffHr = diffMilli / (1000 * 60 * 60);
                    // Hours are not wrapped at 24. For example, 3,723,000 ms gives 01:02:03.
                    long diffMin = (diffMilli % (1000 * 60 * 60)) / (1000 * 60);
                    long diffSec = (diffMilli % (1000 * 60)) / (1000);

                    // Build the timer text for these values
                    timerText = String.format(Locale.getDefault(), "%02d:%02d:%02d", diffHr, diffMin, diffSec);
                }
            }
            _timerLabel.setText(timerText);
        }

        // IMPLEMENTATION of View.OnClickListener

        @Override
        public void onClick(View view) {
            // Forward the event if we have both a listener and a user
            Listener listener = getListener();
            if (listener == null)
                return;
            OldQueuedCustomer user = getUser();
            if (user == null)
                return;
            // The kick container shares the kick action so that the larger touch area works like
            // the button.
            if (view == _connectButton)
                listener.didSelectUser(ExpertQueueRecyclerViewAdapter.this, user);
            else if (view == _kickButton || view == _kickButtonContainer)
                listener.didKickUser(ExpertQueueRecyclerViewAdapter.this, user);
        }
    }
}
