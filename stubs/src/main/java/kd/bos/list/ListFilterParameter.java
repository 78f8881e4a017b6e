// Stand-in for the host platform's filters of a list form.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = new ArrayList<>(qFilters);
    }

    /** Sets the list's main filter, in place of the one set before. */
    public void setFilter(QFilter filter) {
        qFilters.remove(this.filter);
        this.filter = filter;
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    private QFilter filter;
}
