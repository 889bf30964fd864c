/*
 * Schedules, cancels and receives one-shot wall-clock alarms whose broadcasts come back to this
 * receiver, which passes each received intent on to GcmIntentService.enqueueWork. SetAlarm and
 * CancelAlarm build the intent the same way, so a cancel removes the alarm that was set with the
 * same type.
 */
package com.raldatix.omgfortune.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.raldatix.omgfortune.push.GcmIntentService;

public class AlarmBroadcastReceiver 
  extends BroadcastReceiver
{
 /**
  * Indexed by alarm type; a type outside 0..2 gets the first action.
  */
 private static String[] actions = { "com.raldatix.omgfortune.alarm.SPECIAL_BONUS_AVAILABLE",
                             "com.raldatix.omgfortune.alarm.SPECIAL_MEGA_BONUS_AVAILABLE",
                             "com.raldatix.omgfortune.alarm.SOCIAL_CASHBACK_AVAILABLE" };
  @Override
  public void onReceive(Context context, Intent intent)
  {
    GcmIntentService.enqueueWork(context, intent);
    setResultCode(Activity.RESULT_OK);
  }
  
  public static void SetAlarm(Context context, Bundle extras, long timeInMillis, int type)
  {
    AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    Intent i = new Intent(context, AlarmBroadcastReceiver.class);
    if (type >= 0 && type < actions.length)
      i.setAction(actions[type]);
    else
      i.setAction(actions[0]);
    i.putExtras(extras);
    // The type is also the request code, so type 5 gets the first action but its own request code
    // 5. FLAG_UPDATE_CURRENT makes a repeat call for the same type replace the stored extras, and
    // the new set replaces the earlier alarm time.
    PendingIntent pi = PendingIntent.getBroadcast(context, type, i, PendingIntent.FLAG_UPDATE_CURRENT);
    am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
  }
  
  public static void CancelAlarm(Context context, int type)
  {
    Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
    if (type >= 0 && type < actions.length)
      intent.setAction(actions[type]);
    else
      intent.setAction(actions[0]);

    // The action and request code must match SetAlarm's for the same type. Extras play no part in
    // matching.
    PendingIntent sender = PendingIntent.getBroadcast(context, type, intent, 0);
    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(sender);
  }
}
