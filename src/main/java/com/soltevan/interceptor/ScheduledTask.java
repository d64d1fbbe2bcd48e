/*
 * Holds one single-thread scheduled executor that is shared by two fixed-rate jobs.
 * executeScheduledTask starts the first job, waits five seconds, then adds the second. stop shuts
 * the executor down, which ends both jobs.
 */
package com.soltevan.interceptor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScheduledTask {

    public ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);  
      
    //启动定时器，每10秒后引发异常  
    public void launchTimer(){  
        Runnable task = new Runnable() {  
            public void run() {  
                throw new RuntimeException();  
            }  
        };  
        // The first run comes after 2 s and later runs every 10 s. Because the task throws, the
        // executor suppresses every run after the first.
        scheduler.scheduleAtFixedRate(task, 2000,  
                10000, TimeUnit.MILLISECONDS);   
    }  
      
    //task会在每分钟执行一次，并在你指定的时间点开始首次执行 
    public void addOneTask(){  
        final long periodSpan = 1000 * 60 ;  
        //每分钟执行一次  
        SimpleDateFormat fTime = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");  
          
        //你需要执行任务的时间点
        String dateStr = "2016-5-30 15:18:00";  
        long startDelayTime = 0 ;   
        try {  
            // If the start point has passed, the delay runs up to the next whole period after it.
            // For example, 90 s past the start gives 60000 - 90000 % 60000 = 30000 ms. Otherwise
            // the delay is the time left until the start point.
            if(System.currentTimeMillis() > fTime.parse(dateStr).getTime())  
                startDelayTime = periodSpan - (System.currentTimeMillis() - fTime.parse(dateStr).getTime()) % periodSpan;  
            else  
                startDelayTime = fTime.parse(dateStr).getTime()   
                - System.currentTimeMillis();  
        } catch (ParseException e) {  
            // On a parse failure the delay stays 0, so the job starts at once.
            e.printStackTrace();  
        }
        Runnable task = new Runnable() {
            public void run() {  
                System.out.println("welcome to china");
            }  
        };  
        scheduler.scheduleAtFixedRate(task, startDelayTime,  
                periodSpan, TimeUnit.MILLISECONDS);   
    }  
      
    public void executeScheduledTask(){  
        launchTimer();  
        try {  
            Thread.sleep(5000);
        } catch (InterruptedException e) {  
            e.printStackTrace();  
        }  
        addOneTask();  
    }  
      
    public void stop(){  
        scheduler.shutdown();  
    }
}
