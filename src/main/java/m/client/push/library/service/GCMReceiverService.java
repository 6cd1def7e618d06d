/*
 * Implements the push-server operations of ReceiverService for the GCM token type by mapping each
 * call to a task code for the inherited pushServiceTask. Callers subclass it anonymously to supply
 * taskCompleted, which receives the task number and result message. Most methods pass their
 * argument straight through. registService, checkOnService and updatePushServiceDate first decide
 * which task to send from stored state: the saved GCM_PSID, an integer stored under key "0", and a
 * cutoff computed from an interval stored under key "1" or "2". unRegistService builds its request
 * entirely from stored values and the push configuration.
 */
package m.client.push.library.service;

import android.content.Context;

import m.client.push.library.PushHandler;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.utils.DateUtils;
import m.client.push.library.utils.PushUtils;

public abstract class GCMReceiverService extends ReceiverService {

    private static final String TAG = GCMReceiverService.class.getSimpleName();

    public GCMReceiverService() {
        super();
    }

    @Override
    public void registService(Context context, PushServiceInfo info) {
        // The stored token decides the task. No stored token registers (REGISTER_PUSHSERVICE), a
        // different token updates with the old one attached (UPDATE_PUSHSERVICE), and an unchanged
        // token rechecks (CHECK_ON_PUSHSERVICE) or confirms (REGISTERED_PUSHSERVICE).
        final String checkPsId = PushUtils.getStringFromStorage("GCM_PSID", context);

        // An empty stored PSID means no token was saved before, so a full registration is sent.
        if (checkPsId.equals("")) {
            this.pushServiceTask(context, info, REGISTER_PUSHSERVICE);
            PushLog.d(TAG, "[registService] REGISTER_PUSHSERVICE 1");
        } else if (!checkPsId.equals(info.getPsid())) {

            // The saved token is attached as the old PSID while the new token stays as PSID, and
            // the request is sent as UPDATE_PUSHSERVICE.
            info.setOldPsid(checkPsId);
            info.setPsid(info.getPsid());
            this.pushServiceTask(context, info, UPDATE_PUSHSERVICE);

            PushLog.d(TAG, "[registService] UPDATE_PUSHSERVICE 2");
        } else {

            DateUtils util = new DateUtils();
            // The interval comes from key "1", default 1, and getDate receives its negative, whose
            // result is parsed as the cutoff. Both values go through Integer.parseInt, so a stored
            // value that is not numeric throws NumberFormatException.
            int registIntervalDate = PushUtils.getIntFromStorage("1", context, 1);

            final String checkLocalUpdateDate = PushUtils.getStringFromStorage("0", context, "0");
            final int localUpdate = Integer.parseInt(checkLocalUpdateDate);
            final int checkDate = Integer.parseInt(util.getDate((-1) * registIntervalDate, ""));

            PushLog.d(TAG, "[registService] localUpdateDate:" + checkLocalUpdateDate + ", chkDate:" + checkDate);

            // Under the "user" policy a recent update sends REGISTERED_PUSHSERVICE instead of
            // CHECK_ON_PUSHSERVICE. Every other policy always rechecks.
            if (info.getServerPolicy().equals("user")) {
                // The default "0" always counts as stale. Otherwise the stored value is stale only
                // when strictly below the cutoff: stored 100 with cutoff 105 sends
                // CHECK_ON_PUSHSERVICE, while stored 105 with cutoff 105 sends
                // REGISTERED_PUSHSERVICE.
                if ("0".equals(checkLocalUpdateDate) || localUpdate < checkDate) {
                    this.pushServiceTask(context, info, CHECK_ON_PUSHSERVICE);

                    PushLog.d(TAG, "[registService] CHECK_ON_PUSHSERVICE 3");
                } else {
                    this.pushServiceTask(context, info, REGISTERED_PUSHSERVICE);

                    PushLog.d(TAG, "[registService] REGISTERED_PUSHSERVICE 4");
                }

            } else {
                this.pushServiceTask(context, info, CHECK_ON_PUSHSERVICE);

                PushLog.d(TAG, "[registService] CHECK_ON_PUSHSERVICE 5");
            }
        }
    }

