// Stand-in for the host platform's base of grids.
package kd.bos.form.control;

public class AbstractGrid extends Control {
}
