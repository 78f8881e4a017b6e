// Replacement for the master-data product's order split service: opens the list of the orders split from rows.
package kd.bd.mpdm.business.mftorder;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class OrderSpliteService {
    /** Opens, in a new tab, the list of the production orders of those orgs split from the given order rows. */
    public static void viewSplitOrder(List<Object> entryIds, List<Long> orgIds, IFormView view) {
        ListShowParameter list = ShowFormHelper.createShowListForm("pom_mftorder", true);
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        list.getListFilterParameter().getQFilters().add(new QFilter("treeentryentity.splitentryid", "in", entryIds));
        list.getListFilterParameter().getQFilters().add(new QFilter("org", "in", orgIds));
        view.showForm(list);
    }
}
