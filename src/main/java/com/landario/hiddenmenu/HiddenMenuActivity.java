/*
 * Shows a two-row hidden list. Row 0 toggles a log flag that is held in the static USE_LOG_ENABLED
 * and in the hidden_menu shared preferences. Row 1 works only while that flag is on: after a
 * confirmation it dumps logcat output to a timestamped file in external storage and sends the file
 * as an email attachment. Turning logging on finishes the activity and relaunches the app's launch
 * intent. When the email activity returns RESULT_OK, a dialog offers to turn logging off, and
 * either answer finishes the activity.
 */
package com.landario.hiddenmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landario.smartone.Log;
import com.landario.smartone.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HiddenMenuActivity extends Activity {
	public static final String PREF_NAME_HIDDEN_MENU = "hidden_menu";
	public static final String KEY_LOG_ENABLED = "log_enabled";
	/**
	 * Matched in onActivityResult to recognize the return from the email activity.
	 */
	private static final int REQUEST_EMAIL = 1000;
	public static final int REQUEST_PERMISSION = 2000;
	/**
	 * Static, so it is shared across the process; onCreate loads it from preferences, and both the
	 * row 0 toggle and the disable dialog rewrite it.
	 */
	public static boolean USE_LOG_ENABLED = false;

	private ListView mListView;
	private ListAdapter mListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hidden);

    	SharedPreferences pref = getSharedPreferences(PREF_NAME_HIDDEN_MENU, MODE_PRIVATE);
    	// Defaults to false when the key has never been written.
    	USE_LOG_ENABLED = pref.getBoolean(KEY_LOG_ENABLED, false);
    	Log.d("USE_LOG_ENABLED="+USE_LOG_ENABLED);

		mListView = (ListView)findViewById(R.id.hidden_list);
		mListAdapter = new ListAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0: flip the flag, update the checkbox, persist the new value, then either
				// restart the app or just refresh the list.
				if(position==0) {
					Log.d("USE_LOG_ENABLED="+USE_LOG_ENABLED);
					USE_LOG_ENABLED = !USE_LOG_ENABLED;

					mListAdapter.setCheck(USE_LOG_ENABLED);
			    	SharedPreferences pref = getSharedPreferences(PREF_NAME_HIDDEN_MENU, MODE_PRIVATE);
			    	SharedPreferences.Editor edit = pref.edit();
			    	edit.putBoolean(KEY_LOG_ENABLED, USE_LOG_ENABLED);
			    	// commit writes synchronously, so the new value is stored before finish and
			    	// the relaunch below.
			    	edit.commit();

			    	if(USE_LOG_ENABLED) {
						// Enabling finishes this screen and starts the package's launch intent as
						// a new task; the toast is still shown after finish.
						finish();
				        Intent intent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
				        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        startActivity(intent);
				        toastShow("Log enabled. Application will restarted !!!");
			    	}
			    	else {
			    		toastShow("Log disabled.");
			    	}

		    		// Redraws row 0 so that its label follows the flag, e.g. false to true changes
		    		// "Log disable" to "Log enable".
		    		mListAdapter.notifyDataSetChanged();
				}
				else if(position==1) {
					// Row 1 only shows a warning unless logging is on.
					if(USE_LOG_ENABLED) {
				        AlertDialog.Builder builder = new AlertDialog.Builder(HiddenMenuActivity.this);
				        builder.setMessage("Do you want to send an email to Landario?");
				        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	sendEmail();
				            }
				        });

				        builder.setNegativeButton(android.R.string.cancel,
				                new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int which) {
				                        dialog.dismiss();
				                    }
				                });
				        builder.show();
					}
					else {
						// Warning
						toastShow("Please check Log enable !!!");
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void toastShow(final String str) {
		Toast.makeText(HiddenMenuActivity.this, str, Toast.LENGTH_SHORT).show();
	}

    /**
     * Runs logcat -d, which dumps the log and exits, with output limited to the SmartOne tag, and
     * collects that output line by line. Returns an empty string only when that process cannot be
     * started; otherwise it returns the file path, even when reading or writing failed, because
     * those errors are only printed.
     */
    private final static String saveLog() {
        String cmd = "logcat -d SmartOne:* *:S";
        // Splitting on single spaces gives four arguments: logcat, -d, SmartOne:* and *:S, the
        // last of which silences every other tag.
        String[] cmdList = cmd.split(" ");

        Process process = null;
        BufferedReader bufferedReader = null;

        try {
            process = Runtime.getRuntime().exec(cmdList);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        String newLine = System.getProperty(
                "line.separator");
        StringBuilder log = new StringBuilder();

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()), 8192);

            String outputLine;
            while ((outputLine = bufferedReader.readLine()) != null) {
                // Each line gets the platform line separator appended, so the file keeps one log
                // line per line.
                log.append(outputLine).append(newLine);
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // yyyyMMddHHmmss gives 14 digits, so two saves within the same second produce the same
        // file name.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
        // The file goes in the external storage root as SmartOne_<timestamp>.txt.
        final String filename = Environment.getExternalStorageDirectory() + "/SmartOne_" + timeStamp + ".txt";

        try {
            // This second logcat dumps all tags at verbose level and exits (-d); it is not waited
            // for. The write below goes to the same path.
            String cmd2 = "logcat -d -f " + filename + " *:V";
    		Runtime.getRuntime().exec(cmd2.split(" "));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // FileOutputStream truncates the file, so it ends with only the filtered log collected
        // above.
        try {
            File file = new File(filename);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(log.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filename;
    }

	/**
	 * Saves the log, then builds an ACTION_SEND intent that attaches the file as a file Uri, uses
	 * a fixed recipient and subject, and targets the package com.google.android.gm. Whether or not
	 * that package resolves, the same intent is started. A chooser is shown only if starting it
	 * throws, for example ActivityNotFoundException when the package is absent.
	 */
	private void sendEmail() {
        String filename = saveLog();
		File file = new File(filename);
		Uri emailLogUri = Uri.fromFile(file);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "logs@support.example" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SmartOne Log");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "SmartOne Log");
        emailIntent.putExtra(Intent.EXTRA_STREAM, emailLogUri);

        try {
            emailIntent.setPackage("com.google.android.gm");
            if(emailIntent.resolveActivity(getPackageManager()) != null){
                startActivityForResult(emailIntent, REQUEST_EMAIL);
            } else
            {
                startActivityForResult(emailIntent, REQUEST_EMAIL);
            }
        } catch (Exception e){
            e.printStackTrace();
            startActivityForResult(Intent.createChooser(emailIntent, "Send Email"), REQUEST_EMAIL);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.v("requestCode="+requestCode+", resultCode="+resultCode);
		if (requestCode == REQUEST_EMAIL) {
			if (resultCode == Activity.RESULT_OK) {
				AlertDialog.Builder builder = new AlertDialog.Builder(HiddenMenuActivity.this);
				builder.setMessage("Do you want to Log diabled?");
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						USE_LOG_ENABLED = false;

				    	SharedPreferences pref = getSharedPreferences(PREF_NAME_HIDDEN_MENU, MODE_PRIVATE);
				    	SharedPreferences.Editor edit = pref.edit();
				    	edit.putBoolean(KEY_LOG_ENABLED, USE_LOG_ENABLED);
				    	edit.commit();
				    	finish();
					}
				});

				builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
					    	finish();
						}
					});
				builder.show();
			}
	    	toastShow("Send email to Landario !!!");
		}
	}

	/**
	 * Fixed two-row adapter that identifies rows only by position, since getItem returns null.
	 * viewHolder holds whichever row getView bound last, and that row is the one setCheck and
	 * getCheck act on.
	 */
	private class ListAdapter extends BaseAdapter {
		private final static int ITEM_COUNT = 2;

		// LIST ITEM
		private ViewHolder viewHolder;
		/**
		 * Row labels; while the flag is on, getView shows "Log enable" in place of row 0's label.
		 */
		private String mItem[] = {
			"Log disable",
			"Press to Log save",
		};

		public void setCheck(boolean check) {
			viewHolder.checkbox.setChecked(check);
		}

		public boolean getCheck() {
			return viewHolder.checkbox.isChecked();
		}

		@Override
		public int getCount() {
			return ITEM_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row the first time; otherwise reuses the holder stored in the
			// recycled view's tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) parent.getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.hidden_list_item, parent, false);

				viewHolder.textView = (TextView) convertView.findViewById(android.support.v4.R.id.text);
				viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.check);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Row 0's label and checkbox both follow the static flag, so every redraw shows its
			// current value.
			if(position==0) {
	    		if(USE_LOG_ENABLED) {
	    			viewHolder.textView.setText("Log enable");
	    		}
	    		else {
	    			viewHolder.textView.setText(mItem[position]);
	    		}
		    	viewHolder.checkbox.setChecked(USE_LOG_ENABLED);
		        viewHolder.checkbox.setVisibility(View.VISIBLE);
			}
			else if(position==1) {
	    		viewHolder.textView.setText(mItem[position]);
	            // INVISIBLE hides row 1's checkbox but keeps its space, so both rows keep the same
	            // layout.
	            viewHolder.checkbox.setVisibility(View.INVISIBLE);
			}

			// A checkbox that can neither be clicked nor focused leaves the touch to the list row,
			// so onItemClick receives it.
			viewHolder.checkbox.setClickable(false);
			viewHolder.checkbox.setFocusable(false);
			return convertView;
		}
	}

	/**
	 * Caches a row's two views; each row view stores one as its tag.
	 */
	private class ViewHolder {
		private TextView textView;
		private CheckBox checkbox;
	}
}
