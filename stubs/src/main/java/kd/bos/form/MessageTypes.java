// Stand-in for the host platform's kind of a message.
package kd.bos.form;

public enum MessageTypes {
}
