// Stand-in for the host platform's languages; the current and the default language are zh_CN.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    /**
     * Always zh_CN in this stub; the platform's Lang.get gives the current request's language.
     */
    public static Lang get() {
        return zh_CN;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }
}
