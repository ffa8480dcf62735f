package com.fenvivan.ottplah.playlists;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import com.fenvivan.ottplah.BaseActivity;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.binding.SrcPlaylistBinding;
import com.fenvivan.ottplah.database.PlaylistDatabase;
import com.fenvivan.ottplah.database.dao.ChannelDao;
import com.fenvivan.ottplah.database.dao.GroupDao;
import com.fenvivan.ottplah.database.dao.PlaylistDao;
import com.fenvivan.ottplah.dialog.CustomDialogFragment;
import com.fenvivan.ottplah.settings.OptionsActivity;
import com.fenvivan.ottplah.utils.AppUtils;
import com.fenvivan.ottplah.utils.ChannelState;

import io.reactivex.rxjava3.core.CompletableObserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Form for creating, editing or deleting a playlist, fed from a JSON extra or from a file or URL
 * intent.
 */
public class SrcPlaylistActivity extends BaseActivity implements CustomDialogFragment.DoubleButtonListener {

    /**
     * Static so OptionsActivity can change these three values; onResume then shows the new labels.
     */
    public static int updateFrequencyIndex; // Update frequency index
    public static int archiveTypeIndex; // Archive type index
    public static int archiveDays; // Archive type maximum days
    private Playlist playlist;
    private final io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();
    private Intent intent;
    private File pickedFile;
    private InputStream pickedStream;

    /**
     * Values captured in populateForm; onBackPressed compares them with the form to decide whether
     * to ask about saving.
     */
    private int originalArchiveDays;
    private int originalArchiveType;
    private int originalUpdateFrequency;
    private String originalSource;
    private String originalName;
    private String originalExtra;
    private boolean originalEnabled;

    private Map<Integer, String> archiveTypeNames;

    private SrcPlaylistBinding binding;

    private final Handler handler = new Handler();
    /**
     * Shows the progress view; writePlaylist posts it with a delay and
     * cancels it when the save ends.
     */
    private final Runnable showProgressTask = new Runnable() {
        @Override
        public void run() {
            binding.progressView.progressViewTitle.setText(R.string.please_wait);
            binding.progressView.getRoot().setVisibility(View.VISIBLE);
            binding.progressView.getRoot().requestFocus();
        }
    };

    /**
     * For file and content URIs the file is taken at once if storage permission is granted;
     * otherwise request code 2 continues in onRequestPermissionsResult.
     */
    private void handleIncomingIntent() {
        if (intent.getScheme() != null) {
            if (intent.getScheme().equals("file") || intent.getScheme().equals("content")) {
                if (AppUtils.hasStoragePermission(this)) {
                    handleFileResult(777, RESULT_OK, intent);
                } else {
                    AppUtils.requestStoragePermission(this, 2);
                }
            }
            // For web schemes only the address is copied into the source field; nothing is loaded
            // here.
            if (intent.getScheme().equals("http") || intent.getScheme().equals("https") || intent.getScheme().equals("ftp")) {
                if (intent.getDataString() != null) {
                    binding.playlistSrc.setText(intent.getDataString().trim());
                }
            }
        }
    }

