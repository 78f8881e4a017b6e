// Stand-in for the host platform's grid control.
package kd.bos.form.control;

public class AbstractGrid extends Control {
}
