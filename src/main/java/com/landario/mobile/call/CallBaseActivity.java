/*
 * Base activity for the call screens that keeps one process-wide list of live instances. Each adds
 * itself in onCreate and removes itself in onDestroy, and the static helpers call finish on
 * entries from that list, newest first.
 */
package com.landario.mobile.call;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class CallBaseActivity extends Activity {
	private static ArrayList<Activity> mActStack = new ArrayList<Activity>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActStack.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mActStack.remove(this);
	}
	
	protected static void clearAllAct(){
		// The loop stops at index 1, so the first-registered activity is left running.
		for(int i = mActStack.size() - 1; i > 0; i--){
			Activity act = mActStack.get(i);
			act.finish();
		}
	}
	
	protected static void popAct(){
		int size = mActStack.size();
		if(size > 0)
			mActStack.get(size-1).finish();
	}
	
	public static void clearOneAct(String name) {
		for(int i = mActStack.size() - 1; i >= 0; i--){
			Activity act = mActStack.get(i);
			if(act.getClass().getSimpleName().trim().equals(name))
				mActStack.get(i).finish();
		}
		
	}
}
