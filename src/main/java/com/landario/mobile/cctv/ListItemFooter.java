/*
 * Footer row that inflates list_item_footer into itself and shows its label only after setText is
 * called with either a string or a string resource id.
 */
package com.landario.mobile.cctv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landario.smartone.R;

public class ListItemFooter extends LinearLayout {
    private TextView textView;

    public ListItemFooter(Context context){
        super(context);
        init(context);

    }
    public ListItemFooter(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout and returns this, so the label is looked
        // up within this row.
        LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.list_item_footer, this);
        textView = (TextView) linearLayout.findViewById(R.id.textView1);

        // Hidden until one of the setText overloads sets the text.
        textView.setVisibility(View.INVISIBLE);
    }

    public void setText(String text){
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }
    public void setText(int id){
        textView.setText(id);
        textView.setVisibility(View.VISIBLE);
    }
}
