/*
 * Runs several interpolations side by side as one entry, stepping each on its own update. Every
 * member is tracked from the head of its chain, with its last status kept in a map. When a member
 * finishes, its next link is reset and added as a new member, so each chain plays through inside
 * the group. The group reports DONE only on an update that finds every tracked member already
 * DONE, one update after the last one finishes.
 */
package tools.interpolation;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiInterpolation extends Interpolation{
  
  private HashMap<Interpolation, InterpolationStatus> callers = new HashMap<Interpolation, InterpolationStatus>();
  
  public MultiInterpolation(Interpolation...callers){
    super(null, 0, 0, 0);
    for(Interpolation caller:callers){
      // Using first() means that passing the tail of a chain still starts from its head.
      addCaller(caller.first());
    }
  }
  
  @Override
  public String toString(){
    String sup = super.toString()+"\n";
    for(Interpolation i:callers.keySet()){
      sup += "  "+i.toString()+"\n";
    }
    return sup;
  }

  @Override
  public Interpolation reset(){
    super.reset();
    // Followers added as keys by an earlier run go, so they wait for their predecessors again.
    callers.keySet().removeIf(interpolation -> interpolation.first() != interpolation);
    for(Interpolation interpolation:callers.keySet()){
      interpolation.reset();
      callers.put(interpolation, interpolation.status);
    }
    return this;
  }
  
  public void addCaller(Interpolation caller){
    callers.put(caller, InterpolationStatus.PAUSED);
  }
  
  @Override
  public InterpolationStatus update(){
    InterpolationStatus update;
    ArrayList<Interpolation> replace = null;
    InterpolationStatus done = InterpolationStatus.DONE;
    // HashMap order is unspecified, so members step in no fixed order within an update.
    for(Interpolation interpolation:callers.keySet()){
      if(callers.get(interpolation) != InterpolationStatus.DONE){
        update = interpolation.update();
        callers.put(interpolation, update);
        done = InterpolationStatus.CONTINUE;
        if(update == InterpolationStatus.DONE){
          interpolation.onDone();
          interpolation.setRunning(false);
          if(interpolation.hasNext()){
            if(replace == null)
              replace = new ArrayList<Interpolation>();
            replace.add(interpolation.getNext().reset());
          }
        }
      }
    }
    
    // chained followers are added after iterating to avoid modifying the map during the loop
    if(replace != null){
      for(Interpolation interpolation:replace){
        addCaller(interpolation);
      }
      replace.clear();
    }
    
    return done;
  }

  @Override
  protected InterpolationStatus doUpdate(){
    return InterpolationStatus.CONTINUE;
  }
}
