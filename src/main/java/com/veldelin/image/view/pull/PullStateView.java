/*
 * Lays out a small spinner beside a column holding the state label and a smaller time line.
 * setState picks the label for PULL, RELEASE or REFRESHING, and shows the spinner only while
 * refreshing. The labels and the time prefix can be replaced later; each setter redraws from the
 * stored state and lastUpdate, so the change shows at once.
 */
package com.veldelin.image.view.pull;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldelin.image.R;

/**
 * Header or footer of a pull-to-refresh view: a spinner, the state label and the last-update line.
 */
public class PullStateView extends LinearLayout {
    static final int PULL = 0;
    static final int RELEASE = 1;
    static final int REFRESHING = 2;

    private final ProgressBar progress;
    private final TextView label;
    private final TextView time;
    private String pullLabel, refreshingLabel, releaseLabel, timeLabel;
    private String lastUpdate = "";
    private int state;

    PullStateView(Context context, boolean head) {
        super(context);
        setGravity(Gravity.CENTER);
        Resources res = context.getResources();
        // head selects the header's pull label; the footer gets the other one.
        pullLabel = res.getString(head ? R.string.pull_to_load_new : R.string.pull_to_load_old);
        refreshingLabel = res.getString(R.string.pull_to_refresh_refreshing_label);
        releaseLabel = res.getString(R.string.pull_to_refresh_release);
        timeLabel = res.getString(R.string.pull_to_refresh_last_load);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        addView(progress);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        // The padding is in raw pixels (20), while setTextSize below takes sp (12).
        texts.setPadding(20, 0, 0, 0);
        label = new TextView(context);
        time = new TextView(context);
        time.setTextSize(12);
        texts.addView(label);
        texts.addView(time);
        addView(texts);
        // These calls come only after label and time exist, since both setters write to them.
        setState(PULL);
        setLastUpdate(lastUpdate);
    }

    public void setLabels(String pull, String refreshing, String release) {
        pullLabel = pull;
        refreshingLabel = refreshing;
        releaseLabel = release;
        setState(state);
    }

    public void setRefreshTimeLabel(String label) {
        timeLabel = label;
        setLastUpdate(lastUpdate);
    }

    void setLastUpdate(String text) {
        lastUpdate = text;
        // timeLabel acts as a prefix: the shown line is timeLabel followed by text.
        time.setText(timeLabel + text);
    }

    void setState(int state) {
        this.state = state;
        label.setText(state == REFRESHING ? refreshingLabel : state == RELEASE ? releaseLabel : pullLabel);
        progress.setVisibility(state == REFRESHING ? VISIBLE : GONE);
    }
}
