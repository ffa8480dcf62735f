/*
 * Add and edit screen for one EPG source: with no intent extras it creates a source; otherwise it
 * edits or deletes the source whose fields arrive as extras. onCreate wires the toolbar, delete
 * button, status switch and frequency row, then populateFields fills the inputs and records their
 * starting values so back can detect changes. Save, delete and the dialog's yes button all lead to
 * runDatabaseTask, which runs executeDatabaseAction off the main thread and then either closes the
 * screen or shows a toast on the main thread. The update frequency is kept in a static field that
 * onResume turns into its label whenever the screen returns, for example from the options screen
 * opened by the frequency row.
 */
package com.fenvivan.ottplah.epg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.fenvivan.ottplah.BaseActivity;
import com.fenvivan.ottplah.EpgUpdater;
import com.fenvivan.ottplah.MainActivity;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.binding.EpgSourceBinding;
import com.fenvivan.ottplah.database.EpgDatabase;
import com.fenvivan.ottplah.database.dao.ChannelIdentifierDao;
import com.fenvivan.ottplah.database.dao.EpgSourceDao;
import com.fenvivan.ottplah.dialog.CustomDialogFragment;
import com.fenvivan.ottplah.settings.OptionsActivity;
import com.fenvivan.ottplah.utils.AppUtils;

public class EpgSourceActivity extends BaseActivity implements CustomDialogFragment.DoubleButtonListener {

    /**
     * Static, so it is shared across instances; setupFrequency resets it to 0, and populateFields
     * overwrites it when editing.
     */
    public static int updateFrequency;

    private EpgSourceBinding binding;
    /**
     * initialName, initialUrl, initialActive and initialUpdateFrequency are a snapshot taken by
     * populateFields; onBackPressed compares them with the current values to decide whether to ask
     * about unsaved changes.
     */
    private String initialName;
    private String initialUrl;
    private long sourceId;
    private boolean initialActive;
    private int initialUpdateFrequency;
    private String progressText;
    private Intent intent;
    /**
     * Set by saveSource when a blank field stops the save; onComplete skips navigating to the main
     * screen while it is set.
     */
    private boolean hasValidationError;
    /**
     * Set on the IO thread during a delete and cleared on the main thread by onComplete, onError
     * and onDestroy; volatile makes the clearing visible to the batch loop, which stops once it
     * reads false.
     */
    private volatile boolean isSaving;

