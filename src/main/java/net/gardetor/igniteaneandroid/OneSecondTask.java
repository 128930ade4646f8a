package net.gardetor.igniteaneandroid;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class OneSecondTask implements FREFunction {
  private FREContext _cntx;
  private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
  private ScheduledFuture<?> task = null;

  @Override
  public FREObject call(FREContext cntx, FREObject[] obj) {
    // The context is a shared field, so the running task reports to the newest context.
    this._cntx = cntx;
    Runnable oneSecondTask = new Runnable() {
    	@Override
    	public void run() {
    		_cntx.dispatchStatusEventAsync("oneSecondTask", "status");    		
    		}
    	};
    // Each call replaces the repeating task on the single scheduler thread. The first event comes
    // after one second, then one per second.
    if (task != null) task.cancel(false);
    task = scheduler.scheduleAtFixedRate(oneSecondTask, 1, 1, TimeUnit.SECONDS);
    
    return null;
  }
}
