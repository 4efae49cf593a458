/*
 * Presents a list of option buttons built from the string array passed as extra_params and titled
 * by extra_title; the list slides in on create and slides out before any finish. Button i gets id
 * i+1, so a tap maps back to options[id-1] and is returned to the caller as option_id and
 * option_title with RESULT_OK, while cancel finishes without a result.
 */
package com.veldelin.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OptionDialog extends TrackingActivity implements View.OnClickListener {

    /**
     * The whole inflated layout; both animations run on it.
     */
    private View rootView;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private LinearLayout optionContainer;
    private String[] options;
    private TextView titleText;
    private String title;

    private List<Button> createOptionButtons(String[] titles) {
        List<Button> buttons = new ArrayList<Button>();
        Button button;
        for (int i = 0; i < titles.length; i++) {
            button = new Button(this);
            // Ids start at 1 so onClick can tell option buttons apart by range. Example: for
            // {"A","B"} the second button gets id 2 and maps back to options[1].
            button.setId(i + 1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = getResources()
                    .getDimensionPixelSize(R.dimen.page_margin);
            button.setLayoutParams(layoutParams);
            button.setBackgroundResource(R.drawable.btn_cancel_white);
            button.setText(titles[i]);
            button.setTextColor(getResources().getColor(R.color.share_text));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.share_dialog_text));
            button.setOnClickListener(this);
            buttons.add(button);
        }
        return buttons;
    }

    private void initAnimations() {
        // Moves the view from one of its own heights below its place (Y from 1.0 to 0.0) up into
        // position over 300 ms.
        slideInAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0F,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
        slideInAnimation.setDuration(300);
        slideOutAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0F);
        slideOutAnimation.setDuration(300);
        // Fill-after keeps the view at its end position below the screen until super.finish runs,
        // so it stays hidden while the activity closes.
        slideOutAnimation.setFillBefore(false);
        slideOutAnimation.setFillAfter(true);
    }

    @Override
    public void finish() {
        // Each call to finish only starts the slide-out; the activity actually closes in
        // onAnimationEnd through super.finish.
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                OptionDialog.super.finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        // Cancels any animation still running on the view before the slide-out starts.
        rootView.clearAnimation();
        rootView.startAnimation(slideOutAnimation);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        switch (vid) {
        case R.id.button_cancel: {
            finish();
            break;
        }

        default: {
            // The range check limits results to option buttons; any other click finishes without
            // setting a result, so the caller receives RESULT_CANCELED.
            if (vid > 0 && vid <= options.length) {
                Intent data = new Intent();
                data.putExtra("option_id", vid);
                data.putExtra("option_title", options[vid - 1]);
                setResult(Activity.RESULT_OK, data);
            }
            finish();
            break;
        }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = getLayoutInflater().inflate(R.layout.option_dialog, null);
        // The animations must exist before the possible finish below, because finish uses
        // slideOutAnimation and rootView.
        initAnimations();
        setContentView(rootView);
        optionContainer = (LinearLayout) findViewById(R.id.layout_option_container);

        titleText = (TextView) findViewById(R.id.text_title);
        title = getIntent().getStringExtra("extra_title");
        options = getIntent().getStringArrayExtra("extra_params");
        // Without the options array the dialog closes at once, still through the sliding finish,
        // and sets no result.
        if (options == null) {
            Log.e("OptionDialog", "Need titles extra to create this dialog");
            finish();
        } else {
            titleText.setText(title);
            for (Button button : createOptionButtons(options)) {
                optionContainer.addView(button);
            }
            findViewById(R.id.button_cancel).setOnClickListener(this);
            rootView.clearAnimation();
            rootView.startAnimation(slideInAnimation);
        }
    }
}
