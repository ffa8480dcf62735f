/*
 * Shows the program guide of one channel as a list and acts on taps in it. loadGuide looks up the
 * channel's EPG id on an io thread through PlaylistLoader.getCurrentProgram. onGuideLoaded then
 * builds a fresh adapter and starts loader 5, whose ProgramGuideLoader result fills the list in
 * onLoadFinished and scrolls to the current broadcast. A tap plays a past or on-air broadcast,
 * first offering archive or live through MultiButtonDialogFragment when the channel has catch-up
 * days, or it shows details for a future one; a long tap always shows details. Most actions branch
 * on whether the host is ChannelDetailsActivity or ChannelListActivity. The binding exists only
 * between onCreateView and onDestroyView.
 */
package com.fenvivan.ottplah.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.SwipeGestureListener;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.binding.ProgramGuideBinding;
import com.fenvivan.ottplah.channelDetails.ChannelDetailsActivity;
import com.fenvivan.ottplah.channelList.ChannelListActivity;
import com.fenvivan.ottplah.epgsetup.PlaylistLoader;
import com.fenvivan.ottplah.dialog.MultiButtonDialogFragment;
import com.fenvivan.ottplah.dialog.TranslationDetailsDialogFragment;
import com.fenvivan.ottplah.epg.EpgProgram;
import com.fenvivan.ottplah.groups.Group;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ProgramGuideFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<EpgProgram>>, MultiButtonDialogFragment.MultiButtonListener {
    private ProgramGuideBinding binding;
    private Group group;
    private Activity activity;
    private ProgramGuideAdapter adapter;
    /**
     * This is the channel whose guide is shown. onGuideLoaded replaces it with the resolved
     * channel, and a tap writes the chosen broadcast into it before it is played or stored as the
     * current channel.
     */
    private Channel channelState;
    /**
     * This is true when the channel has more than zero catch-up days. It decides whether an on-air
     * tap opens the archive-or-live dialog and what the adapter's recording flag is.
     */
    private boolean hasArchive;
    private String playingChannelName;
    private String playingChannelSource;
    /**
     * The list size is used only to centre the current program in scrollToCurrentProgram.
     */
    private int listHeight;
    private int listWidth;
    /**
     * Created in onViewCreated, cleared by each loadGuide to drop a lookup still in flight, and
     * disposed in onDestroyView.
     */
    private CompositeDisposable disposables;
    private final Handler handler = new Handler();
    /**
     * Posted with a 500 ms delay so that quick loads never flash the spinner; both load paths and
     * onDestroyView remove it.
     */
    private final Runnable showSpinnerRunnable = new Runnable() {
        @Override
        public void run() {
            binding.loadingSpinnerBackground.setVisibility(View.VISIBLE);
            binding.loadingSpinnerBackground.requestFocus();
        }
    };

    public ProgramGuideFragment() {
    }

    /**
     * The values go into plain fields through init and are not put into a Bundle.
     */
    public static ProgramGuideFragment newInstance(Activity activity, int listHeight, int listWidth, Channel channel, Group group, String playingChannelName, String playingChannelSource) {
        ProgramGuideFragment f = new ProgramGuideFragment();
        f.init(activity, listHeight, listWidth, channel, group, playingChannelName, playingChannelSource);
        return f;
    }

    private EpgProgram getProgramAt(int index) {
        return adapter.getItem(index);
    }

    /**
     * In a details activity showing the playing channel, the target row is the program starting at
     * the current broadcast start. Otherwise it is the program on air now. The row is measured at
     * the exact list width to get its height. With listHeight 800 and a row 120 high, the offset
     * is 340, which puts the row in the middle of the list.
     */
    private void scrollToCurrentProgram(List<EpgProgram> broadcasts) {
        EpgProgram currentBroadcast = null;

        binding.programGuideList.requestFocus();

        if(isSameChannel() && activity instanceof ChannelDetailsActivity) {
            for(EpgProgram program : broadcasts) {
                if(program.getStart() == ChannelState.getCurrentChannel().getBroadcastStart()) {
                    currentBroadcast = program;
                    break;
                }
            }
        } else {
            for (EpgProgram program : broadcasts) {
                if (program.getStart() <= AppUtils.getCurrentEpochSeconds() && program.getEnd() >= AppUtils.getCurrentEpochSeconds()) {
                    currentBroadcast = program;
                    break;
                }
            }
        }

        // When no program matched, currentBroadcast is null and ArrayAdapter.getPosition returns
        // -1, which leads to the last item being selected.
        int position = adapter.getPosition(currentBroadcast);
        if(position > -1) {
            // A throwaway row is built only to be measured; this call also points the adapter's
            // statusView at that row.
            View child = adapter.getView(position, null, binding.programGuideList);
            child.measure(MeasureSpec.makeMeasureSpec(listWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = child.getMeasuredHeight();
            int offset = listHeight / 2 - (height / 2);

            // If the row is at least as tall as the list, the offset is zero or negative and no
            // selection is made.
            if(offset > 0) {
                binding.programGuideList.setSelectionFromTop(position, offset);
            }
        } else {
            binding.programGuideList.setSelection(broadcasts.size()-1);
        }
    }

    private void init(Activity activity, int listHeight, int listWidth, Channel channel, Group group, String playingChannelName, String playingChannelSource) {
        this.activity = activity;
        this.playingChannelName = playingChannelName;
        this.playingChannelSource = playingChannelSource;
        this.channelState = channel;
        this.group = group;
        this.listHeight = listHeight;
        this.listWidth = listWidth;
    }

    private void setListeners() {
        binding.programGuideList.setOnItemClickListener(this::onProgramClick);
        binding.programGuideList.setOnItemLongClickListener(this::onProgramLongClick);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListeners() {
        // Swipe handling is set only in ChannelDetailsActivity: a left fling moves to one
        // neighbour channel and a right fling to the other. onTouch returns false, so the list
        // still scrolls and takes clicks. The empty view gets the same handler, so swipes also
        // work when there is no guide.
        if(activity instanceof ChannelDetailsActivity) {
            ChannelDetailsActivity channelDetailsActivity = (ChannelDetailsActivity) activity;
            binding.programGuideList.setOnTouchListener(new View.OnTouchListener() {
                private final GestureDetector gestureDetector = new GestureDetector(activity, new SwipeGestureListener() {
                    @Override
                    public boolean onFlingDirection(SwipeDirection direction) {
                        if(direction == SwipeDirection.left) {
                            channelDetailsActivity.optionsDialog.moveToNeighbor(true);
                        }

                        if(direction == SwipeDirection.right) {
                            channelDetailsActivity.optionsDialog.moveToNeighbor(false);
                        }
                        return true;
                    }

                });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });

            binding.emptyView.setOnTouchListener(new View.OnTouchListener() {
                private final GestureDetector gestureDetector = new GestureDetector(activity, new SwipeGestureListener() {
                    @Override
                    public boolean onFlingDirection(SwipeDirection direction) {
                        if(direction == SwipeDirection.left) {
                            channelDetailsActivity.optionsDialog.moveToNeighbor(true);
                        }

                        if(direction == SwipeDirection.right) {
                            channelDetailsActivity.optionsDialog.moveToNeighbor(false);
                        }
                        return true;
                    }

                });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
        }
    }
    
    /**
     * The program's times decide the action: a past or on-air program is played, and a future one
     * only opens a details window.
     */
    private void onProgramClick(AdapterView<?> parent, View view, int position, long id) {
        EpgProgram selectedProgram = adapter.getItem(position);
        if (selectedProgram != null && activity != null) {
            // Determine if the selected program is an on-air one
            boolean isOnAir = selectedProgram.getStart() <= AppUtils.getCurrentEpochSeconds() &&
                    selectedProgram.getEnd() >= AppUtils.getCurrentEpochSeconds();

            if(activity instanceof ChannelDetailsActivity) {
                ChannelDetailsActivity channelDetailsActivity = (ChannelDetailsActivity) activity;

                // Nothing happens until both fragments of the details activity exist.
                if(channelDetailsActivity.epgFragment == null || channelDetailsActivity.detailsFragment == null) return;

                // A past or on-air broadcast can be played
                if (AppUtils.getCurrentEpochSeconds() > selectedProgram.getEnd() || isOnAir) {
                    // Save details of the selected program
                    channelState.setBroadcastName(AppUtils.trimToEmpty(selectedProgram.getTitle()));
                    channelState.setBroadcastDescription(AppUtils.trimToEmpty(selectedProgram.getDescription()));
                    channelState.setBroadcastStart(selectedProgram.getStart());
                    channelState.setBroadcastEnd(selectedProgram.getEnd());

                    // On-air with archive lets the user choose through the dialog;
                    // onButtonOneClick and onButtonTwoClick then finish the job with the broadcast
                    // already stored in channelState.
                    if (isOnAir && hasArchive) {
                        MultiButtonDialogFragment details = new MultiButtonDialogFragment();
                        details.setTargetFragment(this, 0);
                        details.show(getParentFragmentManager(), null);
                    } else {
                        channelDetailsActivity.playChannel(channelState, group, hasArchive);
                        channelDetailsActivity.optionsDialog.dismiss();
                    }
                } else {
                    // The flag stops a second details window from opening; the dismiss callback
                    // passed below resets it.
                    if(channelDetailsActivity.isDetailsDialog) return;
                    channelDetailsActivity.isDetailsDialog = true;
                    // A future broadcast. Show its details window.
                    channelDetailsActivity.setControlsVisible(false, 0.0F, 6000);
                    TranslationDetailsDialogFragment details = TranslationDetailsDialogFragment.newInstance(channelDetailsActivity.isFullscreen, selectedProgram.getTitle(), selectedProgram.getDescription(), dialog -> channelDetailsActivity.isDetailsDialog = false);
                    details.show(getChildFragmentManager(), null);
                }
            }

            if(activity instanceof ChannelListActivity) {
                ChannelListActivity channelListActivity = (ChannelListActivity) activity;

                // A past or on-air broadcast can be played
                if (AppUtils.getCurrentEpochSeconds() > selectedProgram.getEnd() || isOnAir) {
                    // Save details of the selected program
                    channelState.setBroadcastName(AppUtils.trimToEmpty(selectedProgram.getTitle()));
                    channelState.setBroadcastDescription(AppUtils.trimToEmpty(selectedProgram.getDescription()));
                    channelState.setBroadcastStart(selectedProgram.getStart());
                    channelState.setBroadcastEnd(selectedProgram.getEnd());

                    if (isOnAir && hasArchive) {
                        MultiButtonDialogFragment details = new MultiButtonDialogFragment();
                        details.setTargetFragment(this, 0);
                        details.show(getParentFragmentManager(), null);
                    } else {
                        // The list activity does not play anything itself: it stores the channel
                        // as the current one and opens ChannelDetailsActivity to play it.
                        channelState.setLoadCatchupBroadcast(hasArchive);
                        ChannelState.setCurrentChannel(channelState);
                        Intent intent = new Intent(channelListActivity, ChannelDetailsActivity.class);
                        channelListActivity.startActivity(intent);
                    }
                } else {
                    // This is the same one-window guard as in the details activity, using the list
                    // activity's own flag.
                    if(channelListActivity.detailsDialogShown) return;
                    channelListActivity.detailsDialogShown = true;
                    // A future broadcast. Show its details window.
                    TranslationDetailsDialogFragment details = TranslationDetailsDialogFragment.newInstance(false, selectedProgram.getTitle(), selectedProgram.getDescription(), dialog -> channelListActivity.detailsDialogShown = false);
                    details.show(getChildFragmentManager(), null);
                }
            }
        } else {
            AppUtils.showToast(activity, getString(R.string.source_unexpected_error), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Opens a details window for the pressed program, with empty title and description and a start
     * of 0 if there is no item. In the details activity, when this guide is the playing channel,
     * it also looks up the broadcast being played and passes it along. It returns false when a
     * window is already open, so the press is left unconsumed.
     */
    private boolean onProgramLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean actionHandled = false;
        EpgProgram programAtPosition = getProgramAt(position);

        String broadcastTitle = "";
        String broadcastDescription = "";
        long broadcastStartTime = 0L;
        if (programAtPosition != null) {
            broadcastTitle = programAtPosition.getTitle();
            broadcastDescription = programAtPosition.getDescription();
            broadcastStartTime = programAtPosition.getStart();
        }

        if(activity instanceof ChannelDetailsActivity) {
            ChannelDetailsActivity channelDetailsActivity = (ChannelDetailsActivity) activity;
            if(channelDetailsActivity.isDetailsDialog) return false;
            channelDetailsActivity.isDetailsDialog = true;

            String currentBroadcastTitle = "";
            String currentBroadcastDescription = "";
            long currentBroadcastStartTime = 0L;

            if (isSameChannel()) {
                for(EpgProgram program : adapter.getBroadcasts()) {
                    if(program.getStart() == ChannelState.getCurrentChannel().getBroadcastStart()) {
                        currentBroadcastTitle = program.getTitle();
                        currentBroadcastDescription = program.getDescription();
                        currentBroadcastStartTime = program.getStart();
                        break;
                    }
                }
            }

            channelDetailsActivity.setControlsVisible(false, 0.0F, 6000);
            TranslationDetailsDialogFragment details = TranslationDetailsDialogFragment.newInstance(channelDetailsActivity.player, channelDetailsActivity.isFullscreen, broadcastTitle, broadcastDescription, broadcastStartTime,
                    currentBroadcastTitle, currentBroadcastDescription, currentBroadcastStartTime, channelDetailsActivity.isArchiveMode, channelDetailsActivity.isArchiveMode,
                    dialog -> channelDetailsActivity.isDetailsDialog = false);
            details.show(channelDetailsActivity.getSupportFragmentManager(), null);
            actionHandled = true;
        }

        if(activity instanceof ChannelListActivity) {
            ChannelListActivity channelListActivity = (ChannelListActivity) activity;
            if(channelListActivity.detailsDialogShown) return false;
            channelListActivity.detailsDialogShown = true;

            TranslationDetailsDialogFragment details = TranslationDetailsDialogFragment.newInstance(false, broadcastTitle, broadcastDescription, dialog -> channelListActivity.detailsDialogShown = false);
            details.show(channelListActivity.getSupportFragmentManager(), null);
            actionHandled = true;
        }

        return actionHandled;
    }

    /**
     * This runs on an io thread; nothing is emitted once the subscriber has disposed.
     */
    private void fetchGuideData(Channel channel, SingleEmitter<Channel> e) {
        if(!e.isDisposed()) {
            e.onSuccess(PlaylistLoader.getCurrentProgram(activity, channel));
        }
    }

    /**
     * A non-null result replaces channelState, and its catch-up days set hasArchive (3 days gives
     * true, 0 gives false); a null keeps the previous state. A new empty adapter is attached each
     * time. Loader 5 is created through loadIfNetworkAvailable when absent, and restarted
     * otherwise so that onCreateLoader builds a loader for the current channelState.
     */
    private void onGuideLoaded(Channel channel) {
        if(channel != null) {
            channelState = channel;
            hasArchive = channel.getCatchupDays() > 0;
        }

        if(activity != null) {
            adapter = new ProgramGuideAdapter(activity, new ArrayList<>(), hasArchive, channelState.getName(), channelState.getSource(), playingChannelName, playingChannelSource);
            binding.programGuideList.setAdapter(adapter);
            Loader<List<EpgProgram>> loader = LoaderManager.getInstance(this).getLoader(5);

            if (loader == null) {
                AppUtils.loadIfNetworkAvailable(activity, this, 5, this, R.id.program_guide_loading_spinner_bg, binding.emptyView, R.string.no_internet_connection);
            } else {
                LoaderManager.getInstance(this).restartLoader(5, null, this);
            }
        }
    }

    /**
     * This is the same name-and-source match as in the adapter, but it uses the raw playing
     * values, which are not turned from null into empty strings here.
     */
    private boolean isSameChannel() {
        return channelState.getName().equals(playingChannelName) && channelState.getSource().equals(playingChannelSource);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The container must exist before loadGuide, because its subscription adds itself here in
        // onSubscribe.
        disposables = new CompositeDisposable();
        binding.programGuideList.setEmptyView(binding.emptyView);
        loadGuide(channelState);
        setListeners();
        setTouchListeners();
    }

    @Override
    public @NonNull Loader<List<EpgProgram>> onCreateLoader(int id, Bundle args) {
        // The loader takes the catch-up days and EPG id that channelState has at the moment the
        // loader is created, after loadGuide has written the resolved id.
        return new ProgramGuideLoader(activity, channelState.getCatchupDays(), channelState.getEpgChannelId());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<EpgProgram>> loader, List<EpgProgram> data) {
        // The delayed spinner is cancelled here, so a load that finishes within 500 ms shows no
        // spinner at all.
        binding.emptyView.setText("");
        if(adapter != null) adapter.clear();
        handler.removeCallbacks(showSpinnerRunnable);
        binding.loadingSpinnerBackground.setVisibility(View.GONE);

        // With no data, a message is shown in the empty view, which also takes focus except in
        // ChannelListActivity.
        if(data == null || data.isEmpty()) {
            binding.emptyView.setText(R.string.epg_not_available);
            if(activity instanceof ChannelListActivity) {
                binding.emptyView.clearFocus();
            } else {
                binding.emptyView.requestFocus();
            }
        } else {
            adapter.addAll(data);
            scrollToCurrentProgram(data);
        }

        // The loader is destroyed after each result; the next loadGuide creates it again through
        // loadIfNetworkAvailable.
        LoaderManager.getInstance(this).destroyLoader(5);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<EpgProgram>> loader) {
        if(adapter != null) adapter.clear();
    }

    /**
     * Button one plays the archive from the start of the chosen broadcast, and button two plays
     * live; the two methods differ only in that flag.
     */
    @Override
    public void onButtonOneClick(DialogFragment dialog) {
        if (activity instanceof ChannelListActivity) {
            channelState.setLoadCatchupBroadcast(true);
            ChannelState.setCurrentChannel(channelState);
            Intent intent = new Intent(activity, ChannelDetailsActivity.class);
            startActivity(intent);
        }

        if(activity instanceof ChannelDetailsActivity) {
            ChannelDetailsActivity channelDetailsActivity = (ChannelDetailsActivity) activity;
            channelDetailsActivity.playChannel(channelState, group, true);
            channelDetailsActivity.optionsDialog.dismiss();
        }
        dialog.dismiss();
    }

    @Override
    public void onButtonTwoClick(DialogFragment dialog) {
        if (activity instanceof ChannelListActivity) {
            channelState.setLoadCatchupBroadcast(false);
            ChannelState.setCurrentChannel(channelState);
            Intent intent = new Intent(activity, ChannelDetailsActivity.class);
            startActivity(intent);
        }

        if(activity instanceof ChannelDetailsActivity) {
            ChannelDetailsActivity channelDetailsActivity = (ChannelDetailsActivity) activity;
            channelDetailsActivity.playChannel(channelState, group, false);
            channelDetailsActivity.optionsDialog.dismiss();
        }
        dialog.dismiss();
    }

    /**
     * These labels match onButtonOneClick (archive from the beginning) and onButtonTwoClick
     * (live).
     */
    @Override
    public void bindViews(@NonNull Button buttonOne, @NonNull Button buttonTwo) {
        buttonOne.setText(R.string.archive_from_beginning);
        buttonTwo.setText(R.string.media_tab_item_live);
    }

    /**
     * This uses binding, so it works only while the view exists. It resets the spinner timer,
     * empties and detaches the list, moves focus to the empty view, and clears any earlier lookup
     * before starting a new one.
     */
    public void loadGuide(Channel channel) {
        handler.removeCallbacks(showSpinnerRunnable);
        binding.loadingSpinnerBackground.setVisibility(View.GONE);

        // Set loading spinner after delay of half a second
        handler.postDelayed(showSpinnerRunnable, 500);

        binding.emptyView.setText("");
        if(adapter != null) adapter.clear();
        binding.programGuideList.setAdapter(null);
        binding.emptyView.requestFocus();
        // clear cancels earlier subscriptions but keeps the container usable for the one added
        // below.
        if(disposables != null && !disposables.isDisposed()) disposables.clear();

        // Fetch EPG data
        Single<Channel> guideObservable =
                Single.create((SingleOnSubscribe<Channel>) e ->
                        fetchGuideData(channel, e))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());

        // Process EPG data
        guideObservable.subscribe(new SingleObserver<Channel>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onSuccess(@NonNull Channel epgChannel) {
                // Only the EPG id is taken from the lookup; the passed channel is changed in place
                // and then handed on.
                if(epgChannel != null) channel.setEpgChannelId(epgChannel.getEpgChannelId());
                onGuideLoaded(channel);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // A failed lookup still loads the guide, using whatever EPG id the channel already
                // has.
                onGuideLoaded(channel);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ProgramGuideBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clear the list adapter of the fragment
        if(adapter != null) adapter.clear();

        // Stop active loads
        if(disposables != null && !disposables.isDisposed()) disposables.dispose();
        // Removing the runnable keeps it from touching the binding after it is set to null below.
        handler.removeCallbacks(showSpinnerRunnable);

        binding = null;
    }
}
