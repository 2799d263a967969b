/*
 * Leaf node whose value becomes the element's text.
 */
package tools.excel2xml.entry.xml;

import java.util.Map;

import org.dom4j.Branch;
import org.dom4j.Element;

public class XmlNodeDataString extends XmlNodeData<String>  {

    public XmlNodeDataString(String tag, String value) {
        this(tag,value,null);
    }

    public XmlNodeDataString(String tag, String value,Map<String,String> attributes) {
        super(tag, value,attributes);
    }

    @Override
    public boolean nodeIsEmpty(){
        // Null or empty text counts as empty, so an enclosing list's removeEmptyNode drops this
        // node.
        return this.value == null|| this.value.isEmpty();
    }

    @Override
    public Element createElement(Branch root){
        Element child = super.createElement(root);
        child.setText(this.value);
        return child;
    }
}
