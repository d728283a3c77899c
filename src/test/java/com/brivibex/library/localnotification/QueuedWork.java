package com.brivibex.library.localnotification;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's job scheduler for JobIntentService: keeps the work queued for it, and runs it
 * through the service as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    public static final List<Intent> intents = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        intents.add(work.getIntent());
        return super.enqueue(job, work);
    }

    public static void runAll() {
        LocalNotificationService service = Robolectric.setupService(LocalNotificationService.class);
        for (Intent intent : intents) {
            service.onHandleWork(intent);
        }
        intents.clear();
    }
}
