/*
 * Builds the strings "1" to total into a single-choice list inside a popup, then checks the
 * 1-based current page and scrolls to it. A tap closes the popup and hands the listener both the
 * 0-based row and the 1-based page. showAt sizes the popup and places it at window coordinates
 * through the anchor, which is kept only for that call.
 */
package com.veldelin.image.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup listing pages 1..total with the current one checked; a tap reports the page and closes.
 */
public class PagePicker extends PopupWindow {
    private final View anchor;

    public interface OnPageSelectedListener {
        void onPageSelected(int position, int page);
    }

    public PagePicker(View anchor, int total, int current, final OnPageSelectedListener listener) {
        super(anchor.getContext());
        this.anchor = anchor;
        Context context = anchor.getContext();
        String[] pages = new String[total];
        for (int i = 0; i < total; i++)
            pages[i] = String.valueOf(i + 1);
        ListView list = new ListView(context);
        // The text is forced to black so it reads on the popup's white background.
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, pages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(Color.BLACK);
                return view;
            }
        });
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // current is 1-based, so page 3 checks and scrolls to row 2.
        list.setItemChecked(current - 1, true);
        list.setSelection(current - 1);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is dismissed before the listener runs, so it is already gone when the
                // listener acts.
                dismiss();
                listener.onPageSelected(position, position + 1);
            }
        });
        setContentView(list);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Focusable lets the list take keys and back; outside-touchable lets a tap elsewhere close
        // the popup.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void showAt(int x, int y, int width, int height) {
        setWidth(width);
        setHeight(height);
        showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, x, y);
    }
}
