package com.zenberel.delivery;

/**
 * The receiver NotificationIntentService aims its "type" 3 alarms at. The alarm types share one
 * numbering, so the handling lives in AlarmReciever; this name stays because the manifest and the
 * pending intents already scheduled refer to it.
 */
public class NotificationsAlarmReciever extends AlarmReciever {
}
