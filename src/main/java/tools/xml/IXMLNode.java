/*
 * Read access to a parsed XML element: attribute lookups, a depth-first search by tag, and
 * indented printing.
 */
package tools.xml;

import tools.interpolation.GVisitor;

public interface IXMLNode{
  public boolean hasValue(String key);
  public boolean getValueB(String key, boolean defaultValue);
  public String getValue(String key);
  public int getValueI(String key);
  
  public void get(String tag, GVisitor<IXMLNode> visitor);
  public String toString(String indent);
}
