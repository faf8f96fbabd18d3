package tools.interpolation;

/**
 * Each interpolation is an automaton that is stepped one frame on each update.
 * Interpolations can be chained with next(); waiting threads are notified once it is done.
 */
public abstract class Interpolation{
  private boolean running;
  
  /**
   * Set true when added to the manager and false once it finishes.
   */
  protected void setRunning(boolean running){
    this.running = running;
  }
  
  @Override
  public String toString(){
    return "("+this.getClass().getSimpleName()+"): "+status+" ("+frame+"/"+frames+") "+current+" ("+start+" -> "+end+")";
  }
  
  private Interpolation previous;
  private Interpolation next;
  
  
  protected InterpolationStatus status;
  protected float start;
  protected float end;
  protected int frame = 0;
  protected float frames;
  protected float current;
  
  protected InterpolationVisitor visitor;
  protected GVisitor<Interpolation> onLastDoneVisitor;
  
  public Interpolation(InterpolationVisitor visitor, float start, float end, float frames){
    this.visitor = visitor;
    this.start = start;
    this.end = end;
    this.frames = frames;
    this.status = InterpolationStatus.CONTINUE;
  }
  
  protected void onDone() {
    synchronized(waitObject){
      done = true;
      waitObject.notifyAll();
    }
  }
  /**
   * Guards done, which onDone() sets and reset() clears, so a wait that begins after the finish
   * returns at once.
   */
  private final Object waitObject = new Object();
  private boolean done;
  /**
   * Follows next links and blocks until the last interpolation of the chain is done; an interrupt
   * prints the trace and returns.
   */
  public void waitOnFinish(){
    if(hasNext()){
      getNext().waitOnFinish();
    }else{
      try{
        synchronized(waitObject){
          while(!done){
            waitObject.wait();
          }
        }
      }catch(InterruptedException e){
        e.printStackTrace();
      }
    }
  }
  
  /** 
   * Append a new interpolation. Several ones are wrapped into a MultiInterpolation
   */
  public Interpolation next(Interpolation...interpolation){
    // More than one argument runs in parallel as one MultiInterpolation. An empty argument list
    // throws ArrayIndexOutOfBoundsException. Returns the appended one so calls can chain.
    if(interpolation.length > 1){
      Interpolation multi = new MultiInterpolation(interpolation);
      this.next = multi;
      this.next.previous = this;
      return multi;
    }else{
      next = interpolation[0];
      interpolation[0].previous = this;
      return interpolation[0];
    }
  }
  
  
  /**
   * Walks previous links back to the head of the chain.
   */
  public Interpolation first(){
    if(previous != null)
      return previous.first();
    return this;
  }
  
  public GVisitor<Interpolation> getOnLastDoneVisitor(){
    return onLastDoneVisitor;
  }
  
  public boolean hasNext(){
    return getNext() != null;
  }
  public Interpolation getNext(){
    return next;
  }
  
  /**
   * Returns this so a follower can be reset and added in one expression.
   */
  public Interpolation reset(){
    status = InterpolationStatus.CONTINUE;
    frame = 0;
    current = start;
    synchronized(waitObject){
      done = false;
    }
    return this;
  }
  
  /**
   * Update your interpolation by stepping from X to X+1
   */
  public InterpolationStatus update(){
    // Only CONTINUE advances; DONE or PAUSED are returned without touching frame.
    if(status != InterpolationStatus.CONTINUE)
      return status;
    
    // Incremented before doUpdate, so the first step sees frame 1.
    frame++;
    return doUpdate();
  }
  
  protected abstract InterpolationStatus doUpdate();
}
