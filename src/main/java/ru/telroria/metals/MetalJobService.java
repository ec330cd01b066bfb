package ru.telroria.metals;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MetalJobService extends JobService {
    
    /**
     * The work is handed to AutoUpdateReciver as a broadcast. Returning true tells the scheduler
     * the job is still active until jobFinished is called or the job is stopped.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
	   Intent intent = new Intent(this, AutoUpdateReciver.class);
	   intent.setAction("auto_update_metals_prices");
	   sendBroadcast(intent);
	   return true;
    }
    
    /**
     * Returning true asks the scheduler to reschedule a job that was stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
	   return true;
    }
}
