/*
 * Tests ProcessUtil's process lookups under Robolectric, with the running-process list replaced
 * through the ActivityManager shadow before each call. Entries come from process(), so each case
 * sets name, pid, importance and process state directly.
 */
package com.qb.codelib.utils;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProcessUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The package list is null; importance and processState are set after construction because the
     * tests need specific values.
     */
    private static RunningAppProcessInfo process(String name, int pid, int importance, int state) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, pid, null);
        info.importance = importance;
        info.processState = state;
        return info;
    }

    private void setProcesses(RunningAppProcessInfo... processes) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the whole list, so a second setProcesses in a test drops the earlier entries.
        shadowOf(am).setProcesses(Arrays.asList(processes));
    }

    @Test
    public void getProcessNameTakesFirstForegroundProcessInState2() {
        // The first three entries each fail one condition: cached has the wrong importance,
        // service is in state 4, and provider differs from top only by a set reason code.
        RunningAppProcessInfo cached = process("cached", 1, IMPORTANCE_CACHED, 2);
        RunningAppProcessInfo otherState = process("service", 2, IMPORTANCE_FOREGROUND, 4);
        RunningAppProcessInfo withReason = process("provider", 3, IMPORTANCE_FOREGROUND, 2);
        withReason.importanceReasonCode = RunningAppProcessInfo.REASON_PROVIDER_IN_USE;
        // Both top and second qualify, and top wins because it comes first.
        setProcesses(cached, otherState, withReason,
                process("top", 4, IMPORTANCE_FOREGROUND, 2), process("second", 5, IMPORTANCE_FOREGROUND, 2));
        assertEquals("top", ProcessUtil.getProcessName(context));

        setProcesses(cached, otherState, withReason);
        // With no qualifying entry the result is an empty string, not null.
        assertEquals("", ProcessUtil.getProcessName(context));
    }

    @Test
    public void isMainProcessComparesThisPidsNameWithPackage() {
        String pkg = context.getPackageName();
        // The :push entry comes first but carries another pid, so the match is by this process's
        // pid, not by list order.
        setProcesses(process(pkg + ":push", Process.myPid() + 1, IMPORTANCE_FOREGROUND, 2),
                process(pkg, Process.myPid(), IMPORTANCE_FOREGROUND, 2));
        assertTrue(ProcessUtil.isMainProcess(context));

        // Here this pid carries the :push name, so the check fails although an entry named after
        // the package exists.
        setProcesses(process(pkg, Process.myPid() + 1, IMPORTANCE_FOREGROUND, 2),
                process(pkg + ":push", Process.myPid(), IMPORTANCE_FOREGROUND, 2));
        assertFalse(ProcessUtil.isMainProcess(context));
    }

    @Test
    public void processIsRunningLooksForTheName() {
        // The sought process is cached and in state 12, so importance and state do not hide it
        // from processIsRunning.
        setProcesses(process("com.host", 1, IMPORTANCE_FOREGROUND, 2),
                process("com.host:push", 2, IMPORTANCE_CACHED, 12));
        assertTrue(ProcessUtil.processIsRunning(context, "com.host:push"));
        // No entry has this exact name, although com.host is a prefix of it.
        assertFalse(ProcessUtil.processIsRunning(context, "com.host:web"));
    }
}
