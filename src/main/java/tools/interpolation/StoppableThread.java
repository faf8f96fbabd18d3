package tools.interpolation;

/**
 * Base for worker loops that check shouldStop() between iterations.
 */
public abstract class StoppableThread extends Thread{
  
  private volatile boolean stop = false;
  
  protected boolean shouldStop(){
    return stop;
  }
  
  /**
   * Stopping the thread sets the flag the loop checks, and wakes it from a wait or sleep.
   */
  @Override
  public void interrupt(){
    stop = true;
    super.interrupt();
  }
}
