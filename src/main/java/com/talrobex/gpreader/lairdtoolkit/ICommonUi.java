/*
 * Hooks for binding views, wiring listeners and adapters, and refreshing console text and buttons.
 */
package com.talrobex.gpreader.lairdtoolkit;

public interface ICommonUi {

    void setConsoleText(String value);

    void uiInvalidateBtnState();

    void bindViews();

    void setListeners();

    void setAdapters();

}