    private void populateForm() {
        binding.playlistFaq.setVisibility(View.GONE);

        if (playlist != null) {
            binding.toolbar.setTitle(getString(R.string.edit_playlist));
            binding.playlistName.setText(playlist.getName());
            binding.playlistSrc.setText(playlist.getSource());
            // These overwrite the defaults set by the setup methods, so populateForm must run
            // after them.
            updateFrequencyIndex = playlist.getUpdateFrequency();
            archiveTypeIndex = playlist.getCatchupType();
            archiveDays = playlist.getCatchupDaysManualMax();
            // An empty user agent means the default agent box is checked.
            if (playlist.getUserAgent().isEmpty()) {
                binding.userAgentCheckbox.setChecked(true);
            } else {
                binding.userAgentCheckbox.setChecked(false);
                binding.userAgent.setText(playlist.getUserAgent());
            }
            binding.srcEnabled.switchView.setChecked(playlist.isEnabled());

            // If source is not a web url
            if (!binding.playlistSrc.getText().toString().contains("http://")
                    && !binding.playlistSrc.getText().toString().contains("https://")
                    && !binding.playlistSrc.getText().toString().contains("ftp://")) {
                binding.playlistSrc.setEnabled(false);
                binding.playlistSrc.setTextColor(getResources().getColor(R.color.colorAccentHalf));
                binding.playlistName.setImeOptions(EditorInfo.IME_ACTION_DONE);
                binding.fileButton.setText(R.string.playlist_attach_another_file);

                // Cannot read source file, show the FAQ view
                if (!AppUtils.getFilesDirFile(binding.playlistSrc.getText().toString(), this).canRead()) {
                    binding.playlistFaq.setVisibility(View.VISIBLE);
                }
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        } else {

            binding.toolbar.setTitle(getString(R.string.playlist_create_m3u8));
            binding.userAgentCheckbox.setChecked(true);
            binding.srcEnabled.switchView.setChecked(true);
            binding.playlistName.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Taken after the form is filled and before handleIncomingIntent, so values from an
        // incoming intent count as changes.
        originalName = binding.playlistName.getText().toString();
        originalSource = binding.playlistSrc.getText().toString();
        originalExtra = binding.userAgent.getText().toString();
        originalEnabled = binding.srcEnabled.switchView.isChecked();
        originalUpdateFrequency = updateFrequencyIndex;
        originalArchiveType = archiveTypeIndex;
        originalArchiveDays = archiveDays;
    }

    private void updateSummaryLabels() {
        String updateSummaryValue = "";
        // A stored index past the end of the array leaves the label blank instead of crashing.
        try {
            updateSummaryValue = getResources().getStringArray(R.array.suffix_playlist_update_frequency)[updateFrequencyIndex];
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        // Write to values
        binding.updateFrequency.valueView.setText(updateSummaryValue);
        binding.archiveType.valueView.setText(archiveTypeNames.get(archiveTypeIndex));
        // Zero means automatic; other values index the suffix array, so archiveDays must stay
        // below its length.
        if (archiveDays == 0) {
            binding.archiveDays.valueView.setText(getString(R.string.app_auto));
        } else {
            String archiveDaysValue = archiveDays + " " + getResources().getStringArray(R.array.suffix_days)[archiveDays];
            binding.archiveDays.valueView.setText(archiveDaysValue);
        }
    }

    // Save playlist information to the database or report errors
    private void savePlaylist() {

        // Read the input fields
        String inputPlaylistName = binding.playlistName.getText().toString().trim();
        String inputPlaylistSrc = binding.playlistSrc.getText().toString().trim();
        String inputPlaylistExtra = binding.userAgent.getText().toString().trim();

        // Both fields are checked so each blank one shows an error at the same time.
        if (inputPlaylistName.isEmpty()) {
            binding.playlistName.setError(getString(R.string.error_field_blank));
        }

        if (inputPlaylistSrc.isEmpty()) {
            binding.playlistSrc.setError(getString(R.string.error_field_blank));
        }

        if (!inputPlaylistName.isEmpty() && !inputPlaylistSrc.isEmpty()) {
            if (playlist != null) { // Update and save existing record
                playlist.setName(inputPlaylistName);
                playlist.setSource(inputPlaylistSrc);
                playlist.setUserAgent(inputPlaylistExtra);
                playlist.setUpdateFrequency(updateFrequencyIndex);
                playlist.setCatchupType(archiveTypeIndex);
                playlist.setCatchupDaysManualMax(archiveDays);
                // Resetting the last update time to 0 treats the edited playlist as never updated.
                playlist.setLastUpdated(0L);
                playlist.setEnabled(binding.srcEnabled.switchView.isChecked());
                writePlaylist(1, playlist);
            } else { // Create new record
                Playlist.PlaylistBuilder builder;
                builder = Playlist.builder();
                builder.name(inputPlaylistName);
                builder.source(inputPlaylistSrc);
                builder.userAgent(inputPlaylistExtra);
                builder.updateFrequency(updateFrequencyIndex);
                builder.catchupType(archiveTypeIndex);
                builder.catchupDaysManualMax(archiveDays);
                builder.isEnabled(binding.srcEnabled.switchView.isChecked());
                // The new record is kept in playlist; the duplicate-name error sets it back to
                // null so a retry inserts again.
                writePlaylist(0, playlist = builder.build());
            }
        }
    }

    // Save the playlist in the background
    private void writePlaylist(final int type, final Playlist record) {

        // Show the progress view if saving takes longer than 0.5 seconds
        handler.postDelayed(showProgressTask, 500);

        // Types: 0 inserts, 1 updates and 2 deletes, as handled in saveInBackground.
        final PlaylistDatabase database = PlaylistDatabase.getInstance(this);
        final PlaylistDao playlistDao = database.getPlaylistDao();
        final GroupDao groupDao = database.groupDao();
        final ChannelDao channelDao = database.getChannelDao();
        CompletableObserver disposable = new CompletableObserver() {

            @Override
            public void onComplete() { // On save complete
                // Cancels the delayed progress view in case the save ended before 500 ms.
                handler.removeCallbacks(showProgressTask);
                binding.progressView.getRoot().setVisibility(View.GONE);
                finish();
            }

            @Override
            public void onSubscribe(io.reactivex.rxjava3.disposables.Disposable d) { // On subscribe
                // Kept so onStop and onDestroy can dispose an unfinished save.
                disposables.add(d);
            }

            @Override
            public void onError(Throwable e) { // On update failed
                handler.removeCallbacks(showProgressTask);
                binding.progressView.getRoot().setVisibility(View.GONE);
                e.printStackTrace();
                String errorMessage = AppUtils.trimToEmpty(e.getLocalizedMessage());
                String toastText;
                // The duplicate case is recognised only by comparing the error text with the same
                // string saveInBackground throws.
                if (errorMessage.equals(getString(R.string.playlist_already_exists))) {
                    playlist = null; // Allow to save again after this error
                    toastText = getString(R.string.playlist_already_exists);
                } else {
                    toastText = getString(R.string.error_something_went_wrong);
                }
                AppUtils.showToast(SrcPlaylistActivity.this, toastText, Toast.LENGTH_LONG);
            }
        };

        // Run on the io thread and deliver the result on the main thread
        io.reactivex.rxjava3.core.Completable.create(emitter -> saveInBackground(type, playlistDao, record, groupDao, channelDao,
                emitter)).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).
                observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(disposable);
    }

    // Get file name from Uri
    private String getDisplayName(Uri uri) {
        // The cursor is opened for every scheme but closed only in the content branch.
        String displayName = null;
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(uri, null, null, null, null);

        // Try query the name if the URI is a "content://"
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cursor != null)
                cursor.close();
        }

        // If the URI is a "file://"
        if (displayName == null && uri.getScheme() != null && uri.getScheme().equals("file")) {
            displayName = uri.getLastPathSegment();
        }

        // If the name is still fails, let's try our last option
        if (displayName == null) {
            displayName = uri.getPath();
            int cut;
            if (displayName != null) {
                cut = displayName.lastIndexOf('/');
                if (cut != -1) {
                    displayName = displayName.substring(cut + 1);
                }
            }
        }

        // Keep only the last name component so the file stays inside the files folder
        if (displayName != null) {
            // Drops everything up to the last slash, and "." or ".." becomes "_" or "__", so the
            // name cannot point outside the files folder.
            displayName = displayName.substring(displayName.lastIndexOf('/') + 1);
            if (displayName.equals(".") || displayName.equals("..")) {
                displayName = displayName.replace('.', '_');
            }
        }

        return displayName;
    }