    private final io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();
    private final Handler handler = new Handler();
    /**
     * Posted with a 500 ms delay by runDatabaseTask and removed when the task ends, so the
     * progress overlay appears only for tasks that run longer than that.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            binding.progressView.progressViewTitle.setText(R.string.please_wait);
            binding.progressView.getRoot().setVisibility(View.VISIBLE);
            binding.progressView.getRoot().requestFocus();
        }
    };

    private void setupDeleteButton() {
        // Delete is offered only in edit mode, which is signalled by the intent carrying any
        // extras.
        binding.deleteButton.setVisibility(intent.getExtras() == null? View.GONE : View.VISIBLE);
        binding.deleteButton.setOnClickListener(this::onDeleteClicked);
    }

    private void setupStatusSwitch() {
        binding.status.listTextTitle.setText(getString(R.string.epg_status_name));
        binding.status.rootLayout.setFocusable(true);
        binding.status.rootLayout.setClickable(true);
        binding.status.rootLayout.setOnClickListener(this::onStatusClicked);
    }

    private void setupToolbar() {
        setSupportActionBar(binding.toolbar);
        binding.toolbar.setNavigationOnClickListener(this::onNavigationClicked);
    }

    private void setupFrequency() {
        // Reset before populateFields, so a new source starts at index 0 unless edit extras supply
        // another value.
        updateFrequency = 0;
        binding.days.titleView.setText(getString(R.string.settings_app_update_frequency));
        binding.days.rootLayout.setFocusable(true);
        binding.days.rootLayout.setClickable(true);
        binding.days.rootLayout.setOnClickListener(this::onFrequencyClicked);
    }

    private void onDeleteClicked(View view) {
        // sourceId stays 0 for a new source and is -1 when the edit extras lack an id, so both
        // cases skip deletion.
        if (intent.getExtras() != null && sourceId > 0) {
            // Operation 2 is delete; the name, url, frequency and status arguments are not used
            // for it.
            runDatabaseTask(2, sourceId, null, null, null, null);
        }
    }

    private void onStatusClicked(View view) {
        binding.status.switchView.setChecked(!binding.status.switchView.isChecked());
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    private void onFrequencyClicked(View view) {
        Intent intent = new Intent(EpgSourceActivity.this, OptionsActivity.class);
        intent.putExtra("OptionsType", 5);
        startActivity(intent);
    }

    private void showDeletingMessage() {
        binding.progressView.progressViewTitle.setText(
                getString(R.string.epg_message_is_deleting, progressText));
    }

    /**
     * Runs on the IO scheduler: type 0 inserts, 1 updates and 2 deletes, and any other type just
     * completes. Errors go through the emitter, and onError compares their message with the
     * already-exists string to choose the toast.
     */
    private void executeDatabaseAction(int type, String name, String url, Integer updateFrequency,
                                       Boolean status, EpgSourceDao sourceDao, Long id,
                                       ChannelIdentifierDao identifierDao, io.reactivex.rxjava3.core.CompletableEmitter emitter) {
        if (!emitter.isDisposed()) {
            EpgSource epgSource;
            Throwable throwable;
            switch (type) {
                case 0:
                    if (name != null && url != null && updateFrequency != null && status != null) {

                        // A result of 0 is treated as meaning no source has this url yet, so a
                        // second source with the same url is refused.
                        if (sourceDao.getIdByUrl(url) == 0) {

                            epgSource = new EpgSource(name, url, updateFrequency, status);
                            EpgDatabase.getInstance(this).getSourceDao().insert(epgSource);

                        } else {
                            throwable = new Throwable(this.getString(R.string.epg_already_exists));
                            emitter.onError(throwable);
                        }

                    } else {
                        throwable = new Throwable("Insert error!");
                        emitter.onError(throwable);
                    }
                    break;

                case 1:
                    if (id != null && name != null && url != null && updateFrequency != null && status != null) {

                        long epgSourceId = sourceDao.getIdByUrl(url);
                        // The url may be unused or belong to the source being edited; any other
                        // owner makes it a duplicate.
                        if (epgSourceId == sourceId || epgSourceId == 0) {
                            sourceDao.update(id, name, url, updateFrequency, status);
                        } else {
                            throwable = new Throwable(this.getString(R.string.epg_already_exists));
                            emitter.onError(throwable);
                        }

                    } else {
                        throwable = new Throwable("Update error!");
                        emitter.onError(throwable);
                    }
                    break;

                case 2:
                    if (id != null) {
                        // The source's channel identifiers are deleted before the source row
                        // itself.
                        long total = identifierDao.countBySourceId(id);
                        if (total > 0) {
                            // Set before the loop; clearing it from the main thread stops deletion
                            // between batches.
                            isSaving = true;
                            // rows are removed in batches while the progress is reported
                            int affectedRows = identifierDao.deleteBatchBySourceId(id);
                            int affectedRowsTotal = affectedRows;
                            // Repeats until a batch removes nothing or isSaving is cleared. The
                            // first batch, taken above, is counted but not reported, so progress
                            // text changes only from the second batch on.
                            while (affectedRows > 0 && isSaving) {
                                affectedRows = identifierDao.deleteBatchBySourceId(id);
                                if (affectedRows > 0) {
                                    affectedRowsTotal += affectedRows;
                                    // A batch under 100 rows is taken as the last one and shown as
                                    // 100%. Otherwise, with total 2000 and 500 removed so far, the
                                    // text is percentage(500, 2000) followed by the percent sign,
                                    // or preceded by it in a right-to-left layout.
                                    if (affectedRows < 100) {
                                        progressText = AppUtils.isRtlLayout(this) ? "%100" : "100%";
                                    } else {
                                        progressText = AppUtils.isRtlLayout(this) ? "%" + AppUtils.percentage(affectedRowsTotal, total) : AppUtils.percentage(affectedRowsTotal, total) + "%";
                                    }
                                    // The text is built here on the IO thread but has to be shown
                                    // on the main thread.
                                    runOnUiThread(this::showDeletingMessage);
                                }
                            }
                            // Skipped when the loop stopped because isSaving was cleared; the
                            // source row is then kept along with its remaining identifiers.
                            if (isSaving) {
                                sourceDao.deleteById(id);
                            }
                        } else {
                            // With no identifiers, the source row is removed directly and no
                            // progress is shown.
                            sourceDao.deleteById(id);
                        }
                    } else {
                        throwable = new Throwable("Delete error!");
                        emitter.onError(throwable);
                    }
                    break;
            }
            // In RxJava, once onError has been signalled this later onComplete is ignored, so the
            // observer gets only one of its two callbacks.
            emitter.onComplete();
        }
    }

