/*
 * Runs every added interpolation on one background thread, stepping each once per 12 ms pass.
 * addInterpolation resets an interpolation, appends it to a shared list and wakes the thread,
 * which waits on sync while the list is empty. Each pass steps the list, and a finished entry is
 * marked done and removed. Its next link is added in its place, so a chain plays one link after
 * another.
 */
package tools.interpolation;

import java.util.ArrayList;

public class InterpolationManager{
  private static InterpolationManager sInterpolationManager;
  
  private ArrayList<Interpolation> mInterpolations = new ArrayList<Interpolation>();
  
  private Interpolation mStaticInterpolation = new LinearInterpolation(0, 0, 0, null);
  private StoppableThread thread;
  private GVisitor<Void> onZeroActiveInterpolations;
  
  private GVisitor<Void> getOnZeroActiveInterpolations(){
    return onZeroActiveInterpolations;
  }
  
  /**
   * Creates the single instance lazily and starts its thread on the first call.
   */
  public static InterpolationManager getInstance(){
    if(sInterpolationManager == null){
      sInterpolationManager = new InterpolationManager();
      sInterpolationManager.startThread();
    }
    return sInterpolationManager;
  }
  
  private Object sync = new Object();
  
  /**
   * Converts a time in milliseconds into update frames of 12 ms each
   */
  public static int timeToFrames(int time){
    // Integer division truncates: 1000 ms gives 83 frames, and anything under 12 ms gives 0.
    return time / 12;
  }
  
  public Interpolation addInterpolation(Interpolation interpolation){
    if(interpolation != null){
      interpolation.reset();
      synchronized(mInterpolations){
        mInterpolations.add(interpolation);
      }
      synchronized(sync){
        sync.notifyAll();
      }
      interpolation.setRunning(true);
    }
    return interpolation;
  }
  
  public void update(){
    synchronized(mInterpolations){
      Interpolation interpolation;
      // Walks backwards so remove(i) does not shift unvisited entries. A follower appended by
      // addInterpolation lands past i, so it first steps on the next pass.
      for(int i=mInterpolations.size()-1; i>=0; i--){
        interpolation = mInterpolations.get(i);
        if(interpolation.update() == InterpolationStatus.DONE){
          interpolation.onDone();
          interpolation.setRunning(false);
          if(interpolation.getNext() != null){
            addInterpolation(interpolation.getNext().reset());
          }else{
            interpolation.getOnLastDoneVisitor();
          }
          mInterpolations.remove(i);
        }
      }
    }
  }
  
  public void startThread(){
    if(thread == null){
      thread = new StoppableThread() {
        @Override
        public void run(){
          try{
            long start;
            long duration;
            while(!shouldStop()){
              synchronized(sync){
                if(mInterpolations.size() == 0){
                  getOnZeroActiveInterpolations();
                  if(mInterpolations.size() == 0){
                    // The notifyAll on sync in addInterpolation ends this wait.
                    sync.wait();
                  }
                }
              }
              start = System.currentTimeMillis();
              update();
              // keep an update interval of 12 ms
              duration = 12L - (System.currentTimeMillis() - start);
              if(duration > 0){
                Thread.sleep(duration);
              } 
            }
          }catch(InterruptedException e){
            e.printStackTrace();
          }
          System.out.println("STOPPING INTERPOLATIONMANAGER THREAD");
        }
      };
      
      thread.start();
    }
  }
}
