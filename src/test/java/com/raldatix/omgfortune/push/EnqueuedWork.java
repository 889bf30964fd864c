/*
 * Records the intent of each work item enqueued through the job scheduler. run hands those intents
 * in order to a freshly set up GcmIntentService, so push handling completes synchronously inside a
 * test.
 */
package com.raldatix.omgfortune.push;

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
 * The job scheduler, keeping the work enqueued for GcmIntentService so that a test can run it as
 * the system does: in the started service, one work item after another.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class EnqueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Static, so it outlives a single test; run empties it, and any work not run carries over into
     * the next test.
     */
    private static final List<Intent> work = new ArrayList<Intent>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        work.add(item.getIntent());
        // The base scheduler still records the job as usual.
        return super.enqueue(job, item);
    }

    public static void run() {
        GcmIntentService service = Robolectric.setupService(GcmIntentService.class);
        while (!work.isEmpty()) {
            // Each item is removed before it is handled, so work enqueued during handling stays in
            // the loop and runs too.
            service.onHandleWork(work.remove(0));
        }
    }
}
