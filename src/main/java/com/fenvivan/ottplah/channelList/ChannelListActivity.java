/*
 * Shows the channels of the group held in ChannelState.getCurrentGroup() as a list (channelList),
 * a grid (channelGrid) or, while manual sorting is being edited, a reorderable RecyclerView
 * (sortList). Sort and view modes picked in the toolbar menu are stored in ChannelState, and every
 * change goes through refreshChannelList, which rebuilds the adapter and asks ChannelListViewModel
 * to load; its observers (onChannelsLoaded, onLoadingChanged) then fill the adapter and reveal the
 * right view. Manual sorting takes two confirmations: choosing it shows a "sorting_edit" dialog
 * whose positive answer sets editMode, and leaving edit mode shows a "sorting_save" dialog whose
 * positive answer runs saveChanges. editMode, guideFragment and savedScrollState are shared
 * across these paths, and onResume resets them and reloads the list.
 */
package com.fenvivan.ottplah.channelList;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.ottplah.BaseActivity;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.adapter.ChannelListAdapter;
import com.fenvivan.ottplah.adapter.ChannelRecyclerAdapter;
import com.fenvivan.ottplah.binding.ChannelListBinding;
import com.fenvivan.ottplah.channelDetails.ChannelDetailsActivity;
import com.fenvivan.ottplah.dialog.CustomDialogFragment;
import com.fenvivan.ottplah.dialogs.ChannelOptionsDialog;
import com.fenvivan.ottplah.guide.ProgramGuideFragment;
import com.fenvivan.ottplah.touch.ChannelDragHelper;
import com.fenvivan.ottplah.adapter.ChannelRecyclerAdapter.ChannelKeyListener;
import com.fenvivan.ottplah.touch.StartDragListener;
import com.fenvivan.ottplah.utils.AppSettings;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;
import com.fenvivan.ottplah.utils.decoration.SkipLastDivider;
import com.fenvivan.ottplah.utils.layoutManager.CenterLinearLayoutManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements the listener interfaces so the search view, the options and confirmation dialogs, the
 * drag adapter and the key handler all call back into this one activity, which keeps the mode
 * state in its fields.
 */
public class ChannelListActivity extends BaseActivity implements SearchView.OnQueryTextListener, ChannelOptionsDialog.ChannelOptionsListener, StartDragListener, ChannelKeyListener, CustomDialogFragment.DoubleButtonListener {
    /**
     * Receives the handle passed to the save observer in saveChanges; onStop and onDestroy act on
     * it only while isDisposed() reports false.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * One adapter serves both list and grid. refreshChannelList replaces it on every reload,
     * binding it to channelList for view mode 0 and to channelGrid otherwise, and the options
     * dialog receives it too.
     */
    private ChannelListAdapter gridAdapter;
    /**
     * Assigned only by configureLayoutManager during manual editing; handleKey uses it for
     * sortList.
     */
    private RecyclerView.LayoutManager layoutManager;
    private ChannelListViewModel viewModel;
    /**
     * Null until onCreateOptionsMenu has built the full menu, which is why updateSortIcons and
     * updateViewIcons check every item first. The edit and editor menu states return before
     * assigning, so these keep the items of the last full menu.
     */
    private MenuItem sortOriginal;
    private MenuItem sortAscending;
    private MenuItem sortDescending;
    private MenuItem sortAdaptive;
    private MenuItem sortManual;
    private MenuItem sortChannel;
    private MenuItem changeViewList;
    private MenuItem changeViewGrid;
    private MenuItem changeViewTile;
    private MenuItem changeViewChannel;
    /**
     * itemTouchHelper and dragCallback are created once in onCreate. Each manual refresh hands the
     * new manualAdapter to dragCallback.
     */
    private ItemTouchHelper itemTouchHelper;
    private ChannelRecyclerAdapter manualAdapter;
    private ChannelDragHelper dragCallback;
    /**
     * Has an effect only together with sort mode 4; see isManualEditing.
     */
    private boolean editMode;
    private SearchView searchView;
    /**
     * Non-null exactly while a ProgramGuideFragment has been placed in listContainer; this decides
     * the menu state and the outcome of back presses.
     */
    private ProgramGuideFragment guideFragment;
    /**
     * Captured from the visible list in onPause and applied to gridAdapter after channels load, so
     * the list returns to its old scroll position.
     */
    private Parcelable savedScrollState;
    /**
     * Used to show the spinner only after a delay; see onLoadingChanged.
     */
    private final Handler handler = new Handler();
    public boolean isRefreshing;
    public boolean detailsDialogShown;
    private ChannelListBinding binding;

