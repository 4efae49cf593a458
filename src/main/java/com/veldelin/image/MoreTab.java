/*
 * Builds the settings tab: four check boxes and a download-count choice mirror static fields in
 * AppConfig.Options, and each change is committed to the default SharedPreferences, which
 * loadSettings copies back into those fields. A single onClick switch opens dialogs or activities
 * for the search button and each row. Cache size is measured off the UI thread on each resume and
 * again after clearing. Clearing deletes the image directory and each cache entry on a worker
 * thread, which sends progress messages to a Handler that finally dismisses the dialog, sends two
 * broadcasts and empties the memory cache.
 */
package com.veldelin.image;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veldelin.image.util.FileSizeUtil;
import com.veldelin.image.util.ImageTools;
import com.veldelin.web.ImageLoader;

import java.io.File;

public class MoreTab extends TrackingActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView downloadCountHint;
    private TextView versionText;
    private TextView cacheSizeText;
    private CheckBox showCommentCheckBox;
    private CheckBox showHotCommentCheckBox;
    private CheckBox saveShareCheckBox;
    private CheckBox commentShareCheckBox;
    /**
     * Default shared preferences, the same store loadSettings reads, so values committed here are
     * picked up by the next loadSettings call.
     */
    private SharedPreferences preferences;
    /**
     * Labels from R.array.download_counts; the stored index selects one of them, and the
     * single-choice dialog is built from the same array so positions line up.
     */
    private String[] downloadCounts;

    /**
     * Copies stored settings into AppConfig.Options. The keys must match the ones written in
     * onCheckedChanged and showDownloadCountDialog. When a key is absent the defaults are true,
     * false, true, true and index 0.
     */
    public static void loadSettings(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        AppConfig.Options.autoShowComment = sp.getBoolean("setting_auto_show_comment",
                true);
        AppConfig.Options.shareWhileSave = sp.getBoolean(
                "setting_share_while_save", false);
        AppConfig.Options.shareWhileComment = sp.getBoolean(
                "setting_share_while_comment", true);
        AppConfig.Options.showHotComment = sp.getBoolean(
                "setting_show_hot_comment", true);
        AppConfig.Options.downloadCountIndex = sp.getInt(
                "setting_download_count", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_tab);
        preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // initViews takes its initial states from AppConfig.Options, not from preferences, so the
        // boxes show whatever loadSettings last copied there.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, so the shown size follows cache changes made while the tab
        // was in the background.
        updateCacheSize();
    }

    private void updateCacheSize() {
        // Walking the cache directory for its size runs on a new thread; only the final text is
        // handed back through runOnUiThread, since views may be touched only on the UI thread.
        new Thread() {
            public void run() {
                try {
                    final String size = FileSizeUtil
                            .formatFileSize(new File(ImageLoader
                                    .getCacheDirectory()));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cacheSizeText.setText(size);
                        }
                    });
                } catch (Exception e) {
                    // On failure the label keeps its previous text, which on first display is the
                    // calculating placeholder set in initViews.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void initViews() {
        showCommentCheckBox = (CheckBox) findViewById(R.id.checkBox_setting_show_comment);
        saveShareCheckBox = (CheckBox) findViewById(R.id.checkBox_setting_save_share);
        commentShareCheckBox = (CheckBox) findViewById(R.id.checkBox_setting_comment_share);
        showHotCommentCheckBox = (CheckBox) findViewById(R.id.checkBox_setting_show_hot_comment);
        // States are set before the listeners are attached, so this initial sync does not fire
        // onCheckedChanged and rewrite the preferences.
        showCommentCheckBox.setChecked(AppConfig.Options.autoShowComment);
        saveShareCheckBox.setChecked(AppConfig.Options.shareWhileSave);
        commentShareCheckBox.setChecked(AppConfig.Options.shareWhileComment);
        showHotCommentCheckBox.setChecked(AppConfig.Options.showHotComment);
        showCommentCheckBox.setOnCheckedChangeListener(this);
        saveShareCheckBox.setOnCheckedChangeListener(this);
        commentShareCheckBox.setOnCheckedChangeListener(this);
        showHotCommentCheckBox.setOnCheckedChangeListener(this);

        downloadCountHint = (TextView) findViewById(R.id.text_setting_download_count_hint);
        downloadCounts = getResources().getStringArray(R.array.download_counts);
        // The hint is filled only when the stored index falls inside the array; otherwise it keeps
        // the layout's text. Example: with three labels, index 2 shows the third label and index 3
        // leaves the hint unchanged.
        if (AppConfig.Options.downloadCountIndex < downloadCounts.length) {
            downloadCountHint
                    .setText(downloadCounts[AppConfig.Options.downloadCountIndex]);
        }

        versionText = (TextView) findViewById(R.id.text_setting_version);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The label is the current_version string followed directly by the package's
            // versionName; if the lookup of this package fails, the label keeps its layout text.
            versionText.setText(getString(R.string.current_version) + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        cacheSizeText = (TextView) findViewById(R.id.text_setting_cache_size);
        // Placeholder until updateCacheSize, which onResume calls after onCreate, posts the
        // measured size.
        cacheSizeText.setText(R.string.calculating_size);

        // Every clickable row routes to this activity's onClick, which switches on the view id.
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.layout_setting_sns).setOnClickListener(this);
        findViewById(R.id.layout_setting_download_count)
                .setOnClickListener(this);
        findViewById(R.id.layout_setting_clean_cache).setOnClickListener(this);
        findViewById(R.id.layout_setting_app_suggest).setOnClickListener(this);
        findViewById(R.id.layout_setting_submit).setOnClickListener(this);
        findViewById(R.id.layout_setting_share_app).setOnClickListener(this);
        findViewById(R.id.layout_setting_feedback).setOnClickListener(this);
        findViewById(R.id.layout_setting_check_version).setOnClickListener(this);
    }

    private void showSearchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(
                R.layout.serach_input_dialog, null, false);
        final EditText editText = (EditText) view
                .findViewById(R.id.serach_keyword);
        Button search = (Button) view.findViewById(R.id.search_ok);
        Button cancel = (Button) view.findViewById(R.id.search_cancel);
        final AlertDialog dialog = builder.create();
        // Zero spacing and a null window background let the inflated layout supply the whole look
        // of the dialog.
        dialog.setView(view, 0, 0, 0, 0);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.show();

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed, so whitespace-only text counts as empty: a toast appears and
                // the dialog stays open for another try.
                String keyword = editText.getText().toString().trim();
                if (keyword.length() <= 0) {
                    Toast.makeText(getApplicationContext(),
                            R.string.input_null, Toast.LENGTH_SHORT).show();
                } else {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Intent intent = new Intent(MoreTab.this,
                            SearchResultActivity.class);
                    // SearchResultActivity receives the trimmed keyword under extra_keyword.
                    intent.putExtra("extra_keyword", keyword);
                    startActivity(intent);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void shareApp() {
        Intent intent = new Intent(this, ShareAppDialog.class);
        startActivity(intent);
    }

    private void showDownloadCountDialog() {
        // The current index is pre-selected, and tapping an item applies it immediately; there is
        // no OK button.
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(R.array.download_counts,
                        AppConfig.Options.downloadCountIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Updates the live option, the hint and the stored value together;
                                // the key must match the one loadSettings reads, and commit writes
                                // synchronously on the UI thread.
                                AppConfig.Options.downloadCountIndex = which;
                                downloadCountHint
                                        .setText(downloadCounts[which]);
                                preferences
                                        .edit()
                                        .putInt("setting_download_count", which)
                                        .commit();
                                dialog.dismiss();
                            }
                        }).show();
    }
    
    private void checkUpdate() {
        ImageTools.checkUpdate(this, true);
    }

    private void confirmClearCache() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.setting_clear_cache_warn)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Only the positive button starts clearing; the negative button's
                                // listener does nothing beyond the dialog's own dismissal.
                                clearCache();
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        }).show();
    }

    protected void clearCache() {
        // A horizontal bar inside a plain AlertDialog serves as the progress dialog; outside taps
        // are ignored so it stays up until the worker reports completion.
        final ProgressBar progressBar = new ProgressBar(MoreTab.this, null, android.R.attr.progressBarStyleHorizontal);
        final AlertDialog progressDialog = new AlertDialog.Builder(MoreTab.this)
                .setTitle(R.string.setting_clear_cache).setView(progressBar)
                .create();
        progressDialog.setCanceledOnTouchOutside(false);
        String cachePath = ImageLoader.getCacheDirectory();
        File cacheDir = new File(cachePath);
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            // Only entries present at this moment are deleted and counted; the progress maximum
            // equals their number, so the bar fills once each one has been handled.
            final File[] files = cacheDir.listFiles();
            // If listFiles returns null, neither a dialog nor a toast is shown.
            if (files != null) {
                int count = files.length;
                if (count > 0) {
                    progressBar.setMax(count);
                    progressDialog.show();
                    // Created here on the UI thread, so messages from the worker below are handled
                    // on that thread: what 0 carries the number of entries done so far in arg1,
                    // and what 1 signals the end.
                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 0) {
                                progressBar.setProgress(msg.arg1);
                            } else if (msg.what == 1) {
                                progressDialog.dismiss();
                                Toast.makeText(
                                        MoreTab.this.getApplicationContext(),
                                        R.string.clear_cache_complete,
                                        Toast.LENGTH_SHORT).show();
                                sendBroadcast(new Intent("com.veldelin.image.cache_cleared"));
                                sendBroadcast(new Intent("com.veldelin.image.refresh_uistate"));
                                // After deletion the size label is refreshed, other components are
                                // told through the two broadcasts, and images held in memory are
                                // dropped as well as those on disk.
                                updateCacheSize();
                                ImageLoader.clearMemoryCache();
                            }
                        }
                    };
                    new Thread() {
                        public void run() {
                            // The image directory is removed first and is not counted in the
                            // progress; then each cache entry is deleted, recursively for
                            // directories. Example: with 3 entries the handler receives progress
                            // 1, 2 and 3, then the completion message.
                            ImageTools.deleteDirectory(ImageLoader
                                    .getImageDirectory());
                            int i = 0;
                            for (File f : files) {
                                ++i;
                                if (f.isDirectory()) {
                                    ImageTools.deleteDirectory(f
                                            .getAbsolutePath());
                                } else {
                                    f.delete();
                                }
                                handler.obtainMessage(0, i, 0).sendToTarget();
                            }
                            handler.obtainMessage(1, i, 0).sendToTarget();
                        };
                    }.start();
                } else {
                    Toast.makeText(MoreTab.this, R.string.no_image_to_clean,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Reached when the cache directory is missing or is not a directory.
            Toast.makeText(MoreTab.this, R.string.no_image_to_clean,
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void openSubmitPage() {
        Intent intent = new Intent(this, SubmitActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case updates AppConfig.Options right away, so other screens see the change without
        // reloading, and commits the same value under the key loadSettings reads.
        switch (buttonView.getId()) {
        case R.id.checkBox_setting_show_comment:
            AppConfig.Options.autoShowComment = isChecked;
            preferences.edit().putBoolean("setting_auto_show_comment", isChecked)
                    .commit();
            break;

        case R.id.checkBox_setting_save_share:
            AppConfig.Options.shareWhileSave = isChecked;
            preferences.edit().putBoolean("setting_share_while_save", isChecked)
                    .commit();
            break;
            
        case R.id.checkBox_setting_show_hot_comment:
            AppConfig.Options.showHotComment = isChecked;
            preferences.edit().putBoolean("setting_show_hot_comment", isChecked)
                    .commit();
            break;

        case R.id.checkBox_setting_comment_share:
            AppConfig.Options.shareWhileComment = isChecked;
            preferences.edit()
                    .putBoolean("setting_share_while_comment", isChecked)
                    .commit();
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Every id registered in initViews has a case here; any other id is ignored.
        switch (v.getId()) {
        case R.id.btn_search:
            showSearchDialog();
            break;

        case R.id.layout_setting_sns:
            Intent intent = new Intent(this, AccountActivity.class);
            startActivity(intent);
            break;

        case R.id.layout_setting_download_count:
            showDownloadCountDialog();
            break;

        case R.id.layout_setting_app_suggest:
            Intent suggestIntent = new Intent(this, SuggestAppActivity.class);
            startActivity(suggestIntent);
            break;

        case R.id.layout_setting_submit:
            openSubmitPage();
            break;

        case R.id.layout_setting_clean_cache:
            // Clearing asks for confirmation first; clearCache runs only from the OK button.
            confirmClearCache();
            break;

        case R.id.layout_setting_share_app:
            shareApp();
            break;

        case R.id.layout_setting_feedback:
            Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
            startActivity(feedbackIntent);
            break;

        case R.id.layout_setting_check_version:
            checkUpdate();
            break;
        }
    }
}
