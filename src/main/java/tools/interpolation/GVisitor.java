/*
 * Callback applied to one value, such as each matched XML node.
 */
package tools.interpolation;

public abstract class GVisitor<T>{
  public abstract void visit(T t);
}
