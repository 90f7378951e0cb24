/*
 * Turns phone-state and outgoing-call broadcasts into call-level events for subclasses: incoming
 * ring, answer and end, missed call, and outgoing start and end. onReceive reads the state string
 * and number from the intent and maps the state to a TelephonyManager CALL_STATE constant.
 * onCallStateChanged compares that state with the previous one to choose which callback to fire.
 * Static fields hold the last state, start time, direction and number between broadcasts.
 * Broadcasts are ignored above Android 8.1 and when the required permissions are missing.
 */
package ru.talderen.stylist.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.Date;

public abstract class PhoneReceiver extends BroadcastReceiver {
    static final String TAG = "MASCALL";
    /**
     * Starts as IDLE. Static, together with the fields below, so the previous state is known to
     * the next broadcast.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Nothing is handled above API 27 (Android 8.1), so on Android 9 and later no callback
        // fires from this receiver.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) return;

        // Without overlay permission and READ_PHONE_STATE, no state is tracked at all, which also
        // leaves lastState unchanged.
        if(!checkPermission(context)) return;

        // The dialled number is only saved here; the outgoing callbacks receive it when the
        // OFFHOOK state broadcast arrives.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            //получаем исходящий номер
            savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
        }
        else{
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

            // A state broadcast with no number extra, as an outgoing call's are, still reports its
            // state, and the saved number stays.
            // An empty number reuses the last known one.
            if(number != null && number.isEmpty())
                number = savedNumber;
            else if(number != null)
                savedNumber = number;

            // A state string matching none of the three constants is treated as IDLE.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                state = TelephonyManager.CALL_STATE_IDLE;
            }
            else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                state = TelephonyManager.CALL_STATE_RINGING;
            }

            onCallStateChanged(context, state, number);
        }
    }

    protected abstract void onIncomingCallReceived(Context ctx, String number, Date start);
    protected abstract void onIncomingCallAnswered(Context ctx, String number, Date start);
    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);
    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);

    //Deals with actual events
    public void onCallStateChanged(Context context, int state, String number) {
        // A repeated state, such as two RINGING broadcasts for the same call, is dropped, so each
        // callback fires at most once per transition.
        if(lastState == state){
            //No change, debounce extras
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                // The incoming number replaces any saved one, and the start time is taken when
                // ringing begins.
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallReceived(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook is the pickup of an incoming call, otherwise an outgoing call starts
                if(lastState != TelephonyManager.CALL_STATE_RINGING){
                    // OFFHOOK reached from IDLE is an outgoing call, with the number saved from
                    // the NEW_OUTGOING_CALL broadcast.
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                else
                {
                    // The start time is reset at pickup, so onIncomingCallEnded receives the
                    // answer time, not the ring time.
                    isIncoming = true;
                    callStartTime = new Date();
                    onIncomingCallAnswered(context, savedNumber, callStartTime);
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    //Ring but no pickup-  a miss
                    onMissedCall(context, savedNumber, callStartTime);
                }
                else if(isIncoming){
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                else{
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Updated after the callbacks, so each one still sees the previous state.
        lastState = state;
    }

    /**
     * Below Android 6.0 runtime permissions don't exist and the check passes. Up to Android 8.1 it
     * needs overlay permission and READ_PHONE_STATE. From Android 9 it also needs READ_CALL_LOG.
     */
    private boolean checkPermission(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

            if (android.provider.Settings.canDrawOverlays(context) && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                return true;
            else
                return false;

        } else {

            if (Settings.canDrawOverlays(context) && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)
                return true;
            else
                return false;
        }
    }

}
