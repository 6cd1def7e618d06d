/*
 * Binds call-log entries (CLogListData) to list rows inflated from one layout, on top of
 * RecyclableBaseAdapter, which calls getViewHolder once for each newly inflated row and
 * setViewData on every bind. The type passed to the constructor picks the row style: 0 shows time,
 * a direction icon and a per-row button, and any other value shows the name and a call button.
 * setMode switches type-0 rows between a play button, shown only when a matching .mp4 exists under
 * FileManager's save directory, and a checkbox that shows item.isChecked(). Row taps go to the
 * listener given to setOnListItemClickListener, and startVideo opens a recording in a viewer
 * activity.
 */
package com.landario.mobile.clog.list;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landario.mobile.call.tools.FileManager;
import com.landario.mobile.clog.list.data.CLogListData;
import com.landario.smartone.R;

import java.io.File;
import java.util.ArrayList;

public class CLogListAdapter extends RecyclableBaseAdapter<CLogListData> {
    private static final String TAG = "ClogAdapater";

    /**
     * Row style fixed at construction: 0 for the full call-log row, anything else for the compact
     * row. Both getViewHolder and setViewData read it, and the visibility chosen in getViewHolder
     * stays with a row view for as long as that view is reused.
     */
    private int mType;

    public Context mContext;

    private OnSettingCountryListItemClickListener mListItemClickListener;
    /**
     * 0 makes the type-0 row button a play button, and any other value turns it into a checkbox. A
     * change shows on rows only as they are next bound.
     */
    private int mMode = 0;

    public CLogListAdapter(Context context, ArrayList<CLogListData> itemList, int type) {
        super(context, itemList);
        mContext = context;
        mType = type;
    }

    @Override
    public int getResourceId(CLogListData item) {
        return R.layout.clog_item_list_row;
    }

    @Override
    public Holder getViewHolder(int resId, View v) {
        CommentsHolder holder = new CommentsHolder();
        Log.d("test","getViewHolder!!");
        holder.viewName = (TextView) v.findViewById(R.id.clog_list_row_name);
        holder.viewTime = (TextView) v.findViewById(R.id.clog_list_row_time);
        holder.viewType = (ImageView) v.findViewById(R.id.clog_list_row_type);
        holder.viewClogBtn = (Button) v.findViewById(R.id.clog_list_row_check_view);
        holder.viewPBBtn = (Button) v.findViewById(R.id.clog_list_row_call_btn);

        holder.rowLayout = (LinearLayout) v.findViewById(R.id.clog_list_row_layout);
        holder.rowLeftLayout = (LinearLayout) v.findViewById(R.id.clog_list_row_left_layout);
        holder.rowCenterLayout = (LinearLayout) v.findViewById(R.id.clog_list_row_center_layout);

        holder.subTitleLayout = (LinearLayout) v.findViewById(R.id.clog_list_sub_title);
        holder.subTitle = (TextView) v.findViewById(R.id.clog_list_sub_title_text);

        holder.viewName.setVisibility(View.VISIBLE);
        if(mType == 0){
            holder.rowLeftLayout.setVisibility(View.VISIBLE);
            holder.viewTime.setVisibility(View.VISIBLE);
            holder.viewClogBtn.setVisibility(View.VISIBLE);
            holder.viewPBBtn.setVisibility(View.GONE);
        }else{
            holder.rowLeftLayout.setVisibility(View.GONE);
            holder.viewTime.setVisibility(View.GONE);
            holder.viewClogBtn.setVisibility(View.GONE);
            holder.viewPBBtn.setVisibility(View.VISIBLE);
        }

        v.setTag(holder);
        return holder;
    }


    public void startVideo( String time ) {
        if( time == null ){
            return;
        }

        String path = FileManager.getSaveDir() + CLogListData.getFilePath(time) + ".mp4";
        if(FileManager.isFileExist(path)){
            Log.i(TAG, "start video : " + path);
            Intent inet = new Intent(Intent.ACTION_VIEW);
            inet.setDataAndType(Uri.parse(path), "video/*");
            getContext().startActivity(inet);
        }else{
            Log.i(TAG, path + " is not exist..");
        }
    }