    private void populateFields() {
        // Any extras, as sent by the source list, mean edit mode; otherwise the screen adds a new
        // source with the switch turned on.
        if (intent.getExtras() != null) {
            binding.toolbar.setTitle(getString(R.string.edit_playlist));
            // Is -1 when the extras lack an id; saveSource then inserts instead of updating, and
            // the delete button does nothing.
            sourceId = intent.getLongExtra("id", -1);
            binding.nameInput.setText(intent.getStringExtra("name"));
            binding.sourceInput.setText(intent.getStringExtra("url"));
            updateFrequency = intent.getIntExtra("update_frequency", 0);
            boolean isActive = intent.getBooleanExtra("is_active", true);
            binding.status.switchView.setChecked(isActive);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            binding.toolbar.setTitle(getString(R.string.add_epg));
            binding.status.switchView.setChecked(true);
            binding.nameInput.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        // Taken after the inputs are filled, so back compares against the loaded values rather
        // than against empty fields.
        initialName = binding.nameInput.getText().toString();
        initialUrl = binding.sourceInput.getText().toString();
        initialUpdateFrequency = updateFrequency;
        initialActive = binding.status.switchView.isChecked();

    }

    private void updateFrequencyLabel() {
        String value;
        try {
            // updateFrequency indexes the suffix array; an index outside it gives an empty label
            // instead of a crash.
            value = getResources().getStringArray(R.array.suffix_epg_update_frequency)[updateFrequency];
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            value = "";
        }
        binding.days.valueView.setText(value);
    }

    private void saveSource() {

        String name = binding.nameInput.getText().toString().trim();
        String url = binding.sourceInput.getText().toString().trim();
        hasValidationError = false;

        // In edit mode, or when either field has text, both fields must be filled; the first blank
        // one gets the error and saving stops.
        if ((intent.getExtras() != null && sourceId > 0) || name.length() > 0 || url.length() > 0) {

            if (name.isEmpty()) {
                binding.nameInput.setError(getString(R.string.error_field_blank));
                hasValidationError = true;
                return;
            } else if (url.isEmpty()) {
                binding.sourceInput.setError(getString(R.string.error_field_blank));
                hasValidationError = true;
                return;
            }

        }

        // Adding with both fields blank saves nothing and leaves the screen open.
        if (name.length() == 0 & url.length() == 0) {
            return;
        }

        // Update applies only to a known id: extras with id 7 give option 1 and id 7, while a new
        // source gives option 0 and a null id.
        int option = (intent.getExtras() != null & sourceId > 0) ? 1 : 0;
        Long sourceId = option == 1 ? this.sourceId : null;
        runDatabaseTask(option, sourceId, name, url, updateFrequency, binding.status.switchView.isChecked());

        // Runs right after the task is started, without waiting for it to finish.
        EpgUpdater.getInstance().resetLastUpdate();

    }

    private void runDatabaseTask(int option, Long id, String name, String url, Integer updateFrequency, Boolean status) {
        handler.postDelayed(progressRunnable, 500);

        EpgDatabase db = EpgDatabase.getInstance(this);
        EpgSourceDao sourceDao = db.getSourceDao();
        ChannelIdentifierDao identifierDao = db.getChannelIdentifierDao();

        // The database work runs on the scheduler from Schedulers.io(), and the results come back on
        // the scheduler from AndroidSchedulers.mainThread().
        io.reactivex.rxjava3.core.Completable.create(emitter -> executeDatabaseAction(option, name, url, updateFrequency, status, sourceDao, id, identifierDao, emitter))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.rxjava3.core.CompletableObserver() {
            @Override
            public void onComplete() {
                // Cancels the overlay if the task finished within 500 ms, or hides it if it is
                // already showing; the screen then closes whatever the operation was.
                handler.removeCallbacks(progressRunnable);
                binding.progressView.getRoot().setVisibility(View.GONE);
                isSaving = false;
                if (option == 0) {
                    // After an add from a launch whose flags are exactly FLAG_ACTIVITY_CLEAR_TOP,
                    // the main activity is brought back before finishing.
                    if (!hasValidationError && intent.getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
                        navigateUpTo(new Intent(getBaseContext(), MainActivity.class));
                    }
                }
                finish();
            }

            @Override
            public void onSubscribe(io.reactivex.rxjava3.disposables.Disposable d) {
                // Stored so that onStop of a closing screen and onDestroy can cut off these
                // callbacks.
                disposables.add(d);
            }

            @Override
            public void onError(Throwable e) {
                handler.removeCallbacks(progressRunnable);
                binding.progressView.getRoot().setVisibility(View.GONE);
                isSaving = false;
                e.printStackTrace();
                // Only the already-exists message reaches the user unchanged; every other error,
                // such as Insert error!, shows the generic message.
                String message = AppUtils.trimToEmpty(e.getLocalizedMessage());
                AppUtils.showToast(EpgSourceActivity.this,
                        message.equals(EpgSourceActivity.this.getString(R.string.epg_already_exists)) ?
                                EpgSourceActivity.this.getString(R.string.epg_already_exists) :
                                EpgSourceActivity.this.getString(R.string.error_something_went_wrong),
                        Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
        // No on the unsaved-changes dialog throws away the edits and leaves the screen.
        dialog.dismiss();
        if (intent.getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
            navigateUpTo(new Intent(getBaseContext(), MainActivity.class));
        }
        finish();
    }

    @Override
    public void bindViews(TextView textView, Button positiveButton, Button negativeButton) {
        textView.setText(R.string.data_has_been_changed);
        positiveButton.setText(R.string.title_yes);
        negativeButton.setText(R.string.title_no);
        // Focus starts on yes, which saves through onPositiveClick.
        positiveButton.requestFocus();
    }

    @Override
    public void onBackPressed() {

        // A new screen with both fields blank has nothing to lose, so it leaves without asking.
        if (intent.getExtras() == null) {

            String name = binding.nameInput.getText().toString().trim();
            String url = binding.sourceInput.getText().toString().trim();

            if (name.length() == 0 & url.length() == 0) {
                if (intent.getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
                    navigateUpTo(new Intent(getBaseContext(), MainActivity.class));
                } else {
                    super.onBackPressed();
                }
                return;
            }

        }

        // Compares untrimmed text, so spaces added around a value count as a change; any
        // difference opens the dialog.
        if (initialUrl.equals(binding.sourceInput.getText().toString()) &&
                initialName.equals(binding.nameInput.getText().toString()) &&
                initialUpdateFrequency == updateFrequency &&
                initialActive == binding.status.switchView.isChecked()) {
            if (intent.getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
                navigateUpTo(new Intent(getBaseContext(), MainActivity.class));
            } else {
                super.onBackPressed();
            }
        } else {
            // The dialog's text and buttons are set through bindViews, and its yes and no are
            // handled by onPositiveClick and onNegativeClick.
            new CustomDialogFragment(2).show(getSupportFragmentManager(), "EpgSourceActivityDialog");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = EpgSourceBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Kept in a field because later steps decide add or edit from its extras and how to go
        // back from its flags.
        intent = getIntent();

        binding.sourceInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        binding.sourceInput.setRawInputType(InputType.TYPE_CLASS_TEXT);

        setupToolbar();
        setupDeleteButton();
        setupStatusSwitch();
        setupFrequency();
        // Must run after setupFrequency, which zeroes updateFrequency before edit extras replace
        // it.
        populateFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_item, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any batch delete loop still running on the IO thread.
        isSaving = false;
        // Disposing here ends the subscriptions for good. onStop of a closing screen clears them
        // instead, so the container can still be reused.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.save) {
            saveSource();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so a frequency changed while the screen was covered is shown.
        updateFrequencyLabel();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a screen that is closing drops its running task; one left briefly still gets the
        // result.
        if (isFinishing() && disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        dialog.dismiss();
        // Yes saves; if validation fails, the screen stays open and shows the error.
        saveSource();
    }

}
