/*
 * Moves current from start to end in equal steps, one per frame, and passes the value and the
 * fraction done to the visitor.
 */
package tools.interpolation;

public class LinearInterpolation extends Interpolation{
  private float percent;
  
  public LinearInterpolation(float start, float end, float frames, InterpolationVisitor visitor){
    super(visitor, start, end, frames);
  }
  
  @Override
  protected InterpolationStatus doUpdate(){
    if(current == start){
      visitor.update(current, 0);
    }
    // E.g. 0 to 10 over 4 frames gives 2.5, 5, 7.5, then 10 and DONE.
    current = start + ((end - start) * (frame/frames));
    percent = frame/frames;
    if(percent > 1){
      current = end;
      percent = 1;
    }
    visitor.update(current == end?end:current, percent);
    if(current == end)
      return InterpolationStatus.DONE;
    return InterpolationStatus.CONTINUE;
  }

}
