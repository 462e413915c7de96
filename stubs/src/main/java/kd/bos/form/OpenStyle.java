// Stand-in for the host platform's OpenStyle: how a form window opens (plain holder).
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
