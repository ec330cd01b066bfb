package ru.telroria.metals;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MetalJobService extends JobService {
    
    /**
     * The work is handed to AutoUpdateReciver as a broadcast. Returning false tells the scheduler
     * the job is finished.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
	   Intent intent = new Intent(this, AutoUpdateReciver.class);
	   intent.setAction("auto_update_metals_prices");
	   sendBroadcast(intent);
	   return false;
    }
    
    /**
     * Returning true asks the scheduler to reschedule a job that was stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
	   return true;
    }
}
