/*
 * Plain holder for a theme id and title plus an error code and a result string, with no checks on
 * any value.
 */
package com.garnodor.zendator.cms.model;

public class ThemeCategory {
    String themeId;
    String themeTitle;
    String errcode;
    String result;

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public String getThemeTitle() {
        return themeTitle;
    }

    /**
     * Writes the field that getThemeTitle reads.
     */
    public void setTheme_title(String themeTitle) {
        this.themeTitle = themeTitle;
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
