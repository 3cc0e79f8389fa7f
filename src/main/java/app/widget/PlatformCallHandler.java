/*
 * Answers platform-channel method calls, with kind picking the group of methods this instance
 * serves. Kinds 0 and 1 and any other value outside 0 to 3 delegate to static MainActivity
 * handlers for alarm audio, keyboard and location reminders. Kind 2 refreshes home-screen widgets
 * or opens a support e-mail, and kind 3 arms or cancels chrono end alarms through AlarmManager.
 * The branches handled here reply through result on every path, and unknown method names get
 * notImplemented.
 */
package app.widget;

import android.app.PendingIntent;

import channel.ChannelCall;
import channel.ChannelCallHandler;
import channel.ChannelResult;

import com.elrolio.wintime.ChronoAlarmReceiver;
import com.elrolio.wintime.MainActivity;

import java.util.Map;

public final class PlatformCallHandler implements ChannelCallHandler {
	/**
	 * Fixed at construction; selects the switch branch in onMethodCall.
	 */
	public final int kind;
	public final MainActivity activity;
	public PlatformCallHandler(MainActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}
	@Override
	public final void onMethodCall(ChannelCall call, ChannelResult result) {
		switch (kind) {
			case 0 -> {
				MainActivity.handleAlarmAudioCall(activity, call, result);
				return;
			}
			case 1 -> {
				MainActivity.handleKeyboardCall(activity, call, result);
				return;
			}
			case 2 -> {
				String string = call.method;
				// Any failure while updating widgets is reported as FALSE instead of a channel
				// error.
				if (string.equals("refreshNotesWidget")) {
					try {
						NotesWidgetUpdater.updateNotesWidgets(activity);
						result.success(Boolean.TRUE);
					} catch (Exception e) {
						result.success(Boolean.FALSE);
					}
					return;
				}
				if (string.equals("openSupportEmail")) {
					Object arg = call.arguments;
					// Non-map arguments are treated as absent, so both fields fall back to their
					// defaults.
					Map args = arg instanceof Map ? (Map) arg : null;
					Object emailObj;
					// The map value's string form is used. A missing email gives a fixed default
					// address, and a missing subject gives the default subject.
					String email = args == null || (emailObj = args.get("email")) == null || (email = emailObj.toString()) == null ? "contact@mail.example" :
							email;
					Object subjectObj;
					String subject = args == null || (subjectObj = args.get("subject")) == null || (subject = subjectObj.toString()) == null ? "WinTime" : subject;
					try {
						// Only the subject is URI-encoded, so "Bug report" becomes "Bug%20report"
						// in the mailto query; the address is inserted as is.
						android.net.Uri uri = android.net.Uri.parse("mailto:" + email + "?subject=" + android.net.Uri.encode(subject));
						android.content.Intent mailtoIntent = new android.content.Intent(
								"android.intent.action.SENDTO", uri);
						mailtoIntent.addFlags(
								android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(mailtoIntent);
					} catch (Exception e) {
						// Reached when starting the SENDTO activity throws, for example when no
						// app handles mailto. A chooser over apps accepting message/rfc822 is
						// tried next, and its failure is ignored.
						try {
							android.content.Intent sendIntent = new android.content.Intent(
									"android.intent.action.SEND");
							sendIntent.setType("message/rfc822");
							sendIntent.putExtra(
									"android.intent.extra.EMAIL", new String[]{email});
							sendIntent.putExtra(
									"android.intent.extra.SUBJECT", subject);
							sendIntent.addFlags(
									android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(android.content.Intent.createChooser(
									sendIntent, "Envoyer un e-mail"));
						} catch (Exception ignored) {
						}
					}
					// Replies TRUE even when neither intent could be started.
					result.success(Boolean.TRUE);
					return;
				}
				if (string.equals("refreshAgendaWidget")) {
					try {
						AgendaWidgetUpdater.updateAgendaWidgets(activity);
						result.success(Boolean.TRUE);
					} catch (Exception e) {
						result.success(Boolean.FALSE);
					}
					return;
				}
				// Any other method name in this group.
				result.notImplemented();
				return;
			}
			case 3 -> {
				Object arg = call.arguments;
				String string = call.method;
				// Needs numeric "id" and "endAtMillis". Without them, nothing is armed but the
				// reply is still TRUE; a failure to arm answers FALSE. Defaults: name "Chrono", duration 0, fullScreen and
				// vibration true, volume 1.0, ring 60 s.
				if (string.equals("scheduleChronoEndAlarm")) {
					Map m = arg instanceof Map ? (Map) arg : null;
					try {
						Object o = m != null ? m.get("id") : null;
						Number n = o instanceof Number ? (Number) o : null;
						if (n != null) {
							// intValue and longValue truncate, so 7.9 becomes 7; a non-numeric id
							// counts as missing.
							int chronoId = n.intValue();
							Object nm = m.get("name");
							String name = nm != null ? nm.toString() : "Chrono";
							Object ds = m.get("durationSeconds");
							Number dn = ds instanceof Number ? (Number) ds : null;
							int durationSeconds = dn != null ? dn.intValue() : 0;
							Object ea = m.get("endAtMillis");
							Number en = ea instanceof Number ? (Number) ea : null;
							if (en != null) {
								long endAtMillis = en.longValue();
								Object fs = m.get("fullScreen");
								Boolean fsb = fs instanceof Boolean ? (Boolean) fs : null;
								boolean fullScreen = fsb != null ? fsb.booleanValue() : true;
								Object vb = m.get("vibration");
								Boolean vbb = vb instanceof Boolean ? (Boolean) vb : null;
								boolean vibration = vbb != null ? vbb.booleanValue() : true;
								Object sn = m.get("soundName");
								// soundName defaults to a fixed label; name and soundName take
								// toString of any non-null value.
								String soundName = sn != null ? sn.toString() : "Par défaut";
								Object vol = m.get("volume");
								Number voln = vol instanceof Number ? (Number) vol : null;
								float volume = voln != null ? voln.floatValue() : 1.0f;
								Object rd = m.get("ringDurationSeconds");
								Number rdn = rd instanceof Number ? (Number) rd : null;
								int ringDurationSeconds = rdn != null ? rdn.intValue() : 60;
								// Action, receiver class and requestCode identify this
								// PendingIntent. cancelChronoAlarm rebuilds the same three without
								// extras, since extras are not compared.
								android.content.Intent intent = new android.content.Intent(
										activity, ChronoAlarmReceiver.class);
								intent.setAction("com.elrolio.wintime.ACTION_CHRONO_ALARM");
								intent.putExtra("chrono_id", chronoId);
								intent.putExtra("chrono_name", name);
								intent.putExtra("duration_seconds", durationSeconds);
								intent.putExtra("end_at_millis", endAtMillis);
								intent.putExtra("full_screen", fullScreen);
								intent.putExtra("vibration", vibration);
								intent.putExtra("sound_name", soundName);
								intent.putExtra("volume", volume);
								intent.putExtra("ring_duration_seconds", ringDurationSeconds);
								// requestCode is 720000 + chronoId, so id 5 gives 720005.
								// Scheduling the same id again updates the extras and, because the
								// PendingIntent is equal, replaces the earlier alarm.
								PendingIntent pi = PendingIntent.getBroadcast(
										activity, 720000 + chronoId, intent,
										PendingIntent.FLAG_UPDATE_CURRENT |
												PendingIntent.FLAG_IMMUTABLE);
								Object ssv = activity.getSystemService(android.content.Context.ALARM_SERVICE);
								android.app.AlarmManager am =
										(android.app.AlarmManager) ssv;
								// Android 12+ without the exact-alarm permission would throw, so an
								// inexact alarm is armed instead.
								if (android.os.Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
									am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, endAtMillis, pi);
								} else {
									am.setExactAndAllowWhileIdle(
											android.app.AlarmManager.RTC_WAKEUP,
											endAtMillis, pi);
								}
							}
						}
					} catch (Exception e) {
						// A failure to arm replies FALSE and returns before the TRUE reply below.
						result.success(Boolean.FALSE);
						return;
					}
					result.success(Boolean.TRUE);
				} else if (string.equals("cancelChronoAlarm")) {
					Map m = arg instanceof Map ? (Map) arg : null;
					Object o = m != null ? m.get("id") : null;
					Number n = o instanceof Number ? (Number) o : null;
					// A missing or non-numeric id becomes -1. Only ids above 0 are cancelled, yet
					// the reply is TRUE either way.
					int chronoId = n != null ? n.intValue() : -1;
					if (chronoId > 0) {
						try {
							android.content.Intent intent = new android.content.Intent(
									activity, ChronoAlarmReceiver.class);
							intent.setAction("com.elrolio.wintime.ACTION_CHRONO_ALARM");
							PendingIntent pi = PendingIntent.getBroadcast(
									activity, 720000 + chronoId, intent,
									PendingIntent.FLAG_UPDATE_CURRENT |
											PendingIntent.FLAG_IMMUTABLE);
							Object ssv = activity.getSystemService(android.content.Context.ALARM_SERVICE);
							android.app.AlarmManager am =
									(android.app.AlarmManager) ssv;
							// Removes the pending alarm, then invalidates the PendingIntent
							// itself; errors are ignored.
							am.cancel(pi);
							pi.cancel();
						} catch (Exception ignored) {
						}
					}
					result.success(Boolean.TRUE);
				} else {
					// Any other method name in this group.
					result.notImplemented();
				}
				return;
			}
			default -> {
				// Every kind other than 0 to 3 goes to the location-reminder handler.
				MainActivity.handleLocationReminderCall(activity, call, result);
				return;
			}
		}
	}
}