    // Handle intent action for choosing and sharing file
    private void handleFileResult(int requestCode, int resultCode, Intent data) {
        // Code 777 is shared by the picker and by incoming file intents.
        if (requestCode == 777 && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            // Get URI from the intent
            Uri uriFile = data.getData();
            if (uriFile == null) {
                return;
            }
            // Hide the keyboard
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Parse file and prepare the form
            try {
                // Get display name and destination file
                pickedFile = AppUtils.getFilesDirFile(getDisplayName(uriFile), this);
                // Open the stream of the picked file, closing the one of a file attached before
                org.apache.commons.io.IOUtils.closeQuietly(pickedStream);
                pickedStream = getContentResolver().openInputStream(uriFile);
                // Disable input field
                binding.playlistSrc.setText(pickedFile.getName());
                binding.playlistSrc.setEnabled(false);
                binding.playlistSrc.setTextColor(getResources().getColor(R.color.colorAccentHalf));
                binding.playlistSrc.setError(null);
                binding.playlistSrc.clearFocus();
                binding.playlistName.setImeOptions(EditorInfo.IME_ACTION_DONE);
                binding.fileButton.setText(R.string.playlist_attach_another_file);
                binding.playlistFaq.setVisibility(View.GONE);

            } catch (SecurityException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.playlist_file_error, Toast.LENGTH_SHORT).show();

            } catch (Exception ignored) {

                // Clear the field and reset state
                binding.playlistSrc.setText("");
                binding.playlistSrc.setEnabled(true);
                binding.playlistSrc.setTextColor(getResources().getColor(R.color.colorAccent));
                binding.playlistSrc.setError(null);
                binding.playlistName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                binding.fileButton.setText(R.string.playlist_attach_file);
                ignored.printStackTrace();
                Toast.makeText(this, R.string.playlist_file_not_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Setup archive days row
    private void setupArchiveDays() {

        // Defaults set here are replaced by populateForm when an existing playlist is edited.
        archiveDays = 0; // Maximum archive days default

        // Bind actions to labels
        binding.archiveDays.titleView.setText(getString(R.string.playlist_archive_days));

        // Make the row focusable and clickable
        binding.archiveDays.rootLayout.setFocusable(true);
        binding.archiveDays.rootLayout.setClickable(true);
        binding.archiveDays.rootLayout.setOnClickListener(this::openArchiveDaysOptions);
    }

    // Setup archive type row
    private void setupArchiveType() {

        archiveTypeIndex = 0; // Automatic archive type by default

        // Fill the map with values
        Map<Integer, String> values = new HashMap<Integer, String>() {{
            put(0, getString(R.string.app_auto));
            put(1, getString(R.string.playlist_archive_type_xc));
            put(2, getString(R.string.playlist_archive_type_flussonic));
            put(3, getString(R.string.playlist_archive_type_append));
            put(4, getString(R.string.playlist_archive_type_default));
        }};
        archiveTypeNames = Collections.unmodifiableMap(values);

        // Bind actions to labels
        binding.archiveType.titleView.setText(getString(R.string.playlist_archive_type));

        // Make the row focusable and clickable
        binding.archiveType.rootLayout.setFocusable(true);
        binding.archiveType.rootLayout.setClickable(true);
        binding.archiveType.rootLayout.setOnClickListener(this::openArchiveTypeOptions);
    }

    // Setup delete view button
    private void setupDeleteButton() {
        // Show the delete button only for an existing playlist
        binding.deleteButton.setVisibility(playlist == null ? View.GONE : View.VISIBLE);
        binding.deleteButton.setOnClickListener(this::onDeleteClick);
    }

    // Setup attach file view button
    private void setupAttachFile() {
        binding.fileButton.setOnClickListener(this::onAttachFileClick);
    }

    // Setup status row
    private void setupStatus() {
        // Bind actions to labels
        binding.srcEnabled.listTextTitle.setText(getString(R.string.playlist_status));


        // Make the row focusable and clickable
        binding.srcEnabled.rootLayout.setFocusable(true);
        binding.srcEnabled.rootLayout.setClickable(true);
        binding.srcEnabled.rootLayout.setOnClickListener(this::onStatusRowClick);
    }

    // Setup toolbar on start
    private void setupToolbar() {
        setSupportActionBar(binding.toolbar);
        binding.toolbar.setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(this,
                intent.getScheme() == null ? R.drawable.ic_24_arrow_back : R.drawable.ic_24_close));
        binding.toolbar.setNavigationOnClickListener(this::onNavigationClick);
    }

    private void setupUpdateFrequency() {

        // Default index for new playlists.
        updateFrequencyIndex = 3;

        binding.updateFrequency.titleView.setText(getString(R.string.settings_app_update_frequency));

        // Make the row focusable and clickable
        binding.updateFrequency.rootLayout.setFocusable(true);
        binding.updateFrequency.rootLayout.setClickable(true);
        binding.updateFrequency.rootLayout.setOnClickListener(this::openUpdateFrequencyOptions);
    }

    // Show or hide the user agent field when the checkbox is changed
    private void setupSwitchListener() {
        binding.userAgentCheckbox.setOnCheckedChangeListener(this::onSwitchChanged);
    }

    // Open the archive days options
    private void openArchiveDaysOptions(View view) {
        Intent intent = new Intent(SrcPlaylistActivity.this, OptionsActivity.class);
        // The OptionsType number picks the options list: 4 archive days, 3 archive type, 6 update
        // frequency.
        intent.putExtra("OptionsType", 4);
        startActivity(intent);
    }

    // Open the archive type options
    private void openArchiveTypeOptions(View view) {
        Intent intent = new Intent(SrcPlaylistActivity.this, OptionsActivity.class);
        intent.putExtra("OptionsType", 3);
        startActivity(intent);
    }

    // Launch delete from list process if Delete view button is clicked
    private void onDeleteClick(View view) {
        // Delete does nothing in saveInBackground when playlist is null, but it still finishes the
        // activity.
        writePlaylist(2, playlist);
    }

    // Launch file attachment process
    private void onAttachFileClick(View view) {
        if (AppUtils.hasStoragePermission(this)) {
            openFilePicker();
        } else {
            AppUtils.requestStoragePermission(this, 1);
        }
    }

    // Toggle switch when row is clicked
    private void onStatusRowClick(View view) {
        binding.srcEnabled.switchView.setChecked(!binding.srcEnabled.switchView.isChecked());
    }

    // Go back when navigation button is clicked
    private void onNavigationClick(View view) {
        onBackPressed();
    }

    // Open the update frequency options
    private void openUpdateFrequencyOptions(View view) {
        Intent intent = new Intent(SrcPlaylistActivity.this, OptionsActivity.class);
        intent.putExtra("OptionsType", 6);
        startActivity(intent);
    }

    // Toggle User Agent on Checkbox change
    private void onSwitchChanged(CompoundButton buttonView, boolean isNoAgent) {

        // Hide or show user agent field
        if (isNoAgent) {
            binding.userAgent.setText("");
            binding.userAgent.setVisibility(View.GONE); // Hide field
        } else {
            binding.userAgent.setVisibility(View.VISIBLE); // Show field
            binding.userAgent.requestFocus();
        }
    }

    // Main part of writePlaylist, a background thread io worker
    private void saveInBackground(final int type, final PlaylistDao playlistDao,
                                  final Playlist record, final GroupDao groupDao,
                                  final ChannelDao channelDao, io.reactivex.rxjava3.core.CompletableEmitter emitter)
            throws IOException {

        // Skips all work if the subscriber has already been disposed.
        if (emitter.isDisposed()) {
            return;
        }

        // On start
        switch (type) {
            case 0: // Insert action
                // The duplicate check passes the source to getIdBySource; insert runs only when it
                // returns 0.
                if (playlistDao.getIdBySource(record.getSource()) == 0) {
                    // Save user entered values into the database
                    playlistDao.insert(record);
                    // Save attached file from user
                    if (pickedStream != null && pickedFile != null) {
                        // The picked file is copied only after the record is stored.
                        org.apache.commons.io.FileUtils.copyInputStreamToFile(pickedStream, pickedFile);
                    }
                } else { // Error - playlist already exists
                    // After the error, the emitter still reaches emitter.onComplete() below.
                    emitter.onError(new Throwable(getString(R.string.playlist_already_exists)));
                }
                break;

            case 1: // Update action
                playlistDao.update(record);
                // Clear the current playlist if it has been disabled
                if (ChannelState.getDefaultPlaylist().getId() == record.getId() && !record.isEnabled()) {
                    ChannelState.clearDefaultPlaylist();
                }
                // Save attached file from user
                if (pickedStream != null && pickedFile != null) {
                    org.apache.commons.io.FileUtils.copyInputStreamToFile(pickedStream, pickedFile);
                }
                // If the source has changed, remove the old file if it exists
                if (!originalSource.equals(binding.playlistSrc.getText().toString())) {
                    if (AppUtils.getFilesDirFile(originalSource, this).exists()) {
                        File file = new File(AppUtils.getFilesDirFile(originalSource, this).getPath());
                        // noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
                break;

            case 2: // Delete action
                if (playlist != null) {
                    // Groups and channels are deleted before the playlist row that owns them.
                    groupDao.deleteByPlaylist(record.getId());
                    channelDao.deleteByPlaylistId(record.getId());
                    playlistDao.delete(record);
                    // If current playlist is the selected
                    if (ChannelState.getDefaultPlaylist().getId() == record.getId()) {
                        ChannelState.clearDefaultPlaylist();
                    }
                    if (AppUtils.getFilesDirFile(originalSource, this).exists()) {
                        File file = new File(AppUtils.getFilesDirFile(originalSource, this).getPath());
                        // noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
                break;
        }

        // On finish, notify observer
        emitter.onComplete();
    }

    // Start intent for file search
    public void openFilePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/octet-stream",
                    "application/vnd.apple.mpegurl.audio",
                    "application/vnd.apple.mpegurl",
                    "audio/mpegurl",
                    "application/mpegurl",
                    "application/x-mpegurl",
                    "audio/mpegurl",
                    "audio/x-mpegurl"});

            // Fire TV gets the picker wrapped in a chooser.
            if (AppUtils.isAmazonFireTv(this)) {
                startActivityForResult(Intent.createChooser(intent, null), 777);
            } else {
                startActivityForResult(intent, 777);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.file_manager_not_available,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNegativeClick(androidx.fragment.app.DialogFragment d) {
        d.dismiss();
        finish();
    }

    @Override
    public void bindViews(TextView contentTextView, Button positiveButton, Button negativeButton) {
        contentTextView.setText(R.string.data_has_been_changed);
        positiveButton.setText(R.string.title_yes);
        negativeButton.setText(R.string.title_no);
        positiveButton.requestFocus();
    }

    // When the file picker activity is closed
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleFileResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Opened from a URI intent, it leaves without checking for changes.
        if (intent.getScheme() != null) {
            super.onBackPressed();
            return;
        }

        // Any field that differs from the captured originals opens the save dialog; its positive
        // button saves and its negative button leaves.
        if (originalSource.equals(binding.playlistSrc.getText().toString())
                && originalName.equals(binding.playlistName.getText().toString())
                && originalExtra.equals(binding.userAgent.getText().toString())
                && originalArchiveType == archiveTypeIndex
                && originalArchiveDays == archiveDays
                && originalUpdateFrequency == updateFrequencyIndex
                && originalEnabled == binding.srcEnabled.switchView.isChecked()) {
            super.onBackPressed();
        } else {
            // Ask whether to save the changes
            new CustomDialogFragment(2).
                    show(getSupportFragmentManager(), null);
        }
    }

    // When the activity is launched
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = SrcPlaylistBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Initialize intent and get playlist object
        intent = getIntent();
        // A missing extra gives a null playlist, which means create mode.
        playlist = // Convert back the JSON string into an object
                new Gson().fromJson(intent.getStringExtra("playlist_data"), Playlist.class);

        // Make the Enter key finish the input
        binding.playlistSrc.setImeOptions(EditorInfo.IME_ACTION_DONE);
        binding.playlistSrc.setRawInputType(InputType.TYPE_CLASS_TEXT);
        binding.userAgent.setImeOptions(EditorInfo.IME_ACTION_DONE);
        binding.userAgent.setRawInputType(InputType.TYPE_CLASS_TEXT);

        // Setup remaining container layouts and populate data
        setupToolbar();
        setupDeleteButton();
        setupAttachFile();
        setupStatus();
        setupSwitchListener();
        setupUpdateFrequency();
        setupArchiveType();
        setupArchiveDays();
        populateForm();
        handleIncomingIntent();
    }

    // Inflate the menu; this adds items to the action bar if it is present
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_item, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes pending saves so callbacks do not touch a finished activity.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // If the save button is clicked, save the playlist
        if (id == R.id.save) {
            savePlaylist();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // On permission request result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 1 comes from the attach button and code 2 from an incoming file intent.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                openFilePicker();
            }
            if (requestCode == 2) {
                handleFileResult(777, RESULT_OK, intent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes labels after OptionsActivity changes the static values.
        updateSummaryLabels();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isFinishing() && disposables != null && !disposables.isDisposed()) {
            // Clears unfinished saves when the screen closes; a screen left briefly still gets the
            // result of its save.
            disposables.clear();
        }
    }

    @Override
    public void onPositiveClick(androidx.fragment.app.DialogFragment dialog) {
        dialog.dismiss();
        savePlaylist();
    }

}
