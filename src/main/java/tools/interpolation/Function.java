package tools.interpolation;

/**
 * Function that is a cheap way for using the Interpolation system, not a real interpolation
 * that is updated every tick
 */
public abstract class Function extends Interpolation{

  /**
   * Frames of 1 and a visitor that ignores values, so the first update runs call() once and then
   * finishes.
   */
  public Function(){
    super(new InterpolationVisitor() {
      @Override
      public void update(float current, float percent){
      }
    }, 0, 1, 1);
  }
  
  /**
   * Skips the visitor path: call() runs with this object and DONE is returned at once.
   */
  @Override
  protected InterpolationStatus doUpdate(){
    call(this);
    return InterpolationStatus.DONE;
  }
  
  public abstract void call(Interpolation interpolation);
}
