/*
 * Holds one parsed XML element: its tag, its trimmed text, its SAX attributes and its child nodes,
 * all built up by the parser. Lookups read attributes by name, and get walks the tree depth-first,
 * visiting this node before its children.
 */
package tools.xml;

import tools.interpolation.GVisitor;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class XMLNode implements IXMLNode{
  private String tag = "";
  private String text = "";
  private Attributes attributes;
  private ArrayList<IXMLNode> nodes;
  
  public XMLNode(String qName, Attributes attributes) {
    setTag(qName);
    setAttributes(attributes);
  }
  
  @Override
  public void get(String tag, GVisitor<IXMLNode> visitor) {
    // Matches are visited in document order, parent before descendants. getNodes() creates an
    // empty list for a leaf, so the loop needs no null check.
    if(tag.equals(getTag())){
      visitor.visit(this);
    }
    for(IXMLNode node:getNodes()){
      node.get(tag, visitor);
    }
  }

  @Override
  public boolean hasValue(String key){
    return getAttributes().getValue(key) != null;
  }
  
  @Override
  public boolean getValueB(String key, boolean defaultValue){
    if(getAttributes().getValue(key) == null)
      return defaultValue;
    // Boolean.valueOf is true only for "true" in any case, so any other present value gives false,
    // not the default.
    return Boolean.valueOf(getAttributes().getValue(key));
  }
  
  @Override
  public String toString(String indent) {
    String string = indent+"<"+tag+"> "+getText();
    // nodes stays null until getNodes() is first called, so until then a leaf prints on one line
    // with its closing tag.
    if(nodes != null){
      string += "\n";
      for(IXMLNode node:getNodes()){
        string += node.toString(indent+"  ");
      }
      string += indent+"</"+tag+">\n";
    }else{
      string += " </"+tag+">\n";
    }
    return string;
  }
  
  public String getTag(){
    return tag;
  }

  public void setTag(String tag){
    this.tag = tag;
  }

  public String getText(){
    return text;
  }

  public void setText(String text){
    this.text = text;
  }

  @Override
  public String getValue(String key) {
    return getAttributes().getValue(key);
  }

  @Override
  public int getValueI(String key) {
    return Integer.valueOf(getAttributes().getValue(key));
  }

  public Attributes getAttributes(){
    return attributes;
  }

  public void setAttributes(Attributes attributes){
    this.attributes = attributes;
  }

  public ArrayList<IXMLNode> getNodes(){
    if(nodes == null)
      nodes = new ArrayList<IXMLNode>();
    return nodes;
  }
  
  @Override
  public String toString() {
    return toString("");
  }
}