    @Override
    public void setViewData(Holder h, final int position, final CLogListData item) {

        //C-Log 의 경우
       if ( h instanceof CommentsHolder) {
            final CommentsHolder holder = (CommentsHolder) h;

            // Set on every bind, because a reused row may come from an item with a different
            // setting.
            if(item.useSubTitle()){
                holder.subTitleLayout.setVisibility(View.VISIBLE);
            }else{
                holder.subTitleLayout.setVisibility(View.GONE);
            }

            if(mType == 0) {
                //부제목 설정
                holder.subTitle.setText(item.getSubTitle());
                //명칭 설정
                holder.viewName.setText(item.getName());
                //시간 설정
                holder.viewTime.setText(convertTimeStr(item.getTime()));
                holder.position = position;

                // 2 gives the transmit icon, 1 the receive icon, and any other value the absence
                // icon.
                int type = item.getType();
                if (type == 2) {
                    holder.viewType.setBackgroundResource(R.drawable.ic_list_call_transmit);
                } else if (type == 1) {
                    holder.viewType.setBackgroundResource(R.drawable.ic_list_call_receive);
                } else {
                    holder.viewType.setBackgroundResource(R.drawable.ic_list_call_absence);
                }

                // Checkbox mode forces the button visible, since play mode may have hidden it in a
                // reused row, and its background follows the item's checked state.
                if(mMode != 0) {
                    holder.viewClogBtn.setVisibility(View.VISIBLE);
                    if( !item.isChecked() ) {
                        holder.viewClogBtn.setBackgroundResource(R.drawable.btn_checkbox_n);
                    }
                    else {
                        holder.viewClogBtn.setBackgroundResource(R.drawable.btn_checkbox_s);
                    }
                }
                else {
                    holder.viewClogBtn.setBackgroundResource(R.drawable.btn_apps_thumbnail_play_n);
                    // In play mode the button shows only when the recording exists. INVISIBLE
                    // keeps the button's layout space, unlike GONE.
                    String path = FileManager.getSaveDir() + CLogListData.getFilePath(item.getTime()) + ".mp4";
                    File file = new File(path);
                    if(file.exists()) {
                        holder.viewClogBtn.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.viewClogBtn.setVisibility(View.INVISIBLE);
                    }
                }
            }else{
                // An entry that came without a name gets an empty title.
                holder.subTitle.setText(TextUtils.isEmpty(item.getName()) ? " " : item.getName().charAt(0)+" ");
                //명칭 설정
                holder.viewName.setText(item.getName());

                // Compact rows set no time, icon or button state here; those views stay as
                // getViewHolder left them.
                holder.position = position;

            }

            // A new listener is attached on each bind so the captured position and item match the
            // row's current data.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListItemClickListener.OnListItemClick(position, item);
                }
            });
       }
    }

    /** Turns the "HH:mm" part of a "date HH:mm..." string into an am/pm label with a 12-hour clock. */
    private String convertTimeStr(String time) {
        String amPmStr = "";
        String hourStr;
        String minStr;
        int hourTime;
        // Expects a space followed by "HH:mm". A string with no space or no colon throws
        // ArrayIndexOutOfBoundsException, and a non-numeric hour throws NumberFormatException.
        String split = time.split(" ")[1];
        hourStr = split.split(":")[0];
        minStr = split.split(":")[1];

        hourTime = Integer.valueOf(hourStr);
        // Example: "x 14:05" gives hour 14, the pm string and 14 % 12 = 2, formatted as the pm
        // string plus " 02:05". "x 09:30" keeps 9 with the am string. In the pm branch only hour
        // 12 reduces to 0, and it is shown as 12.
        if (hourTime < 12) {
            amPmStr = mContext.getString(R.string.str_am);
            hourTime %= 12;
        } else {
            amPmStr = mContext.getString(R.string.str_pm);
            hourTime %= 12;
            if (hourTime == 0) {
                hourTime = 12;
            }
        }

        // %02d pads the hour to two digits, while the minutes are reused exactly as written.
        return String.format("%s %02d:%s", amPmStr, hourTime, minStr);
    }

    /**
     * View references looked up once in getViewHolder and reused on every bind. position holds the
     * index this row was last bound to.
     */
    private static class CommentsHolder implements Holder {
        int position;
        LinearLayout rowLayout;
        LinearLayout rowLeftLayout;
        LinearLayout rowCenterLayout;
        TextView viewName;
        TextView viewTime;
        ImageView viewType;
        Button viewClogBtn;
        Button viewPBBtn;

        LinearLayout subTitleLayout;
        TextView subTitle;
    }

    public interface OnSettingCountryListItemClickListener {
        void OnListItemClick(int position, CLogListData des);
    }

    /**
     * Receives each row tap with the row's position and item.
     */
    public void setOnListItemClickListener(OnSettingCountryListItemClickListener listener) {
        mListItemClickListener = listener;
    }

    public void setMode(int mode) {
        mMode = mode;
    }
}
