// Stand-in for the host platform's report filter: the items of a query (filter fields and items plug-ins add).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public boolean containProp(String propName) {
        return getFilterItem(propName) != null;
    }

    /** The first item of the property, or null. */
    public FilterItemInfo getFilterItem(String propName) {
        return filterItems.stream().filter(i -> i.getPropName().equals(propName)).findFirst().orElse(null);
    }

    /** The items themselves: removing one removes it from the filter. */
    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** A new list of the property's items. */
    public List<FilterItemInfo> getFilterItems(String propName) {
        return filterItems.stream().filter(i -> i.getPropName().equals(propName)).collect(Collectors.toList());
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : v.toString();
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }
}
