/*
 * Receives each step's current value and its fraction from 0 to 1.
 */
package tools.interpolation;

public abstract class InterpolationVisitor{
  public abstract void update(float current, float percent);
}
