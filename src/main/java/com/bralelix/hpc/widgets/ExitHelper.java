/*
 * Shuts the application down. It first stops the factory's service, or its sensors when
 * stopService returns false. On Lollipop and later, with an activity manager, it finishes and
 * removes every app task and then kills the process. Otherwise it restarts SplashActivity with
 * CLEAR_TOP and an "Exit" extra.
 */
package com.bralelix.hpc.widgets;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.bralelix.hpc.SplashActivity;
import com.bralelix.hpc.link.Factory;

import java.util.List;

public class ExitHelper
{

	private Activity activity;
	private Factory factory;

	public ExitHelper( Activity activity,
	                   Factory factory)
	{
		this.activity = activity;
		this.factory = factory;
	}

	public void exitApplication()
	{
      stopServiceOrSensors();

		Log.i("EXIT", "exiting application");

		ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
      // getAppTasks and finishAndRemoveTask exist only from API 21.
      if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         List<ActivityManager.AppTask> tasks = am.getAppTasks();
         for(ActivityManager.AppTask task : tasks)
         {
            task.finishAndRemoveTask();
         }

         // Killing its own process ends everything, so no code after this runs.
         android.os.Process.killProcess(android.os.Process.myPid());
      }

      else
      {
         // Without app task support, hand over to the splash screen with an exit flag
         Intent mainActivity = new Intent(activity, SplashActivity.class);
         // CLEAR_TOP finishes any activities above an existing SplashActivity in the task.
         mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         mainActivity.putExtra("Exit", true);
         activity.startActivity(mainActivity);
      }
   }

   private void stopServiceOrSensors()
   {
      // With no factory, nothing is stopped.
      if(factory != null)
      {
         if (!factory.stopService())
         {
            factory.stopSensors();
         }
      }
   }
}
