// Stand-in for the host platform's report form view contract.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
