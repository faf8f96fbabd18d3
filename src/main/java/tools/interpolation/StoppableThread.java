package tools.interpolation;

/**
 * Base for worker loops that check shouldStop() between iterations.
 */
public abstract class StoppableThread extends Thread{
  
  private boolean stop = false;
  
  protected boolean shouldStop(){
    return stop;
  }
}
