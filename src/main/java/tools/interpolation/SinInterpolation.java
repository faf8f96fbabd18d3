/*
 * Eases current from start to end along a quarter sine, fast at first and slowing near end, and
 * reports each step to the visitor.
 */
package tools.interpolation;

public class SinInterpolation extends Interpolation{
  private double endMinusStart = 0;
  private double value;
  private float percent;
  
  public SinInterpolation(float start, float end, float frames, InterpolationVisitor visitor){
    super(visitor, start, end, frames);
    
    endMinusStart = end - start;
  }
  
  @Override
  protected InterpolationStatus doUpdate(){
    if(current == start){
      visitor.update(current, 0);
    }
    // This equals sin(fraction·π/2): halfway through the frames it gives about 0.707 of the
    // distance.
    value = -Math.sin(frame/frames * -Math.PI/2);
    current = (float)(start + value * endMinusStart);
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