    /**
     * Passed in while loading is true. Any broadcast that arrives asks the view model to hide
     * loading, so the first loaded item can end the spinner before the whole load finishes.
     */
    private final BroadcastReceiver channelLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (viewModel != null) {
                viewModel.hideLoading();
            }
        }
    };

    /**
     * Sets up the view, toolbar, click listeners, view model observers and drag helper, but loads
     * nothing; the first load happens in onResume. refreshChannelList only touches dragCallback
     * during manual editing, and editMode is still false at this point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ChannelListBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Starts hidden; showLoadingRunnable shows it only when loading lasts longer than 500 ms.
        binding.spinnerBackground.setVisibility(View.GONE);

        ChannelState.setStartAppFromFavouritesCompleted(true);

        setupToolbar();
        setupItemListeners();
        initViewModel();
        initDragCallback();
    }

    /**
     * Builds one of three menus. Manual editing gets only a save item, the editor fragment gets no
     * items, and the normal state gets sort, view and search items. In the first two states the
     * navigation icon becomes a close icon, and its click reaches onBackPressed through the
     * toolbar listener, which cancels the edit or closes the editor.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        // Determine the Home navigation icon
        if (isManualEditing()) {
            getMenuInflater().inflate(R.menu.save_item, menu);
            binding.toolbar.setNavigationIcon(R.drawable.ic_24_close);
            return true;
        } else if (hasGuideFragment()) {
            binding.toolbar.setNavigationIcon(R.drawable.ic_24_close);
            return true;
        } else {
            getMenuInflater().inflate(R.menu.channel_list_items, menu);
            binding.toolbar.setNavigationIcon(R.drawable.ic_24_arrow_back);
        }

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        sortChannel = menu.findItem(R.id.sort_channel);
        sortOriginal = menu.findItem(R.id.sort_original);
        sortAscending = menu.findItem(R.id.sort_ascending);
        sortDescending = menu.findItem(R.id.sort_descending);
        sortAdaptive = menu.findItem(R.id.sort_adaptive);
        sortManual = menu.findItem(R.id.sort_manual);
        MenuItem searchChannel = menu.findItem(R.id.search_channel);
        changeViewChannel = menu.findItem(R.id.change_view_channel);
        changeViewList = menu.findItem(R.id.change_view_list);
        changeViewGrid = menu.findItem(R.id.change_view_grid);
        changeViewTile = menu.findItem(R.id.change_view_tile);
        // The icon refresh has to run after the fields above are assigned, because both methods
        // return early while any item is null.
        updateSortIcons();
        updateViewIcons();

        searchView = (SearchView) searchChannel.getActionView();
        if (menu instanceof MenuBuilder) {
            ((MenuBuilder) menu).setOptionalIconsVisible(true);
        }
        // Without a SearchManager the search view still works for filtering; only the searchable
        // configuration is left unset.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        searchView.setIconifiedByDefault(false);
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.app_search_channels));

        View closeButton = searchView.findViewById(R.id.search_close_btn);
        // Keeping the clear button out of the focus order stops D-pad navigation from stopping on
        // it inside the search field.
        closeButton.setFocusable(false);

        TextView searchPlate = searchView.findViewById(R.id.search_src_text);
        // Enter and D-pad center in the text field go to onSearchKey, which toggles the keyboard
        // instead of leaving the field.
        searchPlate.setOnKeyListener((view, keyCode, event) -> onSearchKey(view, keyCode, event));

        // While search is expanded, the sort and view submenus are hidden so the search field gets
        // the toolbar space. Collapsing it shows them again.
        searchChannel.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                sortChannel.setVisible(false);
                changeViewChannel.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                sortChannel.setVisible(true);
                changeViewChannel.setVisible(true);
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Passes the text to the grid adapter's filter. Filtering waits until the search view has a
     * non-zero width, so text set before the view is laid out does not filter the list. The method
     * returns true in both cases.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (gridAdapter != null && searchView != null && searchView.getWidth() > 0) {
            gridAdapter.getFilter().filter(newText);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Each sort item marks its own check icon, clears the others and stores a mode number:
        // descending 0, ascending 1, original 2, adaptive 3, manual 4. For example, sort_ascending
        // leads to setSortMode(1). The icons are set here directly, so this mapping must stay in
        // step with the switch in updateSortIcons.
        switch (id) {
            case R.id.save:
                saveChanges();
                return true;
            case R.id.sort_descending:
                sortOriginal.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortAscending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortDescending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                sortAdaptive.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortManual.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                setSortMode(0);
                return true;
            case R.id.sort_ascending:
                sortOriginal.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortAscending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                sortDescending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortAdaptive.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortManual.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                setSortMode(1);
                return true;
            case R.id.sort_original:
                sortOriginal.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                sortAscending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortDescending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortAdaptive.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortManual.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                setSortMode(2);
                return true;
            case R.id.sort_adaptive:
                sortOriginal.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortAscending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortDescending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortAdaptive.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                sortManual.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                setSortMode(3);
                return true;
            case R.id.sort_manual:
                // When the check fails, the toast is the only effect: the stored mode and every
                // icon stay as they were.
                if (AppSettings.isPlaylistRefactoringEnabled()) {
                    sortOriginal.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                    sortAscending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                    sortDescending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                    sortAdaptive.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                    sortManual.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                    setSortMode(4);
                } else {
                    AppUtils.showToast(this, getString(R.string.available_only_in_premium), Toast.LENGTH_SHORT);
                }
                return true;
            // View items store 0 for list, 1 for grid and 2 for tile through setViewMode, matching
            // updateViewIcons and updateColumnCount.
            case R.id.change_view_list:
                changeViewList.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                changeViewGrid.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                changeViewTile.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                setViewMode(0);
                return true;
            case R.id.change_view_grid:
                changeViewList.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                changeViewGrid.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                changeViewTile.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                setViewMode(1);
                return true;
            case R.id.change_view_tile:
                changeViewList.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                changeViewGrid.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                changeViewTile.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                setViewMode(2);
                return true;
        }

        // Items not matched above, including the home item, go to the superclass. Toolbar
        // navigation clicks are handled by the listener from setupToolbar.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the check icon that matches the stored sort mode. Sorting is stored per group, keyed
     * by the current group's name, so switching groups can show a different mark. A value outside
     * 0 to 4 leaves the icons untouched.
     */
    private void updateSortIcons() {
        if (sortOriginal == null || sortAscending == null || sortDescending == null || sortAdaptive == null || sortManual == null)
            return;
        switch (ChannelState.getChannelListSorting(ChannelState.getCurrentGroup().getName())) {
            case 0:
                sortOriginal.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortAscending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortDescending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                sortAdaptive.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortManual.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                break;
            case 1:
                sortOriginal.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortAscending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                sortDescending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortAdaptive.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortManual.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                break;
            case 2:
                sortOriginal.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                sortAscending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortDescending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortAdaptive.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortManual.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                break;
            case 3:
                sortOriginal.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortAscending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortDescending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortAdaptive.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                sortManual.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                break;
            case 4:
                sortOriginal.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortAscending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortDescending.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortAdaptive.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                sortManual.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                break;
        }

        // Change accent color on Manual if the functionality is unavailable
        if (!AppSettings.isPlaylistRefactoringEnabled()) {
            // When manual sorting is unavailable, the whole title of its item, from index 0 to its
            // length, is tinted with colorWhiteHalf, while the item stays selectable and leads to
            // the toast in onOptionsItemSelected.
            sortManual.setTitle(AppUtils.createColoredSpannable(sortManual.getTitle().toString(), 0, sortManual.getTitle().length(), getResources().getColor(R.color.colorWhiteHalf)));
        }
    }

    /**
     * Marks the view mode icon. Unlike sorting, the view mode is read without a group name, so it
     * applies to every group. Unknown values leave the icons unchanged.
     */
    private void updateViewIcons() {
        if (changeViewList == null || changeViewGrid == null || changeViewTile == null)
            return;
        switch (ChannelState.getChannelListViewMode(this)) {
            case 0:
                changeViewList.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                changeViewGrid.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                changeViewTile.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                break;
            case 1:
                changeViewList.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                changeViewGrid.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                changeViewTile.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                break;
            case 2:
                changeViewList.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                changeViewGrid.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept_off));
                changeViewTile.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_24_accept));
                break;
        }
    }

    /**
     * Creates the guide fragment with the current height and width of channelList and the current
     * group, then passes listContainer's id and the fragment to a transaction. hideLists
     * then hides every list so only the fragment shows, and invalidateOptionsMenu rebuilds the
     * menu in its editor state, with a close icon and no items.
     */
    private void showProgramGuide(Channel channel) {
        guideFragment = ProgramGuideFragment.newInstance(this, binding.channelList.getHeight(), binding.channelList.getWidth(), channel, ChannelState.getCurrentGroup(), "", "");

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(binding.listContainer.getId(), guideFragment);
        fragmentTransaction.commit();
        updateTitle(channel.getName());
        hideLists();
        invalidateOptionsMenu();
    }

    /**
     * Puts the title and sort icons back for the current group. The search steps run only after
     * the menu has created searchView, which has not happened on the first onResume.
     */
    private void resetSearch() {
        // Clear the search query
        updateTitle(ChannelState.getCurrentGroup().getName());
        updateSortIcons();
        if (searchView != null) {
            searchView.setQuery("", false);
            binding.toolbar.collapseActionView();
        }
    }

    /**
     * Blocks focus inside sortList and focuses the progress view, so D-pad keys cannot move items
     * while the order is written. saveChannelOrder runs through the chain below. On success, onComplete()
     * restores focus and calls setEditMode(false, false), which clears editMode and reloads the
     * list. On error, onError() restores focus and shows a toast but leaves editMode set, so the user
     * stays in the editor and can save again.
     */
    private void saveChanges() {
        binding.sortList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        binding.progressView.getRoot().setVisibility(View.VISIBLE);
        binding.progressView.progressViewTitle.setText(R.string.please_wait);
        binding.progressView.getRoot().requestFocus();
        Completable.create(emitter -> saveChannelOrder(emitter)).delay(1, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
            @Override
            public void onComplete() {
                binding.sortList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                binding.progressView.getRoot().setVisibility(View.GONE);
                setEditMode(false, false);
            }

            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                binding.sortList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                binding.progressView.getRoot().setVisibility(View.GONE);
                AppUtils.showToast(ChannelListActivity.this, getString(R.string.error_something_went_wrong), Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Stores the mode for the current group and clears the current channel and its layout
     * position, so the next load does not restore a position from the old order. Mode 4 is stored
     * before the user confirms. If the "sorting_edit" dialog is refused, onNegativeClick reloads
     * with mode 4 and editMode false, which shows the normal list in manual order.
     */
    private void setSortMode(int mode) {
        ChannelState.setChannelListSorting(ChannelState.getCurrentGroup().getName(), mode);
        ChannelState.clearCurrentChannel();
        ChannelState.clearCurrentChannelLayoutPosition();
        if (mode == 4) {
            CustomDialogFragment dialog = new CustomDialogFragment(2);
            dialog.show(getSupportFragmentManager(), "sorting_edit");
        } else {
            refreshChannelList();
        }
    }

    /**
     * Same clearing as setSortMode, but the view mode is stored without a group and always reloads
     * at once.
     */
    private void setViewMode(int mode) {
        ChannelState.setChannelListViewMode(mode);
        ChannelState.clearCurrentChannel();
        ChannelState.clearCurrentChannelLayoutPosition();
        refreshChannelList();
    }

    /**
     * The title is trimmed first, so surrounding spaces do not change how resolveGroupName maps
     * it.
     */
    private void updateTitle(String title) {
        String pageName = AppUtils.resolveGroupName(this, AppUtils.trimToEmpty(title));
        binding.toolbar.setTitle(pageName);
    }

    /**
     * Rebuilds the adapter for the current mode and starts a load. The results come back through
     * onChannelsLoaded. The old adapters are paused and released before they are replaced. Column
     * count and layout manager are settled before an adapter is attached.
     */
    private void refreshChannelList() {
        if (gridAdapter != null) {
            gridAdapter.pauseLoading();
            gridAdapter.releaseLoading();
        }
        if (manualAdapter != null) {
            manualAdapter.pauseLoading();
            manualAdapter.releaseLoading();
        }

        // Update grid column count if exists
        updateColumnCount();

        // Create custom layout manager for manual editing
        configureLayoutManager();

        if (isManualEditing()) {
            // Inflate the list view
            manualAdapter = new ChannelRecyclerAdapter(this, ChannelState.getCurrentGroup().getName(), this, this);

            binding.sortList.setHasFixedSize(true);
            binding.sortList.setNestedScrollingEnabled(false);
            binding.sortList.setAdapter(manualAdapter);
            dragCallback.setAdapter(manualAdapter);
            // The helper is detached with null before it is attached again. Otherwise attaching to
            // the same RecyclerView would return early and keep the callbacks from the earlier
            // refresh.
            itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper.attachToRecyclerView(binding.sortList);
        } else {
            // Inflate default list view
            if (ChannelState.getChannelListViewMode(this) == 0) {
                gridAdapter = new ChannelListAdapter(this, ChannelState.getCurrentGroup().getName(), ChannelState.getChannelListViewMode(this), binding.channelList);
                binding.channelList.setAdapter(gridAdapter);
            } else {
                gridAdapter = new ChannelListAdapter(this, ChannelState.getCurrentGroup().getName(), ChannelState.getChannelListViewMode(this), binding.channelGrid);
                binding.channelGrid.setAdapter(gridAdapter);
            }
        }

        // If initViewModel failed, nothing is loaded and the new adapter stays empty.
        if (viewModel != null) {
            // Load the playlist
            viewModel.loadChannels(ChannelState.getCurrentGroup().getName());
        }
    }

    private void initDragCallback() {
        dragCallback = new ChannelDragHelper();
        itemTouchHelper = new ItemTouchHelper(dragCallback);
    }

    /**
     * Both observers are tied to this activity, so they follow its lifecycle. Channel lists go to
     * onChannelsLoaded and loading flags go to onLoadingChanged. If this throws, the exception is
     * printed and viewModel stays null, and every later caller checks for that.
     */
    private void initViewModel() {
        try {
            viewModel = new ViewModelProvider(this).get(ChannelListViewModel.class);
            viewModel.getChannels().observe(this, channels -> onChannelsLoaded(channels));
            viewModel.getLoading().observe(this, loading -> onLoadingChanged(loading));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows only the view for the current state and gives it focus. listContainer stops taking
     * focus so the list can receive it. Unused lists are INVISIBLE rather than GONE so their size
     * stays measured. Grid and tile share channelGrid and differ only in column count. An unknown
     * view mode changes nothing.
     */
    private void updateContentVisibility() {
        binding.listContainer.setFocusable(false);
        if (isManualEditing()) {
            binding.channelList.setVisibility(View.INVISIBLE);
            binding.channelGrid.setVisibility(View.INVISIBLE);
            binding.sortList.setVisibility(View.VISIBLE);
            binding.sortList.requestFocus();
        } else {
            switch (ChannelState.getChannelListViewMode(this)) {
                case 0:
                    binding.channelList.setVisibility(View.VISIBLE);
                    binding.channelGrid.setVisibility(View.INVISIBLE);
                    binding.sortList.setVisibility(View.GONE);
                    binding.channelList.requestFocus();
                    break;
                case 1:
                case 2:
                    binding.channelList.setVisibility(View.INVISIBLE);
                    binding.channelGrid.setVisibility(View.VISIBLE);
                    binding.sortList.setVisibility(View.GONE);
                    binding.channelGrid.requestFocus();
                    break;
            }
        }
    }

    /**
     * forceClose is true only from onResume, which reloads everything right after, so the title,
     * adapter and visibility steps are skipped there. The back-press path needs them because no
     * reload follows. It uses gridAdapter without a null check, relying on a reload having created
     * it before any channel could open the editor.
     */
    private void closeGuideFragment(boolean forceClose) {
        if (guideFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(guideFragment);
            fragmentTransaction.commit();
            guideFragment = null;
            invalidateOptionsMenu();
            if (!forceClose) {
                updateTitle(ChannelState.getCurrentGroup().getName());
                gridAdapter.notifyDataSetChanged();
                updateContentVisibility();
            }
        }
    }

    /**
     * Tile mode (2) uses more, smaller cells than grid mode (1). For example, a phone in landscape
     * gets 4 columns in tile mode and 3 in grid mode, and a tablet or TV in portrait gets 4 and 3.
     * List mode (0) leaves channelGrid's column count unchanged.
     */
    private void updateColumnCount() {
        switch (ChannelState.getChannelListViewMode(this)) {
            case 2:
                if (AppUtils.isPortrait(this)) {
                    if (AppUtils.isTablet(this) || AppUtils.isTvDevice(this)) {
                        binding.channelGrid.setNumColumns(4);
                    } else {
                        binding.channelGrid.setNumColumns(3);
                    }
                } else {
                    if (AppUtils.isTablet(this) || AppUtils.isTvDevice(this)) {
                        binding.channelGrid.setNumColumns(6);
                    } else {
                        binding.channelGrid.setNumColumns(4);
                    }
                }
                break;
            case 1:
                if (AppUtils.isPortrait(this)) {
                    if (AppUtils.isTablet(this) || AppUtils.isTvDevice(this)) {
                        binding.channelGrid.setNumColumns(3);
                    } else {
                        binding.channelGrid.setNumColumns(2);
                    }
                } else {
                    if (AppUtils.isTablet(this) || AppUtils.isTvDevice(this)) {
                        binding.channelGrid.setNumColumns(4);
                    } else {
                        binding.channelGrid.setNumColumns(3);
                    }
                }
                break;
        }
    }

    /**
     * Acts only in manual editing. Each refresh in that mode would otherwise add one more divider,
     * so the loop runs until the decoration count is zero. A new CenterLinearLayoutManager is
     * created every time.
     */
    private void configureLayoutManager() {
        if (isManualEditing()) {
            // Remove all other item decorations
            while (binding.sortList.getItemDecorationCount() > 0) {
                binding.sortList.removeItemDecorationAt(0);
            }

            // Add divider item
            binding.sortList.addItemDecoration(new SkipLastDivider(this, DividerItemDecoration.VERTICAL, false));

            // Setup LayoutManager
            layoutManager = new CenterLinearLayoutManager(this);
            binding.sortList.setLayoutManager(layoutManager);
        }
    }

    /**
     * active sets editMode. skipReload set to true skips the reload, which onResume uses because it
     * reloads right after. The menu is always rebuilt so it switches between the save-only menu
     * and the full menu.
     */
    private void setEditMode(boolean skipReload, boolean active) {
        editMode = active;
        if (!skipReload) {
            refreshChannelList();
        }
        invalidateOptionsMenu();
    }

    /**
     * Called when loading starts and when the editor opens. It hides all three lists until
     * updateContentVisibility reveals one. listContainer takes focus meanwhile so D-pad focus has
     * somewhere to go, but not while the editor fragment should keep it. sortList stays INVISIBLE
     * in manual editing so its layout is kept, and is GONE otherwise.
     */
    private void hideLists() {
        if (!hasGuideFragment()) {
            binding.listContainer.setFocusable(true);
            binding.listContainer.requestFocus();
        }

        if (isManualEditing()) {
            binding.sortList.setVisibility(View.INVISIBLE);
        } else {
            binding.sortList.setVisibility(View.GONE);
        }
        binding.channelList.setVisibility(View.INVISIBLE);
        binding.channelGrid.setVisibility(View.INVISIBLE);
    }

    /**
     * List and grid use the same pair of actions: a click opens details, a long click opens the
     * options dialog.
     */
    private void setupItemListeners() {
        binding.channelList.setOnItemClickListener((parent, view, position, id) -> openChannelDetails(parent, view, position, id));
        binding.channelList.setOnItemLongClickListener((parent, view, position, id) -> showChannelActions(parent, view, position, id));

        binding.channelGrid.setOnItemClickListener((parent, view, position, id) -> openGridChannelDetails(parent, view, position, id));
        binding.channelGrid.setOnItemLongClickListener((parent, view, position, id) -> showGridChannelActions(parent, view, position, id));
    }

    /**
     * The navigation click goes through onBackPressed, so the close icon in editor and edit states
     * gets the same handling as the back key.
     */
    private void setupToolbar() {
        // Prepare the toolbar
        setSupportActionBar(binding.toolbar);

        // Set RTL & LTR Toolbar Overlay Menu Style
        if (AppUtils.isRtlLayout(this)) {
            binding.toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay_RTL);
        } else {
            binding.toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay_LTR);
        }

        // Add Toolbar Navigation Listener
        binding.toolbar.setNavigationOnClickListener((view) -> onNavigateUp(view));
    }

    /**
     * Both conditions are needed. Mode 4 alone shows the normal list in manual order, and editMode
     * alone has no effect under another sort mode.
     */
    private boolean isManualEditing() {
        // Manual sorting is selected and edit mode is active
        return ChannelState.getChannelListSorting(ChannelState.getCurrentGroup().getName()) == 4 && editMode;
    }

    private boolean hasGuideFragment() {
        return guideFragment != null;
    }

    /**
     * The channel reaches ChannelDetailsActivity only through ChannelState, because the intent
     * carries no extras, so it must be stored before the activity starts.
     */
    private void openChannelDetails(AdapterView<?> parent, View view, int position, long id) {
        // Get the clicked item from the adapter
        Channel channel = (Channel) parent.getItemAtPosition(position);

        // Start the channel activity
        ChannelState.setCurrentChannel(channel);
        startActivity(new Intent(this, ChannelDetailsActivity.class));
    }

    /**
     * The dialog gets gridAdapter and emptyView so it can update the list and the empty text
     * itself. Returning true consumes the long press, so no normal click follows it.
     */
    private boolean showChannelActions(AdapterView<?> parent, View view, int position, long id) {
        // Get the clicked item from the adapter
        Channel channel = (Channel) parent.getItemAtPosition(position);

        // Create the Channel Options Dialog
        ChannelOptionsDialog dialog = ChannelOptionsDialog.newInstance(this, ChannelState.getCurrentGroup().getName(), channel, gridAdapter, binding.emptyView, false);

        // Show the dialog
        dialog.show(getSupportFragmentManager(), null);

        // Return event
        return true;
    }

    /**
     * Same steps as openChannelDetails, for items in channelGrid.
     */
    private void openGridChannelDetails(AdapterView<?> parent, View view, int position, long id) {
        // Get the clicked item from the adapter
        Channel channel = (Channel) parent.getItemAtPosition(position);

        // Start the channel activity
        ChannelState.setCurrentChannel(channel);
        startActivity(new Intent(this, ChannelDetailsActivity.class));
    }

    /**
     * Same steps as showChannelActions, for items in channelGrid.
     */
    private boolean showGridChannelActions(AdapterView<?> parent, View view, int position, long id) {
        // Get the clicked item from the adapter
        Channel channel = (Channel) parent.getItemAtPosition(position);

        // Create the Channel Options Dialog
        ChannelOptionsDialog dialog = ChannelOptionsDialog.newInstance(this, ChannelState.getCurrentGroup().getName(), channel, gridAdapter, binding.emptyView, false);

        // Show the dialog
        dialog.show(getSupportFragmentManager(), null);

        // Return event
        return true;
    }

    private void onNavigateUp(View view) {
        onBackPressed();
    }

    /**
     * Only key-down events of Enter or D-pad center are consumed, after toggling the keyboard.
     * Key-up events and all other keys return false and keep their default handling.
     */
    private boolean onSearchKey(View view, int keyCode, KeyEvent event) {
        // If event was "Enter" key
        if (((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Toggle keyboard state
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
            return true;
        }

        return false;
    }

    /**
     * Writes the items of manualAdapter as the manual order of the current group and then calls
     * emitter.onComplete(), but only while emitter.isDisposed() is false. manualAdapter is assumed non-null:
     * saveChanges is reached only from the save item or the "sorting_save" dialog, and both exist
     * only during manual editing.
     */
    private void saveChannelOrder(CompletableEmitter emitter) {
        if (!emitter.isDisposed()) {
            // Save the channel order
            AppSettings.setManualSortIds(manualAdapter.getItems(), ChannelState.getCurrentGroup().getName());

            // Signal completion
            emitter.onComplete();
        }
    }

    /**
     * A null list is ignored. An empty list shows emptyView. The list goes to the adapter of the
     * current state, and only the normal adapter gets the saved scroll state. The raw List is
     * passed on unchecked.
     */
    private void onChannelsLoaded(List channels) {
        if (channels != null) {
            // Display empty list text view
            binding.emptyView.setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);

            // Alter the appropriate list adapter
            if (isManualEditing()) {
                manualAdapter.setChannels(channels);
            } else {
                gridAdapter.setChannels(channels);
                gridAdapter.restoreState(savedScrollState);
            }
        }
    }

    /**
     * When loading starts, the receiver is passed with the "channel_item_loaded" filter, the
     * spinner is scheduled 500 ms later, and the lists are hidden. When loading ends, the receiver
     * is passed again, the pending spinner is cancelled, and the list is revealed. A load shorter
     * than 500 ms therefore never shows the spinner.
     */
    private void onLoadingChanged(Boolean value) {
        if (value != null) {
            // Setup the channelLoadedReceiver
            if (value) {
                LocalBroadcastManager.getInstance(this).registerReceiver(channelLoadedReceiver, new IntentFilter("channel_item_loaded"));
                handler.postDelayed(showLoadingRunnable, 500);
                binding.emptyView.setVisibility(View.GONE);
                hideLists();
            } else {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(channelLoadedReceiver);
                handler.removeCallbacks(showLoadingRunnable);
                binding.spinnerBackground.setVisibility(View.GONE);

                // Restore the saved scroll position
                if (!isManualEditing() && gridAdapter != null) {
                    gridAdapter.restoreState(savedScrollState);
                }

                // Show the list for the current view mode
                updateContentVisibility();
            }
        }
    }

    /**
     * Checks binding because the delayed run can happen after the activity's views are gone.
     */
    private final Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (binding != null) {
                binding.spinnerBackground.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * A long back press moves focus to the toolbar's search item, but not while the editor is
     * open. The press is consumed even when the item is missing or not focusable, so the activity
     * does not also go back.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        // Open the on-screen search on long back press
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN && !hasGuideFragment())) {
            View view = binding.toolbar.findViewById(R.id.search_channel);
            if (view != null && view.isFocusable()) {
                view.requestFocus();
            }
            return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * During manual editing, Enter or D-pad center on key down picks up the focused row or drops
     * the one being held, depending on isDragging, and consumes the key. Up and down keys pass
     * this row's position to layoutManager only while nothing is dragged, then return false so
     * normal focus movement still happens.
     */
    @Override
    public boolean handleKey(int keyCode, KeyEvent event, RecyclerView.ViewHolder rowHolder) {
        final int position = rowHolder.getAdapterPosition();

        // Moving channels in sorting mode using the Enter and D-Pad keys
        if (isManualEditing()) {
            if (((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                // Drop the held item or pick up this one
                if (dragCallback.isDragging()) {
                    dragCallback.clearView(binding.sortList, rowHolder);
                } else {
                    dragCallback.onSelectedChanged(rowHolder, ItemTouchHelper.ACTION_STATE_DRAG);
                }
                return true;
            }
        }

        // Scroll to the focused item unless an item is being dragged
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            if (!dragCallback.isDragging()) {
                layoutManager.smoothScrollToPosition(binding.sortList, null, position);
            }
        }

        return false;
    }

    /**
     * Runs after super.onDestroy. The view model's channels are cleared so the next instance
     * starts from an empty list.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dispose the Rx subscribers
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }

        // Release the adapters
        if (gridAdapter != null) {
            gridAdapter.releaseLoading();
        }
        if (manualAdapter != null) {
            manualAdapter.releaseLoading();
        }

        // Dispose the view model data
        if (viewModel != null) {
            viewModel.clearChannels();
        }
        // A load stopped in onStop never reports its end, which unregisters the receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(channelLoadedReceiver);
    }

    /**
     * Back first closes the editor and shows the list again. During manual editing it asks whether
     * to save; a positive answer saves and a negative one reloads without writing the new order.
     * Only in the normal state does the activity close.
     */
    @Override
    public void onBackPressed() {
        if (hasGuideFragment()) {
            closeGuideFragment(false);
        } else if (isManualEditing()) {
            CustomDialogFragment dialog = new CustomDialogFragment(2);
            dialog.show(getSupportFragmentManager(), "sorting_save");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The toolbar height and listContainer's top margin both follow the action bar size of the new
     * configuration. The chained assignment stores the same value in actionBarSize for the minimum
     * height. Columns are recomputed because orientation changes the counts.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Adjust the Action bar height and margins
        int actionBarSize;
        actionBarSize = ((ConstraintLayout.LayoutParams) binding.toolbar.getLayoutParams()).height = AppUtils.getActionBarSize(this);
        binding.toolbar.setMinimumHeight(actionBarSize);
        ((ConstraintLayout.LayoutParams) binding.listContainer.getLayoutParams()).topMargin = AppUtils.getActionBarSize(this);

        // Update column count for grid view
        updateColumnCount();
    }

    /**
     * The scroll state is dropped when the menu has not built searchView yet, when a search query
     * is active, because filtered positions do not match the full list, or while an automatic
     * start of the last channel is pending. Otherwise the visible list's state is kept. An unknown
     * view mode returns before the layout position is recorded.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (searchView == null || !searchView.getQuery().toString().isEmpty() || (ChannelState.isStartAppFromLastChannel() && !ChannelState.isStartAppFromLastChannelCompleted())) {
            savedScrollState = null;
            ChannelState.clearCurrentChannelLayoutPosition();
        } else {
            switch (ChannelState.getChannelListViewMode(this)) {
                case 0:
                    savedScrollState = binding.channelList.onSaveInstanceState();
                    break;
                case 1:
                case 2:
                    savedScrollState = binding.channelGrid.onSaveInstanceState();
                    break;
                default:
                    return;
            }
            ChannelState.setCurrentChannelLayoutPosition();
        }
    }

    /**
     * The order matters. The editor is closed without its own refresh, edit mode is cleared
     * without a reload, search is reset, and then exactly one reload runs. After that the last
     * channel may open automatically. The channel must have a non-empty source, and any exception
     * in this block is printed while the list stays open.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Close the editor fragment
        closeGuideFragment(true);

        // Refresh UI Icons and show channels
        setEditMode(true, false);
        // A save cut short by onStop never completes, which would lift its overlay and focus block.
        binding.sortList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        binding.progressView.getRoot().setVisibility(View.GONE);
        resetSearch();
        refreshChannelList();

        // Start the channel on application startup
        try {
            if (ChannelState.isStartAppFromLastChannel() && !ChannelState.isStartAppFromLastChannelCompleted()) {
                // Get the last opened channel
                Channel channel = ChannelState.getLastOpenedChannel();
                channel.setLoadCatchupBroadcast(false);

                // Check if the URL exists
                if (!channel.getSource().isEmpty()) {
                    // Open channel details
                    ChannelState.setCurrentChannel(channel);
                    startActivity(new Intent(this, ChannelDetailsActivity.class));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loading work is stopped so nothing updates hidden views. onResume rebuilds the adapters and
     * reloads.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Clear the Rx subscribers and stop the image loading operations
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
        if (gridAdapter != null) {
            gridAdapter.pauseLoading();
        }
        if (manualAdapter != null) {
            manualAdapter.pauseLoading();
        }

        // Stop the view model loading operations and clear the remaining data
        if (viewModel != null) {
            viewModel.hideLoading();
            viewModel.disposeChannels();
        }
    }

    /**
     * Both confirmation dialogs arrive here. The value getTag() returns is compared with the strings
     * setSortMode and onBackPressed used when they showed the dialog. "sorting_edit" turns
     * editMode on and reloads, which builds the manual adapter, and "sorting_save" writes the
     * order.
     */
    @Override
    public void onPositiveClick(DialogFragment dialog) {
        dialog.dismiss();
        if (dialog.getTag() != null && dialog.getTag().equals("sorting_edit")) {
            setEditMode(false, true);
        } else if (dialog.getTag() != null && dialog.getTag().equals("sorting_save")) {
            saveChanges();
        }
    }

    /**
     * A negative answer always clears editMode and reloads. After "sorting_save" this throws away
     * the unsaved order. After "sorting_edit" editMode was already false, so it only reloads in
     * stored mode 4.
     */
    @Override
    public void onNegativeClick(DialogFragment dialog) {
        dialog.dismiss();
        setEditMode(false, false);
    }

    /**
     * Opens the guide fragment for the channel over the list; back or the close icon closes it
     * again.
     */
    @Override
    public void onEpgRequested(Channel channel) {
        showProgramGuide(channel);
    }

    /**
     * A drag already held, for example one started from the keyboard in handleKey, is not
     * restarted from the touch handle.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (!dragCallback.isDragging()) {
            itemTouchHelper.startDrag(viewHolder);
        }
    }

    /**
     * Both confirmation dialogs are CustomDialogFragment(2), so the label is chosen by state.
     * During manual editing it is the save prompt shown by back. Otherwise it explains edit mode,
     * with D-pad wording on TV devices and touch wording elsewhere. The positive button gets focus
     * so a D-pad center press confirms at once.
     */
    @Override
    public void bindViews(TextView label, Button save, Button cancel) {
        // Bind the dialog texts
        if (isManualEditing()) {
            label.setText(R.string.data_has_been_changed);
        } else {
            label.setText(getString(AppUtils.isTvDevice(this) ? R.string.sort_in_edit_mode_dpad : R.string.sort_in_edit_mode_touch));
        }
        save.setText(R.string.title_yes);
        cancel.setText(R.string.title_no);

        // Focus the positive button by default
        save.requestFocus();
    }
}
