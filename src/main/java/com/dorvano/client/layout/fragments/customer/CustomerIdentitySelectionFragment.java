/*
 * Lists the customer's accounts and forwards each tap and each left-swipe delete to the listener.
 * After the activity is created, it asks the listener for the list. onCoreIndList builds the
 * adapter with undo enabled on the first result and later pushes new data into it; it then hides
 * the activity indicator. onPrepareLayout attaches an ItemTouchHelper that paints a red strip and
 * a delete icon behind a row being swiped. It also adds a decoration that paints red over the gap
 * left while the other rows animate to close it. Both callbacks reach the list and the fragment
 * through weak references, so they do not hold either strongly.
 */
package com.dorvano.client.layout.fragments.customer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.SimpleDividerItemDecoration;
import com.dorvano.client.layout.adapters.AccountRecyclerViewAdapter;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.data.Customer;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.List;

public class CustomerIdentitySelectionFragment extends Fragment
		implements AccountRecyclerViewAdapter.OnAccountsRecyclerViewListener

{

	/**
	 * getListView returns null before onPrepareLayout has stored the list or after the list has
	 * been collected, and every caller checks for that.
	 */
	private WeakReference<RecyclerView> _listView;
	private AccountRecyclerViewAdapter adapter = null;
	private RecyclerView recyclerView = null;
	/**
	 * Cleared to null when a request starts and set to the raw result when it arrives.
	 */
	protected List<Customer> data = null;

	protected RecyclerView getListView() {
		return Utilities.unwrapObject(_listView);
	}

	protected void setListView(RecyclerView listView) {
		_listView = Utilities.weakWrapObject(listView);
	}

	public static CustomerIdentitySelectionFragment newInstance() {

		return new CustomerIdentitySelectionFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu is not invoked.
		this.setHasOptionsMenu(true);
	}

	// Init

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_accounts, container, false);
	}

	@Override
	protected void onPrepareLayout(View view, Bundle savedInstanceState) {
		super.onPrepareLayout(view, savedInstanceState);

		@Nullable
		RecyclerView listView = view.findViewById(R.id.list);
		setListView(listView);

		if (listView != null) {
			Context context = view.getContext();
			listView.addItemDecoration(new SimpleDividerItemDecoration(context));
			listView.setHasFixedSize(true);
			listView.setLayoutManager(new LinearLayoutManager(context));
			listView.setItemAnimator(new DefaultItemAnimator());
			// On the first view this.adapter is still null, so the list shows nothing until
			// onCoreIndList assigns an adapter.
			listView.setAdapter(this.adapter);
		}


		// Both helpers read getListView, so setListView must run before them.
		this.setupItemTouchHelper();
		this.setupAnimationDecoratorHelper();
		// A fresh adapter is created when the next list result arrives
		this.adapter = null;
	}

	@Override
	protected void onUpdateLayout(View view) {
		super.onUpdateLayout(view);

		Context context = view.getContext();
		LayoutResourcesFactory.getSharedInstance();
		Integer backgroundColor = LayoutResourcesFactory.Helper.getBackgroundColor(context);
		Views.setViewBackground(view, backgroundColor);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first request goes out once the activity exists, because doGetData relies on
		// getListener.
		this.doGetData();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.accounts, menu);
		Context context = this.getContext();
		// The menu is inflated even without a context; only the add icon is skipped.
		if (context == null) {
			return;
		}

		MenuItem menuItem = menu.findItem(R.id.action_add_account);
		if (menuItem != null) {
			Drawable menuAddIcon = LayoutResourcesFactory.getSharedInstance().getNavigationAddIcon(context);
			menuItem.setIcon(menuAddIcon);
		}
	}

	// Action

	private void doGetData() {
		// Resets data and shows the indicator; the answer comes back through onCoreIndList.
		this.data = null;
		this.setActivityIndicatorViewHidden(false);
		this.getListener().onAccountGetList();
	}

	@Override
	public void onUserClicked(Customer user) {
		// Selection is not handled here; it is passed straight to the listener.
		this.getListener().onAccountUserSelected(user);
	}

	@Override
	public void onUserDeleted(Customer user) {
		// Deletion is passed to the listener; the adapter's own row removal happens in the swipe
		// callback.
		this.getListener().onAccountDeleteUser(user);
	}

	// Result

	public void onCoreIndList(List<Customer> result) {
		this.data = result;

		if (this.adapter == null) {
			// With undo on, a swipe only marks the row as pending removal instead of removing it
			// at once.
			this.adapter = new AccountRecyclerViewAdapter(this.getActivity(), result, this);
			this.adapter.setUndoOn(true);
			RecyclerView listView = this.getListView();
			if (listView != null) {
				listView.setAdapter(this.adapter);
			}
		}
		else {
			this.adapter.updateData(result);
		}

		// Runs in both branches, so the list is fully rebound for every result.
		this.adapter.notifyDataSetChanged();
		this.setActivityIndicatorViewHidden(true);
	}

	private void setupItemTouchHelper() {

		CustomerIdentitySelectionFragment fragment = this;
		WeakReference<CustomerIdentitySelectionFragment> weakThis = new WeakReference<>(fragment);

		// 0 drag directions and LEFT only: rows cannot be reordered and can be swiped only to the
		// left.
		ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

			Drawable background;
			Drawable xMark;
			int xMarkMargin;
			boolean initiated;

			@Override
			public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				// Returns 0, which blocks swiping, when the fragment or list is gone or when the
				// row is already pending removal with undo on; otherwise it returns the LEFT
				// direction given to the constructor.
				CustomerIdentitySelectionFragment fragment = weakThis.get();
				if (fragment == null) {
					return 0;
				}

				RecyclerView listView = fragment.getListView();
				if (listView == null) {
					return 0;
				}

				int position = viewHolder.getAdapterPosition();
				AccountRecyclerViewAdapter testAdapter = (AccountRecyclerViewAdapter) listView.getAdapter();
				if (testAdapter.isUndoOn() && testAdapter.isPendingRemoval(position)) {
					return 0;
				}

				return super.getSwipeDirs(recyclerView, viewHolder);
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
				CustomerIdentitySelectionFragment fragment = weakThis.get();
				if (fragment == null) {
					return;
				}

				RecyclerView listView = fragment.getListView();
				if (listView == null) {
					return;
				}

				// With undo on, the row is marked pending; otherwise it is removed from the
				// adapter immediately.
				int swipedPosition = viewHolder.getAdapterPosition();
				AccountRecyclerViewAdapter adapter = (AccountRecyclerViewAdapter) listView.getAdapter();
				boolean undoOn = adapter.isUndoOn();
				if (undoOn) {
					adapter.pendingRemoval(swipedPosition);
				}
				else {
					adapter.remove(swipedPosition);
				}
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
				// Returning false rejects every move, matching the zero drag directions.
				return false;
			}

			@Override
			public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
				View itemView = viewHolder.itemView;

				// -1 is RecyclerView.NO_POSITION, meaning the row is no longer bound to an adapter
				// item, so nothing is drawn for it.
				if (viewHolder.getAdapterPosition() == -1) {
					return;
				}

				// The drawables are built lazily on the first draw, using the fragment's activity
				// for the icon and the margin.
				if (!this.initiated) {
					this.init();
				}

				// draw red background
				this.background.setBounds(itemView.getRight() + (int) dX,
						itemView.getTop(), itemView.getRight(), itemView.getBottom());
				// The bounds run from right + dX to the right edge. A left swipe has a negative
				// dX, so with right 1080 and dX -300 the red strip covers 780 to 1080.
				this.background.draw(c);

				// draw x mark
				int itemHeight = itemView.getBottom() - itemView.getTop();
				int intrinsicWidth = this.xMark.getIntrinsicWidth();
				int intrinsicHeight = this.xMark.getIntrinsicWidth();

				// With right 1080, a margin of 16 and an icon of 24, the icon spans 1040 to 1064;
				// for a row 100 tall, its top is (100 - 24) / 2 = 38 below the row top.
				int xMarkLeft = itemView.getRight() - this.xMarkMargin - intrinsicWidth;
				int xMarkRight = itemView.getRight() - this.xMarkMargin;
				int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
				int xMarkBottom = xMarkTop + intrinsicHeight;
				this.xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

				this.xMark.draw(c);

				// super applies the dX translation to the row itself.
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
			}

			private void init() {
				this.background = new ColorDrawable(Color.RED);
				this.xMark = ContextCompat.getDrawable(CustomerIdentitySelectionFragment.this.getActivity(), R.drawable.ic_delete_24dp);
				this.xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

				Resources resources = CustomerIdentitySelectionFragment.this.getActivity().getResources();
				float test = resources.getDimension(R.dimen.ic_delete_margin);

				// The dimension arrives in pixels as a float and is truncated to whole pixels.
				this.xMarkMargin = (int) test;
				this.initiated = true;
			}
		};

		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
		itemTouchHelper.attachToRecyclerView(this.getListView());
	}

	private void setupAnimationDecoratorHelper() {
		RecyclerView listView = this.getListView();
		if (listView == null) {
			return;
		}

		// An ItemDecoration's onDraw paints before the children, so the red shows only where no
		// row currently covers the list.
		listView.addItemDecoration(new RecyclerView.ItemDecoration() {

			Drawable background;
			boolean initiated;

			private void init() {
				this.background = new ColorDrawable(Color.RED);
				this.initiated = true;
			}

			@Override
			public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
				if (!this.initiated) {
					this.init();
				}

				// only if animation is in progress
				if (parent.getItemAnimator().isRunning()) {

					// some items might be animating down and some items might be animating up to close the gap left by the removed item
					// this is not exclusive, both movement can be happening at the same time

					// find first child with translationY > 0
					// and last one with translationY < 0
					// we're after a rect that is not covered in recycler-view views at this point in time
					View lastViewComingDown = null;
					View firstViewComingUp = null;

					// this is fixed
					int left = 0;
					// Only the vertical extent of the gap has to be worked out; the strip always
					// spans the full width.
					int right = parent.getWidth();

					// this we need to find out
					int top = 0;
					int bottom = 0;

					// find relevant translating views
					int childCount = parent.getLayoutManager().getChildCount();

					// A negative translationY means a row sits above its final place and is moving
					// down. The loop keeps the last such row and the first row with a positive
					// translationY.
					for (int i = 0; i < childCount; i++) {
						View child = parent.getLayoutManager().getChildAt(i);
						if (child.getTranslationY() < 0) {
							// view is coming down
							lastViewComingDown = child;
						}
						else if (child.getTranslationY() > 0) {
							// view is coming up
							if (firstViewComingUp == null) {
								firstViewComingUp = child;
							}
						}
					}

					// Example: the last row moving down has bottom 300 and translationY -100, and
					// the first row moving up has top 500 and translationY 150, so the red fills
					// 200 to 650.
					if (lastViewComingDown != null && firstViewComingUp != null) {
						// views are coming down AND going up to fill the void
						top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
						bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
					}
					else if (lastViewComingDown != null) {
						// views are going down to fill the void
						top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
						// Example: bottom 300 with translationY -100 gives a strip from 200 to
						// 300.
						bottom = lastViewComingDown.getBottom();
					}
					else if (firstViewComingUp != null) {
						// views are coming up to fill the void
						top = firstViewComingUp.getTop();
						bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
					}

					// When no translating rows are found, top and bottom stay 0 and the strip is
					// empty.
					this.background.setBounds(left, top, right, bottom);
					this.background.draw(c);
				}

				super.onDraw(c, parent, state);
			}
		});
	}
}
