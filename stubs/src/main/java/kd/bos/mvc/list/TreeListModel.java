// Stand-in for the host platform's tree list model: the tree's model with the parameters of its node query.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.list.TreeModel;

public class TreeListModel extends TreeModel {
    private final Map<String, Object> queryParas = new HashMap<>();

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
