/*
 * Shows a dialog laid out to fill the screen over the channel details activity. It lists the
 * channels of one group and lets the user step between groups or channels and pick a sort order
 * for each group. In manual mode the user reorders channels by touch drag or D-pad, and the dialog
 * can also open a program guide for one channel inside itself. onCreateDialog builds the window
 * and onCreateView inflates the binding; onActivityCreated then wires listeners, the view model
 * and the drag helper before refreshList builds an adapter and asks the view model to load the
 * group. The view model's channel and loading streams feed updateChannels and onLoadingChanged,
 * which either opens the guide for a channel passed to newInstance or restores focus to the list.
 * The guide is a child fragment, and a non-null channelFragment is what key, navigation and
 * neighbor handling treat as the guide being shown.
 */
package com.fenvivan.ottplah.channelSort;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.adapter.ChannelListAdapter;
import com.fenvivan.ottplah.adapter.ChannelRecyclerAdapter;
import com.fenvivan.ottplah.binding.PopupChannelListBinding;
import com.fenvivan.ottplah.channelDetails.ChannelDetailsActivity;
import com.fenvivan.ottplah.channelList.ChannelListViewModel;
import com.fenvivan.ottplah.dialogs.ChannelOptionsDialog;
import com.fenvivan.ottplah.dialog.CustomDialogFragment;
import com.fenvivan.ottplah.epgsetup.PlaylistLoader;
import com.fenvivan.ottplah.groups.Group;
import com.fenvivan.ottplah.guide.ProgramGuideFragment;
import com.fenvivan.ottplah.touch.ChannelDragHelper;
import com.fenvivan.ottplah.touch.StartDragListener;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelListUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.DensityScaler;
import com.fenvivan.ottplah.utils.DensityUtils;
import com.fenvivan.ottplah.utils.SystemUiHelper;
import com.fenvivan.ottplah.utils.decoration.SkipLastDivider;
import com.fenvivan.ottplah.utils.layoutManager.CenterLinearLayoutManager;
import com.fenvivan.ottplah.SwipeGestureListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ChannelSortDialog extends DialogFragment implements SearchView.OnQueryTextListener,
        ChannelRecyclerAdapter.ChannelKeyListener,
        StartDragListener {

    /**
     * Host activity, cast from getActivity in onCreate; most helpers read its isFullscreen flag
     * and use it as their Context.
     */
    private ChannelDetailsActivity channelDetailsActivity;

    /**
     * Set in onCreateView and nulled at the end of onDestroyView, so any callback that can run
     * after the view is gone must check it.
     */
    private PopupChannelListBinding binding;

    /**
     * Program guide child fragment; non-null exactly while the guide is shown, which is what
     * isChannelDetailShown reports.
     */
    private ProgramGuideFragment channelFragment;

    private ChannelListViewModel viewModel;

    private ChannelListAdapter adapter;

    private SearchView searchView;

    private Dialog dialog;

    /**
     * Channel whose guide is shown or about to be shown; moveToNeighbor replaces it as the user
     * steps, and closeChannelDetail clears it.
     */
    public Channel currentChannel;

    /**
     * Group whose channels are listed; its name keys the stored sort mode, the manual order and
     * the view model load.
     */
    private Group currentGroup;

    /**
     * Stays null until loadGroups returns on the io thread; until then group stepping only shows a
     * toast.
     */
    private List<Group> groupList;

    /**
     * True when newInstance got a channel: the dialog then opens straight on that channel's guide,
     * and closing the guide dismisses the whole dialog instead of returning to the list.
     */
    private boolean hasInitialChannel;

    /**
     * Snapshot of the adapter's items taken when the guide opens, used to step to the previous or
     * next channel while the guide is shown.
     */
    private List<Channel> channelList;

    /**
     * Set by a long back press so the next onBackPressed call is swallowed once instead of closing
     * the dialog.
     */
    private boolean suppressBack;

    /**
     * Looked up again each time the sorting menu is inflated; updateSortIcons returns early while
     * any of the sort items is still null.
     */
    private MenuItem sortChannelItem;
    private MenuItem sortOriginalItem;
    private MenuItem sortAscendingItem;
    private MenuItem sortDescendingItem;
    private MenuItem sortAdaptiveItem;
    private MenuItem sortManualItem;

    private ItemTouchHelper itemTouchHelper;

    /**
     * Adapter for the manual sort recycler; refreshList rebuilds it only in manual mode, so it
     * keeps the last instance otherwise.
     */
    private ChannelRecyclerAdapter manualAdapter;

    /**
     * Assigned only in manual mode by configureRecycler; handleKey uses it to keep the focused row
     * centered.
     */
    private RecyclerView.LayoutManager layoutManager;

    private ChannelDragHelper dragHelper;

    /**
     * Second condition of isManualSortMode besides a stored sort of 4; saveChannelOrder clears it
     * through setSortingActive(false).
     */
    private boolean editSortingActive;

    /**
     * Holds the subscriptions from loadGroups and saveChannelOrder: onDestroyView clears them and
     * onDestroy disposes them for good.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Carries the delayed loading spinner; uiHandler carries the arrow tint reset, and only the
     * latter is flushed in onDestroyView.
     */
    private final Handler handler = new Handler();
    /**
     * Runs 500 ms after loading starts, so the spinner background only shows when loading takes
     * longer than that. The binding check covers a post that lands after the view is torn down,
     * because onDestroyView sets binding to null.
     */
    private final Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (binding != null) {
                binding.loadingSpinnerBackground.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Registered while loading is on, for the local "channel_item_loaded" broadcast; any such
     * broadcast ends the loading state through the view model, which then reaches
     * onLoadingChanged(false).
     */
    private final BroadcastReceiver channelLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (viewModel != null) {
                viewModel.hideLoading();
            }
        }
    };
    private final Handler uiHandler = new Handler();

    /**
     * Opens the options dialog for the pressed row, passing the adapter and empty view so that
     * dialog can act on the list; returning true keeps the press from also counting as a click.
     */
    private boolean onChannelLongClick(AdapterView<?> parent, View view, int position, long id) {
        Channel channel = adapter.getItem(position);
        ChannelOptionsDialog.newInstance(channelDetailsActivity,
                        currentGroup.getName(),
                        channel,
                        adapter,
                        binding.emptyView,
                        channelDetailsActivity.isFullscreen).
                show(getChildFragmentManager(), null);
        return true;
    }

    private void onForwardClick(View view) {
        moveToNeighbor(true);
    }

    private void onBackwardClick(View view) {
        moveToNeighbor(false);
    }

    /**
     * Reads the groups on the io thread (subscribeOn in loadGroups); a disposed emitter drops the
     * result so nothing lands after teardown.
     */
    private void fillGroups(SingleEmitter emitter) {
        if (!emitter.isDisposed()) {
            emitter.onSuccess(ChannelListUtils.getGroups(channelDetailsActivity));
        }
    }

    /**
     * Back is handled in priority order: an open search is closed first, then the guide, then
     * manual mode asks about saving, and only a long press falls through to focusing the toolbar.
     * A short back press outside these cases returns false so the dialog's own back handling
     * closes it.
     */
    private boolean onDialogKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            if (binding.popupChannelListToolbar.hasExpandedActionView()) {
                clearSearch();
                return true;
            }
            if (isChannelDetailShown()) {
                // With an initial channel there is no list behind the guide to go back to, so the
                // whole dialog closes.
                if (hasInitialChannel) {
                    dismiss();
                } else {
                    closeChannelDetail();
                }
                return true;
            }
            if (isManualSortMode()) {
                // Manual mode isn't left directly; the "sorting_save" popup decides whether the
                // new order is kept.
                CustomDialogFragment popup = new CustomDialogFragment(2);
                popup.show(getParentFragmentManager(), "sorting_save");
                return true;
            }
            //Handle long press
            if (event.isLongPress()) {
                suppressBack = true;
                binding.popupChannelListToolbar.requestFocus();
                return true;
            }
        }
        // While the toolbar has focus, left and right move between its items; otherwise they step
        // to the previous or next group, or channel when the guide is shown. In manual mode
        // moveToNeighbor returns at once, but the key is still consumed.
        if (!binding.popupChannelListToolbar.hasFocus()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                moveToNeighbor(false);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                moveToNeighbor(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Flags of 0 mean the system bars were made visible; in fullscreen they are hidden again,
     * except while the search field has focus and the keyboard may be up.
     */
    private void onUiVisibilityChanged(int flags) {
        if (channelDetailsActivity.isFullscreen && flags == 0) {
            if (searchView != null && !searchView.hasFocus()) {
                SystemUiHelper.setImmersiveMode(dialog);
            }
        }
    }

    /**
     * The window is created not focusable in onCreateDialog. Focus is given back once it is shown.
     */
    private void onDialogShow(DialogInterface dialogInterface) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Stores the manual adapter's current row order under the current group's name; runs on the io
     * thread from saveChannelOrder.
     */
    private void saveSorting(CompletableEmitter emitter) {
        if (!emitter.isDisposed()) {
            AppSettings.setManualSortIds(manualAdapter.getItems(), currentGroup.getName());
            emitter.onComplete();
        }
    }

    /**
     * A null list is ignored. Otherwise the empty view follows the list size and the channels go
     * to whichever adapter the current mode shows; restoreState(null) is called only for the
     * normal adapter.
     */
    private void updateChannels(List<Channel> channels) {
        if (channels != null) {
            binding.emptyView.setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);
            if (isManualSortMode()) {
                manualAdapter.setChannels(channels);
            } else {
                adapter.setChannels(channels);
                adapter.restoreState(null);
            }
        }
    }

    /**
     * Loading on registers the broadcast receiver, schedules the spinner 500 ms out and hides both
     * lists. Loading off reverses each step and then either opens the initial channel's guide or
     * shows the list again with focus. Example: a load that ends after 300 ms removes the pending
     * runnable, so the spinner never appears.
     */
    private void onLoadingChanged(Boolean isLoading) {
        if (isLoading != null) {
            if (isLoading) {
                LocalBroadcastManager.getInstance(dialog.getContext()).registerReceiver(
                        channelLoadedReceiver,
                        new IntentFilter("channel_item_loaded"));
                handler.postDelayed(showLoadingRunnable, 500);
                binding.emptyView.setVisibility(View.GONE);
                hideChannelListForDetail();
            } else {
                LocalBroadcastManager.getInstance(dialog.getContext()).unregisterReceiver(channelLoadedReceiver);
                handler.removeCallbacks(showLoadingRunnable);
                binding.loadingSpinnerBackground.setVisibility(View.GONE);
                // The guide is only added while the activity is alive, since it commits a child
                // fragment transaction.
                if (hasInitialChannel && !channelDetailsActivity.isFinishing()) {
                    showChannelDetail(currentChannel);
                } else {
                    if (!isManualSortMode()) {
                        adapter.restoreState(null);
                    }
                    updateFocus();
                }
            }
        }
    }

    /**
     * Posted 300 ms after moveToNeighbor tints an arrow with the accent color, returning both
     * arrows to white.
     */
    private void resetIconTint() {
        binding.groupRightButton.setColorFilter(Color.WHITE);
        binding.groupLeftButton.setColorFilter(Color.WHITE);
    }

    /**
     * Stored sort values map to menu items as 0 descending, 1 ascending, 2 original, 3 adaptive
     * and 4 manual, matching the values onMenuItemClick saves; the matching item gets the accept
     * icon and the others the off icon. A value outside 0 to 4 leaves the icons as they are.
     */
    private void updateSortIcons() {
        if (sortOriginalItem == null
                || sortAscendingItem == null
                || sortDescendingItem == null
                || sortAdaptiveItem == null
                || sortManualItem == null) {
            return;
        }
        switch (ChannelState.getChannelListSorting(currentGroup.getName())) {
            case 0:
                sortOriginalItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortAscendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortDescendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept));
                sortAdaptiveItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortManualItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                break;
            case 1:
                sortOriginalItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortAscendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept));
                sortDescendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortAdaptiveItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortManualItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                break;
            case 2:
                sortOriginalItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept));
                sortAscendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortDescendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortAdaptiveItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortManualItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                break;
            case 3:
                sortOriginalItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortAscendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortDescendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortAdaptiveItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept));
                sortManualItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                break;
            case 4:
                sortOriginalItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortAscendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortDescendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortAdaptiveItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortManualItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept));
                break;
        }
        // With the setting off, the manual title is drawn in half white; tapping the item then
        // only shows a toast in onMenuItemClick.
        if (!AppSettings.isPlaylistRefactoringEnabled()) {
            MenuItem reference = sortManualItem;
            reference.setTitle(AppUtils.createColoredSpannable(reference.getTitle().toString(),
                    0, sortManualItem.getTitle().length(),
                    getResources().getColor(R.color.colorWhiteHalf)));
        }
    }

    /**
     * Fire and forget: the result only sets groupList, and errors are printed while groupList
     * stays null.
     */
    private void loadGroups() {
        Single.<List<Group>>create(this::fillGroups)
                .subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<List<Group>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onSuccess(List<Group> groups) {
                        groupList = groups;
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Picks padding in dp by device and orientation, given as start, top, end, bottom. Tablet
     * portrait 4, 96, 4, 96 and landscape 64 on all sides; TV 32 on all sides in either
     * orientation; other devices portrait 4, 64, 4, 64 and landscape 64, 32, 64, 32. An
     * orientation that is neither portrait nor landscape leaves the padding unchanged except on
     * TV.
     */
    private void applyDialogPadding(int orientation) {
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (AppUtils.isTablet(dialog.getContext())) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                window.getDecorView().setPaddingRelative(DensityUtils.dpToPx(dialog.getContext(), 4),
                        DensityUtils.dpToPx(dialog.getContext(), 96),
                        DensityUtils.dpToPx(dialog.getContext(), 4),
                        DensityUtils.dpToPx(dialog.getContext(), 96));
            }
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                window.getDecorView().setPaddingRelative(DensityUtils.dpToPx(dialog.getContext(), 64),
                        DensityUtils.dpToPx(dialog.getContext(), 64),
                        DensityUtils.dpToPx(dialog.getContext(), 64),
                        DensityUtils.dpToPx(dialog.getContext(), 64));
            }
        } else if (AppUtils.isTvDevice(dialog.getContext())) {
            window.getDecorView().setPaddingRelative(DensityUtils.dpToPx(dialog.getContext(), 32),
                    DensityUtils.dpToPx(dialog.getContext(), 32),
                    DensityUtils.dpToPx(dialog.getContext(), 32),
                    DensityUtils.dpToPx(dialog.getContext(), 32));
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                window.getDecorView().setPaddingRelative(DensityUtils.dpToPx(dialog.getContext(), 4),
                        DensityUtils.dpToPx(dialog.getContext(), 64),
                        DensityUtils.dpToPx(dialog.getContext(), 4),
                        DensityUtils.dpToPx(dialog.getContext(), 64));
            }
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                window.getDecorView().setPaddingRelative(DensityUtils.dpToPx(dialog.getContext(), 64),
                        DensityUtils.dpToPx(dialog.getContext(), 32),
                        DensityUtils.dpToPx(dialog.getContext(), 64),
                        DensityUtils.dpToPx(dialog.getContext(), 32));
            }
        }
    }

    /**
     * The mode is stored before anything else, so isManualSortMode and updateSortIcons already see
     * it. Manual mode (4) first shows the "sorting_edit" popup instead of reloading.
     */
    private void saveSortMode(int sortMode) {
        ChannelState.setChannelListSorting(currentGroup.getName(), sortMode);
        if (sortMode == 4) {
            CustomDialogFragment popup = new CustomDialogFragment(2);
            popup.show(getParentFragmentManager(), "sorting_edit");
        } else {
            refreshList();
        }
    }

    /**
     * Clears the initial-channel state too, so after this the dialog behaves like one opened on
     * the group list. Nothing happens without a shown guide or while the activity is finishing.
     */
    private void closeChannelDetail() {
        if (channelFragment != null
                && channelDetailsActivity != null
                && !channelDetailsActivity.isFinishing()) {
            hasInitialChannel = false;
            currentChannel = null;
            channelList = null;
            if (channelFragment != null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.remove(channelFragment);
                transaction.commit();
                channelFragment = null;
                // Restores the group title, the full toolbar menu and list focus that
                // showChannelDetail had replaced.
                setTitleForGroup(currentGroup.getName());
                clearSearch();
                updateToolbarMenu();
                adapter.notifyDataSetChanged();
                updateFocus();
            }
        }
    }

    private void setTitleForGroup(String groupTitle) {
        binding.popupChannelListToolbar.setTitle(
                AppUtils.resolveGroupName(channelDetailsActivity, AppUtils.trimToEmpty(groupTitle)));
    }

    /**
     * Without a searchView (menu not inflated yet, or manual mode) there is nothing to clear.
     */
    private void clearSearch() {
        if (searchView != null) {
            searchView.setQuery("", false);
            binding.popupChannelListToolbar.collapseActionView();
        }
    }

    /**
     * Pausing and then releasing the old adapters resets any loading they are doing before they are
     * replaced. A new adapter is built on each call, and then the view model reloads the group.
     */
    private void refreshList() {
        if (adapter != null) {
            adapter.pauseLoading();
            adapter.releaseLoading();
        }
        if (manualAdapter != null) {
            manualAdapter.pauseLoading();
            manualAdapter.releaseLoading();
        }
        // Runs before the adapter is set so the manual recycler has its layout manager and a
        // single divider.
        configureRecycler();
        if (isManualSortMode()) {
            manualAdapter = new ChannelRecyclerAdapter(channelDetailsActivity,
                    currentGroup.getName(), this, this);
            binding.sortChannelList.setHasFixedSize(true);
            binding.sortChannelList.setNestedScrollingEnabled(false);
            binding.sortChannelList.setAdapter(manualAdapter);
            dragHelper.setAdapter(manualAdapter);
            // ItemTouchHelper ignores a repeat attach to the same recycler, so detaching first
            // makes it set up again against the new adapter.
            itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper.attachToRecyclerView(binding.sortChannelList);
        } else {
            adapter = new ChannelListAdapter(
                    channelDetailsActivity,
                    currentGroup.getName(),
                    0,
                    binding.channelList);
            binding.channelList.setAdapter(adapter);
        }
        // observeViewModel can leave viewModel null if creating it threw; the new adapter then
        // stays without data.
        if (viewModel != null) {
            viewModel.loadChannels(currentGroup.getName());
        }
    }

    /**
     * Normal mode uses the plain list and needs nothing here. Removing all decorations first keeps
     * dividers from piling up when the list is refreshed again and again.
     */
    private void configureRecycler() {
        if (isManualSortMode()) {
            while (binding.sortChannelList.getItemDecorationCount() > 0) {
                binding.sortChannelList.removeItemDecorationAt(0);
            }
            binding.sortChannelList.addItemDecoration(
                    new SkipLastDivider(channelDetailsActivity, LinearLayout.VERTICAL, true));
            layoutManager = new CenterLinearLayoutManager(channelDetailsActivity);
            binding.sortChannelList.setLayoutManager(layoutManager);
        }
    }

    /**
     * Must run before the first refreshList, which hands the manual adapter to dragHelper and
     * attaches itemTouchHelper.
     */
    private void initDrag() {
        dragHelper = new ChannelDragHelper();
        itemTouchHelper = new ItemTouchHelper(dragHelper);
    }

    /**
     * A null channel opens the group list; a non-null one makes the dialog open on that channel's
     * guide once loading ends.
     */
    public static ChannelSortDialog newInstance(Channel channel) {
        ChannelSortDialog fragment = new ChannelSortDialog();
        fragment.setChannelArg(channel);
        return fragment;
    }

    /**
     * Both observers are tied to this fragment's lifecycle, not the view's; any failure is printed
     * and leaves viewModel as it was.
     */
    private void observeViewModel() {
        try {
            viewModel = new ViewModelProvider(this).get(ChannelListViewModel.class);
            viewModel.getChannels().observe(this, this::updateChannels);
            viewModel.getLoading().observe(this, this::onLoadingChanged);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The toolbar is rebuilt from scratch on each mode change: manual mode shows only save, the
     * guide shows only a navigation icon, and the list shows the sorting and search menu. Icons
     * differ on TV, where a close icon appears only for a guide opened from the list.
     */
    @SuppressLint("RestrictedApi")
    private void updateToolbarMenu() {
        binding.popupChannelListToolbar.getMenu().clear();
        if (isManualSortMode()) {
            binding.popupChannelListToolbar.inflateMenu(R.menu.save_item);
            binding.popupChannelListToolbar.setNavigationIcon(R.drawable.ic_24_close);
        } else if (isChannelDetailShown() || hasInitialChannel) {
            if (hasInitialChannel) {
                if (AppUtils.isTvDevice(channelDetailsActivity)) {
                    binding.popupChannelListToolbar.setNavigationIcon(null);
                } else {
                    binding.popupChannelListToolbar.setNavigationIcon(R.drawable.ic_24_close);
                }
            } else {
                if (AppUtils.isTvDevice(channelDetailsActivity)) {
                    binding.popupChannelListToolbar.setNavigationIcon(R.drawable.ic_24_close);
                } else {
                    binding.popupChannelListToolbar.setNavigationIcon(R.drawable.ic_24_arrow_back);
                }
            }
        } else {
            binding.popupChannelListToolbar.inflateMenu(R.menu.sorting_menu);
            if (AppUtils.isTvDevice(channelDetailsActivity)) {
                binding.popupChannelListToolbar.setNavigationIcon(null);
            } else {
                binding.popupChannelListToolbar.setNavigationIcon(R.drawable.ic_24_close);
            }

            MenuItem searchMenuItem;
            // Items are fetched from the freshly inflated menu, so the fields always point at the
            // current menu's items.
            if (binding.popupChannelListToolbar.getMenu() != null) {
                Menu menu = binding.popupChannelListToolbar.getMenu();
                sortChannelItem = menu.findItem(R.id.sort_channel);
                sortOriginalItem = menu.findItem(R.id.sort_original);
                sortAscendingItem = menu.findItem(R.id.sort_ascending);
                sortDescendingItem = menu.findItem(R.id.sort_descending);
                sortAdaptiveItem = menu.findItem(R.id.sort_adaptive);
                sortManualItem = menu.findItem(R.id.sort_manual);
                searchMenuItem = menu.findItem(R.id.search_channel);
                updateSortIcons();
                SearchManager searchManager = (SearchManager) channelDetailsActivity.getSystemService(Context.SEARCH_SERVICE);
                searchView = (SearchView) searchMenuItem.getActionView();
                // MenuBuilder is a restricted AppCompat class (hence the lint suppression);
                // setOptionalIconsVisible makes the accept icons show in the overflow.
                if (menu instanceof MenuBuilder) {
                    MenuBuilder m = (MenuBuilder) menu;
                    m.setOptionalIconsVisible(true);
                }
                if (searchManager != null) {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(channelDetailsActivity.getComponentName()));
                }
                searchView.setIconifiedByDefault(false);
                searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                searchView.setSubmitButtonEnabled(false);
                searchView.setOnQueryTextListener(this);
                searchView.setQueryHint(getString(R.string.app_search_channels));
                searchView.setOnQueryTextFocusChangeListener(this::onSearchFocusChanged);
                ((ImageView) searchView.findViewById(R.id.search_close_btn)).setFocusable(false);
                TextView searchTextView = searchView.findViewById(R.id.search_src_text);
                searchTextView.setOnKeyListener(this::onSearchKey);

                searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Hide the sort item while searching
                        sortChannelItem.setVisible(false);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Show the sort item again
                        sortChannelItem.setVisible(true);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * An empty normal list gives focus to the container so D-pad focus has somewhere to land. Then
     * the list for the current mode is shown and focused while the other is hidden.
     */
    private void updateFocus() {
        if (adapter != null && adapter.getItems().isEmpty()) {
            binding.popupChannelListContainer.setFocusable(true);
            binding.popupChannelListContainer.requestFocus();
        } else {
            binding.popupChannelListContainer.setFocusable(false);
        }
        if (isManualSortMode()) {
            binding.channelList.setVisibility(View.INVISIBLE);
            binding.sortChannelList.setVisibility(View.VISIBLE);
            binding.sortChannelList.requestFocus();
        } else {
            binding.channelList.setVisibility(View.VISIBLE);
            binding.sortChannelList.setVisibility(View.GONE);
            binding.channelList.requestFocus();
        }
    }

    /**
     * Called while loading and when the guide opens. The container takes focus only if no guide is
     * there to hold it.
     */
    private void hideChannelListForDetail() {
        if (!isChannelDetailShown()) {
            binding.popupChannelListContainer.setFocusable(true);
            binding.popupChannelListContainer.requestFocus();
        }
        if (isManualSortMode()) {
            binding.channelList.setVisibility(View.INVISIBLE);
            binding.sortChannelList.setVisibility(View.INVISIBLE);
        } else {
            binding.channelList.setVisibility(View.INVISIBLE);
            binding.sortChannelList.setVisibility(View.GONE);
        }
    }

    /**
     * Only a non-null channel sets the initial-channel state; otherwise the defaults (no initial
     * channel) stay.
     */
    private void setChannelArg(Channel currentChannel) {
        if (currentChannel != null) {
            this.hasInitialChannel = true;
            this.currentChannel = currentChannel;
        }
    }

    @SuppressLint({"RestrictedApi", "ClickableViewAccessibility"})
    private void setupListeners() {
        // The arrows react to clicks and taps but stay out of D-pad focus; on D-pad, left and
        // right are handled in onDialogKey instead.
        binding.groupLeftButton.setFocusable(false);
        binding.groupRightButton.setFocusable(false);
        binding.groupLeftButton.setClickable(true);
        binding.groupRightButton.setClickable(true);
        // In right-to-left layouts the two arrows swap listeners, so each arrow's action follows
        // its on-screen side.
        if (AppUtils.isRtlLayout(channelDetailsActivity)) {
            binding.groupLeftButton.setOnClickListener(this::onForwardClick);
            binding.groupRightButton.setOnClickListener(this::onBackwardClick);
        } else {
            binding.groupLeftButton.setOnClickListener(this::onBackwardClick);
            binding.groupRightButton.setOnClickListener(this::onForwardClick);
        }
        binding.popupChannelListToolbar.setNavigationOnClickListener(this::onNavigationClick);
        binding.popupChannelListToolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        binding.channelList.setOnItemClickListener(this::onChannelClick);
        binding.channelList.setOnItemLongClickListener(this::onChannelLongClick);
        // Returning false from onTouch lets the list still handle taps, long presses and scrolls
        // while the detector watches for flings. A fling to the left steps forward, one to the
        // right steps back.
        binding.channelList.setOnTouchListener(new View.OnTouchListener() {

            private final GestureDetectorCompat gestureDetector =
                    new GestureDetectorCompat(channelDetailsActivity, new SwipeGestureListener() {
                        @Override
                        public boolean onFlingDirection(SwipeDirection direction) {
                            if (direction == SwipeDirection.left) {
                                moveToNeighbor(true);
                            }
                            if (direction == SwipeDirection.right) {
                                moveToNeighbor(false);
                            }
                            return true;
                        }
                    });

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });
    }

    /**
     * Focus in the search field applies different immersive flags while it has focus, and leaving
     * it restores immersive mode; both only in fullscreen.
     */
    private void onSearchFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            if (channelDetailsActivity.isFullscreen) {
                SystemUiHelper.applyImmersiveFlags(channelDetailsActivity, dialog);
            }
        } else {
            if (channelDetailsActivity.isFullscreen) {
                SystemUiHelper.setImmersiveMode(dialog);
            }
        }
    }

    /**
     * Enter or center in the search text toggles the soft keyboard instead of submitting; the key
     * up is not consumed.
     */
    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                InputMethodManager imm = (InputMethodManager) channelDetailsActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors the back key order in onDialogKey, without the search and long press cases.
     */
    private void onNavigationClick(View view) {
        if (isChannelDetailShown()) {
            if (hasInitialChannel) {
                dismiss();
            } else {
                closeChannelDetail();
            }
        } else if (isManualSortMode()) {
            CustomDialogFragment popup = new CustomDialogFragment(2);
            popup.show(getParentFragmentManager(), "sorting_save");
        } else {
            // Goes through the dialog's onBackPressed, so a pending suppressBack would also
            // swallow this tap.
            dialog.onBackPressed();
        }
    }

    /**
     * Each sort item sets the icons at once, then saveSortMode stores its value and reloads.
     * Manual sort is gated by the setting and otherwise only shows the premium toast.
     */
    private boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                saveChannelOrder();
                return true;
            case R.id.sort_original:
                sortOriginalItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept));
                sortAscendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortDescendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortAdaptiveItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortManualItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                saveSortMode(2);
                return true;
            case R.id.sort_ascending:
                sortOriginalItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortAscendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept));
                sortDescendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortAdaptiveItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortManualItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                saveSortMode(1);
                return true;
            case R.id.sort_descending:
                sortOriginalItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortAscendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortDescendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept));
                sortAdaptiveItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortManualItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                saveSortMode(0);
                return true;
            case R.id.sort_adaptive:
                sortOriginalItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortAscendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortDescendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                sortAdaptiveItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept));
                sortManualItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                saveSortMode(3);
                return true;
            case R.id.sort_manual:
                if (AppSettings.isPlaylistRefactoringEnabled()) {
                    sortOriginalItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                    sortAscendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                    sortDescendingItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                    sortAdaptiveItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept_off));
                    sortManualItem.setIcon(ContextCompat.getDrawable(channelDetailsActivity, R.drawable.ic_24_accept));
                    saveSortMode(4);
                } else {
                    AppUtils.showToast(dialog.getContext(),
                            getString(R.string.available_only_in_premium),
                            Toast.LENGTH_SHORT);
                }
                return true;
        }
        return false;
    }

    /**
     * Hands the adapter's current items to the activity as its channel list before playing, then
     * closes the dialog.
     */
    private void onChannelClick(AdapterView<?> parent, View view, int position, long id) {
        Channel channel = adapter.getItem(position);
        channelDetailsActivity.channelList = adapter.getItems();
        channelDetailsActivity.playChannel(channel, currentGroup, false);
        dismiss();
    }

    /**
     * The dialog does not outlive its host being paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }

    /**
     * The window starts not focusable and onDialogShow clears that flag. This order has to stay
     * the same. requestFeature must come before content is set, and content is set in onActivityCreated.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overrides onBackPressed so the release after a long back press can be swallowed once
        // through suppressBack.
        dialog = new Dialog(channelDetailsActivity, getTheme()) {
            @Override
            public void onBackPressed() {
                if (!suppressBack) {
                    super.onBackPressed();
                } else {
                    suppressBack = false;
                }
            }
        };
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            if (channelDetailsActivity.isFullscreen) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // Also rerun in onConfigurationChanged with the new orientation.
            applyDialogPadding(getResources().getConfiguration().orientation);
            if (channelDetailsActivity.isFullscreen) {
                SystemUiHelper.setImmersiveMode(dialog);
            } else {
                SystemUiHelper.applyImmersiveFlags(channelDetailsActivity, dialog);
            }
            // The key listener sees keys before the dialog's own handling, which is what lets
            // onDialogKey intercept back.
            dialog.setOnKeyListener(this::onDialogKey);
            dialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this::onUiVisibilityChanged);
            dialog.setOnShowListener(this::onDialogShow);
        }
        return dialog;
    }

    /**
     * In manual mode, CENTER or ENTER either drops a dragged row or picks one up. Picking up
     * passes the drag action as the state. Up and down without a drag keep the focused row
     * scrolled to the center.
     */
    @Override
    public boolean handleKey(int keyCode, KeyEvent event, RecyclerView.ViewHolder viewHolder) {
        // Read before any drag call so the scroll target is the row that got the key.
        int adapterPosition = viewHolder.getAdapterPosition();
        if (isManualSortMode() && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (dragHelper.isDragging()) {
                dragHelper.clearView(binding.sortChannelList, viewHolder);
            } else {
                dragHelper.onSelectedChanged(viewHolder, ItemTouchHelper.ACTION_STATE_DRAG);
            }
            // Returning true keeps the center or enter press from also activating the row.
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && !dragHelper.isDragging()) {
            layoutManager.smoothScrollToPosition(binding.sortChannelList, null, adapterPosition);
        }
        return false;
    }

    /**
     * Does nothing if a guide is already shown or the channel is null. The guide gets the list
     * container's current size in pixels, so it needs a laid-out view, and it is placed in
     * popupChannelListContainer over the hidden list. The toolbar and search then switch to guide
     * mode.
     */
    public void showChannelDetail(Channel channel) {
        if (channelFragment == null && channel != null) {
            int parentHeight = binding.listViewContainer.getHeight();
            int parentWidth = binding.listViewContainer.getWidth();
            currentChannel = channel;
            // Snapshot of the list used by moveToNeighbor to step between channels while the guide
            // is open.
            channelList = adapter.getItems();
            channelFragment = ProgramGuideFragment.newInstance(
                    channelDetailsActivity,
                    parentHeight,
                    parentWidth,
                    channel,
                    currentGroup,
                    ChannelState.getCurrentChannel().getName(),
                    ChannelState.getCurrentChannel().getSource());
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(binding.popupChannelListContainer.getId(), channelFragment);
            transaction.commit();
            setTitleForGroup(channel.getName());
            clearSearch();
            updateToolbarMenu();
            hideChannelListForDetail();
        }
    }

    /**
     * Focus is blocked in the sort list and moved to the progress view so no row can be moved
     * while saving. Completion of the write is delayed by 1 second and delivered on the main
     * thread; success leaves manual mode, and failure only hides the progress and shows a toast,
     * so manual mode stays on.
     */
    public void saveChannelOrder() {
        binding.sortChannelList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        binding.progressView.getRoot().setVisibility(View.VISIBLE);
        binding.progressView.progressViewTitle.setText(R.string.please_wait);
        binding.progressView.getRoot().requestFocus();
        Completable.create(this::saveSorting)
                .delay(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onComplete() {
                        binding.sortChannelList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        binding.progressView.getRoot().setVisibility(View.GONE);
                        setSortingActive(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        binding.sortChannelList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        binding.progressView.getRoot().setVisibility(View.GONE);
                        AppUtils.showToast(dialog.getContext(),
                                getString(R.string.error_something_went_wrong),
                                Toast.LENGTH_LONG);
                    }
                });
    }

    /**
     * The dialog exists by now (onCreateDialog) and binding exists (onCreateView). Listeners, the view model and the
     * drag helper must be ready before refreshList.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a window the content isn't set, but the later steps still run on the binding.
        if (dialog.getWindow() != null) {
            dialog.setContentView(binding.getRoot());
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setCanceledOnTouchOutside(true);
        }
        binding.loadingSpinnerBackground.setVisibility(View.GONE);
        setupListeners();
        observeViewModel();
        initDrag();
        // An initial channel titles the dialog with the channel's name, as showChannelDetail later
        // does; otherwise the group's name is used.
        setTitleForGroup(hasInitialChannel
                ? currentChannel.getName()
                : currentGroup.getName());
        if (AppUtils.isRtlLayout(dialog.getContext())) {
            binding.popupChannelListToolbar.setPopupTheme(R.style.AppTheme_PopupOverlay_RTL);
        } else {
            binding.popupChannelListToolbar.setPopupTheme(R.style.AppTheme_PopupOverlay_LTR);
        }
        updateToolbarMenu();
        refreshList();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Filters only the normal adapter and only once the search view has a nonzero width; returning
     * true marks the change as handled either way.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (searchView != null && searchView.getWidth() > 0) {
            adapter.getFilter().filter(newText);
        }
        return true;
    }

    /**
     * Hides the group arrows while editing, since moveToNeighbor returns early in manual mode
     * anyway. Then the toolbar and list are rebuilt for the new mode. This class itself calls it
     * only with false, from saveChannelOrder.
     */
    public void setSortingActive(boolean isActive) {
        editSortingActive = isActive;
        int visibility = isActive ? View.INVISIBLE : View.VISIBLE;
        binding.groupLeftButton.setVisibility(visibility);
        binding.groupRightButton.setVisibility(visibility);
        updateToolbarMenu();
        refreshList();
    }

    /**
     * Steps to the previous or next group when the group list is shown, or to the previous or next
     * channel when the guide is shown or the dialog opened on a channel. Both wrap around, and
     * right-to-left layouts flip the direction, so a call with false then moves forward and tints
     * the right arrow.
     */
    public void moveToNeighbor(boolean isForward) {
        if (isManualSortMode()) {
            return;
        }
        if (AppUtils.isRtlLayout(channelDetailsActivity)) {
            isForward = !isForward;
        }
        if (isForward) {
            binding.groupRightButton.setColorFilter(getResources().getColor(R.color.colorAccent));
        } else {
            binding.groupLeftButton.setColorFilter(getResources().getColor(R.color.colorAccent));
        }
        uiHandler.postDelayed(this::resetIconTint, 300);
        // Group mode example: with 3 groups and the current one at index 2, forward picks index 0;
        // with it at index 0, backward picks index 2.
        if (!isChannelDetailShown() && !hasInitialChannel) {
            Group neighbor = Group.builder().build();
            if (groupList != null) {
                for (int i = 0; i < groupList.size(); i++) {
                    if (groupList.get(i).getName().equals(currentGroup.getName())) {
                        if (isForward) {
                            neighbor = i == groupList.size() - 1 ? groupList.get(0) : groupList.get(i + 1);
                        } else {
                            neighbor = i == 0 ? groupList.get(groupList.size() - 1) : groupList.get(i - 1);
                        }
                        break;
                    }
                }
                // A neighbor whose name is empty is not applied. Otherwise the current group
                // changes and its sort icons and list are reloaded.
                if (!neighbor.getName().isEmpty()) {
                    currentGroup = neighbor;
                    setTitleForGroup(neighbor.getName());
                    clearSearch();
                    updateSortIcons();
                    refreshList();
                }
            } else {
                AppUtils.showToast(channelDetailsActivity,
                        getString(R.string.group_list_not_available),
                        Toast.LENGTH_LONG);
            }
        } else {
            // Channels match on both name and source, so two entries with the same name from
            // different sources stay apart.
            if (currentChannel != null && channelList != null) {
                Channel neighbor;
                for (int i = 0; i < channelList.size(); i++) {
                    if (channelList.get(i).getName().equals(currentChannel.getName())
                            && channelList.get(i).getSource().equals(currentChannel.getSource())) {
                        if (isForward) {
                            neighbor = i == channelList.size() - 1 ? channelList.get(0) : channelList.get(i + 1);
                        } else {
                            // Backward example: at i = 0 with 5 channels, index becomes 5 and the
                            // neighbor is item 4; at i = 3 the neighbor is item 2.
                            int index = i == 0 ? channelList.size() : i;
                            neighbor = channelList.get(index - 1);
                        }
                        currentChannel = neighbor;
                        break;
                    }
                }
                // The guide is only told to load when it exists; with no match currentChannel is
                // unchanged and the same guide reloads.
                if (currentChannel != null && channelFragment != null) {
                    setTitleForGroup(currentChannel.getName());
                    channelFragment.loadGuide(currentChannel);
                }
            } else {
                AppUtils.showToast(channelDetailsActivity,
                        getString(R.string.channel_list_not_available),
                        Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Density and action bar size can change with the configuration, so padding, toolbar height
     * and the list's top margin, kept equal to the toolbar height, are recomputed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DensityScaler.applyDensity(dialog.getContext());
        applyDialogPadding(newConfig.orientation);
        ConstraintLayout.LayoutParams toolbarParams = (ConstraintLayout.LayoutParams) binding.popupChannelListToolbar.getLayoutParams();
        toolbarParams.height = AppUtils.getActionBarSize(dialog.getContext());
        binding.popupChannelListToolbar.setMinimumHeight(toolbarParams.height);
        ConstraintLayout.LayoutParams listParams = (ConstraintLayout.LayoutParams) binding.listViewContainer.getLayoutParams();
        listParams.topMargin = AppUtils.getActionBarSize(dialog.getContext());
    }

    /**
     * Closing the guide also resets the initial-channel state. isSorting on the activity is
     * cleared and the trimming paused in onCreate restarts; none of this runs while the activity
     * is finishing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (channelDetailsActivity != null && !channelDetailsActivity.isFinishing()) {
            closeChannelDetail();
            channelDetailsActivity.isSorting = false;
            PlaylistLoader.restartTrimming(channelDetailsActivity);
        }
    }

    /**
     * Needs both a stored sort of 4 for the current group and active editing, so choosing manual
     * sort alone still shows the normal list.
     */
    public boolean isManualSortMode() {
        return ChannelState.getChannelListSorting(currentGroup.getName()) == 4
                && editSortingActive;
    }

    /**
     * Trimming is paused for the dialog's lifetime and resumed in onDismiss. Without a host
     * activity the dialog shows an error toast, when it can, and closes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            channelDetailsActivity = (ChannelDetailsActivity) getActivity();
            currentGroup = ChannelState.getCurrentGroup();
            PlaylistLoader.stopTrimming();
            loadGroups();
        } else {
            if (getContext() != null) {
                AppUtils.showToast(getContext(),
                        getResources().getString(R.string.error_something_went_wrong),
                        Toast.LENGTH_LONG);
            }
            dismiss();
        }
    }

    public boolean isChannelDetailShown() {
        return channelFragment != null;
    }

    /**
     * Ignored while a drag is already running, so a second start request can't replace the dragged
     * row.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (!dragHelper.isDragging()) {
            itemTouchHelper.startDrag(viewHolder);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container, because onActivityCreated sets the root as the dialog's
        // content.
        binding = PopupChannelListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * Disposes the subscriptions for good, and releases the adapters.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dispose also refuses any later add, unlike the clear done in onDestroyView.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
        if (adapter != null) {
            adapter.releaseLoading();
        }
        if (manualAdapter != null) {
            manualAdapter.releaseLoading();
        }
        // Clearing the channels keeps a reused view model from handing stale rows to a later
        // dialog.
        if (viewModel != null) {
            viewModel.clearChannels();
        }
    }

    /**
     * Clears subscriptions but keeps the container usable. binding becomes null last, and the
     * handlers and receiver check for that.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() rather than dispose() so subscriptions added later still work if a new view is
        // created.
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
        if (adapter != null) {
            adapter.pauseLoading();
        }
        if (manualAdapter != null) {
            manualAdapter.pauseLoading();
        }
        // Hiding loading here keeps a later view from starting in the loading state.
        if (viewModel != null) {
            viewModel.hideLoading();
            viewModel.disposeChannels();
        }
        // A pending tint reset of the group arrows would find binding null.
        uiHandler.removeCallbacksAndMessages(null);
        // The loading-finished observer no longer runs for this view, so it can't unregister it.
        LocalBroadcastManager.getInstance(dialog.getContext()).unregisterReceiver(channelLoadedReceiver);
        binding = null;
    }
}