    @Override
    public void unRegistService(Context context) {
        PushServiceInfo info = new PushServiceInfo();

        // The caller passes no info, so every field is read here; the device ID comes from storage
        // under DEVICE_ID rather than from PushUtils.getDeviceId, and the PSID is the saved
        // GCM_PSID.
        info.setReceivertServerUrl(PushHandler.getInstance().getPushConfigInfo(context).getReceiverServerUrl());

        info.setAppId(PushUtils.getAppId(context));
        info.setDeviceId(PushUtils.getStringFromStorage("DEVICE_ID", context));

        info.setPnsid("GCM");
        info.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
        info.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));

        this.pushServiceTask(context, info, UNREG_PUSHSERVICE);
    }

    @Override
    public void checkOnService(Context context, PushServiceInfo info) {

        // This check uses key "2" with default 2 for the interval, and when the stored value is
        // not stale it sends no request at all.
        int registIntervalDate = PushUtils.getIntFromStorage("2", context, 2);

        final String checkLocalUpdateDate = PushUtils.getStringFromStorage("0", context, "0");
        DateUtils util = new DateUtils();

        final int localUpdate = Integer.parseInt(checkLocalUpdateDate);
        final int checkDate = Integer.parseInt(util.getDate((-1) * registIntervalDate, ""));

        if ("0".equals(checkLocalUpdateDate) || localUpdate < checkDate) {
            this.pushServiceTask(context, info, CHECK_ON_PUSHSERVICE);

            PushLog.d(TAG, "[registService] CHECK_ON_PUSHSERVICE");
        }
    }

    @Override
    public void registServiceAndUser(Context context, PushServiceInfo info) {
        // This and the two user methods below send the caller's info unchanged with a fixed task
        // code, without any stored-state check.
        this.pushServiceTask(context, info, REGISTER_SERVICE_AND_USER);
    }

    @Override
    public void registPushUser(Context context, PushServiceInfo info) {
        this.pushServiceTask(context, info, REGISTER_USER);
    }

    @Override
    public void unregistPushUser(Context context, PushServiceInfo info) {
        this.pushServiceTask(context, info, UNREGISTER_USER);
    }

    @Override
    public void updatePushServiceDate(Context context, PushServiceInfo info) {
        DateUtils util = new DateUtils();
        // Interval from key "1", as in registService: stored 100 with cutoff 105 sends
        // CHECK_ON_PUSHSERVICE, and stored 110 sends REGISTER_PUSHSERVICE.
        int registIntervalDate = PushUtils.getIntFromStorage("1", context, 1);
        String checkLocalUpdateDate = PushUtils.getStringFromStorage("0", context, "0");
        final int localUpdate = Integer.parseInt(checkLocalUpdateDate);
        final int checkDate = Integer.parseInt(util.getDate((-1) * registIntervalDate, ""));

        PushLog.d(TAG, "[updatePushServiceDate] checkLocalUpdateDate:" + checkLocalUpdateDate + " ::: checkDate:" + checkDate);
        // Same staleness test as registService, but a fresh date sends REGISTER_PUSHSERVICE.
        if ("0".equals(checkLocalUpdateDate) || localUpdate < checkDate) {
            this.pushServiceTask(context, info, CHECK_ON_PUSHSERVICE);
        } else {
            this.pushServiceTask(context, info, REGISTER_PUSHSERVICE);
        }
    }

    @Override
    public void getServerConfig(Context context) {

    }

    @Override
    public void sendSentAck(Context context, ReadMessageInfo info) {
        // The acknowledgement and send-message methods pass ReadMessageInfo or SendMessageInfo to
        // pushServiceTask instead of PushServiceInfo.
        this.pushServiceTask(context, info, SENT_MSG_ACK);
    }

    @Override
    public void sendReadAck(Context context, ReadMessageInfo info) {
        this.pushServiceTask(context, info, READ_MSG_ACK);
    }

    @Override
    public void sendMessage(Context context, SendMessageInfo info) {
        this.pushServiceTask(context, info, SEND_MESSAGE);
    }

    @Override
    public void regGroup(Context context, String groupName) {
        // Group operations pass only the group name string as the task payload.
        this.pushServiceTask(context, groupName, REG_GROUP);
    }

    @Override
    public void unregGroup(Context context, String groupName) {
        this.pushServiceTask(context, groupName, UNREG_GROUP);
    }
}
