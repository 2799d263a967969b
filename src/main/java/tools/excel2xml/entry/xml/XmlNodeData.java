/*
 * Base XML node that holds a tag, a typed value and optional attributes. createElement adds the
 * tagged element and its attributes under a dom4j branch, and subclasses fill in the content.
 */
package tools.excel2xml.entry.xml;

import java.util.Map;

import org.dom4j.Branch;
import org.dom4j.Element;

public class XmlNodeData<V> {

    V value;

    private String tag;
    private Map<String,String> attributes;

    XmlNodeData(String tag, V value,Map<String,String> attributes) {
        this.tag = tag;
        this.value = value;
        this.attributes = attributes;
    }

    public V getValue() {
        return value;
    }

    /**
     * A plain node never counts as empty, so removeEmptyNode on a parent never prunes it.
     */
    public boolean nodeIsEmpty(){
        return false;
    }

    public void removeEmptyNode(){

    }

    public Element createElement(Branch root){
        Element child = root.addElement(this.tag);
        if(this.attributes!=null){
            for(Map.Entry<String,String> entry:this.attributes.entrySet()){
                child.addAttribute(entry.getKey(),entry.getValue());
            }
        }
        return child;
    }
}
