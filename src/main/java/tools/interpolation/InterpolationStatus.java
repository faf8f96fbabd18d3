/*
 * Result of an update step: keep going, finished, or paused.
 */
package tools.interpolation;

public enum InterpolationStatus{
  CONTINUE, DONE, PAUSED;
}
