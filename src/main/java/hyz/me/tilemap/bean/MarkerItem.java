/*
 * Declares a marker's x and y, auto number and settable focus flag.
 */
package hyz.me.tilemap.bean;

public interface MarkerItem {
    int getAxisX();

    int getAxisY();

    int getAutoNum();

    boolean isFocus();

    void setFocus(boolean flag);
}
