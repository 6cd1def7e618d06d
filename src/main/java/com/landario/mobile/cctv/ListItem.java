/*
 * One row of the channel list: it inflates list_item into itself, shows the channel name once
 * setText is called, and switches the row background between the selected and white colors.
 */
package com.landario.mobile.cctv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landario.smartone.R;

public class ListItem extends LinearLayout {
    private Context context;
    private ImageView imageView;
    private TextView textView;
    private LinearLayout linearLayout;

    public ListItem(Context context){
        super(context);
        init(context);

    }
    public ListItem(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        this.context = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this as root the layout is attached here; the field is then pointed at the inner
        // listView1, which is the view selected() recolors.
        linearLayout = (LinearLayout)inflater.inflate(R.layout.list_item, this);

        linearLayout = (LinearLayout)findViewById(R.id.listView1);

        textView = (TextView) findViewById(R.id.textView1);
        textView.setIncludeFontPadding(false);
        // Text stays hidden until setText supplies a name.
        textView.setVisibility(View.INVISIBLE);
    }

    public void setText(String text){
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
    }

    public void selected(boolean isSelected){
        if(isSelected)
            linearLayout.setBackgroundResource(R.color.list_selected);
        else
            linearLayout.setBackgroundResource(R.color.white);

    }
}
