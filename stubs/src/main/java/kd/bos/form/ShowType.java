// Stand-in for the host platform's ShowType: window kinds.
package kd.bos.form;

public enum ShowType {
    Modal
}
