/*
 * Shows each category's name with its item count in parentheses.
 */
package com.veldelin.image.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldelin.image.R;
import com.veldelin.image.model.Category;

import java.util.List;

public class TypeListAdapter extends ArrayAdapter<Category> {
    private LayoutInflater inflater;
    public TypeListAdapter(Context context, List<Category> types) {
        super (context, 0, types);
        inflater = LayoutInflater.from(context);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        View view = null;
        if (convertView == null) {
            view = inflater.inflate(R.layout.type_list_item, null);
        } else {
            view = convertView;
        }
        TextView t = (TextView) view.findViewById(R.id.text_type_name);
        TextView t_count = (TextView) view.findViewById(R.id.text_type_item_count);
        Category c = getItem(position);
        // A null item leaves the view's previous text in place. A count of 12 is shown as "(12)".
        if (c != null) {
            t.setText(c.getName());
            t_count.setText(String.format("(%1$d)", c.getItemCount()));
        }
        return view;
    }
}
