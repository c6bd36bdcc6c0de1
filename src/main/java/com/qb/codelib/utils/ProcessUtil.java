/*
 * Reads the ActivityManager's list of running processes to find the foreground process name, to
 * tell whether the calling process is the package's main process, and to check whether a named
 * process exists. Each method fetches the list fresh and scans it, and no state is shared between
 * calls. isMainProcess depends on the private pid lookup.
 */
package com.qb.codelib.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public final class ProcessUtil {
    private ProcessUtil() {
    }

    /**
     * 获取前台进程名（processState 为 2 的前台进程），没有时返回空字符串
     */
    public static String getProcessName(Context context) {
        Field field = null;
        try {
            // If this reflective lookup fails, field stays null. Each later getInt then throws and
            // is swallowed, so no entry matches and the method returns "".
            field = RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appList = am.getRunningAppProcesses();
        RunningAppProcessInfo running = null;
        for (RunningAppProcessInfo appProcess : appList) {
            // Only foreground entries whose reason code is unknown go on to the state check.
            if (appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcess.importanceReasonCode != RunningAppProcessInfo.REASON_UNKNOWN) {
                continue;
            }
            Integer state = null;
            try {
                state = field.getInt(appProcess);
            } catch (Exception e) {
            }
            // A null state, meaning the read failed, is skipped, and the first entry with state 2
            // wins.
            if (state != null && state == 2) {
                running = appProcess;
                break;
            }
        }
        return running == null ? "" : running.processName;
    }

    private static String getProcessNameEx(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> l = am.getRunningAppProcesses();
        // A null list gives a null iterator, so the loop is skipped and null is returned.
        Iterator<RunningAppProcessInfo> i = l == null ? null : l.iterator();
        while (i != null && i.hasNext()) {
            RunningAppProcessInfo info = i.next();
            // Only the entry for the calling pid counts, and if its name is null the scan goes on.
            if (info.pid == android.os.Process.myPid()) {
                if (info.processName != null) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * 是否是主进程
     */
    public static boolean isMainProcess(Context context) {
        // Calling equals on the package name means a null result gives false instead of throwing.
        return context.getPackageName().equals(getProcessNameEx(context));
    }

    public static boolean processIsRunning(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
            // The match is exact and case-sensitive, and the first hit returns true.
            if (processInfo.processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }
}
