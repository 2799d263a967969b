/*
 * Holds a file tree for the UI with a selection flag per node. getSelectedFile walks the tree
 * depth-first, parent before children, and collects selected regular files.
 */
package tools.excel2xml.entry.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TreeNodeData {
    private File file;
    private boolean isSelected;
    private List<TreeNodeData> children = new ArrayList<>();

    public TreeNodeData(File file) {
        this.file = file;
        this.isSelected = false;
    }

    public List<TreeNodeData> getChildren() {
        return children;
    }

    public void addChild(TreeNodeData data){
        children.add(data);
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    /**
     * A selected directory adds nothing itself, but its children are still visited, so their own
     * flags decide.
     */
    public void getSelectedFile(List<File> result){
        if(this.isSelected && this.file.isFile()){
            result.add(this.file);
        }
        for(TreeNodeData data:this.children){
            data.getSelectedFile(result);
        }
    }

    @Override
    public String toString(){
        return this.file.getName();
    }
}
