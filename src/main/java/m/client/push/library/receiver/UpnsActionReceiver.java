/*
 * Dispatches push-library command broadcasts. Each action is the app's package name plus a fixed
 * suffix such as .UPNS_REG_USER, and it selects one branch that reads an extra and hands it to a
 * fresh anonymous UPNSReceiverService. When that service calls taskCompleted, the branch
 * rebroadcasts the result code and message under a matching package-prefixed completion action
 * through PushUtils.sendBroadcast. The latest Context is kept in a field that the callbacks read,
 * and the SDK config is initialized before any branch runs. The PubAck and subscribe branches call
 * UPNSJobService directly, and unknown actions are only logged.
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import m.client.push.library.PushHandler;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.service.ReceiverService;
import m.client.push.library.service.UPNSJobService;
import m.client.push.library.service.UPNSReceiverService;
import m.client.push.library.utils.PushUtils;

public class UpnsActionReceiver extends BroadcastReceiver {
    private static final String TAG = UpnsActionReceiver.class.getSimpleName();

    /**
     * Overwritten on every onReceive call; the anonymous callbacks read this field at the moment
     * they run, not the context parameter, so they use whatever context it holds then.
     */
    private Context mContext = null;

    /**
     * Picks a branch by exact comparison of the action with package name plus suffix. For example,
     * with package com.example.app only com.example.app.UPNS_SEND_MESSAGE reaches the send branch.
     * Each branch builds its own callback object, so one operation's result is never reported
     * under another operation's completion action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Set first because the config init, the log line and most of the action comparisons below
        // use mContext rather than the context parameter.
        mContext = context;
        // 최초 Context 설정되면 SDK 설정정보 저장한다.
        PushHandler.getInstance().initPushConfigInfo(mContext);

        // Any exception from building or writing this log line is swallowed, so logging cannot
        // stop the dispatch that follows.
        try {
            PushLog.d(TAG, "[UpnsActionReceiver] upns onReceive PACKAGE NAME : " + mContext.getPackageName()
					+ intent.getAction());
        } catch (Exception ex) {
        }

        String strAction = intent.getAction();
        // The registration payload comes from the regist_push_info extra. A missing extra gives
        // null, while an extra of some other Serializable type makes the cast throw
        // ClassCastException.
        if (strAction.equals(context.getPackageName() + ".UPNS_REG_PUSHSERVICE")) {
            // Push 서비스 등록 브로드캐스트 수신

            PushServiceInfo pushServiceInfo = (PushServiceInfo) intent.getSerializableExtra("regist_push_info");

            // After broadcasting the outcome, this callback starts UPNSJobService with a null
            // second argument. The job is therefore started only once registration has reported
            // back, and it starts whatever the result string says.
            UPNSReceiverService upnsService = new UPNSReceiverService() {
                @Override
                public void taskCompleted(String result, String result_msg) {
                    PushLog.d(TAG, "[UpnsActionReceiver] ACTION_REG_PUSHSERVICE task Completed! taskNo: " + result);

                    Intent intent = new Intent(mContext.getPackageName() + ".REG_PUSHSERVICE_COMPLETELED");
                    intent.putExtra("RESULT", result);
                    intent.putExtra("RESULT_MSG", result_msg);
                    PushUtils.sendBroadcast(mContext, intent);

                    // 서비스 정보 등록 작업 완료 후 JobService 를 Start 시킨다
                    UPNSJobService.getInstance().actionStart(mContext, null);
                }
            };
            // Passes the context parameter, which is the same object just stored in mContext.
            upnsService.registService(context, pushServiceInfo);

        } else if (strAction.equals(mContext.getPackageName() + ".UPNS_UNREG_PUSHSERVICE")) {

            // Push 서비스 해제 브로드캐스트 수신

            UPNSReceiverService upnsService = new UPNSReceiverService() {
                @Override
                public void taskCompleted(String result, String result_msg) {
                    PushLog.d(TAG, "[UpnsActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! taskNo: " + result);

                    Intent callbackIntent = new Intent(mContext.getPackageName() + ".UNREG_PUSHSERVICE_COMPLETELED");
                    callbackIntent.putExtra("RESULT", result);
                    callbackIntent.putExtra("RESULT_MSG", result_msg);
                    PushUtils.sendBroadcast(mContext, callbackIntent);
                }
            };

            // Unregistration reads no extra and only reports its outcome; unlike registration, it
            // does not touch UPNSJobService afterwards.
            upnsService.unRegistService(context);

        } else if (strAction.equals(mContext.getPackageName() + ".UPNS_REG_SERVICE_AND_USER")) {

            // Push 서비스 등록(User) 브로드캐스트 수신 중복 방지
            if(ReceiverService.mPushRegTask != null
                    && ReceiverService.mPushRegTask.getStatus() == AsyncTask.Status.RUNNING) {
                // A combined registration task held in ReceiverService is still RUNNING, so this
                // broadcast is dropped without any completion broadcast. A task that is PENDING or
                // FINISHED, or no task at all, does not block a new request.
                PushLog.d(TAG, "UPNS_REG_SERVICE_AND_USER RUNNING!");
                return;
            }

            PushServiceInfo pushServiceInfo = (PushServiceInfo) intent.getSerializableExtra("regist_push_info");

            UPNSReceiverService upnsService = new UPNSReceiverService() {
                @Override
                public void taskCompleted(String result, String result_msg) {
                    PushLog.d(TAG, "[UpnsActionReceiver] ACTION_UPNS_REG_SERVICE_AND_USER task Completed! taskNo: " + result);

                    Intent intent = new Intent(mContext.getPackageName() + ".REG_SERVICE_AND_USER_COMPLETELED");
                    intent.putExtra("RESULT", result);
                    intent.putExtra("RESULT_MSG", result_msg);
                    PushUtils.sendBroadcast(mContext, intent);
                }
            };
            // Uses the same regist_push_info extra as plain service registration but answers with
            // its own completion action, so listeners can tell the combined flow apart.
            upnsService.registServiceAndUser(context, pushServiceInfo);

        } else if (strAction.equals(mContext.getPackageName() + ".UPNS_REG_USER")) {

            // User 등록 브로드캐스트 수신
            PushServiceInfo pushUserInfo = (PushServiceInfo) intent.getSerializableExtra("regist_push_info");

            UPNSReceiverService upnsService = new UPNSReceiverService() {
                @Override
                public void taskCompleted(String result, String result_msg) {
                    PushLog.d(TAG, "[UpnsActionReceiver] ACTION_REG_USER task Completed! package Name: " + mContext.getPackageName() + ".REG_USER_COMPLETELED");
                    Intent intent = new Intent(mContext.getPackageName() + ".REG_USER_COMPLETELED");
                    intent.putExtra("RESULT", result);
                    intent.putExtra("RESULT_MSG", result_msg);
                    PushUtils.sendBroadcast(mContext, intent);
                }
            };
            // User registration reuses the PushServiceInfo type and the regist_push_info key; only
            // the service call and the REG_USER completion action differ from the branches above.
            upnsService.registPushUser(context, pushUserInfo);

        } else if (strAction.equals(mContext.getPackageName() + ".UPNS_UNREG_USER")) {

            // User 등록해제 브로드캐스트 수신

            PushServiceInfo pushUserInfo = (PushServiceInfo) intent.getSerializableExtra("regist_push_info");

            UPNSReceiverService upnsService = new UPNSReceiverService() {
                @Override
                public void taskCompleted(String result, String result_msg) {
                    PushLog.d(TAG, "[UpnsActionReceiver] ACTION_UNREG_USER task Completed! taskNo: " + result);
                    Intent intent = new Intent(mContext.getPackageName() + ".UNREG_USER_COMPLETELED");
                    intent.putExtra("RESULT", result);
                    intent.putExtra("RESULT_MSG", result_msg);
                    PushUtils.sendBroadcast(mContext, intent);
                }
            };
            // Unregistering a user also reads regist_push_info, so callers send the same payload
            // shape for both user registration and user unregistration.
            upnsService.unregistPushUser(context, pushUserInfo);

        } else if (strAction.equals(mContext.getPackageName() + ".UPNS_SEND_MESSAGE")) {

            // 메시지 전송
            SendMessageInfo sendMessageInfo = (SendMessageInfo) intent.getSerializableExtra("send_msg_info");

            UPNSReceiverService upnsService = new UPNSReceiverService() {
                @Override
                public void taskCompleted(String result, String result_msg) {
                    PushLog.d(TAG, "[UpnsActionReceiver] ACTION_SEND_MESSAGE task Completed! taskNo: " + result);
                    Intent intent = new Intent(mContext.getPackageName() + ".SEND_MESSAGE_COMPLETELED");
                    intent.putExtra("RESULT", result);
                    intent.putExtra("RESULT_MSG", result_msg);
                    PushUtils.sendBroadcast(mContext, intent);
                }
            };
            // Message sending reads a SendMessageInfo from the send_msg_info extra instead of the
            // push-info key used by the registration branches.
            upnsService.sendMessage(context, sendMessageInfo);

        } else if (strAction.equals(mContext.getPackageName() + ".UPNS_READ_CONFIRM")) {

            // 읽음 상태 전송
            ReadMessageInfo readMessageInfo = (ReadMessageInfo) intent.getSerializableExtra("read_msg_info");

            UPNSReceiverService upnsService = new UPNSReceiverService() {
                @Override
                public void taskCompleted(String result, String result_msg) {
                    PushLog.d(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result);
                    Intent intent = new Intent(mContext.getPackageName() + ".READ_CONFIRM_COMPLETELED");
                    intent.putExtra("RESULT", result);
                    intent.putExtra("RESULT_MSG", result_msg);
                    PushUtils.sendBroadcast(mContext, intent);
                }
            };
            // The read acknowledgement takes its ReadMessageInfo from read_msg_info and reports
            // through READ_CONFIRM_COMPLETELED.
            upnsService.sendReadAck(context, readMessageInfo);

        } else if (intent.getAction().equals(mContext.getPackageName() + ".UPNS_RECEIVE_CONFIRM")) {
            // 수신 상태 전송
            PushLog.d(TAG, "[UpnsActionReceiver] ACTION_UPNS_RECEIVE_CONFIRM");
            // The receipt confirmation reuses the ReadMessageInfo type but reads it from the
            // receive_msg_info key; its status string decides which kind of ack is sent.
            ReadMessageInfo receivedMessageInfo = (ReadMessageInfo) intent.getSerializableExtra("receive_msg_info");

            // Only the exact string "1" takes the PubAck path, which hands the message's unique
            // key to UPNSJobService and sends no RECEIVE_CONFIRM_COMPLETELED broadcast. Any other
            // status, including null, goes to the sent-ack path, which does report completion.
            if ("1".equals(receivedMessageInfo.getStatus()) == true) {
                // 상태가 "1" 이면 PUBACK 을 발생시킨다
                UPNSJobService.getInstance().actionPubAck(mContext, receivedMessageInfo.getMsgUniqueKey());
            } else {
                // 그 외에는 수신에 대한 sent Ack 을 전송한다
                UPNSReceiverService upnsService = new UPNSReceiverService() {
                    @Override
                    public void taskCompleted(String result, String result_msg) {
                        PushLog.d(TAG, "[UpnsActionReceiver] ACTION_UPNS_RECEIVE_CONFIRM task Completed! taskNo: " + result);
                        Intent intent = new Intent(mContext.getPackageName() + ".RECEIVE_CONFIRM_COMPLETELED");
                        intent.putExtra("RESULT", result);
                        intent.putExtra("RESULT_MSG", result_msg);
                        PushUtils.sendBroadcast(mContext, intent);
                    }
                };
                upnsService.sendSentAck(context, receivedMessageInfo);
            }

        } else if (strAction.equals(mContext.getPackageName() + ".UPNS_REG_GROUP")) {
            // Group registration passes the group_info string extra straight through without
            // parsing it; a missing extra reaches regGroup as null.
            String groupInfo = intent.getStringExtra("group_info");
            UPNSReceiverService upnsService = new UPNSReceiverService() {
                @Override
                public void taskCompleted(String result, String result_msg) {
                    PushLog.d(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result);

                    Intent intent = new Intent(mContext.getPackageName() + ".REG_GROUP_COMPLETELED");
                    intent.putExtra("RESULT", result);
                    intent.putExtra("RESULT_MSG", result_msg);
                    PushUtils.sendBroadcast(mContext, intent);
                }
            };
            upnsService.regGroup(context, groupInfo);
        } else if (strAction.equals(mContext.getPackageName() + ".UPNS_UNREG_GROUP")) {

            // Mirrors the registration branch with the same group_info key, but answers through
            // UNREG_GROUP_COMPLETELED.
            String groupInfo = intent.getStringExtra("group_info");
            UPNSReceiverService upnsService = new UPNSReceiverService() {
                @Override
                public void taskCompleted(String result, String result_msg) {
                    PushLog.d(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! taskNo: " + result);
                    Intent intent = new Intent(mContext.getPackageName() + ".UNREG_GROUP_COMPLETELED");
                    intent.putExtra("RESULT", result);
                    intent.putExtra("RESULT_MSG", result_msg);
                    PushUtils.sendBroadcast(mContext, intent);
                }
            };
            upnsService.unregGroup(context, groupInfo);

        } else if (strAction.equals(mContext.getPackageName() + ".UPNS_SUBSCRIBE")) {

            // UPNS Action Subscribe
            UPNSJobService.getInstance().actionSubscribe(mContext);
        } else {
            // Any other action, including one prefixed with a different package name, ends here
            // with a log line and no reply broadcast.
            PushLog.d(TAG, "Not supported UPNS action!");
            return;
        }
    }

}
