/*
 * Branch node that holds child nodes. It can prune empty descendants and writes each child under
 * its own element.
 */
package tools.excel2xml.entry.xml;

import java.util.List;
import java.util.Map;

import org.dom4j.Branch;
import org.dom4j.Element;

public class XmlNodeDataList extends XmlNodeData<List<XmlNodeData>>{

    public XmlNodeDataList(String tag, List<XmlNodeData> value) {
        this(tag,value,null);
    }

    public XmlNodeDataList(String tag, List<XmlNodeData> value,Map<String,String> attributes) {
        super(tag, value,attributes);
    }

    public void addChild(XmlNodeData child) {
        value.add(child);
    }

    public void addChildren(List<XmlNodeData> children) {
        value.addAll(children);
    }

    @Override
    public List<XmlNodeData> getValue() {
        return value;
    }

    @Override
    public boolean nodeIsEmpty(){
        return this.value.size()==0;
    }

    @Override
    public void removeEmptyNode(){
        // Walking backwards keeps unvisited indexes stable during removal. Children are pruned
        // first, so a list that holds only an empty string node drops to size 0 and is then
        // removed by its own parent.
        for(int index=value.size()-1;index>=0;index--){
            XmlNodeData xmlNodeData = value.get(index);
            xmlNodeData.removeEmptyNode();
            if(xmlNodeData.nodeIsEmpty()){
                value.remove(index);
            }
        }
    }

    @Override
    public Element createElement(Branch root){
        // Children are written in list order beneath this element.
        Element child = super.createElement(root);
        for(XmlNodeData element: this.value){
            element.createElement(child);
        }
        return child;
    }
}
