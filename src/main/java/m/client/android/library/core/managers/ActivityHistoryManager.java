/*
 * Keeps a single app-wide navigation stack of open activities as three parallel linked lists:
 * numeric ids, screen names and the Activity objects. Index 0 is the bottom of the stack and the
 * last index is the top. Callers push entries with addActivity, replace them with setActivity, and
 * unwind with removeActivity, removeClearTopActivity and removeAllActivities, which also finish
 * the activities they drop. Each of these changes the three lists at the same index, so an index
 * means the same entry in all of them. Lookups find entries by id, index, screen name or Activity,
 * and removeActivity records the leaving page's name for getPrevPage.
 */
package m.client.android.library.core.managers;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.Iterator;
import java.util.LinkedList;

import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.LoadingProgressDialog;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHistoryManager {
    public static final int ACTIVITY_TYPE_NATIVE = 1;
    public static final int ACTIVITY_TYPE_WEB = 0;
    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static ActivityHistoryManager instance;
    /**
     * Parallel to mActivityId and mScreenName: element i of each list describes the same stack
     * entry.
     */
    private LinkedList<Activity> mActivities;
    private LinkedList<Integer> mActivityId;
    private LinkedList<String> mScreenName;
    private String m_strPrevPage = "";

    private ActivityHistoryManager() {
        this.mActivityId = new LinkedList<>();
        this.mScreenName = new LinkedList<>();
        this.mActivities = new LinkedList<>();
    }

    /**
     * The outer null check skips the lock once the instance exists; the inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static ActivityHistoryManager getInstance() {
        if (instance == null) {
            synchronized (ActivityHistoryManager.class) {
                if (instance == null) {
                    instance = new ActivityHistoryManager();
                }
            }
        }
        return instance;
    }

    /**
     * Pushes onto the top with no duplicate check, so the same id or Activity can appear twice;
     * indexOf-based lookups then find the lower copy.
     */
    public void addActivity(Integer activityId, String screenName, Activity activity) {
        this.mActivityId.add(activityId);
        this.mScreenName.add(screenName);
        this.mActivities.add(activity);
    }

    /**
     * Overwrites the entry in place without finishing the Activity it replaces; position must lie
     * in 0..size-1 or LinkedList.set throws IndexOutOfBoundsException.
     */
    public void setActivity(Integer position, Integer activityId, String screenName, Activity activity) {
        this.mActivityId.set(position.intValue(), activityId);
        this.mScreenName.set(position.intValue(), screenName);
        this.mActivities.set(position.intValue(), activity);
    }

    /**
     * Returns the last element, or null when the stack is empty.
     */
    public Activity getTopActivity() {
        if (this.mActivities.size() > 0) {
            return this.mActivities.get(this.mActivities.size() - 1);
        }
        return null;
    }

    public int getActivityHistoryCount() {
        return this.mActivities.size();
    }

    /**
     * Acts only when there are at least two entries and the exact name is on the stack. Returns
     * true on reaching the match, which stays on the stack; otherwise false. Example: names [A, B,
     * C] with "A" finishes and removes C, then B, then stops at A with stack [A].
     */
    public boolean removeClearTopActivity(String screenName) {
        if (this.mActivityId.size() > 1 && this.mScreenName.contains(screenName)) {
            PLog.e("removeClearTopActivity", screenName);
            // Finish activities from the top until the named screen is reached
            for (int i = this.mActivityId.size() - 1; i >= 0; i--) {
                if (this.mScreenName.get(i).trim().equals(screenName)) {
                    return true;
                }
                // Entries are removed at i while counting down, so the lower indexes still to be
                // visited do not shift.
                this.mActivityId.remove(i);
                this.mScreenName.remove(i);
                // target is read from a shallow copy of the Activity list before the entry itself
                // is removed below.
                LinkedList<Activity> clzList = (LinkedList) this.mActivities.clone();
                Activity target = clzList.get(i);
                if (target instanceof MainActivity) {
                    // On API 19 and below, the web view is cleared and destroyed on the UI thread
                    // before finish(). Any exception there is swallowed; finish() still runs.
                    if (Build.VERSION.SDK_INT <= 19) {
                        target.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (((MainActivity) target).getWebView() != null) {
                                        ((MainActivity) target).getWebView().clearHistory();
                                        ((MainActivity) target).getWebView().destroy();
                                        ((MainActivity) target).getWebView().removeAllViews();
                                    }
                                    ((MainActivity) target).getMainLayout().removeAllViews();
                                } catch (Exception e) {
                                }
                                // Runs after the cleanup attempt whether or not it threw, so the
                                // activity is always finished.
                                target.finish();
                            }
                        });
                    } else {
                        target.finish();
                    }
                } else {
                    target.finish();
                }
                // The Activity list is shrunk last, making all three lists the same length again
                // before the next index is checked.
                this.mActivities.remove(i);
            }
        }
        return false;
    }

    /**
     * Calls finish on the entries at indexes index-1 down to 0, leaving the entry at index and
     * those above it alone; the lists are not changed here. Example: index 3 finishes entries 2, 1
     * and 0. index must not exceed the stack size, or get throws IndexOutOfBoundsException.
     */
    public void removeActivitiesUtilIndex(int index) {
        if (this.mActivityId.size() > 0) {
            while (true) {
                index--;
                if (index < 0) {
                    return;
                }
                Activity target = this.mActivities.get(index);
                target.finish();
            }
        }
    }

    /**
     * Finds the entry with indexOf, records its page name as the previous page, removes it from
     * all three lists and, when finish is true, finishes it. For a MainActivity the name is that
     * of the last MPWebView in its sub view flipper; for other activities it is the simple class
     * name. Returns false, changing nothing, when the Activity is not on the stack.
     */
    public boolean removeActivity(Activity clzActivity, boolean finish) {
        boolean res = false;
        int index = this.mActivities.indexOf(clzActivity);
        if (index != -1) {
            LinkedList<Activity> clzList = (LinkedList) this.mActivities.clone();
            final Activity target = clzList.get(index);
            boolean isMain = target instanceof MainActivity;
            if (isMain) {
                getInstance().setPrevPage(((MainActivity) target).getSubViewFlipper());
            } else {
                getInstance().setPrevPage(target.getClass().getSimpleName());
            }
            this.mActivityId.remove(index);
            this.mScreenName.remove(index);
            this.mActivities.remove(index);
            // With finish false the entry is only dropped from the stack and the activity is left
            // running.
            if (finish) {
                if (isMain) {
                    if (Build.VERSION.SDK_INT <= 19) {
                        target.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (((MainActivity) target).getWebView() != null) {
                                        ((MainActivity) target).getWebView().clearHistory();
                                        ((MainActivity) target).getWebView().destroy();
                                        ((MainActivity) target).getWebView().removeAllViews();
                                    }
                                    ((MainActivity) target).getMainLayout().removeAllViews();
                                } catch (Exception e) {
                                }
                                target.finish();
                            }
                        });
                    } else {
                        target.finish();
                    }
                } else {
                    target.finish();
                }
            }
            res = true;
        }
        return res;
    }

    /**
     * Same as removeActivity(activity, true); the presence check returns false before anything is
     * touched.
     */
    public boolean removeActivity(Activity clzActivity) {
        int index = this.mActivities.indexOf(clzActivity);
        if (index != -1) {
            return removeActivity(clzActivity, true);
        }
        return false;
    }

    /**
     * Changes only the name; the id and Activity at that index stay as they were.
     */
    public boolean renameScreenName(Activity clzActivity, String screenName) {
        int index = this.mActivities.indexOf(clzActivity);
        if (index > -1) {
            this.mScreenName.set(index, screenName);
            return true;
        }
        return false;
    }

    /**
     * Linear scan; the comparison handles null, so a null id matches a null entry.
     */
    public boolean isExistActivity(Integer activityId) {
        Iterator<Integer> iterGroup = this.mActivityId.iterator();
        while (iterGroup.hasNext()) {
            Integer id = iterGroup.next();
            if (id == null ? activityId == null : id.equals(activityId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans from the bottom and returns the first match, so with duplicate ids the lowest entry
     * wins; null when none matches.
     */
    public Activity getCurrentActivity(Integer activityId) {
        for (int i = 0; i <= this.mActivityId.size() - 1; i++) {
            if (this.mActivityId.get(i) == null ? activityId == null : this.mActivityId.get(i).equals(activityId)) {
                return this.mActivities.get(i);
            }
        }
        return null;
    }

    /**
     * Compares screenName with the last segment of each stored name, going up from the bottom and
     * returning the first hit. Names containing ".html" are split on "/", others on ".". Example:
     * "www/main.html" yields "main.html" and "com.app.LoginActivity" yields "LoginActivity". i
     * tracks the position because the iterator only yields ids.
     */
    public Activity getCurrentActivity(String screenName) {
        int i = 0;
        JSONArray arr = new JSONArray();
        Iterator<Integer> iterGroup = this.mActivityId.iterator();
        while (iterGroup.hasNext()) {
            iterGroup.next();
            if (this.mActivityId.size() > i) {
                String strText = this.mScreenName.get(i);
                i++;
                if (strText.contains(".html")) {
                    String[] sep = strText.split("\\/");
                    if (screenName.equals(sep[sep.length - 1])) {
                        return this.mActivities.get(i - 1);
                    }
                } else {
                    String[] sep2 = strText.split("\\.");
                    if (screenName.equals(sep2[sep2.length - 1])) {
                        return this.mActivities.get(i - 1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the same last-segment match as getCurrentActivity(String) and only returns the lowest
     * matching Activity; nothing is finished or removed.
     */
    public Activity gotoTopActivity(String screenName) {
        int i = 0;
        JSONArray arr = new JSONArray();
        Iterator<Integer> iterGroup = this.mActivityId.iterator();
        while (iterGroup.hasNext()) {
            iterGroup.next();
            if (this.mActivityId.size() > i) {
                String strText = this.mScreenName.get(i);
                i++;
                if (strText.contains(".html")) {
                    String[] sep = strText.split("\\/");
                    if (screenName.equals(sep[sep.length - 1])) {
                        return this.mActivities.get(i - 1);
                    }
                } else {
                    String[] sep2 = strText.split("\\.");
                    if (screenName.equals(sep2[sep2.length - 1])) {
                        return this.mActivities.get(i - 1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clamps a negative index to 0 and returns null for an empty stack or an index past the top.
     * Example: with three entries, -2 gives entry 0 and 3 gives null.
     */
    public Activity getCurrentActivityByIndex(Integer index) {
        Integer index2;
        if (this.mActivities.size() <= 0 || index.intValue() > this.mActivities.size() - 1) {
            index2 = null;
        } else {
            if (index.intValue() <= 0) {
                index2 = 0;
            } else {
                index2 = index;
            }
        }
        if (index2 != null) {
            return this.mActivities.get(index2.intValue());
        }
        return null;
    }

    /**
     * -1 when the Activity is not on the stack.
     */
    public int getCurrentAcitvityIndex(Activity clzActivity) {
        int curIndex = this.mActivities.indexOf(clzActivity);
        return curIndex;
    }

    /**
     * Returns an empty string both for a null Activity and for one not on the stack.
     */
    public String getCurrentAcitvityName(Activity clzActivity) {
        if (clzActivity != null) {
            int index = this.mActivities.indexOf(clzActivity);
            if (index > -1) {
                return this.mScreenName.get(index);
            }
            return "";
        }
        return "";
    }

    public String getCurrentAcitvityName(int activityIndex) {
        if (activityIndex < this.mActivities.size() && activityIndex > -1) {
            return this.mScreenName.get(activityIndex);
        }
        return "";
    }

    /**
     * Only the upper bound is checked; a negative index reaches LinkedList.get, which throws
     * IndexOutOfBoundsException.
     */
    public Activity getPageInfo(int index) {
        if (index < this.mActivities.size()) {
            return this.mActivities.get(index);
        }
        return null;
    }

    /**
     * Examines indexes startIndex-1 down to 0, so the entry at startIndex itself is never checked,
     * and returns the first hit or null. Names holding an http or https URL must equal strPageName
     * with one leading "/" removed; other ".html" names match by substring; remaining names match
     * on the part after the last dot.
     */
    public Activity getPageInfo(String strPageName, String strType, int startIndex) {
        // This lock is shared with the listing loop in printStack.
        synchronized (this.mActivityId) {
            LinkedList<Integer> lstTmp = this.mActivityId;
            Iterator<Integer> iterGroup = ((LinkedList) lstTmp.clone()).iterator();
            // Searches backwards below startIndex; the iterator only guards against an empty stack
            while (iterGroup.hasNext()) {
                Logger.i(String.valueOf(iterGroup.hasNext()));
                if (startIndex <= 0) {
                    break;
                }
                startIndex--;
                String pageName = this.mScreenName.get(startIndex);
                if (!pageName.contains("http://") && !pageName.contains("https://")) {
                    if (pageName.contains(".html")) {
                        // Substring match, so "main.html" matches a stored "sub/main.html".
                        if (pageName.contains(strPageName)) {
                            return this.mActivities.get(startIndex);
                        }
                    } else {
                        String[] sep = pageName.split("\\.");
                        String trans_id = sep[sep.length - 1];
                        if (trans_id.equals(strPageName)) {
                            return this.mActivities.get(startIndex);
                        }
                    }
                } else {
                    // Example: "/page" becomes "page" before the comparison.
                    String target = strPageName.startsWith("/") ? strPageName.replaceFirst("/", "") : strPageName;
                    if (target.equals(pageName)) {
                        return this.mActivities.get(startIndex);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Starts from size-1, so the search skips the top entry and begins one below it. Example: with
     * four entries it checks indexes 2, 1 and 0.
     */
    public Activity getPageInfo(String strPageName, String strType) {
        Activity pageActivity = getPageInfo(strPageName, strType, this.mActivityId.size() - 1);
        return pageActivity;
    }

    /**
     * Finishes every entry from top to bottom with transition animations turned off, then clears
     * all three lists. Each entry is cast to AbstractActivity, so any other Activity type throws
     * ClassCastException.
     */
    public void removeAllActivities() {
        if (this.mActivities.size() > 0) {
            for (int i = this.mActivities.size() - 1; i >= 0; i--) {
                AbstractActivity temp = (AbstractActivity) this.mActivities.get(i);
                PLog.i("Remmove All Activities", "remove activity id[" + temp.getClassId() + "]");
                temp.finish();
                CommonLibUtil.activityAnimation("NONE", temp);
                // overridePendingTransition(0, 0) right after finish stops the exit animation from
                // playing.
                temp.overridePendingTransition(0, 0);
            }
        }
        this.mActivityId.clear();
        this.mScreenName.clear();
        this.mActivities.clear();
    }

    /**
     * Logs only when PLog.setLevel is below PLog.NONE: a summary of the top entry, a line per
     * stack entry, then memory figures when the top entry is a MainActivity. A MainActivity whose
     * sub flipper has three or more children is shown as TAB, followed by each child from index 1
     * by the last "/" segment of its name.
     */
    public void printStack() {
        int i;
        if (PLog.setLevel < PLog.NONE) {
            PLog.i("NaviStack Info", "============================ Navigation Stack Info =============================\n");
            PLog.i("NaviStack Info", "total count : " + this.mActivityId.size());
            if (this.mActivityId.size() > 0) {
                Activity objTmp = getCurrentActivityByIndex(Integer.valueOf(this.mActivityId.size() - 1));
                if (objTmp == null || (objTmp instanceof MainActivity)) {
                    MainActivity temp = (MainActivity) objTmp;
                    temp.displayStackInfo();
                    // actionType is stored as text, parsed to an int and mapped to a display
                    // string by CommonLibUtil.
                    String strActionType = CommonLibUtil.getActionTypeString(Integer.parseInt(temp.actionType));
                    ViewFlipper mWebViews = temp.getSubViewFlipper();
                    if (mWebViews != null) {
                        if (mWebViews.getChildCount() - 1 > 1) {
                            PLog.i("NaviStack Info", "current : " + this.mScreenName.get(this.mActivityId.size() - 1) + " / TAB | " + strActionType);
                            for (int i2 = 1; i2 < mWebViews.getChildCount(); i2++) {
                                String[] sep = ((MPWebView) mWebViews.getChildAt(i2)).getName().split("\\/");
                                PLog.i("NaviStack Info", "       -> ( " + i2 + ") " + sep[sep.length - 1] + "\n");
                            }
                        } else {
                            PLog.i("NaviStack Info", "current : " + this.mScreenName.get(this.mActivityId.size() - 1) + "  " + strActionType);
                        }
                    }
                } else {
                    PLog.i("NaviStack Info", "current : " + this.mScreenName.get(this.mActivityId.size() - 1));
                }
            } else {
                PLog.i("NaviStack Info", "current : ");
            }
            synchronized (this.mActivityId) {
                i = 0;
                // Iterates a copy of the ids; any exception for one entry is swallowed and the
                // loop goes on to the next id.
                Iterator<Integer> iterSize = ((LinkedList) this.mActivityId.clone()).iterator();
                while (iterSize.hasNext()) {
                    try {
                        Integer objChk = iterSize.next();
                        if (this.mActivityId.size() > i) {
                            Activity objTmp2 = getCurrentActivityByIndex(Integer.valueOf(i));
                            if (objTmp2 == null || (objTmp2 instanceof MainActivity)) {
                                MainActivity temp2 = (MainActivity) objTmp2;
                                String strActionType2 = CommonLibUtil.getActionTypeString(Integer.parseInt(temp2.actionType));
                                ViewFlipper mWebViews2 = temp2.getSubViewFlipper();
                                if (mWebViews2 != null) {
                                    if (mWebViews2.getChildCount() - 1 > 1) {
                                        PLog.i("NaviStack Info", "[ " + objChk + "] " + this.mScreenName.get(i) + " / TAB | " + strActionType2);
                                        for (int i3 = 1; i3 < mWebViews2.getChildCount(); i3++) {
                                            String[] sep2 = ((MPWebView) mWebViews2.getChildAt(i3)).getName().split("\\/");
                                            PLog.i("NaviStack Info", "       -> ( " + i3 + ") " + sep2[sep2.length - 1] + "\n");
                                        }
                                    } else {
                                        PLog.i("NaviStack Info", "[ " + objChk + "]->" + this.mScreenName.get(i) + "  " + strActionType2);
                                    }
                                }
                            } else {
                                PLog.i("NaviStack Info", "[ " + objChk + "]->" + this.mScreenName.get(i));
                            }
                            i++;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            PLog.i("NaviStack Info", "================================================================================\n");
        }
        if (PLog.setLevel < PLog.NONE) {
            try {
                if (this.mActivityId.size() > 0) {
                    Activity objTmp3 = getCurrentActivityByIndex(Integer.valueOf(this.mActivityId.size() - 1));
                    if (objTmp3 == null || (objTmp3 instanceof MainActivity)) {
                        PLog.i("Memory Info", "================================= Memory Info ==================================");
                        // Utils.MemoryInfo returns JSON text whose keys are each logged with a
                        // Kbyte suffix; a JSONException is passed to PLog.printTrace.
                        JSONObject jsonInfo = new JSONObject(Utils.MemoryInfo(objTmp3));
                        Iterator<String> iter = jsonInfo.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = jsonInfo.getString(key);
                            PLog.i("Memory Info", String.valueOf(key) + "\t: " + value + " Kbyte");
                        }
                        PLog.i("Memory Info", "================================================================================");
                    }
                }
            } catch (JSONException e2) {
                PLog.printTrace(e2);
            }
        }
    }

    /**
     * Walks ids bottom to top and resolves each through getCurrentActivity, so duplicate ids all
     * resolve to the lowest entry. Only MainActivity entries add an element; one whose
     * getStack2JSON throws is printed and skipped.
     */
    public JSONArray getStack2JSONArray() {
        JSONArray jsonAct = new JSONArray();
        for (int i = 0; i < this.mActivityId.size(); i++) {
            Activity clz = getCurrentActivity(this.mActivityId.get(i));
            if (clz instanceof MainActivity) {
                try {
                    jsonAct.put(((MainActivity) clz).getStack2JSON());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonAct;
    }

    /**
     * The loop does not stop at a match, so the last entry with that id wins, and the Activity
     * directly below it is returned. Example: ids [5, 7, 9] with 9 gives index 1, the activity
     * with id 7. Returns null when the id is absent or sits at the bottom.
     */
    public Activity getPrevActivity(int activityId) {
        int prevIndex = -1;
        for (int i = 0; i < this.mActivityId.size(); i++) {
            if (this.mActivityId.get(i).intValue() == activityId) {
                prevIndex = i - 1;
            }
        }
        if (prevIndex < 0) {
            return null;
        }
        return this.mActivities.get(prevIndex);
    }

    /**
     * Scans children from last to first and records the name of the first MPWebView it meets;
     * setting i to 0 ends the loop. With no MPWebView child the previous page is left unchanged.
     */
    public void setPrevPage(ViewFlipper mWebViews) {
        int i = mWebViews.getChildCount();
        while (i > 0) {
            View view = mWebViews.getChildAt(i - 1);
            if (view instanceof MPWebView) {
                setPrevPage(((MPWebView) view).getName());
                i = 0;
            } else {
                i--;
            }
        }
    }

    /**
     * Stores the name read back by getPrevPage and writes it to the log.
     */
    public void setPrevPage(String string) {
        this.m_strPrevPage = string;
        Logger.print(this.m_strPrevPage);
    }

    public String getPrevPage() {
        return this.m_strPrevPage;
    }

    /**
     * Dismisses the loading dialog of each MainActivity on the stack and clears its reference, so
     * a later call skips activities already handled. Non-MainActivity entries are ignored.
     */
    public void removeLoadingDialog() {
        synchronized (this.mActivities) {
            for (Activity activity : this.mActivities) {
                if (activity instanceof MainActivity) {
                    LoadingProgressDialog temp = ((MainActivity) activity).getLoadingProgressDialog();
                    if (temp != null) {
                        temp.dismiss();
                        ((MainActivity) activity).setLoadingProgressDialog(null);
                    }
                }
            }
        }
    }
}
