/*
 * Parses an XML string into a tree of XMLNode objects with a SAX parser, after turning off loading
 * of external entities and external DTDs. A handler keeps a stack of open elements. Each start tag
 * becomes a node attached to the one on top, text is appended to the top node, and each end tag
 * pops and trims it. The first element seen becomes the root that parseString returns.
 */
package tools.xml;

import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser{
  
  public static IXMLNode parseString(String xml) throws Exception{
    SAXParserFactory factory = SAXParserFactory.newInstance();
    disableExternalEntities(factory);
    SAXParser saxParser = factory.newSAXParser();

    XMLParser.XMLReader xmlReader = new XMLParser().new XMLReader();
    saxParser.parse(new InputSource(new StringReader(xml)), xmlReader);
    return xmlReader.getRoot();
  }
  
  private static void disableExternalEntities(SAXParserFactory factory){
    String[] features = {
      "http://xml.org/sax/features/external-general-entities",
      "http://xml.org/sax/features/external-parameter-entities",
      "http://apache.org/xml/features/nonvalidating/load-external-dtd"
    };
    for(String feature:features){
      try{
        // A parser that rejects a feature throws, and that feature is skipped so the others are
        // still tried and parsing goes ahead.
        factory.setFeature(feature, false);
      }catch(Exception e){
        // feature not supported by this parser
      }
    }
  }
  
  public class XMLReader extends DefaultHandler {

    private XMLNode mRoot;
    
    private Stack<XMLNode> mObjectStack = new Stack<XMLNode>();
    
    public XMLNode getRoot(){
      return mRoot;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException{
      // Copies the attributes, since SAX may reuse its Attributes object after this call returns.
      AttributesImpl ai = new AttributesImpl();
      ai.setAttributes(attributes);
      XMLNode node = new XMLNode(qName, ai);
      if(mRoot == null){
        mRoot = node;
      }else{
        mObjectStack.peek().getNodes().add(node);
      }
      // It is pushed after being attached, so the next start tag nests under this node until its
      // end tag pops it.
      mObjectStack.add(node);
    }
    
    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
      String text = mObjectStack.peek().getText();
      // SAX may split an element's text into several chunks (at entities, or whitespace after a
      // child): each call appends its chunk, and endElement trims the whole once.
      for(int i = start; i < start + length; i++){
        text += ch[i];
      }
      mObjectStack.peek().setText(text);
    }
     
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException{
      XMLNode node = mObjectStack.pop();
      node.setText(node.getText().trim());
    }

  }
}
