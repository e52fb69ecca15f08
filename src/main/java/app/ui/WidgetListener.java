/*
 * Callbacks a Widget makes to its one listener, on change and on activation.
 */
package app.ui;

public interface WidgetListener {
    void onChanged(Widget sender);

    void onActivated(Widget sender);
}
