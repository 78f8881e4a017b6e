// Stand-in for the host platform's view contract of a bill.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
